/*
 * Maps each supported ECDSA curve type to the key lengths in bits that it allows. Both public
 * checks go through this one table, so adding a curve there changes both.
 */
package com.quatetix.devicev4.util;

import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;

/**
 * ECDSA曲线类型与密钥长度的校验。
 */
public class ECDSAUtil {

	/**
	 * 曲线类型支持的密钥长度（位）；不支持的曲线为null
	 */
	private static int[] keyLengths(int curveType) {
		switch (curveType) {
			case GBAlgorithmID_SGD.SGD_ECDSA_P:
				return new int[] { 192, 224, 256, 384, 521 };
			case GBAlgorithmID_SGD.SGD_ECDSA_K:
			case GBAlgorithmID_SGD.SGD_ECDSA_B:
				return new int[] { 163, 233, 283, 409, 571 };
			case GBAlgorithmID_SGD.SGD_ECDSA_BrainpoolR1:
			case GBAlgorithmID_SGD.SGD_ECDSA_BrainpoolT1:
				return new int[] { 160, 192, 224, 256, 320, 384, 512 };
			case GBAlgorithmID_SGD.SGD_ECDSA_WAPIP:
				return new int[] { 192 };
			case GBAlgorithmID_SGD.SGD_ECDSA_SecpK1:
				return new int[] { 256 };
			default:
				return null;
		}
	}

	public static boolean checkCurveType(int curveType) {
		return keyLengths(curveType) != null;
	}

	public static boolean checkKeyLength(int curveType, int keyLength) {
		int[] lengths = keyLengths(curveType);
		// An unknown curve gives null and therefore false. For example, SGD_ECDSA_P with 521 is
		// true, while with 512 it is false.
		if (lengths != null) {
			for (int length : lengths) {
				if (length == keyLength) {
					return true;
				}
			}
		}
		return false;
	}
}
