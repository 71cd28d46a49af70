/*
 * Converts plain hex text to bytes two characters at a time, and wraps String.lastIndexOf; neither
 * method keeps any state.
 */
package com.melronia.util;

/**
 * 
 * String and plain hex converting utilities
 * 
 */
public class Util {
	/**
	 * Index of the last occurrence of a character
	 * @param s
	 * @param c
	 * @return the index, or -1 if s does not hold c
	 */
	public static int IndexOfLast(String s, char c) {
		return s.lastIndexOf(c);
	}

	/**
	 * Plain hex string ("0102ff", as NumberUtil.bytesToHex writes it) to byte values
	 * @param hexString
	 * @return the bytes, or null if the string is null, empty, of odd length or not hex
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// Odd length is refused up front because every byte needs exactly two characters, so a
		// three-character string would otherwise leave one digit unpaired.
		if ((hexString == null) || (hexString.length() == 0) || (hexString.length() % 2 != 0)) {
			return null;
		}

		char[] hexChars = hexString.toLowerCase().toCharArray();
		byte[] d = new byte[hexChars.length / 2];
		for (int i = 0; i < d.length; i++) {
			int high = NumberUtil.charToByte(hexChars[2 * i]);
			int low = NumberUtil.charToByte(hexChars[2 * i + 1]);
			// A negative value from charToByte marks a non-hex character, and the whole result is
			// dropped rather than returned in part, so "0102zz" gives null.
			if (high < 0 || low < 0) {
				return null;
			}
			// The first character of a pair supplies the high four bits: digits reading 10 and 5
			// give 0xa5.
			d[i] = (byte) ((high << 4) | low);
		}

		return d;
	}
}
