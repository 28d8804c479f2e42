package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.util.SymmetryUtil;

public class CMDCrypto extends AbstractCrypto {

	private HSMCmd hsmCmd;

	/**
	 * 数据最大可通过长度, 若超该长度,则分块调用密码卡
	 */
	private int packageSize = 8000;

	@Override
	public void generateSM2KeyPair(int keyIndex, int keyType, int keySize) throws CryptoException {
		generateSM2KeyPair(keyIndex, keyType, keySize, null);
	}

	@Override
	public void generateSM2KeyPair(int keyIndex, int keyType, int keySize, String hsmIP) throws CryptoException {
		//验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[] { 2, 1 }, "Illegal keyType parameter(%s)", keyType);
		checkArgument(keySize, 256, "Illegal SM2 keySize parameter(%s)", keySize);
		//调用hsmCmd生成SM2密钥对
		int keyNum = (keyType == 1 ? keyIndex * 2 - 1 : keyIndex * 2);
		try {
			hsmCmd.generateInternalKeyPair(keySize, 0x00020000, keyNum, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Generate(No." + keyIndex + " KeyType:" + keyType + " KeySize:" + keySize + ")SM2 key pair error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher) throws CryptoException {
		return sm2Decrypt(keyIndex, keyType, refCipher, null);
	}

	@Override
	public byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[] { 2, 1 }, "Illegal keyType parameter(%s)", keyType);
		checkArgument(refCipher == null, "refCipher is null");
		// 调用hsmCmd进行内部SM2私钥解密
		int keyUsage = keyType == 2 ? 132096 : 131328;
		try {
			return hsmCmd.sm2Decrypt(keyUsage, keyIndex, null, refCipher, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ") decrypt error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher) throws CryptoException {
		return sm2Decrypt(privateKey, refCipher, null);
	}

	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(privateKey == null, "refPrivateKey is null");
		checkArgument(refCipher == null, "refCipher is null");
		int keyUsage = 131328;
		try {
			return hsmCmd.sm2Decrypt(keyUsage, 0, privateKey, refCipher, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("External SM2 decrypt error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] input) throws CryptoException {
		return sm2Encrypt(keyIndex, keyType, input, null);
	}

	@Override
	public SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[] { 2, 1 }, "Illegal keyType parameter(%s)", keyType);
		checkArgument(input == null || input.length == 0, "Input data is null");
		checkArgument(input, 1, 136, "Input length too long(136) error (%s)", input.length);
		//调用key index对应的SM2密钥加密
		int keyUsage = keyType == 2 ? 132096 : 131328;
		try {
			return hsmCmd.sm2Encrypt(keyUsage, keyIndex, null, input, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ")encrypt error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input) throws CryptoException {
		return sm2Encrypt(refPublicKey, input, null);
	}

	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(refPublicKey == null, "refPublicKey is null");
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(input, 1, 136, "Input length too long(136) error (%s)", input.length);
		// 调用hsmCmd进行SM2公钥加密
		int keyUsage = 131328;
		try {
			return hsmCmd.sm2Encrypt(keyUsage, 0, refPublicKey, input, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("External SM2 encrypt error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] input) throws CryptoException {
		return sm2Sign(keyIndex, keyType, input, null);
	}

	@Override
	public SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[] { 2, 1 }, "Illegal keyType parameter(%s)", keyType);
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(input.length != 32, "Input length too long(32) error(%s)", input.length);
		// 调用hsmCmd进行SM2私钥的SM2签名
		int keyUsage = keyType == 2 ? 132096 : 131328;
		try {
			return hsmCmd.sm2Sign(keyUsage, keyIndex, null, input, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ") sign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input) throws CryptoException {
		return sm2Sign(refPrivateKey, input, null);
	}

	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(refPrivateKey == null, "refPrivateKey is null");
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(input.length != 32, "Input length too long(32) error(%s)", input.length);
		// 调用hsmCmd进行SM2私钥的SM2签名
		int keyUsage = 131328;
		try {
			return hsmCmd.sm2Sign(keyUsage, 0, refPrivateKey, input, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("External SM2 sign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean sm2Verify(int keyIndex, int keyType, byte[] input, SM2refSignature refSig) throws CryptoException {
		return sm2Verify(keyIndex, keyType, input, refSig, null);
	}

	@Override
	public boolean sm2Verify(int keyIndex, int keyType, byte[] input, SM2refSignature refSig, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[] { 2, 1 }, "Illegal keyType parameter(%s)", keyType);
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(input.length != 32, "Input length too long(32) error(%s)", input.length);
		checkArgument(refSig == null, "refSig is null.");
		// 调用hsmCmd进行SM2公钥的SM2验签
		int keyUsage = keyType == 2 ? 132096 : 131328;
		try {
			return hsmCmd.sm2Verify(keyUsage, keyIndex, null, input, refSig, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ") verify error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig) throws CryptoException {
		return sm2Verify(refPublicKey, input, refSig, null);
	}

	@Override
	public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(refPublicKey == null, "refPublicKey is null");
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(input.length != 32, "Input length too long(32) error(%s)", input.length);
		checkArgument(refSig == null, "refSig is null.");
		// 调用hsmCmd进行SM2公钥的的SM2验签
		int keyUsage = 131328;
		try {
			return hsmCmd.sm2Verify(keyUsage, 0, refPublicKey, input, refSig, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("External SM2 verify error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void generateKey(int keyIndex, int keySize) throws CryptoException {
		generateKey(keyIndex, keySize, (String) null);
	}

	@Override
	public void generateKey(int keyIndex, int keySize, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keySize, new int[] { 64, 128, 192, 256 }, "Illegal keySize parameter(need 64, 128, 192, 256)(%s)", keySize);
		// 调用hsmCmd进行密钥生成
		try {
			hsmCmd.generateKey(keySize, keyIndex, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Generate(No." + keyIndex + " KeySize:" + keySize + ") Key error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] encrypt(int algoType, byte[] key, byte[] ivInput, byte[] input) throws CryptoException {
		return encrypt(algoType, key, ivInput, input, null);
	}

	@Override
	public byte[] encrypt(int algoType, byte[] key, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(!SymmetryUtil.isRightAlg(algoType), "Illegal GBAlgorithmID_SGD:%08x", algoType);
		checkArgument(!SymmetryUtil.isRightIV(algoType, ivInput), "Illegal IV parameter");
		checkArgument(key == null || key.length == 0, "key is null");
		checkArgument(key, new int[] { 8, 16, 24, 32 }, "Illegal key length need(8,16,24,32) error(%s)", key.length);
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(!SymmetryUtil.isRightInput(algoType, input), "Integer multiple of the non grouped length of the input data");
		// 如果输入数据小于最大可以输入的数据长度，则直接调用hsmCmd
		byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();
		if (input.length > packageSize) {
			byte[] bufIn = new byte[packageSize];
			byte[] output = new byte[input.length];
			byte[] bufOut;
			// 将数据遍历分组调用hsmCmd，每次数据长度为总长度减去已经调用的数据
			for (int sendLen = packageSize, nLeftLen = input.length; nLeftLen > 0; nLeftLen -= sendLen) {
				if (nLeftLen < packageSize) {
					sendLen = nLeftLen;
					bufIn = new byte[sendLen];
				}
				System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);
				try {
					bufOut = hsmCmd.encrypt(algoType, 0, key, iv, bufIn, hsmIP);
				} catch (CryptoException ex) {
					throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);
				System.arraycopy(bufOut, bufOut.length - (iv.length), iv, 0, iv.length);
			}
			return output;
		} else {
			try {
				return hsmCmd.encrypt(algoType, 0, key, iv, input, hsmIP);
			} catch (CryptoException ex) {
				throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
			}
		}
	}

	@Override
	public byte[] decrypt(int algoType, byte[] key, byte[] ivInput, byte[] input) throws CryptoException {
		return decrypt(algoType, key, ivInput, input, null);
	}

	@Override
	public byte[] decrypt(int algoType, byte[] key, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(!SymmetryUtil.isRightAlg(algoType), "Illegal GBAlgorithmID_SGD:%08x", algoType);
		checkArgument(!SymmetryUtil.isRightIV(algoType, ivInput), "Illegal IV parameter");
		checkArgument(key == null || key.length == 0, "key is null");
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(!SymmetryUtil.isRightInput(algoType, input), "Integer multiple of the non grouped length of the input data");
		// 如果输入数据小于最大可以输入的数据长度，则直接调用hsmCmd
		byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();
		if (input.length > packageSize) {
			byte[] output = new byte[input.length];
			byte[] bufIn = new byte[packageSize];
			byte[] bufOut;
			// 将数据遍历分组调用hsmCmd，每次数据长度为总长度减去已经调用的数据
			for (int sendLen = packageSize, nLeftLen = input.length; nLeftLen > 0; nLeftLen -= sendLen) {
				if (nLeftLen < packageSize) {
					sendLen = nLeftLen;
					bufIn = new byte[sendLen];
				}
				System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);
				try {
					bufOut = hsmCmd.decrypt(algoType, 0, key, iv, bufIn, hsmIP);
				} catch (CryptoException ex) {
					throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);
				System.arraycopy(bufIn, bufIn.length - (iv.length), iv, 0, iv.length);
			}
			return output;
		} else {
			try {
				return hsmCmd.decrypt(algoType, 0, key, iv, input, hsmIP);
			} catch (CryptoException ex) {
				throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
			}
		}

	}

	@Override
	public byte[] encrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input) throws CryptoException {
		return encrypt(algoType, keyIndex, ivInput, input, null);
	}

	@Override
	public byte[] encrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(!SymmetryUtil.isRightAlg(algoType), "Illegal GBAlgorithmID_SGD:%08x", algoType);
		checkArgument(!SymmetryUtil.isRightIV(algoType, ivInput), "Illegal IV parameter");
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(!SymmetryUtil.isRightInput(algoType, input), "Integer multiple of the non grouped length of the input data");
		// 如果输入数据小于最大可以输入的数据长度，则直接调用hsmCmd
		byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();
		if (input.length > packageSize) {
			byte[] bufIn = new byte[packageSize];
			byte[] output = new byte[input.length];
			byte[] bufOut;
			// 将数据遍历分组调用hsmCmd，每次数据长度为总长度减去已经调用的数据
			for (int nLeftLen = input.length, sendLen = packageSize; nLeftLen > 0; nLeftLen -= sendLen) {
				if (nLeftLen < packageSize) {
					sendLen = nLeftLen;
					bufIn = new byte[sendLen];
				}
				System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);
				try {
					bufOut = hsmCmd.encrypt(algoType, keyIndex, null, iv, bufIn, hsmIP);
				} catch (CryptoException ex) {
					throw new CryptoException("Inner key(" + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);
				System.arraycopy(bufOut, bufOut.length - (iv.length), iv, 0, iv.length);
			}
			return output;
		} else {
			try {
				return hsmCmd.encrypt(algoType, keyIndex, null, iv, input, hsmIP);
			} catch (CryptoException ex) {
				throw new CryptoException("Inner key(" + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
			}
		}

	}

	@Override
	public byte[] decrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input) throws CryptoException {
		return decrypt(algoType, keyIndex, ivInput, input, null);
	}

	@Override
	public byte[] decrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(!SymmetryUtil.isRightAlg(algoType), "Illegal GBAlgorithmID_SGD:%08x", algoType);
		checkArgument(!SymmetryUtil.isRightIV(algoType, ivInput), "Illegal IV parameter");
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(!SymmetryUtil.isRightInput(algoType, input), "Integer multiple of the non grouped length of the input data");
		// 如果输入数据小于最大可以输入的数据长度，则直接调用hsmCmd
		byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();
		if (input.length > packageSize) {
			byte[] output = new byte[input.length];
			byte[] bufIn = new byte[packageSize];
			byte[] bufOut;
			// 将数据遍历分组调用hsmCmd，每次数据长度为总长度减去已经调用的数据
			for (int nLeftLen = input.length, sendLen = packageSize; nLeftLen > 0; nLeftLen -= sendLen) {
				if (nLeftLen < packageSize) {
					sendLen = nLeftLen;
					bufIn = new byte[sendLen];
				}
				System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);
				try {
					bufOut = hsmCmd.decrypt(algoType, keyIndex, null, iv, bufIn, hsmIP);
				} catch (CryptoException ex) {
					throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);
				System.arraycopy(bufIn, bufIn.length - (iv.length), iv, 0, iv.length);
			}
			return output;
		} else {
			try {
				return hsmCmd.decrypt(algoType, keyIndex, null, iv, input, hsmIP);
			} catch (CryptoException ex) {
				throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
			}
		}
	}

	@Override
	public byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
		return encrypt_add(algoType, key, iv, input, addInput, null);
	}

}
