package com.quatetix.devicev4.api;

import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.gb.struct.DeviceInfo;
import com.quatetix.devicev4.gb.struct.DeviceRunStatus;
import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.SyncInfoDataSt;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCSignature;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefCurveParam;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefKeyPair;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPublicKey;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECIESrefCipher;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refCipher;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignature;
import com.sun.jna.Pointer;
import java.util.List;
import java.util.Map;

/**
 * 密码设备接口：密码机（CMD）与密码卡（LIB）提供的全部密码运算与管理操作。<br>
 * 由 {@link com.quatetix.devicev4.SwxaDeviceFactory} 取得实例。
 */
public interface ISDSCrypto {

	Config getConfig();

	List<HSMInfo> getHsmInfoList() throws CryptoException;

	List<String> getHsmList() throws CryptoException;

	void addHsm(HSMInfo hsmInfo) throws CryptoException;

	void setHsm(HSMInfo hsmInfo) throws CryptoException;

	void delHsm(int index) throws CryptoException;

	void setHsmMaintenance(int index, boolean maintenance) throws CryptoException;

	void setLog(int level, String logFile, int maxSize, int count) throws CryptoException;

	void setPackageSize(int type) throws CryptoException;

	DeviceRunStatus getDeviceRunStatus() throws CryptoException;

	Map<String, HSMStatus> getDeviceStatus() throws CryptoException;

	void setHsmStateListener(HSMStateListener hsmStateListener, int listenerSleepTime);

	byte[] generateRandom(int length) throws CryptoException;

	byte[] generateRandom(int length, String hsmIP) throws CryptoException;

	com.quatetix.devicev4.gb.struct.DeviceInfo getDeviceInfo() throws CryptoException;

	IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType) throws CryptoException;

	IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException;

	RSArefKeyPair generateRSAKeyPair(int keySize) throws CryptoException;

	RSArefKeyPair generateRSAKeyPair(int keySize, String hsmIP) throws CryptoException;

	RSArefKeyPair generateRSAKeyPair(int keySize, int exponent) throws CryptoException;

	RSArefKeyPair generateRSAKeyPair(int keySize, int exponent, String hsmIP) throws CryptoException;

	void generateRSAKeyPair(int keyIndex, int keyType, int keySize) throws CryptoException;

	void generateRSAKeyPair(int keyIndex, int keyType, int keySize, String hsmIP) throws CryptoException;

	byte[] rsaPrivateKeyOperation(int keyIndex, int keyType, byte[] input) throws CryptoException;

	/**
	 * RSA私钥运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  输入数据, 非空
	 * @param hsmIP 密码机IP地址
	 * @return 运算结果
	 * @throws CryptoException
	 */
	byte[] rsaPrivateKeyOperation(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException;

	byte[] rsaPublicKeyOperation(int keyIndex, int keyType, byte[] input) throws CryptoException;

	byte[] rsaPublicKeyOperation(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException;

	/**
	 * RSA公钥运算
	 * @param refPublicKey  公钥
	 * @param dataInput 数据，非空
	 * @return 运算结果
	 * @throws CryptoException
	 */
	byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] input) throws CryptoException;

	/**
	 * RSA公钥运算
	 * @param refPublicKey  公钥
	 * @param dataInput 数据，非空
	 * @param hsmIP 密码机IP地址
	 * @return 运算结果
	 * @throws CryptoException
	 */
	byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException;

	/**
	 * RSA私钥运算
	 * @param refPrivateKey 密钥
	 * @param dataInput 数据，非空
	 * @return 运算结果
	 * @throws CryptoException
	 */
	byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException;

	/**
	 * RSA私钥运算
	 * @param refPrivateKey  私钥
	 * @param dataInput 数据，非空
	 * @param hsmIP 密码机IP地址
	 * @return 运算结果
	 * @throws CryptoException
	 */
	byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException;

	/**
	 * 获取指定索引位置SM2公钥
	 * @param keyIndex 指定索引位置
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @return SM2公钥
	 * @throws CryptoException
	 */
	SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType) throws CryptoException;

	/**
	 * 获取指定索引位置SM2公钥
	 * @param keyIndex 指定索引位置
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param hsmIP 密码机IP地址
	 * @return SM2公钥
	 * @throws CryptoException
	 */
	SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException;

	/**
	 * 随机生成SM2密钥对
	 * @param keySize SM2密钥位数（256）
	 * @return SM2密钥对
	 * @throws CryptoException
	 */
	SM2refKeyPair generateSM2KeyPair(int keySize) throws CryptoException;

	/**
	 * 随机生成SM2密钥对
	 * @param keySize SM2密钥位数（256）
	 * @param hsmIP 密码机IP地址
	 * @return SM2密钥对
	 * @throws CryptoException
	 */
	SM2refKeyPair generateSM2KeyPair(int keySize, String hsmIP) throws CryptoException;

	/**
	 * 随机生成SM2密钥对，保存到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param keysize  SM2密钥位数
	 * @throws CryptoException
	 */
	void generateSM2KeyPair(int keyIndex, int keyType, int keySize) throws CryptoException;

	/**
	 * 随机生成SM2密钥对，保存到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param keySize  SM2密钥位数
	 * @param hsmIP 密码机IP地址
	 * @throws CryptoException
	 */
	void generateSM2KeyPair(int keyIndex, int keyType, int keySize, String hsmIP) throws CryptoException;

	/**
	 * SM2解密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refCipher  SM2加密信息
	 * @return 解密数据
	 * @throws CryptoException
	 */
	byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher) throws CryptoException;

	/**
	 * SM2解密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refCipher  SM2加密信息
	 * @param hsmIP 密码机IP地址
	 * @return 解密数据
	 * @throws CryptoException
	 */
	byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher, String hsmIP) throws CryptoException;

	byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher) throws CryptoException;

	byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher, String hsmIP) throws CryptoException;

	/**
	 * SM2加密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据
	 * @return SM2加密数据信息
	 * @throws CryptoException
	 */
	SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] input) throws CryptoException;

	/**
	 * SM2加密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据
	 * @param hsmIP 密码机IP地址
	 * @return SM2加密数据信息
	 * @throws CryptoException
	 */
	SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException;

	SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input) throws CryptoException;

	SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException;

	/**
	 * SM2签名运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据（32字节）
	 * @return 签名数据
	 * @throws CryptoException
	 */
	SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] input) throws CryptoException;

	/**
	 * SM2签名运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据（32字节）
	 * @param hsmIP 密码机IP地址
	 * @return 签名数据
	 * @throws CryptoException
	 */
	SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException;

	SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input) throws CryptoException;

	SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException;

	/**
	 * SM2验签
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput 数据（32字节）
	 * @param refSig  签名数据
	 * @return true/false
	 * @throws CryptoException
	 */
	boolean sm2Verify(int keyIndex, int keyType, byte[] input, SM2refSignature refSig) throws CryptoException;

	/**
	 * SM2验签
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据（32字节）
	 * @param refSig  签名数据
	 * @param hsmIP 密码机IP地址
	 * @return true/false
	 * @throws CryptoException
	 */
	boolean sm2Verify(int keyIndex, int keyType, byte[] input, SM2refSignature refSig, String hsmIP) throws CryptoException;

	boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig) throws CryptoException;

	boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig, String hsmIP) throws CryptoException;

	void generateKey(int keyIndex, int keySize) throws CryptoException;

	void generateKey(int keyIndex, int keySize, String hsmIP) throws CryptoException;

	byte[] encrypt(int algoType, byte[] key, byte[] ivInput, byte[] input) throws CryptoException;

	byte[] encrypt(int algoType, byte[] key, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException;

	byte[] decrypt(int algoType, byte[] key, byte[] ivInput, byte[] input) throws CryptoException;

	byte[] decrypt(int algoType, byte[] key, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException;

	byte[] encrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input) throws CryptoException;

	byte[] encrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException;

	byte[] decrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input) throws CryptoException;

	byte[] decrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException;

	byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException;

	byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException;

	byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException;

	byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException;

	/**
	 * 导入RSA密钥对到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refPublicKey  公钥
	 * @param refPrivateKey 私钥
	 * @throws CryptoException
	 */
	void rsaImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException;

	/**
	 * 导入RSA密钥对到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refPublicKey 公钥
	 * @param refPrivateKey 私钥
	 * @param hsmIP 密码机IP地址
	 * @throws CryptoException
	 */
	void rsaImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey, String hsmIP) throws CryptoException;

	byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey, SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId) throws CryptoException;

	byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey, SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId, String hsmIP) throws CryptoException;

	int[] getKeyStatus(int keyType) throws CryptoException;

	int[] getKeyStatus(int keyType, String hsmIP) throws CryptoException;

	boolean isKeyExisting(int keyIndex, int keyType) throws CryptoException;

	boolean isKeyExisting(int keyIndex, int keyType, String hsmIP) throws CryptoException;

	void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey) throws CryptoException;

	void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String hsmIP) throws CryptoException;

	void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType) throws CryptoException;

	void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType, String hsmIP) throws CryptoException;

	void ecdsaImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey) throws CryptoException;

	void ecdsaImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey, String hsmIP) throws CryptoException;

	ECDSArefKeyPair generateECDSAKeyPair(int keySize, int curveType) throws CryptoException;

	ECDSArefKeyPair generateECDSAKeyPair(int keySize, int curveType, String hsmIP) throws CryptoException;

	ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType) throws CryptoException;

	ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException;

	ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input) throws CryptoException;

	ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException;

	ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input) throws CryptoException;

	ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException;

	byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher) throws CryptoException;

	byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher, String hsmIP) throws CryptoException;

	byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher) throws CryptoException;

	byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher, String hsmIP) throws CryptoException;

	/**
	 * 使用密钥云内签名
	 *
	 * @param keyIndex  Index of the key used for signing
	 * @param keyType   2：标识签名密钥，1：标识密钥交换密钥
	 * @param input     The data input to be signed
	 * @return ECDSA signature result
	 * @throws CryptoException if error occurred
	 */
	ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException;

	/**
	 * 使用密钥云内签名
	 *
	 * @param keyIndex  Index of the key used for signing
	 * @param keyType   2：标识签名密钥，1：标识密钥交换密钥
	 * @param input     The data input to be signed
	 * @param sdsServer hsm server ip address
	 * @return ECDSA signature result
	 * @throws CryptoException if error occurred
	 */
	ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input, String sdsServer) throws CryptoException;

	/**
	 * 使用外部传入的ECC私钥签名
	 *
	 * @param refPrivateKey ECDSA private key used for signing
	 * @param input         The data input to be signed
	 * @return ECDSA signature result
	 * @throws CryptoException if error occurred
	 */
	ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException;

	/**
	 * 使用外部传入的ECC私钥签名
	 *
	 * @param refPrivateKey ECDSA private key used for signing
	 * @param input         The data input to be signed
	 * @param sdsServer     hsm server ip address
	 * @return ECDSA signature result
	 * @throws CryptoException if error occurred
	 */
	ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input, String sdsServer) throws CryptoException;

	/**
	 * 使用密钥云内验签
	 *
	 * @param keyIndex  Index of the key used for verifying
	 * @param keyType   2：标识签名密钥，1：标识密钥交换密钥
	 * @param dataInput The input raw data to be verified
	 * @param refSig    ECDSA signature to be verified
	 * @return the verification result, return true if verification successful; otherwise, return false.
	 * @throws CryptoException if error occurred
	 */
	boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig) throws CryptoException;

	/**
	 * 使用密钥云内验签
	 *
	 * @param keyIndex  Index of the key used for verifying
	 * @param keyType   2：标识签名密钥，1：标识密钥交换密钥
	 * @param dataInput The input raw data to be verified
	 * @param refSig    ECDSA signature to be verified
	 * @param sdsServer hsm server ip address
	 * @return the verification result, return true if verification successful; otherwise, return false.
	 * @throws CryptoException if error occurred
	 */
	boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig, String sdsServer) throws CryptoException;

	/**
	 * 使用外部传入的ECC公钥验签
	 *
	 * @param refPublicKey ECDSA public key used for to verify
	 * @param dataInput:   The input raw data to be verified.
	 * @param refSig:      ECDSA signature to be verified
	 * @return the verification result, return true if verification successful; otherwise, return false.
	 * @throws CryptoException if error occurred
	 */
	boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput, ECDSArefSignature refSig) throws CryptoException;

	/**
	 * 使用外部传入的ECC公钥验签
	 *
	 * @param sdsServer    hsm server ip address
	 * @param refPublicKey ECDSA public key used for to verify
	 * @param dataInput:   The input raw data to be verified.
	 * @param refSig:      ECDSA signature to be verified
	 * @return the verification result, return true if verification successful; otherwise, return false.
	 * @throws CryptoException if error occurred
	 */
	boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput, ECDSArefSignature refSig, String sdsServer) throws CryptoException;

	DSArefKeyPair generateDSAKeyPair(int keySize) throws CryptoException;

	DSArefKeyPair generateDSAKeyPair(int keySize, String hsmIP) throws CryptoException;

	IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType) throws CryptoException;

	IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType, String ip) throws CryptoException;

	DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException;

	DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input, String sdsServer) throws CryptoException;

	DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException;

	DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input, String sdsServer) throws CryptoException;

	boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig) throws CryptoException;

	boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig, String hsmIP) throws CryptoException;

	boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig) throws CryptoException;

	boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig, String sdsServer) throws CryptoException;

	/**
	 * 输入密钥加密密钥
	 *
	 * @param keyIndex 密钥加密密钥索引, keyIndex>=1
	 * @param key      密钥加密密钥数据
	 * @throws CryptoException if an error occurred
	 */
	void inputKEK(int keyIndex, byte[] key) throws CryptoException;

	/**
	 * 输入密钥加密密钥
	 *
	 * @param keyIndex 密钥加密密钥索引, keyIndex>=1
	 * @param key      密钥加密密钥数据
	 * @param hsmIP    hsm server ip address
	 * @throws CryptoException if an error occurred
	 */
	void inputKEK(int keyIndex, byte[] key, String hsmIP) throws CryptoException;

	void importKeyPair_ECC(int keyIndex, int keyType, int keyPriKeyIndex, byte[] eccPairEnvelopedKey) throws CryptoException;

	/**
	 * 导入加密密钥对。
	 *
	 * @param keyIndex  公私密钥索引, keyIndex>=1
	 * @param eccPairEnvelopedKey  经过数字信封保护的ECC加密密钥对。
	 * @throws CryptoException if an error occurred
	 */
	void importEncKeyPair_ECC(int keyIndex, byte[] eccPairEnvelopedKey) throws CryptoException;

	byte[] genKCV(int keyIndex) throws CryptoException;

	/**
	 * 使用内部密钥HMAC运算
	 *
	 * @param keyIndex 密钥索引号
	 * @param algId    HMAC算法
	 * @param input    运算输入数据
	 * @return 运算结果
	 * @throws CryptoException if an error occurred
	 */
	byte[] generateHMAC(int algId, int keyIndex, byte[] input) throws CryptoException;

	/**
	 * 使用外部密钥HMAC运算
	 *
	 * @param algId  HMAC算法
	 * @param key    运算密钥数据
	 * @param input  运算输入数据
	 * @return 运算结果
	 * @throws CryptoException if an error occurred
	 */
	byte[] generateHMAC(int algId, byte[] key, byte[] input) throws CryptoException;

	/**
	 * 使用内部密钥CMAC运算
	 *
	 * @param algId     cmac算法
	 * @param keyIndex  密钥索引号
	 * @param input     运算输入数据
	 * @return 运算结果
	 * @throws CryptoException if an error occurred
	 */
	byte[] generateCMAC(int algId, int keyIndex, byte[] input) throws CryptoException;

	/**
	 * cmac运算
	 *
	 * @param key    密钥
	 * @param algId  cmac算法
	 * @param input  运算输入数据
	 * @return 运算结果
	 * @throws CryptoException if an error occurred
	 */
	byte[] generateCMAC(int algId, byte[] key, byte[] input) throws CryptoException;

	/**
	 * 基于口令的密钥导出算法
	 *
	 * @param hashAlg       哈希算法
	 * @param iterateCount  迭代次数
	 * @param keyLength     导出的key长度
	 * @param pwd           口令
	 * @param salt          盐值
	 * @return 基于口令的密钥导出算法的运算结果
	 * @throws CryptoException if an error occurred
	 */
	byte[] genPBKDF2Key(int hashAlg, int iterateCount, int keyLength, char[] pwd, byte[] salt) throws CryptoException;

	/**
	 * 密钥云内基于口令的密钥导出算法（指定口令）
	 *
	 * @param hashAlg       哈希算法
	 * @param iterateCount  迭代次数
	 * @param keyLength     导出的key长度
	 * @param pwd           口令
	 * @param salt          盐值
	 * @param keyIndex      密钥索引
	 * @return 导出的运算结果
	 * @throws CryptoException if an error occurred
	 */
	byte[] genPBKDF2KeyExt(int hashAlg, int iterateCount, int keyLength, char[] pwd, byte[] salt, int keyIndex) throws CryptoException;

	/**
	 * 使用密钥云内ECDH算法，计算并输出共享密钥。
	 *
	 * @param keyIndex  内部私钥索引
	 * @param keyType   2:签名密钥 ，1：加密密钥
	 * @param pubKey    外部公钥数据
	 * @return 内部ECDH算法协商的会话密钥的结果
	 * @throws CryptoException if error occurred
	 */
	byte[] ecdhAgreement(int keyIndex, int keyType, byte[] pubKey) throws CryptoException;

	/**
	 * 使用外部密钥ECDH算法，计算并输出共享密钥。
	 *
	 * @param priKey    外部私钥数据
	 * @param pubKey    外部公钥数据
	 * @return 外部ECDH算法协商的会话密钥的结果
	 * @throws CryptoException if error occurred
	 */
	byte[] ecdhAgreement(byte[] priKey, byte[] pubKey) throws CryptoException;

	int hsmCreateFile(String fileName, int maxLength) throws CryptoException;

	byte[] hsmReadFile(String fileName, int startPosition, int readLength) throws CryptoException;

	int hsmWriteFile(String fileName, int startPosition, byte[] data) throws CryptoException;

	int hsmDeleteFile(String fileName) throws CryptoException;

	IRSArefPublicKey getRSAPublicKey(String keyLabel) throws CryptoException;

	void generateRSAKeyPair(String keyLabel, int keysize) throws CryptoException;

	void rsaImportKeyPair(String keyLabel, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException;

	void rsaDeleteKeyPair(String keyLabel) throws CryptoException;

	byte[] rsaPublicKeyOperation(String keyLabel, byte[] input) throws CryptoException;

	byte[] rsaPrivateKeyOperation(String keyLabel, byte[] input) throws CryptoException;

	void importKey(String keyLabel, byte[] key) throws CryptoException;

	/**************************************************************************************************/
	void deleteKey(String keyLabel) throws CryptoException;

	void generateKey(String keyLabel, int keysize) throws CryptoException;

	byte[] encrypt(int algoType, String keyLabel, byte[] iv, byte[] input) throws CryptoException;

	byte[] decrypt(int algoType, String keyLabel, byte[] iv, byte[] input) throws CryptoException;

	byte[] encrypt_add(int algoType, String keyLabel, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] decrypt_add(int algoType, String keyLabel, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] genPBKDF2KeyExt(int hashAlg, int iterateCount, int outLength, char[] pwd, byte[] salt, String keyLabel) throws CryptoException;

	/**************************************************************************************************/
	List<byte[]> SDF_GenerateEncKeyPairWithKEK(int alg, int bits, int kekIndex, int kekAlg) throws CryptoException;

	byte[] SDF_SignWithEncPrivateKey(int signAlg, int hashAlg, int kekAlg, int kekIndex, byte[] encPrivateKey, byte[] data) throws CryptoException;

	byte[] SDF_GeneratSymEncKey(int alg, int kekIndex, int keyBits) throws CryptoException;

	byte[] SDF_SymEncryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex, byte[] data) throws CryptoException;

	byte[] SDF_SymDecryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex, byte[] data) throws CryptoException;

	byte[] SDF_HMACWithKEK(int alg, int kekIndex, byte[] data) throws CryptoException;

	byte[] SDF_DecryptWithEncPrivateKey(int kekAlg, int kekIndex, byte[] encPrivateKey, byte[] data, int decDataAlg) throws CryptoException;

	byte[] SDF_SymEncryptWithKek(int kekAlg, int kekIndex, byte[] data, int paddingType, byte[] iv) throws CryptoException;

	byte[] SDF_SymDecryptWithKek(int kekAlg, int kekIndex, byte[] data, int paddingType, byte[] iv) throws CryptoException;

	byte[] SDF_DerivativePubSign(byte[] A, byte[] kS, int i, int j) throws CryptoException;

	byte[] SDF_DerivativePubEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException;

	byte[] SDF_DerivativePriSign(byte[] A, byte[] kS, int i, int j) throws CryptoException;

	byte[] SDF_DerivativePriEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException;

	byte[] SDF_MakeFullPubKey(byte[] Qij, byte[] C) throws CryptoException;

	byte[] SDF_MakeFullPriKey(byte[] bij, byte[] c) throws CryptoException;

	void SDF_InitECC_Secp256k1() throws CryptoException;

	void SWCSM_GenerateECCKeyPair_ECDSA(int bits, ECCrefCurveParam ecCrefCurveParam) throws CryptoException;

	ECCrefKeyPair SDF_GenerateKeyPair_ECDSA(int algo, int bits, ECCrefCurveParam param) throws CryptoException;

	ECCSignature SDF_ExternalSign_ECDSA(int algid, ECCrefPrivateKey pucPrivateKey, byte[] datainput, int datainputlen) throws CryptoException;

	boolean SDF_ExternalVerify_ECDSA(int algid, ECCrefPublicKey pucPublicKey, byte[] pucDataInput, int datainputlen, ECCSignature pucSignature) throws CryptoException;

	ECCSignature SDF_InternalSign_ECDSA_Ex(int keyIndex, int algid, byte[] datainput, int datainputlen) throws CryptoException;

	boolean SDF_InternalVerify_ECDSA_Ex(int keyIndex, int algid, byte[] datainput, int datainputlen, ECCSignature signature) throws CryptoException;

	/**
	 * 生成EdDSA密钥对
	 *
	 * @param curveType 椭圆曲线类型：  1：Ed25519
	 * @param keySize 私钥比特数  仅支持256
	 * @return EdDSArefKeyPair  密钥对
	 * @throws CryptoException 生成EdDSA密钥对错误
	 */
	EdDSArefKeyPair generateEdDSAKeyPair(int keySize, int curveType) throws CryptoException;

	/**
	 * 生成EdDSA密钥对
	 *
	 * @param curveType 椭圆曲线类型：  1：Ed25519
	 * @param keySize 私钥比特数  仅支持256
	 * @param ipAddress  指定设备IP
	 * @return EdDSArefKeyPair  密钥对
	 * @throws CryptoException 生成EdDSA密钥对错误
	 */
	EdDSArefKeyPair generateEdDSAKeyPair(int keySize, int curveType, String ipAddress) throws CryptoException;

	/**	获取EdDSA公钥
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：     1：签名密钥  2：密钥协商密钥
	 * @return EdDSArefPublicKey 公钥
	 * @throws CryptoException 获取EdDSA公钥错误
	 */
	EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType) throws CryptoException;

	/**	获取EdDSA公钥
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：     1：签名密钥  2：密钥协商密钥
	 * @param ipAddress 指定设备IP
	 * @return EdDSArefPublicKey 公钥
	 * @throws CryptoException 获取EdDSA公钥错误
	 */
	EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType, String ipAddress) throws CryptoException;

	/**	内部EdDSA签名
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：  1：签名密钥  2：密钥协商密钥
	 * @param input 待签名数据
	 * @return EdDSArefSignature  签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	EdDSArefSignature eddsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException;

	/**	内部EdDSA签名
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：  1：签名密钥  2：密钥协商密钥
	 * @param input 待签名数据
	 * @param ipAddress  指定设备IP
	 * @return EdDSArefSignature  签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	EdDSArefSignature eddsaSign(int keyIndex, int keyType, byte[] input, String ipAddress) throws CryptoException;

	/**	外部EdDSA签名
	 *
	 * @param refPrivateKey EdDSA 私钥
	 * @param input 待签名数据
	 * @return EdDSArefSignature 签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	EdDSArefSignature eddsaSign(EdDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException;

	/**	外部EdDSA签名
	 *
	 * @param refPrivateKey EdDSA 私钥
	 * @param input 待签名数据
	 * @param ipAddress  指定设备IP
	 * @return EdDSArefSignature  签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	EdDSArefSignature eddsaSign(EdDSArefPrivateKey refPrivateKey, byte[] input, String ipAddress) throws CryptoException;

	/**	内部EdDSA验签
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType  密钥分类：1：签名密钥 2：密钥协商密钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @return 布尔值
	 * @throws CryptoException 内部EdDSA验签错误
	 */
	boolean eddsaVerify(int keyIndex, int keyType, byte[] dataInput, EdDSArefSignature refSig) throws CryptoException;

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
	boolean eddsaVerify(int keyIndex, int keyType, byte[] dataInput, EdDSArefSignature refSig, String ipAddress) throws CryptoException;

	/**	外部EDDSA验签
	 *
	 * @param refPublicKey EDDSA公钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @return 布尔值
	 * @throws CryptoException 外部EDDSA验签错误
	 */
	boolean eddsaVerify(EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig) throws CryptoException;

	/**	外部EdDSA验签
	 *
	 * @param refPublicKey EDDSA公钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @param ipAddress  指定设备IP
	 * @return 布尔值
	 * @throws CryptoException 外部EdDSA验签错误
	 */
	boolean eddsaVerify(EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig, String ipAddress) throws CryptoException;

	SyncInfoDataSt rsaSyncImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey, String ipAddress) throws CryptoException;

	SyncInfoDataSt sm2SyncImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String ipAddress) throws CryptoException;

	SyncInfoDataSt ecdsaSyncImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey, String ipAddress) throws CryptoException;

	SyncInfoDataSt syncImportKey(int keyIndex, byte[] key, String ipAddress) throws CryptoException;

	/**
	 * ECDSA 内部密钥签名
	 *
	 * @param keyIndex     密钥索引
	 * @param keyType      密钥类型 1 或 2
	 * @param mod          hash算法
	 * @param pin          密钥密码
	 * @param dataInput    签名数据
	 * @return 签名后数据
	 */
	byte[] ecdsaSign_BC(int keyIndex, int keyType, int mod, byte[] pin, byte[] dataInput) throws CryptoException;

	/**
	 * ECDSA 外部私钥签名
	 *
	 * @param ecdsaRefPriKey 外部签名秘钥
	 * @param mod            hash算法
	 * @param dataInput      签名数据
	 * @return 签名后数据
	 */
	byte[] ecdsaSign_BC(ECDSArefPrivateKey ecdsaRefPriKey, int mod, byte[] dataInput) throws CryptoException;

	/**
	 * ECDSA 内部密钥验签
	 *
	 * @param keyIndex  密钥索引
	 * @param keyType   密钥类型 1 或 2
	 * @param mod       hash算法
	 * @param dataInput 原文数据
	 * @param signed    签名数据
	 * @return 是否验签成功
	 */
	boolean ecdsaVerify_BC(int keyIndex, int keyType, int mod, byte[] dataInput, byte[] signed) throws CryptoException;

	/**
	 * ECDSA 外部公钥验签
	 *
	 * @param ecdsaRefPubKey 外部密钥
	 * @param mod            hash算法
	 * @param dataInput      原文数据
	 * @param signed         签名数据
	 * @return 是否验签成功
	 */
	boolean ecdsaVerify_BC(ECDSArefPublicKey ecdsaRefPubKey, int mod, byte[] dataInput, byte[] signed) throws CryptoException;

	/**
	 * ECDSA Bip32方式签名
	 *
	 * @param keyIndex  密钥索引
	 * @param keyPath   密钥路径
	 * @param mod       hash算法
	 * @param pin       验证码
	 * @param data      签名数据
	 * @return 签名后数据
	 */
	byte[] ecdsaSign_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] pin, byte[] data) throws CryptoException;

	/**
	 * ECDSA Bip32方式验签
	 *
	 * @param keyIndex 密钥索引
	 * @param keyPath  密钥路径
	 * @param mod      Hash算法
	 * @param source   原文
	 * @param signRand 签名值
	 * @return 是否验签成功
	 */
	boolean ecdsaVerify_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] source, byte[] signRand) throws CryptoException;

	/**
	 * ECDSA Bip32方式获取公钥
	 *
	 * @param keyIndex 密钥索引
	 * @param keyPath  密钥路径
	 * @return 密钥公钥
	 */
	byte[] getECDSAPublicKey_BC_Bip(int keyIndex, byte[] keyPath) throws CryptoException;

	/**
	 * ECDSA Bip32方式获取公钥(扩展)
	 *
	 * @param keyIndex 密钥索引
	 * @param mod      类型
	 * @param keyPath  密钥路径
	 * @return 密钥公钥
	 */
	byte[] getECDSAPublicKey_BC_Bip_Ex(int keyIndex, int mod, byte[] keyPath) throws CryptoException;

	/**
	 * 生成新的ECDSA的密钥对
	 *
	 * @param keyIndex    密钥索引
	 * @param keyType     密钥类型 1、2 或 7
	 * @param keyBits     密钥位数值
	 * @param curveType   椭圆曲线类型
	 * @param pin         密钥密码
	 */
	void generateECDSAKeyPair(int keyIndex, int keyType, int keyBits, int curveType, byte[] pin) throws CryptoException;

	/**
	 * 生成对称密钥
	 *
	 * @param keyIndex 密钥索引
	 * @param keyBits  密钥位数
	 * @param pin      密钥密码
	 */
	void generateKey(int keyIndex, int keyBits, byte[] pin) throws CryptoException;

	/**
	 * 删除对称密钥
	 *
	 * @param keyIndex 密钥索引
	 * @param pin      密钥密码
	 */
	void deleteKey(int keyIndex, byte[] pin) throws CryptoException;

	/**
	 * 删除ECDSA 密钥对
	 *
	 * @param keyIndex 密钥索引
	 * @param keyType  密钥类型 1、2 或 7
	 * @param pin      密钥密码
	 */
	void deleteECDSAKeyPair(int keyIndex, int keyType, byte[] pin) throws CryptoException;

	/**
	 * 设置密钥控制密码
	 *
	 * @param keyIndex 密钥索引
	 * @param keyType  密钥类型 1 或 7
	 * @param oldPin   原密钥控制密码
	 * @param newPin   新的密钥控制密码
	 */
	void setKeyAccessRight(int keyIndex, int keyType, byte[] oldPin, byte[] newPin) throws CryptoException;

	/**
	 * 导入ECDSA密钥对
	 *
	 * @param version                   版本号, 目前为1
	 * @param rsaKeyIndex               RSA密钥索引值
	 * @param rsaKeyType                RSA密钥类型 SGD_RSA SGD_RSA_SIGN SGD_RSA_ENC
	 * @param ecdsaKeyIndex             ECDSA密钥索引值
	 * @param ecdsaKeyType              ECDSA密钥类型 SGD_ECDSA SGD_ECDSA_SIGN SGD_ECDSA_ENC
	 * @param pin                       用于权限保护的PIN码
	 * @param symAlgorithm              SGD_AES_ECB, symEncryptedECDSAPrivateKey 用到的对称算法
	 * @param symEncryptedECDSAPrivateKey 使用对称密钥加密的ECDSA私钥
	 * @param ecdsaPublicKey            ECDSA公钥
	 * @param rsaEncryptedSymKey       使用RSA加密的对称密钥
	 */
	void importECDSAKeyPair(int version, int rsaKeyIndex, int rsaKeyType, int ecdsaKeyIndex, int ecdsaKeyType, byte[] pin, int symAlgorithm, byte[] symEncryptedECDSAPrivateKey, byte[] ecdsaPublicKey, byte[] rsaEncryptedSymKey) throws CryptoException;

	/**
	 * Hash 方法
	 *
	 * @param hashAlg 哈希算法
	 * @param pubKey  公钥数据
	 * @param id      标识数据
	 * @param data    需要运算的数据
	 * @return HASH值
	 */
	byte[] hash(int hashAlg, byte[] pubKey, byte[] id, byte[] data) throws CryptoException;

	/**
	 * HashInit
	 *
	 * @param hashAlg 哈希算法
	 * @param id      标识数据
	 * @param pubKey  公钥数据
	 * @return 返回hash句柄
	 */
	byte[] hashInit(int hashAlg, byte[] id, byte[] pubKey) throws CryptoException;

	/**
	 * HashUpdate
	 *
	 * @param hashAlg    哈希算法
	 * @param data       需要运算的数据
	 * @param hashHandle Hash操作句柄
	 * @return 更新后的Hash操作句柄
	 */
	byte[] hashUpdate(int hashAlg, byte[] data, byte[] hashHandle) throws CryptoException;

	/**
	 * HashFinal
	 *
	 * @param hashAlg    哈希算法
	 * @param hashHandle Hash操作句柄
	 * @return HASH值
	 */
	byte[] hashFinal(int hashAlg, byte[] hashHandle) throws CryptoException;

	Pointer SDF_DecAndCalculateMAC_Init(int uiKEKIndex, int uiMACFlag) throws CryptoException;

	Pointer SDF_DecAndCalculateMAC_Update(Pointer pSessionHandle, byte[] pucEncData) throws CryptoException;

	byte[] SDF_DecAndCalculateMAC_Final(Pointer pSessionHandle) throws CryptoException;

	byte[] SDF_DecAndCalculateMAC(int uiKEKIndex, int uiMACFlag, byte[] pucEncData) throws CryptoException;

	/**
	 * SM2 AML Encrypt
	 *
	 * @param asymmetricAlg                 asymmetric algorithm id, {@link GBAlgorithmID_SGD}
	 * @param asymmetricKeyIndex            index of asymmetric private key in devie's db, or 0
	 * @param asymmetricPrivateKey          if asymmetricKeyIndex==0 {@link SM2refPrivateKey } ，else null
	 * @param mode                          AML mode, one of 258, 514, 1026, 2050, 8194
	 * @param encryptedPin                  PIN use client public key to encrypt
	 * @param encryptedRandomClient         Random (R)computed by client,encrypted by client with device public key,
	 *                                      Base64 encoded
	 * @param randomServer                  Random number(S)
	 * @param userName                      userName, 1-64 bytes
	 * @param symmetricAlg                  symmety key algorithm id, {@link GBAlgorithmID_SGD}
	 * @param symmetricKeyIndex             index of symmetric key, or 0
	 * @param symmetricKey                  symmetric key, if symmetricKeyIndex==0, else null
	 * @param iv                            initialize vector
	 * @param aad                           additional authentication data
	 * @return cipher
	 * @throws CryptoException if an argument is illegal or the device call fails
	 */
	byte[] SWC_AML_Encrypt_GCM(int asymmetricAlg, int asymmetricKeyIndex, byte[] asymmetricPrivateKey, int mode, byte[] encryptedPin, byte[] encryptedRandomClient, byte[] randomServer, byte[] userName, int symmetricAlg, int symmetricKeyIndex, byte[] symmetricKey, byte[] iv, byte[] aad) throws CryptoException;

	int SDF_GenerateKeyWithIPK_ECC(int uiIPKIndex, int uiKeyBits, SM2refCipher keyCipher, byte[] keyHandle) throws CryptoException;

	int SDF_ImportKeyWithISK_ECC(int uiISKIndex, SM2refCipher keyCipher, byte[] keyHandle) throws CryptoException;

	int SDF_DestroyKey(byte[] keyHandle) throws CryptoException;

	int SDF_Encrypt(byte[] keyHandle, int uiAlgID, byte[] ivInput, byte[] data, byte[] encData) throws CryptoException;

	int SDF_Decrypt(byte[] keyHandle, int uiAlgID, byte[] ivInput, byte[] encData, byte[] data) throws CryptoException;

	List<byte[]> encrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException;

	List<byte[]> decrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException;

	List<byte[]> encrypt(int algId, int keyIndex, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException;

	List<byte[]> decrypt(int algId, int keyIndex, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException;

	SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(int keyBits) throws CryptoException;

	SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(int keyBits, String hsmIP) throws CryptoException;

	SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(int keyBits) throws CryptoException;

	SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(int keyBits, String hsmIP) throws CryptoException;

	SM9refSignMasterPublicKey getSM9SignMasterPublicKey(int keyIndex) throws CryptoException;

	SM9refSignMasterPublicKey getSM9SignMasterPublicKey(int keyIndex, String hsmIP) throws CryptoException;

	SM9refEncMasterPublicKey getSM9EncMasterPublicKey(int keyIndex) throws CryptoException;

	SM9refEncMasterPublicKey getSM9EncMasterPublicKey(int keyIndex, String hsmIP) throws CryptoException;

	byte[] getSM9SignMasterKeyPairG(int keyIndex) throws CryptoException;

	byte[] getSM9SignMasterKeyPairG(int keyIndex, String hsmIP) throws CryptoException;

	byte[] getSM9EncMasterKeyPairG(int keyIndex) throws CryptoException;

	byte[] getSM9EncMasterKeyPairG(int keyIndex, String hsmIP) throws CryptoException;

	SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(int signMasterKeyIndex, byte hid, byte[] userId) throws CryptoException;

	SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(int signMasterKeyIndex, byte hid, byte[] userId, String hsmIP) throws CryptoException;

	SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(SM9refSignMasterPrivateKey signMasterPrivateKey, byte hid, byte[] userId) throws CryptoException;

	SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(SM9refSignMasterPrivateKey signMasterPrivateKey, byte hid, byte[] userId, String hsmIP) throws CryptoException;

	SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(int signMasterKeyIndex, byte hid, byte[] userId) throws CryptoException;

	SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(int signMasterKeyIndex, byte hid, byte[] userId, String hsmIP) throws CryptoException;

	SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(SM9refEncMasterPrivateKey encMasterPrivateKey, byte hid, byte[] userId) throws CryptoException;

	SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(SM9refEncMasterPrivateKey encMasterPrivateKey, byte hid, byte[] userId, String hsmIP) throws CryptoException;

	void sm9ImportSignUserPrivateKey(int signUserKeyIndex, SM9refSignUserPrivateKey privateKey) throws CryptoException;

	void sm9ImportSignUserPrivateKey(int signUserKeyIndex, SM9refSignUserPrivateKey privateKey, String hsmIP) throws CryptoException;

	void sm9ImportEncUserPrivateKey(int encUserKeyIndex, SM9refEncUserPrivateKey privateKey) throws CryptoException;

	void sm9ImportEncUserPrivateKey(int encUserKeyIndex, SM9refEncUserPrivateKey privateKey, String hsmIP) throws CryptoException;

	SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data) throws CryptoException;

	SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data, String hsmIP) throws CryptoException;

	SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data) throws CryptoException;

	SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data, String hsmIP) throws CryptoException;

	SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException;

	SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException;

	SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException;

	SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException;

	boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data, SM9refSignature signature) throws CryptoException;

	boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException;

	boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, SM9refSignature signature) throws CryptoException;

	boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException;

	SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey, byte[] data) throws CryptoException;

	SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey, byte[] data, String hsmIP) throws CryptoException;

	SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException;

	SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException;

	byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher) throws CryptoException;

	byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher, String hsmIP) throws CryptoException;

	byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey, SM9refCipher cipher) throws CryptoException;

	byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey, SM9refCipher cipher, String hsmIP) throws CryptoException;

	SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b) throws CryptoException;

	SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b, String hsmIP) throws CryptoException;

	SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b) throws CryptoException;

	SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b, String hsmIP) throws CryptoException;

	SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b) throws CryptoException;

	SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b, String hsmIP) throws CryptoException;

	SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1, SM2refPrivateKey e2, SM2refPublicKey a2, SM2refPublicKey b) throws CryptoException;

	SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1, SM2refPrivateKey e2, SM2refPublicKey a2, SM2refPublicKey b, String hsmIP) throws CryptoException;
}
