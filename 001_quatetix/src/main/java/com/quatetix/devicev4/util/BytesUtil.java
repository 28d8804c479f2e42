/*
 * Converts between integers, byte arrays and hex text; every integer conversion is little-endian,
 * lowest byte first.
 */
package com.quatetix.devicev4.util;

/**
 * 字节数组工具。<br>
 * 整数按小端序（低字节在前）转换，与设备结构体的字节序一致。
 */
public class BytesUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Example: 0x12345678 gives 78 56 34 12.
	 */
	public static byte[] int2bytes(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	public static int bytes2int(byte[] data) {
		return bytes2int(data, 0);
	}

	/**
	 * Needs four bytes from offset; masking with 0xFF stops negative bytes from sign-extending
	 * into the higher bits.
	 */
	public static int bytes2int(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
	}

	public static byte[] longToBytes(long value) {
		byte[] data = new byte[8];
		for (int i = 0; i < 8; i++) {
			data[i] = (byte) (value >>> (8 * i));
		}
		return data;
	}

	/**
	 * Reads at most the first 8 bytes, walking down from the last so data[0] lands lowest: {01,
	 * 02} gives 0x0201 = 513, and an empty array gives 0.
	 */
	public static long bytes2Long(byte[] data) {
		long value = 0;
		for (int i = Math.min(data.length, 8) - 1; i >= 0; i--) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	public static String bytes2hex(byte[] data) {
		if (data == null) {
			return null;
		}
		char[] text = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The signed shift can copy the sign bit, so the nibble is masked to 0..15 before
			// indexing.
			text[2 * i] = HEX[(data[i] >> 4) & 0x0F];
			text[2 * i + 1] = HEX[data[i] & 0x0F];
		}
		return new String(text);
	}

	public static String hexEncode(byte[] data) {
		return bytes2hex(data);
	}

	public static byte[] hex2bytes(String hex) {
		if (hex == null) {
			return null;
		}
		// Odd length is refused; a non-hex pair makes parseInt throw NumberFormatException; either
		// letter case is accepted.
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("hex string length must be even: " + hex.length());
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	public static byte[] subbytes(byte[] data, int offset, int length) {
		byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		return part;
	}

	/**
	 * Two nulls count as equal; null against an array does not.
	 */
	public static boolean isEqual(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}
}
