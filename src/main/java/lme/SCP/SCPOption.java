/*
 * Holds one option's number and raw value bytes, with text converted as GB2312 in both directions.
 * SCPMessage calls getSize and then getBytes for each option in ascending number order, passing
 * the previous option's number, so the encoded delta stays small; getSize must count exactly the
 * bytes getBytes writes.
 */
package lme.SCP;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class SCPOption {

	private static final String TAG = "SCPOption";

	public int opt_number = 0;	///< 选项号
	public byte[] opt_value = null;	///< 选项值
	public int val_length = 0;	///< 选项值长度(单位：字节)

	/**
	 * opt_val must be non-null and is encoded as GB2312, as getValue reads it. An empty string
	 * leaves opt_value null and val_length 0.
	 */
	public SCPOption(int opt_num, String opt_val) {
		opt_number = opt_num;
		byte[] buf = opt_val.getBytes(Charset.forName("gb2312"));
		val_length = buf.length;
		
		if (val_length > 0) {
			opt_value = new byte[val_length];
			System.arraycopy(buf, 0, opt_value, 0, val_length);
		}
	}
	
	/**
	 * A len of 0 or a null buf leaves opt_value null with val_length set to len.
	 */
	public SCPOption(int number, byte[] buf, int offset, int len) {
		opt_number = number;
		val_length = len;
		
		if (buf != null && len > 0) {
			opt_value = new byte[val_length];
			System.arraycopy(buf, offset, opt_value, 0, val_length);
		}
	}
	
	public String getValue() {
		if (opt_value == null) {
			return null;
		}

		try {
			return new String(opt_value, "gb2312");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public String printString() {
		String str = SCP.optionName.get(opt_number);
		try {
			if (val_length > 0) {
				str += "=" + new String(opt_value, "gb2312");
			}
		} catch (UnsupportedEncodingException e) {	}
		return str;
	}

	/**
	 * E.g. previous number 0, number 15 and a 20-byte value need one delta byte and one length
	 * byte: 1+1+1+20 = 23. Number 0 yields size 0 and getBytes null, so it is skipped.
	 */
	public int getSize(int prev_num) {
		if (opt_number == 0) {
			return 0;
		}

		int delta = opt_number - prev_num;
		//选项编号长度
		int delta_ext = 0;

		if (delta <= 12) {
			delta_ext = 0;
		} else if (delta <= 12 + 256) {
			delta_ext = 1;
		} else {
			delta_ext = 2;
		}

		int len_ext = 0;
		if (val_length <= 12) {
			len_ext = 0;
		} else if (val_length <= 12 + 256) {
			len_ext = 1;
		} else {
			len_ext = 2;
		}

		return 1 + delta_ext + len_ext + val_length;
	}
	
	public byte[] getBytes(int prev_num) {
		if (opt_number == 0) {
			return null;
		}

		byte[] buf = new byte[getSize(prev_num)];
		
		int delta = opt_number - prev_num;
		int delta_ext = 0;
		if (delta <= 12) {
			buf[0] = (byte)(delta << 4);
			delta_ext = 0;
		} else if (delta <= 12 + 256) {
			// Nibble 13 stores delta-13 in one byte (up to 268); nibble 14 stores delta-269 low
			// byte first, e.g. 300 gives 31, 0.
			buf[0] = (byte)(13 << 4);
			buf[1] = (byte)(delta - 13);
			delta_ext = 1;
		} else {
			buf[0] = (byte)(14 << 4);
			delta -= 269;
			buf[1] = (byte)(delta &0xFF);
			buf[2] = (byte)((delta >> 8) & 0xFF);
			delta_ext = 2;
		}
		
		int len_ext = 0;
		if (val_length <= 12) {
			// Adds the length nibble into the low half of the first byte, whose high half already
			// holds the delta code.
			buf[0] += val_length & 0x0F;
			len_ext = 0;
		} else if (val_length <= 12 + 256) {
			buf[0] += 13;
			buf[1 + delta_ext] = (byte)(val_length - 13);
			len_ext = 1;
		} else {
			buf[0] += 14;
			int len = val_length - 269;
			buf[1 + delta_ext] = (byte)(len &0xFF);
			buf[2 + delta_ext] = (byte)((len >> 8) & 0xFF);
			len_ext = 2;
		}
		// 空值选项没有值数据
		if (val_length > 0) {
			System.arraycopy(opt_value, 0, buf, 1 + delta_ext + len_ext, val_length);
		}
		
		return buf;
	}
}
