/*
 * Tests NumberUtil's conversions: 0x-prefixed hex text to bytes and back, BCD packing of decimal
 * strings, and the exceptions thrown for malformed input.
 */
package com.melronia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NumberUtilTest {

	@Test
	public void hexStringsTurnToBytesAndBack() throws Exception {
		// Unlike Util.hexStringToBytes, this takes comma-separated items, each with a 0x or 0X
		// prefix.
		byte[] b = NumberUtil.hexStringToBytes("0x1F,0xa5");
		assertArrayEquals(new byte[] { 0x1f, (byte) 0xa5 }, b);
		assertEquals((byte) 0xff, NumberUtil.hexStringToByte("0xFF"));
		assertEquals(0x1f, NumberUtil.hexStringToByte("0X1F"));
		assertEquals("#1fa5", NumberUtil.bytesToHex("#", b));
		assertEquals("0xa5", NumberUtil.byteToHexString(b[1]));

		byte[] three = { 0x01, 0x0a, (byte) 0xff };
		assertEquals("0x01 0x0a 0xff", NumberUtil.bytesToHexString(three));
		assertEquals("0x0a 0xff", NumberUtil.bytesToHexString(three, 1, 2));
	}

	@Test
	public void decimalStringsTurnToBcd() {
		assertArrayEquals(new byte[] { 0x12, 0x34 }, NumberUtil.StringToBCD("1234"));
		// An odd digit count gets a leading zero nibble: "12345" packs as 01 23 45.
		assertArrayEquals(new byte[] { 0x01, 0x23, 0x45 }, NumberUtil.StringToBCD("12345"));
		assertTrue(NumberUtil.isNumber("0123"));
		assertFalse(NumberUtil.isNumber("12a"));
		assertFalse(NumberUtil.isNumber(""));
		try {
			NumberUtil.StringToBCD("12a");
			fail();
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void emptyUnprefixedOrNonHexThrows() {
		// Empty, null, unprefixed and trailing-space input all throw instead of giving a default
		// value.
		for (String s : new String[] { "", null, "1f", "0x1f " }) {
			try {
				NumberUtil.hexStringToByte(s);
				fail(s);
			} catch (Exception e) {
			}
		}
		try {
			NumberUtil.hexStringToBytes("");
			fail();
		} catch (Exception e) {
		}
	}
}
