/*
 * Formats bytes as hex text in lines of 16 bytes, or returns "null" for a null array.
 */
package com.quatetix.devicev4.util;

/**
 * 打印工具：字节数组以十六进制输出，每16字节一行。
 */
public class PrintUtil {

	public static String toHexString(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder text = new StringBuilder();
		String hex = BytesUtil.bytes2hex(data);
		// Each slice of 32 characters becomes one line, and every line ends with '\n', including
		// the last. An empty array gives an empty string.
		for (int i = 0; i < hex.length(); i += 32) {
			text.append(hex, i, Math.min(i + 32, hex.length())).append('\n');
		}
		return text.toString();
	}
}
