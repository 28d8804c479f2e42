package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.GBKeyConst;
import com.quatetix.devicev4.gb.struct.key.ByteKeyPair;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.SyncInfoDataSt;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCSignature;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefCurveParam;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefKeyPair;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.padding.PKCS5Padding;
import com.quatetix.devicev4.util.IpUtil;

import javax.crypto.IllegalBlockSizeException;

public class CMDCrypto extends AbstractCrypto {

	private Config config;

	private HSMCmd hsmCmd;

	@Override
	public byte[] SDF_DecryptWithEncPrivateKey(
			int kekAlg,
			int kekIndex,
			byte[] encPrivateKey,
			byte[] data,
			int decDataAlg) throws CryptoException {
		checkArgument(kekAlg, new int[]{1025, 8193}, "Illegal kekAlg parameter(%08x)", kekAlg);
		checkArgument(kekIndex, 1, null, "Illegal kekIndex parameter(%s)", kekIndex);
		checkArgument(encPrivateKey, 1, null, "Input encPrivateKey is null.");
		checkArgument(decDataAlg, 1, null, "Illegal decDataAlg parameter(%08x)", decDataAlg);
		checkArgument(data, 1, null, "Illegal data , is empty");
		try {
			return hsmCmd.decryptWithEncPrivateKey(kekAlg, kekIndex, encPrivateKey, data, decDataAlg);
		} catch (CryptoException ex) {
			throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(kekAlg) + " with kekIndex No." + kekIndex + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_SymEncryptWithKek(
			int kekAlg,             //加密的算法
			int kekIndex,           //密钥索引
			byte[] data,
			int paddingType,	    //填充方式 0-无填充 1-PKCS#5标准
			byte[] iv
	) throws CryptoException {
		//加密过程,先做填充再加密
		byte[] dataPadding;
		try {
			dataPadding = (paddingType == 1) ? new PKCS5Padding(16).padding(data) : data;
		} catch (IllegalBlockSizeException e) {
			throw new CryptoException("Fail to padding", e);
		}
		return this.encrypt(kekAlg, kekIndex, iv, dataPadding);
	}

	@Override
	public byte[] SDF_SymDecryptWithKek(
			int kekAlg,            //解密的算法
			int kekIndex,          //密钥索引
			byte[] data,
			int paddingType,	   //填充方式 0-无填充 1-PKCS#5标准
			byte[] iv
	) throws CryptoException {
		//解密过程,先解密后去填充
		byte[] decryptedData = this.decrypt(kekAlg, kekIndex, iv, data);
		try {
			return (paddingType == 1) ? new PKCS5Padding(16).unpadding(decryptedData) : decryptedData;
		} catch (Exception e) {
			throw new CryptoException("decrypt error", e);
		}
	}

	@Override
	public byte[] SDF_DerivativePubSign(byte[] A, byte[] kS, int i, int j) throws CryptoException {
		checkArgument(A, 1, null, "Input A data is null.");
		checkArgument(kS, 1, null, "Input kS data is null.");
		checkArgument(i, null, 65535, "Input i >65535.");
		checkArgument(j, null, 255, "Input j >255.");
		try {
			return hsmCmd.derivativePubSign(A, kS, i, j);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePubSign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_DerivativePubEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException {
		checkArgument(P, 1, null, "Input A data is null.");
		checkArgument(kE, 1, null, "Input kS data is null.");
		checkArgument(i, null, 65535, "Input i >65535.");
		checkArgument(j, null, 255, "Input j >255.");
		try {
			return hsmCmd.derivativePubEnc(P, kE, i, j);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePubSign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_DerivativePriSign(byte[] A, byte[] kS, int i, int j) throws CryptoException {
		checkArgument(A, 1, null, "Input A data is null.");
		checkArgument(kS, 1, null, "Input kS data is null.");
		checkArgument(i, null, 65535, "Input i >65535.");
		checkArgument(j, null, 255, "Input j >255.");
		try {
			return hsmCmd.derivativePriSign(A, kS, i, j);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePriSign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_DerivativePriEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException {
		checkArgument(P, 1, null, "Input A data is null.");
		checkArgument(kE, 1, null, "Input kS data is null.");
		checkArgument(i, null, 65535, "Input i >65535.");
		checkArgument(j, null, 255, "Input j >255.");
		try {
			return hsmCmd.derivativePriEnc(P, kE, i, j);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePriEnc error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_MakeFullPubKey(byte[] Qij, byte[] C) throws CryptoException {
		checkArgument(Qij, 1, null, "Input Qij data is null.");
		checkArgument(C, 1, null, "Input C data is null.");
		try {
			return hsmCmd.makeFullPubKey(Qij, C);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_MakeFullPubKey error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_MakeFullPriKey(byte[] bij, byte[] c) throws CryptoException {
		checkArgument(bij, 1, null, "Input bij data is null.");
		checkArgument(c, 1, null, "Input c data is null.");
		try {
			return hsmCmd.makeFullPriKey(bij, c);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_MakeFullPriKey error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void SDF_InitECC_Secp256k1() throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public void SWCSM_GenerateECCKeyPair_ECDSA(int bits, ECCrefCurveParam ecCrefCurveParam) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public ECCrefKeyPair SDF_GenerateKeyPair_ECDSA(int algo, int bits, ECCrefCurveParam param) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public ECCSignature SDF_ExternalSign_ECDSA(int algid, ECCrefPrivateKey pucPrivateKey, byte[] datainput, int datainputlen) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public boolean SDF_ExternalVerify_ECDSA(int algid, ECCrefPublicKey pucPublicKey, byte[] pucDataInput, int datainputlen, ECCSignature pucSignature) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public ECCSignature SDF_InternalSign_ECDSA_Ex(int keyIndex, int algid, byte[] datainput, int datainputlen) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}


	@Override
	public boolean SDF_InternalVerify_ECDSA_Ex(int keyIndex, int algid, byte[] datainput, int datainputlen, ECCSignature signature) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	/**
	 * 生成EdDSA密钥对
	 *
	 * @param curveType 椭圆曲线类型：  1：Ed25519
	 * @param keySize 私钥比特数  仅支持256
	 * @return EdDSArefKeyPair  密钥对
	 * @throws CryptoException 生成EdDSA密钥对错误
	 */
	@Override
	public EdDSArefKeyPair generateEdDSAKeyPair(int keySize, int curveType) throws CryptoException {
		return this.generateEdDSAKeyPair(keySize, curveType, null);
	}

	/**
	 * 生成EdDSA密钥对
	 *
	 * @param curveType 椭圆曲线类型：  1：Ed25519
	 * @param keySize 私钥比特数  仅支持256
	 * @param ipAddress  指定设备IP
	 * @return EdDSArefKeyPair  密钥对
	 * @throws CryptoException 生成EdDSA密钥对错误
	 */

	@Override
	public EdDSArefKeyPair generateEdDSAKeyPair(int keySize, int curveType, final String ipAddress) throws CryptoException {
		checkArgument(curveType, 1, "Illegal EdDSA curve parameters( %s )", curveType);
		checkArgument(keySize, 256, "Illegal EdDSA key parameters( %s )", keySize);

		try {
			ByteKeyPair keyPair = hsmCmd.generateEdDSAKeyPair(keySize, 2097408, curveType, ipAddress);
			EdDSArefPublicKey publicKey = decodeEdDSAPublicKey(keyPair.getPubKeyData());
			EdDSArefPrivateKey privateKey = decodeEdDSAPrivateKey(keyPair.getPriKeyData());
			return new EdDSArefKeyPair(publicKey, privateKey);
		} catch (CryptoException ex) {
			throw new CryptoException("Generate ("+keySize+"bits)EdDSA key pair error:" + ex.getMessage());
		}
	}


	/**	获取EdDSA公钥
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：     1：签名密钥  2：密钥协商密钥
	 * @return EdDSArefPublicKey 公钥
	 * @throws CryptoException 获取EdDSA公钥错误
	 */
	@Override
	public EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
		return this.getEdDSAPublicKey(keyIndex, keyType, null);
	}

	/**	获取EdDSA公钥
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：     1：签名密钥  2：密钥协商密钥
	 * @param ipAddress 指定设备IP
	 * @return EdDSArefPublicKey 公钥
	 * @throws CryptoException 获取EdDSA公钥错误
	 */
	@Override
	public EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType, final String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
		int keyUsage = (keyType == 2 ? 2098176 : 2097664);
		try {
			byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage, ipAddress);
			EdDSArefPublicKey refPublicKey = decodeEdDSAPublicKey(pubKeyData);
			return refPublicKey;
		} catch (CryptoException ex) {
			throw new CryptoException("Export EdDSA(" + keyIndex + ")"+ GBKeyConst.toKeyPairName(keyType) + " error:" + ex.getMessage());
		}
	}

	/**	内部EdDSA签名
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：  1：签名密钥  2：密钥协商密钥
	 * @param input 待签名数据
	 * @return EdDSArefSignature  签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	@Override
	public EdDSArefSignature eddsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
		return this.eddsaSign(keyIndex, keyType, input, null);
	}

	/**	内部EdDSA签名
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：  1：签名密钥  2：密钥协商密钥
	 * @param input 待签名数据
	 * @param ipAddress  指定设备IP
	 * @return EdDSArefSignature  签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	@Override
	public EdDSArefSignature eddsaSign(int keyIndex, int keyType, byte[] input, final String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(input, 1, null, "Input data is empty");

		int keyUsage = (keyType == 2 ? 2098176 : 2097664);
		try {
			return hsmCmd.eddsaSign(keyUsage, keyIndex, null, input, ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("Internal EdDSAsign error: " + ex.getMessage());
		}
	}

	/**	外部EdDSA签名
	 *
	 * @param refPrivateKey EdDSA 私钥
	 * @param input 待签名数据
	 * @return EdDSArefSignature 签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	@Override
	public EdDSArefSignature eddsaSign(final EdDSArefPrivateKey refPrivateKey, byte[]input) throws CryptoException {
		return this.eddsaSign(refPrivateKey, input, null);
	}


	/**	外部EdDSA签名
	 *
	 * @param refPrivateKey EdDSA 私钥
	 * @param input 待签名数据
	 * @param ipAddress  指定设备IP
	 * @return EdDSArefSignature  签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	@Override
	public EdDSArefSignature eddsaSign(final EdDSArefPrivateKey refPrivateKey, byte[] input, final String ipAddress) throws CryptoException {
		checkArgument(refPrivateKey == null, "refPrivateKey is null");
		checkArgument(input, 1, null, "Input data is empty");
		int keyUsage = 2097664;
		try {
			return hsmCmd.eddsaSign(keyUsage, 0, refPrivateKey, input, ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("External EdDSA signature error: " + ex.getMessage());
		}
	}

	/**	内部EdDSA验签
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType  密钥分类：1：签名密钥 2：密钥协商密钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @return 布尔值
	 * @throws CryptoException 内部EdDSA验签错误
	 */
	@Override
	public boolean eddsaVerify(int keyIndex, int keyType, byte[] dataInput, EdDSArefSignature refSig) throws CryptoException {
		return this.eddsaVerify(keyIndex, keyType, dataInput, refSig, null);
	}

	/**	内部EdDSA验签
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType  密钥分类：1：签名密钥 2：密钥协商密钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @param ipAddress  指定设备IP
	 * @return 布尔值
	 * @throws CryptoException 内部EdDSA验签错误
	 */
	@Override
	public boolean eddsaVerify(int keyIndex, int keyType, byte[] dataInput, EdDSArefSignature refSig, final String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(dataInput, 1, null, "Input data is empty");
		checkArgument(refSig == null, "refSig is null.");
		int keyUsage = (keyType == 2 ? 2098176 : 2097664);
		try {
			return hsmCmd.eddsaVerify(keyUsage, keyIndex, null, dataInput, refSig, ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("Internal EdDSA verification error " + ex.getMessage());
		}
	}

	/**	外部EDDSA验签
	 *
	 * @param refPublicKey EDDSA公钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @return 布尔值
	 * @throws CryptoException 外部EDDSA验签错误
	 */
	@Override
	public boolean eddsaVerify(final EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig) throws CryptoException {
		return this.eddsaVerify(refPublicKey, dataInput, refSig, null);
	}

	/**	外部EdDSA验签
	 *
	 * @param refPublicKey EDDSA公钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @param ipAddress  指定设备IP
	 * @return 布尔值
	 * @throws CryptoException 外部EdDSA验签错误
	 */
	@Override
	public boolean eddsaVerify(final EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig, String ipAddress) throws CryptoException {
		checkArgument(refPublicKey == null, "refPublicKey is null");

		checkArgument(dataInput, 1, null, "Input data is empty");
		checkArgument(refSig == null, "refSig is null.");
		int keyUsage = 2097664;
		try {
			return hsmCmd.eddsaVerify(keyUsage, 0, refPublicKey, dataInput, refSig, ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("External EDDSA verification error: " + ex.getMessage());
		}
	}

	@Override
	public SyncInfoDataSt rsaSyncImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey, String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
		checkArgument(refPublicKey == null, "refPublicKey is null");
		checkArgument(refPrivateKey == null, "refPrivateKey is null");
		checkContains(config.getHsmInfoList(), ipAddress);
		int keyUsage = (keyType == 2 ? 66048 : 65792);
		try {
			return hsmCmd.syncImportKeyPair(keyUsage, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode(), ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("syncImport RSA(No." + keyIndex + ")ip=" + ipAddress + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SyncInfoDataSt sm2SyncImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
		checkArgument(refPublicKey == null, "refPublicKey is null");
		checkArgument(refPrivateKey == null, "refPrivateKey is null");
		checkContains(config.getHsmInfoList(), ipAddress);
		int keyUsage = (keyType == 2 ? 132096 : 131328);
		try {
			return hsmCmd.syncImportKeyPair(keyUsage, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode(), ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("syncImport SM2(No." + keyIndex + ")ip=" + ipAddress + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SyncInfoDataSt ecdsaSyncImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey, String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
		checkArgument(refPublicKey == null, "refPublicKey is null");
		checkArgument(refPrivateKey == null, "refPrivateKey is null");
		checkContains(config.getHsmInfoList(), ipAddress);
		int keyUsage = (keyType == 2 ? 524800 : 524544);
		try {
			return hsmCmd.syncImportKeyPair(keyUsage, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode(), ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("syncImport ECDSA(No." + keyIndex + ")ip=" + ipAddress + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
		}
	}


	@Override
	public SyncInfoDataSt syncImportKey(int keyIndex, byte[] key, String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(key == null || key.length == 0, "key is null");
		checkContains(config.getHsmInfoList(), ipAddress);
		checkArgument(!IpUtil.ipCheck(ipAddress), "ipAddress format error");
		try {
			return hsmCmd.syncInputKEK(keyIndex, key, ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("syncInputKey(" + keyIndex + ") ip=" + ipAddress + " error: " + ex.getMessage(), ex);
		}
	}
}
