/*
 * Tests algorithm identifiers against fixed groups: the SHA-1/SHA-2 group, all supported hashes,
 * the hashes allowed for HMAC, and the CMAC algorithms. isRightAlg and isRightHmacAlg both reuse
 * isRightSHAAlg, so widening the SHA group widens them too.
 */
package com.quatetix.devicev4.util;

import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;

/**
 * 杂凑、HMAC与CMAC算法标识（GBAlgorithmID_SGD）的校验。
 */
public class HashUtil {

	/**
	 * 是否为SHA系列杂凑算法（SHA1/SHA224/SHA256/SHA384/SHA512）
	 */
	public static boolean isRightSHAAlg(int hashAlg) {
		switch (hashAlg) {
			case GBAlgorithmID_SGD.SGD_SHA1:
			case GBAlgorithmID_SGD.SGD_SHA224:
			case GBAlgorithmID_SGD.SGD_SHA256:
			case GBAlgorithmID_SGD.SGD_SHA384:
			case GBAlgorithmID_SGD.SGD_SHA512:
				return true;
			default:
				return false;
		}
	}

	/**
	 * 是否为支持的杂凑算法：SM3、SHA系列、SHA3系列与MD5
	 */
	public static boolean isRightAlg(int hashAlg) {
		switch (hashAlg) {
			case GBAlgorithmID_SGD.SGD_SM3:
			case GBAlgorithmID_SGD.SGD_MD5:
			case GBAlgorithmID_SGD.SGD_SHA3_224:
			case GBAlgorithmID_SGD.SGD_SHA3_256:
			case GBAlgorithmID_SGD.SGD_SHA3_384:
			case GBAlgorithmID_SGD.SGD_SHA3_512:
				return true;
			default:
				// Identifiers not listed above fall back to the SHA group check.
				return isRightSHAAlg(hashAlg);
		}
	}

	/**
	 * 是否为HMAC支持的杂凑算法：SM3与SHA系列
	 */
	public static boolean isRightHmacAlg(int algId) {
		// MD5 and the SHA3 identifiers pass isRightAlg but fail this check.
		return algId == GBAlgorithmID_SGD.SGD_SM3 || isRightSHAAlg(algId);
	}

	/**
	 * 是否为CMAC算法：SM4、AES、3DES的CMAC
	 */
	public static boolean isRightCmacAlg(int algId) {
		return algId == GBAlgorithmID_SGD.SGD_SM4_CMAC || algId == GBAlgorithmID_SGD.SGD_AES_CMAC
				|| algId == GBAlgorithmID_SGD.SGD_3DES_CMAC;
	}
}
