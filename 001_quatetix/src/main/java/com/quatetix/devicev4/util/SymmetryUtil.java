/*
 * Checks symmetric algorithm identifiers by splitting them into a family part, the bits above the
 * low 8, and a mode byte. blockLength is the shared lookup: a known family gives 16 or 8 bytes,
 * and isRightAlg, isRightIV and isRightInput all depend on it. GCM and CCM identifiers are matched
 * as exact values instead.
 */
package com.quatetix.devicev4.util;

import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;

/**
 * 对称算法标识（GBAlgorithmID_SGD）的校验：算法、工作模式、IV与数据长度。<br>
 * 算法标识的高位为算法族，低8位为工作模式（ECB/CBC/CFB/OFB/MAC/CTR）。
 */
public class SymmetryUtil {
	private static final int MODE_ECB = 0x01;
	private static final int MODE_CBC = 0x02;
	private static final int MODE_CFB = 0x04;
	private static final int MODE_OFB = 0x08;
	private static final int MODE_CTR = 0x20;

	/**
	 * 分组长度（字节）；不是已知算法族时为0
	 */
	private static int blockLength(int algId) {
		// Masking off the mode byte lets one case cover every mode of a family. Any identifier
		// whose high bits equal those of SGD_SM4_ECB gives 16, whatever its low byte.
		switch (algId & ~0xFF) {
			case GBAlgorithmID_SGD.SGD_SM1_ECB & ~0xFF:
			case GBAlgorithmID_SGD.SGD_SSF33_ECB & ~0xFF:
			case GBAlgorithmID_SGD.SGD_AES_ECB & ~0xFF:
			case GBAlgorithmID_SGD.SGD_SM4_ECB & ~0xFF:
				return 16;
			case GBAlgorithmID_SGD.SGD_3DES_ECB & ~0xFF:
			case GBAlgorithmID_SGD.SGD_DES_ECB & ~0xFF:
			case GBAlgorithmID_SGD.SGD_SM7_ECB & ~0xFF:
				return 8;
			default:
				return 0;
		}
	}

	/**
	 * 是否为支持的对称加解密算法（ECB/CBC/CFB/OFB/CTR模式）
	 */
	public static boolean isRightAlg(int algId) {
		int mode = algId & 0xFF;
		return blockLength(algId) > 0 && (mode == MODE_ECB || mode == MODE_CBC || mode == MODE_CFB
				|| mode == MODE_OFB || mode == MODE_CTR);
	}

	/**
	 * 是否为支持的带认证加解密算法（GCM/CCM）
	 */
	public static boolean isRightAlgCM(int algId) {
		return algId == GBAlgorithmID_SGD.SGD_SM4_GCM || algId == GBAlgorithmID_SGD.SGD_AES_GCM
				|| algId == GBAlgorithmID_SGD.SGD_SM4_CCM;
	}

	/**
	 * 除ECB外的模式都需要IV
	 */
	public static boolean shouldInputIv(int algId) {
		// Only the mode byte is looked at here; the family is not checked.
		return (algId & 0xFF) != MODE_ECB;
	}

	/**
	 * IV是否合法：ECB不需要IV；GCM/CCM需要非空IV；其它模式IV长度等于分组长度
	 */
	public static boolean isRightIV(int algId, byte[] iv) {
		// GCM and CCM are checked first, because their IV length is not tied to a block size.
		if (isRightAlgCM(algId)) {
			return iv != null && iv.length > 0;
		}
		if (!shouldInputIv(algId)) {
			return true;
		}
		// For example, CBC in a 16-byte family needs exactly 16 IV bytes, and in an 8-byte family
		// exactly 8.
		return iv != null && iv.length == blockLength(algId);
	}

	/**
	 * 输入数据是否为分组长度的整数倍（且非空）
	 */
	public static boolean isRightInput(int algId, byte[] input) {
		int block = blockLength(algId);
		// This holds for every mode with a known family, so CTR or CFB input must also be whole
		// blocks. An unknown family gives false.
		return input != null && input.length > 0 && block > 0 && input.length % block == 0;
	}
}
