package com.melronia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Number(Hex/Dec) converting utilities 
 * 
 */
public class NumberUtil {
	/**
	 * Comma separated hex string to byte values
	 * @param hexString
	 * @return
	 * @throws Exception 
	 */
	public static byte[] hexStringToBytes(String hexString) throws Exception {
		if ((hexString == null) || (hexString == "")) {
			throw new Exception("Input hex string is null or empty");
		} else {
			// hexStringToByte lowercases each value. For example, "0x1F,0xa5" becomes {0x1f, 0xa5}.
			String []vals = hexString.split(",");
			int len = vals.length; 
			byte []d = new byte[len];
			int i = 0;
			for (String v : vals) { 
				d[i++] = hexStringToByte(v);
			}
			
			return d;
		}		
	}
	

	/**
	 * 
	 * @param hexString
	 * @return
	 * @throws Exception 
	 */
	public static byte hexStringToByte(String hexString) throws Exception {
		if ((hexString == null) || (hexString == "")) {
			throw new Exception("Input hex number string is null or empty");
		} else {
			// Lowercased as in hexStringToBytes. Everything up to and including the first 'x' is
			// skipped.
			hexString = hexString.toLowerCase();
			int index = hexString.indexOf('x');
			
			if (index < 0) {
				throw new Exception("Input hex number format (" 
						+ hexString + ")");
			}
			
			char[] hexChars = hexString.substring(index + 1).toCharArray();
			int d = 0;
			for (int i = 0; i < hexChars.length; i++) {				
				byte digit = charToByte(hexChars[i]);
				if (digit < 0) {
					throw new Exception("Input hex number format (" 
							+ hexString + ")");
				}
				d = (d << 4) + digit;				    
			}
			
			// Only the low 8 bits are kept. For example, "0x1ff" gives 0xff, and "0xa5" gives 165,
			// which is stored as the byte -91.
			return (byte) (d & 0xff);
		}
	}
	
	/**
	 * 
	 * @param c
	 * @return
	 */
	public static byte charToByte(char c) {
		// Returns the index of the character in the lowercase hex digits. Uppercase letters and
		// other characters give -1.
		return (byte) "0123456789abcdef".indexOf(c);
	}
	
	/**
	 * Converting a range of bytes to hex string in "0xNN" format
	 * @param b
	 * @param start
	 * @param len
	 * @return
	 */
	public static String bytesToHexString(byte[] b, int start, int len) {
		StringBuilder str = new StringBuilder("");
		
		// A null or empty array returns null rather than "".
		if (b != null && b.length > 0) {
			for (int i = start; i < start + len; i++) {
				// Only bytes after the first of the range get a separator. For example, {0x01, 0x0a,
				// 0xff} from 1 for 2 gives "0x0a 0xff".
				if (i > start) {
					str.append(" 0x");
				} else {
					str.append("0x");
				}
				
				int v = b[i] & 0xFF; 
				String hv = Integer.toHexString(v);
				
				if (hv.length() < 2) {
					str.append(0);
				}
				
				str.append(hv);
			}
		} else {
			return null;
		}
		
		return str.toString();
	}
	
	/**
	 * Converting the whole bytes to hex string in "0xNN" format 
	 * @param b
	 * @return
	 */
	public static String bytesToHexString(byte[] b) {
		// A null array throws NullPointerException here, before the null check in the range
		// version.
		return bytesToHexString(b, 0, b.length);
	}
	
	/**
	 * 
	 * @param b
	 * @return
	 */
	public static String byteToHexString(byte b) {
		// The shift sign-extends, and the mask removes the extra bits. For example, the byte 0xa5
		// gives "0xa5".
		int d = (b >> 4) & 0x0f; // get 0xHN
		String str = "0x";
		
		d = (d > 9 ? d - 10 + 'a' : d + '0'); 
		str += (char)d;
		
		d = (b & 0x0f); // get 0xNH
		d = (d > 9 ? d - 10 + 'a' : d + '0'); 
		str += (char)d;
		
		return str;
	}
	
	/**
	 * Converting the whole bytes to hex string in "NN" format
	 * @param prefix
	 * @param b
	 * @return
	 */
	public static String bytesToHex(String prefix, byte[] b) {
		// Each byte becomes two lowercase digits after the prefix. For example, "#" with {0x0a,
		// 0xff} gives "#0aff".
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = 0; i < b.length; i++) {			
			String st = Integer.toHexString(b[i] & 0xFF);
			if(st.length() < 2) {
				sb.append('0');
			}
			
			sb.append(st);
		}
		
		return sb.toString();
	}
	
	/**
	 * Check if a decimal string is valid
	 * @param str
	 * @return
	 */
	public static boolean isNumber(String str) {
		// Needs at least one ASCII digit, so "" fails. A null string throws.
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher m = pattern.matcher(str);
		
		return m.matches();
	}
	
	/**
	 * Converting a range of bytes to hex string in " 0xNN" format
	 * @param b
	 * @param start
	 * @param len
	 * @return
	 */
	public static String bytesToHexNumber(byte[] b, int start, int len) {
		StringBuilder str = new StringBuilder("");
		
		if (b != null && b.length > 0) {
			for (int i = start; i < start + len; i++) {
				if (i > 0) {
					str.append(" 0x");
				} else {
					str.append("0x");
				}
				
				int v = b[i] & 0xFF; 
				String hv = Integer.toHexString(v);
				
				if (hv.length() < 2) {
					str.append(0);
				}
				
				str.append(hv);
			}
		} else {
			return null;
		}
		
		return str.toString();
	}
	
	/**
	 * Get BCD bytes from a string
	 * @param numberStr
	 * @return
	 * @throws NumberFormatException
	 */
	public static byte[] StringToBCD(String numberStr) throws NumberFormatException {
		if (!isNumber(numberStr)) {
			throw (new NumberFormatException("Invalid number string"));
		}
		
		// Digits are packed in pairs, and an odd count gets a leading 0. For example, "12345"
		// gives {0x01, 0x23, 0x45}.
		if (numberStr.length() % 2 != 0) {
			numberStr = "0" + numberStr;
		}
		byte []nb = numberStr.getBytes();
		int len = nb.length / 2;
		byte []buf = new byte[len];
		
		for (int i = 0; i < len; i++) {
			buf[i] = (byte) (((nb[2 * i] - '0') << 4) + 
					(nb[2 * i + 1] - '0'));
		}
		
		return buf;
	}
}
