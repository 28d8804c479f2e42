/*
 * Checks that a string is a dotted-decimal IPv4 address.
 */
package com.quatetix.devicev4.util;

/**
 * IP地址格式校验。
 */
public class IpUtil {

	/**
	 * @return 是否为点分十进制的IPv4地址
	 */
	public static boolean ipCheck(String ip) {
		if (ip == null) {
			return false;
		}
		// Limit -1 keeps empty trailing parts, so "1.2.3." splits into four parts and fails on the
		// empty one. Spaces around the whole string are trimmed first.
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)
					|| Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}
}
