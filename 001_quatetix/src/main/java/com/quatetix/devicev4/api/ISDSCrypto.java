/*
 * Declares what callers can ask of a cryptographic device: managing the HSM list and its status,
 * random numbers, and generating, importing and using keys for RSA, SM2, SM9, ECDSA, DSA, EdDSA
 * and symmetric algorithms. Keys are reached in three ways, by an int index (usually with an int
 * key type), by a String label, or as a key structure passed in whole, and most operations are
 * overloaded on that choice. Many also have a twin that takes a trailing String naming the HSM.
 * Two groups need an order of calls: hashInit, then hashUpdate, then hashFinal on the returned
 * handle, and SDF_DecAndCalculateMAC_Init, then Update, then Final on the returned Pointer. Every
 * method except getConfig and setHsmStateListener declares CryptoException.
 */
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

	/**
	 * Declares no CryptoException, so callers can read the configuration without a try block.
	 */
	Config getConfig();

	/**
	 * Returns the configured HSMs as HSMInfo objects, while getHsmList returns them as plain
	 * strings; addHsm and setHsm take the same HSMInfo type.
	 */
	List<HSMInfo> getHsmInfoList() throws CryptoException;

	List<String> getHsmList() throws CryptoException;

	void addHsm(HSMInfo hsmInfo) throws CryptoException;

	/**
	 * Takes a whole HSMInfo, unlike delHsm and setHsmMaintenance, which select an entry by int
	 * index.
	 */
	void setHsm(HSMInfo hsmInfo) throws CryptoException;

	void delHsm(int index) throws CryptoException;

	/**
	 * Selects the HSM by the same kind of int index as delHsm and turns its maintenance flag on or
	 * off with the boolean.
	 */
	void setHsmMaintenance(int index, boolean maintenance) throws CryptoException;

	/**
	 * Takes level, log file, maximum size and count in one call, so changing one setting means
	 * passing the other three again.
	 */
	void setLog(int level, String logFile, int maxSize, int count) throws CryptoException;

	void setPackageSize(int type) throws CryptoException;

	DeviceRunStatus getDeviceRunStatus() throws CryptoException;

	/**
	 * Returns one HSMStatus per String key, whereas getDeviceRunStatus returns a single
	 * DeviceRunStatus.
	 */
	Map<String, HSMStatus> getDeviceStatus() throws CryptoException;

	/**
	 * Registers the listener together with listenerSleepTime; it declares no CryptoException, so
	 * an implementation cannot report a bad listener or interval through the checked exception.
	 */
	void setHsmStateListener(HSMStateListener hsmStateListener, int listenerSleepTime);

	/**
	 * The hsmIP overload below adds the trailing String that many operations in this interface
	 * accept to name an HSM.
	 */
	byte[] generateRandom(int length) throws CryptoException;

	byte[] generateRandom(int length, String hsmIP) throws CryptoException;

	com.quatetix.devicev4.gb.struct.DeviceInfo getDeviceInfo() throws CryptoException;

	/**
	 * Reads a public key addressed by keyIndex and keyType; the keyLabel overload further down
	 * reaches keys by name instead.
	 */
	IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType) throws CryptoException;

	IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException;

	/**
	 * The RSA generators split on what they return. Forms without keyIndex return the new pair to
	 * the caller, while the three-int and keyLabel forms return void and leave the caller only the
	 * index or label it passed. For example, generateRSAKeyPair(2048, 65537) binds to the
	 * keySize-and-exponent form and returns a pair, but generateRSAKeyPair(1, 2, 2048) binds to
	 * the keyIndex, keyType, keySize form and returns nothing.
	 */
	RSArefKeyPair generateRSAKeyPair(int keySize) throws CryptoException;

	RSArefKeyPair generateRSAKeyPair(int keySize, String hsmIP) throws CryptoException;

	RSArefKeyPair generateRSAKeyPair(int keySize, int exponent) throws CryptoException;

	RSArefKeyPair generateRSAKeyPair(int keySize, int exponent, String hsmIP) throws CryptoException;

	void generateRSAKeyPair(int keyIndex, int keyType, int keySize) throws CryptoException;

	void generateRSAKeyPair(int keyIndex, int keyType, int keySize, String hsmIP) throws CryptoException;

	/**
	 * Raw RSA operations come in three key forms: index and type, an IRSAref key structure, or a
	 * keyLabel. In the index and label forms, no key material crosses the call, only the input
	 * bytes and the result.
	 */
	byte[] rsaPrivateKeyOperation(int keyIndex, int keyType, byte[] input) throws CryptoException;

	byte[] rsaPrivateKeyOperation(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException;

	byte[] rsaPublicKeyOperation(int keyIndex, int keyType, byte[] input) throws CryptoException;

	byte[] rsaPublicKeyOperation(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException;

	/**
	 * A null literal as the first argument does not compile, because it fits both this
	 * IRSArefPublicKey form and the String keyLabel form; cast it to choose one.
	 */
	byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] input) throws CryptoException;

	byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException;

	byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException;

	byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException;

	SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType) throws CryptoException;

	SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException;

	/**
	 * As with RSA, the SM2 generators without keyIndex return an SM2refKeyPair, and those taking
	 * keyIndex and keyType return void.
	 */
	SM2refKeyPair generateSM2KeyPair(int keySize) throws CryptoException;

	SM2refKeyPair generateSM2KeyPair(int keySize, String hsmIP) throws CryptoException;

	void generateSM2KeyPair(int keyIndex, int keyType, int keySize) throws CryptoException;

	void generateSM2KeyPair(int keyIndex, int keyType, int keySize, String hsmIP) throws CryptoException;

	/**
	 * Takes the SM2refCipher structure that sm2Encrypt returns, so ciphertext passes between the
	 * two calls as that type rather than as raw bytes.
	 */
	byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher) throws CryptoException;

	byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher, String hsmIP) throws CryptoException;

	byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher) throws CryptoException;

	byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher, String hsmIP) throws CryptoException;

	SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] input) throws CryptoException;

	SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException;

	SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input) throws CryptoException;

	SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException;

	/**
	 * Produces the SM2refSignature that the sm2Verify overloads take back. sm2Verify returns a
	 * boolean and also declares CryptoException, so callers must handle both a false result and a
	 * thrown exception.
	 */
	SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] input) throws CryptoException;

	SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException;

	SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input) throws CryptoException;

	SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException;

	boolean sm2Verify(int keyIndex, int keyType, byte[] input, SM2refSignature refSig) throws CryptoException;

	boolean sm2Verify(int keyIndex, int keyType, byte[] input, SM2refSignature refSig, String hsmIP) throws CryptoException;

	boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig) throws CryptoException;

	boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig, String hsmIP) throws CryptoException;

	/**
	 * Index-based symmetric key generation has three forms: plain, with a trailing hsmIP String,
	 * and with a trailing byte[] pin further down. The keyLabel form takes a name instead of an
	 * index.
	 */
	void generateKey(int keyIndex, int keySize) throws CryptoException;

	void generateKey(int keyIndex, int keySize, String hsmIP) throws CryptoException;

	/**
	 * The symmetric encrypt overloads differ in how the key is given: raw bytes here, an int
	 * keyIndex, or a String keyLabel. A null literal in the key position fails to compile, since
	 * it fits both byte[] and String, while an int such as 3 can bind only to the keyIndex form.
	 */
	byte[] encrypt(int algoType, byte[] key, byte[] ivInput, byte[] input) throws CryptoException;

	byte[] encrypt(int algoType, byte[] key, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException;

	byte[] decrypt(int algoType, byte[] key, byte[] ivInput, byte[] input) throws CryptoException;

	byte[] decrypt(int algoType, byte[] key, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException;

	byte[] encrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input) throws CryptoException;

	byte[] encrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException;

	byte[] decrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input) throws CryptoException;

	byte[] decrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException;

	/**
	 * Takes an extra addInput array on top of the encrypt parameters, with the same raw-key,
	 * keyIndex and keyLabel split; decrypt_add has the same parameter list.
	 */
	byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException;

	byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException;

	byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException;

	byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException;

	/**
	 * Takes a public and a private key structure with keyIndex and keyType and returns void.
	 * rsaSyncImportKeyPair further down takes the same arguments plus a required ipAddress and
	 * returns a SyncInfoDataSt.
	 */
	void rsaImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException;

	void rsaImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey, String hsmIP) throws CryptoException;

	/**
	 * Takes the caller's own temporary public and private keys, the other party's public and
	 * temporary public keys, both IDs, keyBits, a flag and a keyIndex, and returns the result as
	 * bytes.
	 */
	byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey, SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId) throws CryptoException;

	byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey, SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId, String hsmIP) throws CryptoException;

	/**
	 * Returns an int array for a whole keyType, while isKeyExisting answers for a single keyIndex
	 * with a boolean.
	 */
	int[] getKeyStatus(int keyType) throws CryptoException;

	int[] getKeyStatus(int keyType, String hsmIP) throws CryptoException;

	boolean isKeyExisting(int keyIndex, int keyType) throws CryptoException;

	boolean isKeyExisting(int keyIndex, int keyType, String hsmIP) throws CryptoException;

	void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey) throws CryptoException;

	void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String hsmIP) throws CryptoException;

	/**
	 * The ECDSA generators follow the RSA pattern: this four-int form returns void, the
	 * keySize-and-curveType form returns an ECDSArefKeyPair, and the pin form further down also
	 * returns void. So generateECDSAKeyPair(256, c) returns a pair, while generateECDSAKeyPair(1,
	 * t, 256, c) returns nothing.
	 */
	void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType) throws CryptoException;

	void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType, String hsmIP) throws CryptoException;

	void ecdsaImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey) throws CryptoException;

	void ecdsaImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey, String hsmIP) throws CryptoException;

	ECDSArefKeyPair generateECDSAKeyPair(int keySize, int curveType) throws CryptoException;

	ECDSArefKeyPair generateECDSAKeyPair(int keySize, int curveType, String hsmIP) throws CryptoException;

	ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType) throws CryptoException;

	ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException;

	/**
	 * Returns an ECIESrefCipher, which is the type that ecdsaDecrypt takes back.
	 */
	ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input) throws CryptoException;

	ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException;

	ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input) throws CryptoException;

	ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException;

	byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher) throws CryptoException;

	byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher, String hsmIP) throws CryptoException;

	byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher) throws CryptoException;

	byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher, String hsmIP) throws CryptoException;

	ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException;

	/**
	 * The trailing String on these ECDSA sign and verify overloads is named sdsServer but sits in
	 * the same place as hsmIP elsewhere.
	 */
	ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input, String sdsServer) throws CryptoException;

	ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException;

	ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input, String sdsServer) throws CryptoException;

	boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig) throws CryptoException;

	boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig, String sdsServer) throws CryptoException;

	boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput, ECDSArefSignature refSig) throws CryptoException;

	boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput, ECDSArefSignature refSig, String sdsServer) throws CryptoException;

	/**
	 * DSA generation only returns a DSArefKeyPair, with no keyIndex form, though getDSAPublicKey
	 * and dsaSign also reach indexed keys.
	 */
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
	 * Loads raw key bytes at keyIndex; unlike most indexed calls here, it has no keyType argument.
	 */
	void inputKEK(int keyIndex, byte[] key) throws CryptoException;

	void inputKEK(int keyIndex, byte[] key, String hsmIP) throws CryptoException;

	/**
	 * Takes an enveloped key pair as one byte array and names both a target slot (keyIndex,
	 * keyType) and a second index, keyPriKeyIndex. Neither this method nor importEncKeyPair_ECC
	 * has an hsmIP overload.
	 */
	void importKeyPair_ECC(int keyIndex, int keyType, int keyPriKeyIndex, byte[] eccPairEnvelopedKey) throws CryptoException;

	void importEncKeyPair_ECC(int keyIndex, byte[] eccPairEnvelopedKey) throws CryptoException;

	byte[] genKCV(int keyIndex) throws CryptoException;

	/**
	 * HMAC and CMAC each take an algId and either a keyIndex or raw key bytes, and return the MAC
	 * as bytes.
	 */
	byte[] generateHMAC(int algId, int keyIndex, byte[] input) throws CryptoException;

	byte[] generateHMAC(int algId, byte[] key, byte[] input) throws CryptoException;

	byte[] generateCMAC(int algId, int keyIndex, byte[] input) throws CryptoException;

	byte[] generateCMAC(int algId, byte[] key, byte[] input) throws CryptoException;

	/**
	 * Takes the password as char[] rather than String, so the caller can overwrite it after the
	 * call; the Ext forms add a keyIndex or keyLabel.
	 */
	byte[] genPBKDF2Key(int hashAlg, int iterateCount, int keyLength, char[] pwd, byte[] salt) throws CryptoException;

	byte[] genPBKDF2KeyExt(int hashAlg, int iterateCount, int keyLength, char[] pwd, byte[] salt, int keyIndex) throws CryptoException;

	/**
	 * Uses either a key held at keyIndex and keyType or raw private key bytes, with the peer's
	 * public key as bytes in both cases.
	 */
	byte[] ecdhAgreement(int keyIndex, int keyType, byte[] pubKey) throws CryptoException;

	byte[] ecdhAgreement(byte[] priKey, byte[] pubKey) throws CryptoException;

	/**
	 * The four hsm*File methods address a file by name. Reads and writes take a startPosition
	 * offset, and each returns an int except hsmReadFile, which returns the bytes read.
	 */
	int hsmCreateFile(String fileName, int maxLength) throws CryptoException;

	byte[] hsmReadFile(String fileName, int startPosition, int readLength) throws CryptoException;

	int hsmWriteFile(String fileName, int startPosition, byte[] data) throws CryptoException;

	int hsmDeleteFile(String fileName) throws CryptoException;

	/**
	 * From here to genPBKDF2KeyExt, keys are named by a String keyLabel. This group holds the only
	 * delete calls for RSA pairs and symmetric keys addressed by name, and none of it takes an
	 * hsmIP.
	 */
	IRSArefPublicKey getRSAPublicKey(String keyLabel) throws CryptoException;

	void generateRSAKeyPair(String keyLabel, int keysize) throws CryptoException;

	void rsaImportKeyPair(String keyLabel, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException;

	void rsaDeleteKeyPair(String keyLabel) throws CryptoException;

	byte[] rsaPublicKeyOperation(String keyLabel, byte[] input) throws CryptoException;

	byte[] rsaPrivateKeyOperation(String keyLabel, byte[] input) throws CryptoException;

	void importKey(String keyLabel, byte[] key) throws CryptoException;

	void deleteKey(String keyLabel) throws CryptoException;

	void generateKey(String keyLabel, int keysize) throws CryptoException;

	byte[] encrypt(int algoType, String keyLabel, byte[] iv, byte[] input) throws CryptoException;

	byte[] decrypt(int algoType, String keyLabel, byte[] iv, byte[] input) throws CryptoException;

	byte[] encrypt_add(int algoType, String keyLabel, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] decrypt_add(int algoType, String keyLabel, byte[] iv, byte[] input, byte[] addInput) throws CryptoException;

	byte[] genPBKDF2KeyExt(int hashAlg, int iterateCount, int outLength, char[] pwd, byte[] salt, String keyLabel) throws CryptoException;

	/**
	 * Returns the new key pair as a list of byte arrays rather than a key structure. The
	 * SDF_*WithEncPrivateKey methods take an encPrivateKey array together with a kekAlg and
	 * kekIndex.
	 */
	List<byte[]> SDF_GenerateEncKeyPairWithKEK(int alg, int bits, int kekIndex, int kekAlg) throws CryptoException;

	byte[] SDF_SignWithEncPrivateKey(int signAlg, int hashAlg, int kekAlg, int kekIndex, byte[] encPrivateKey, byte[] data) throws CryptoException;

	/**
	 * Returns a byte array whose type matches the encKey parameter of SDF_SymEncryptWithEncKey and
	 * SDF_SymDecryptWithEncKey, which also take kekAlg, kekIndex, paddingType and iv.
	 */
	byte[] SDF_GeneratSymEncKey(int alg, int kekIndex, int keyBits) throws CryptoException;

	byte[] SDF_SymEncryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex, byte[] data) throws CryptoException;

	byte[] SDF_SymDecryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex, byte[] data) throws CryptoException;

	byte[] SDF_HMACWithKEK(int alg, int kekIndex, byte[] data) throws CryptoException;

	byte[] SDF_DecryptWithEncPrivateKey(int kekAlg, int kekIndex, byte[] encPrivateKey, byte[] data, int decDataAlg) throws CryptoException;

	/**
	 * Applies the KEK at kekIndex directly to data with paddingType and iv, with no encKey
	 * argument.
	 */
	byte[] SDF_SymEncryptWithKek(int kekAlg, int kekIndex, byte[] data, int paddingType, byte[] iv) throws CryptoException;

	byte[] SDF_SymDecryptWithKek(int kekAlg, int kekIndex, byte[] data, int paddingType, byte[] iv) throws CryptoException;

	/**
	 * The four SDF_Derivative* methods share one shape, two byte arrays plus the ints i and j.
	 * SDF_MakeFullPubKey and SDF_MakeFullPriKey each turn two byte arrays into one.
	 */
	byte[] SDF_DerivativePubSign(byte[] A, byte[] kS, int i, int j) throws CryptoException;

	byte[] SDF_DerivativePubEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException;

	byte[] SDF_DerivativePriSign(byte[] A, byte[] kS, int i, int j) throws CryptoException;

	byte[] SDF_DerivativePriEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException;

	byte[] SDF_MakeFullPubKey(byte[] Qij, byte[] C) throws CryptoException;

	byte[] SDF_MakeFullPriKey(byte[] bij, byte[] c) throws CryptoException;

	/**
	 * Takes no arguments and returns nothing, so any effect it has is a side effect inside the
	 * implementation.
	 */
	void SDF_InitECC_Secp256k1() throws CryptoException;

	/**
	 * Takes only bits and curve parameters and returns void, while SDF_GenerateKeyPair_ECDSA below
	 * also takes algo and returns an ECCrefKeyPair.
	 */
	void SWCSM_GenerateECCKeyPair_ECDSA(int bits, ECCrefCurveParam ecCrefCurveParam) throws CryptoException;

	ECCrefKeyPair SDF_GenerateKeyPair_ECDSA(int algo, int bits, ECCrefCurveParam param) throws CryptoException;

	/**
	 * The data length is passed apart from the array here and in the other three ECDSA SDF calls,
	 * so the caller must keep datainputlen within the array, for example 32 for a 32-byte digest.
	 */
	ECCSignature SDF_ExternalSign_ECDSA(int algid, ECCrefPrivateKey pucPrivateKey, byte[] datainput, int datainputlen) throws CryptoException;

	boolean SDF_ExternalVerify_ECDSA(int algid, ECCrefPublicKey pucPublicKey, byte[] pucDataInput, int datainputlen, ECCSignature pucSignature) throws CryptoException;

	/**
	 * Signs with the key at keyIndex, with no keyType, unlike most indexed operations here;
	 * SDF_InternalVerify_ECDSA_Ex checks against a keyIndex in the same way.
	 */
	ECCSignature SDF_InternalSign_ECDSA_Ex(int keyIndex, int algid, byte[] datainput, int datainputlen) throws CryptoException;

	boolean SDF_InternalVerify_ECDSA_Ex(int keyIndex, int algid, byte[] datainput, int datainputlen, ECCSignature signature) throws CryptoException;

	/**
	 * EdDSA mirrors the ECDSA set with keySize and curveType, but its generation only returns a
	 * pair; its trailing String is named ipAddress.
	 */
	EdDSArefKeyPair generateEdDSAKeyPair(int keySize, int curveType) throws CryptoException;

	EdDSArefKeyPair generateEdDSAKeyPair(int keySize, int curveType, String ipAddress) throws CryptoException;

	EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType) throws CryptoException;

	EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType, String ipAddress) throws CryptoException;

	EdDSArefSignature eddsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException;

	EdDSArefSignature eddsaSign(int keyIndex, int keyType, byte[] input, String ipAddress) throws CryptoException;

	EdDSArefSignature eddsaSign(EdDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException;

	EdDSArefSignature eddsaSign(EdDSArefPrivateKey refPrivateKey, byte[] input, String ipAddress) throws CryptoException;

	boolean eddsaVerify(int keyIndex, int keyType, byte[] dataInput, EdDSArefSignature refSig) throws CryptoException;

	boolean eddsaVerify(int keyIndex, int keyType, byte[] dataInput, EdDSArefSignature refSig, String ipAddress) throws CryptoException;

	boolean eddsaVerify(EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig) throws CryptoException;

	boolean eddsaVerify(EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig, String ipAddress) throws CryptoException;

	/**
	 * The four sync import methods exist only with a trailing ipAddress and return a
	 * SyncInfoDataSt, whereas the plain import methods return void.
	 */
	SyncInfoDataSt rsaSyncImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey, String ipAddress) throws CryptoException;

	SyncInfoDataSt sm2SyncImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String ipAddress) throws CryptoException;

	SyncInfoDataSt ecdsaSyncImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey, String ipAddress) throws CryptoException;

	SyncInfoDataSt syncImportKey(int keyIndex, byte[] key, String ipAddress) throws CryptoException;

	/**
	 * The _BC methods carry a mod int and pass signatures as raw byte arrays rather than
	 * ECDSArefSignature. The indexed sign form also takes a pin, and the key-structure form does
	 * not.
	 */
	byte[] ecdsaSign_BC(int keyIndex, int keyType, int mod, byte[] pin, byte[] dataInput) throws CryptoException;

	byte[] ecdsaSign_BC(ECDSArefPrivateKey ecdsaRefPriKey, int mod, byte[] dataInput) throws CryptoException;

	boolean ecdsaVerify_BC(int keyIndex, int keyType, int mod, byte[] dataInput, byte[] signed) throws CryptoException;

	boolean ecdsaVerify_BC(ECDSArefPublicKey ecdsaRefPubKey, int mod, byte[] dataInput, byte[] signed) throws CryptoException;

	/**
	 * Adds a keyPath byte array to the keyIndex. The public key for the same keyIndex and keyPath
	 * comes from getECDSAPublicKey_BC_Bip, or from its _Ex form when a mod is also given.
	 */
	byte[] ecdsaSign_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] pin, byte[] data) throws CryptoException;

	boolean ecdsaVerify_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] source, byte[] signRand) throws CryptoException;

	byte[] getECDSAPublicKey_BC_Bip(int keyIndex, byte[] keyPath) throws CryptoException;

	byte[] getECDSAPublicKey_BC_Bip_Ex(int keyIndex, int mod, byte[] keyPath) throws CryptoException;

	/**
	 * This group takes a pin with each indexed key: generation, deletion, and setKeyAccessRight,
	 * which takes both an oldPin and a newPin.
	 */
	void generateECDSAKeyPair(int keyIndex, int keyType, int keyBits, int curveType, byte[] pin) throws CryptoException;

	void generateKey(int keyIndex, int keyBits, byte[] pin) throws CryptoException;

	void deleteKey(int keyIndex, byte[] pin) throws CryptoException;

	void deleteECDSAKeyPair(int keyIndex, int keyType, byte[] pin) throws CryptoException;

	void setKeyAccessRight(int keyIndex, int keyType, byte[] oldPin, byte[] newPin) throws CryptoException;

	/**
	 * Names two keys at once, an RSA key by rsaKeyIndex and rsaKeyType and the ECDSA target by
	 * ecdsaKeyIndex and ecdsaKeyType. It brings the new key as three arrays (the
	 * symmetric-encrypted private key, the public key and the RSA-encrypted symmetric key),
	 * together with symAlgorithm and version.
	 */
	void importECDSAKeyPair(int version, int rsaKeyIndex, int rsaKeyType, int ecdsaKeyIndex, int ecdsaKeyType, byte[] pin, int symAlgorithm, byte[] symEncryptedECDSAPrivateKey, byte[] ecdsaPublicKey, byte[] rsaEncryptedSymKey) throws CryptoException;

	/**
	 * Takes pubKey before id, while hashInit takes id before pubKey; both are byte[], so a swapped
	 * pair still compiles.
	 */
	byte[] hash(int hashAlg, byte[] pubKey, byte[] id, byte[] data) throws CryptoException;

	/**
	 * Returns the handle array that hashUpdate and hashFinal take, so hashFinal can only follow a
	 * hashInit; hashUpdate also returns a byte array.
	 */
	byte[] hashInit(int hashAlg, byte[] id, byte[] pubKey) throws CryptoException;

	byte[] hashUpdate(int hashAlg, byte[] data, byte[] hashHandle) throws CryptoException;

	byte[] hashFinal(int hashAlg, byte[] hashHandle) throws CryptoException;

	/**
	 * Returns a JNA Pointer. Update takes that Pointer with each encrypted chunk and returns a
	 * Pointer, and Final takes a Pointer and yields bytes. SDF_DecAndCalculateMAC is the one-call
	 * form with the same KEK index, MAC flag and data.
	 */
	Pointer SDF_DecAndCalculateMAC_Init(int uiKEKIndex, int uiMACFlag) throws CryptoException;

	Pointer SDF_DecAndCalculateMAC_Update(Pointer pSessionHandle, byte[] pucEncData) throws CryptoException;

	byte[] SDF_DecAndCalculateMAC_Final(Pointer pSessionHandle) throws CryptoException;

	byte[] SDF_DecAndCalculateMAC(int uiKEKIndex, int uiMACFlag, byte[] pucEncData) throws CryptoException;

	/**
	 * Takes both an index and a byte-array form for the asymmetric key and for the symmetric key,
	 * along with the mode, encrypted pin, client and server randoms, user name, iv and aad.
	 */
	byte[] SWC_AML_Encrypt_GCM(int asymmetricAlg, int asymmetricKeyIndex, byte[] asymmetricPrivateKey, int mode, byte[] encryptedPin, byte[] encryptedRandomClient, byte[] randomServer, byte[] userName, int symmetricAlg, int symmetricKeyIndex, byte[] symmetricKey, byte[] iv, byte[] aad) throws CryptoException;

	/**
	 * Returns only an int, so any key it yields must reach the caller through the keyCipher and
	 * keyHandle arguments; keyHandle is the same byte[] type that SDF_Encrypt, SDF_Decrypt and
	 * SDF_DestroyKey take.
	 */
	int SDF_GenerateKeyWithIPK_ECC(int uiIPKIndex, int uiKeyBits, SM2refCipher keyCipher, byte[] keyHandle) throws CryptoException;

	int SDF_ImportKeyWithISK_ECC(int uiISKIndex, SM2refCipher keyCipher, byte[] keyHandle) throws CryptoException;

	int SDF_DestroyKey(byte[] keyHandle) throws CryptoException;

	/**
	 * Takes both data and encData arrays and returns an int, so the caller supplies the encData
	 * array rather than receiving a new one; SDF_Decrypt swaps the two.
	 */
	int SDF_Encrypt(byte[] keyHandle, int uiAlgID, byte[] ivInput, byte[] data, byte[] encData) throws CryptoException;

	int SDF_Decrypt(byte[] keyHandle, int uiAlgID, byte[] ivInput, byte[] encData, byte[] data) throws CryptoException;

	/**
	 * The list forms take an ivList and an inputList with one raw key or keyIndex and return a
	 * List of byte arrays, so many blocks go through one call.
	 */
	List<byte[]> encrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException;

	List<byte[]> decrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException;

	List<byte[]> encrypt(int algId, int keyIndex, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException;

	List<byte[]> decrypt(int algId, int keyIndex, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException;

	/**
	 * SM9 has separate sign and enc families: master key pairs, master public keys, the G arrays,
	 * user private keys and user-key import each come in a sign version and an enc version.
	 */
	SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(int keyBits) throws CryptoException;

	SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(int keyBits, String hsmIP) throws CryptoException;

	SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(int keyBits) throws CryptoException;

	SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(int keyBits, String hsmIP) throws CryptoException;

	SM9refSignMasterPublicKey getSM9SignMasterPublicKey(int keyIndex) throws CryptoException;

	SM9refSignMasterPublicKey getSM9SignMasterPublicKey(int keyIndex, String hsmIP) throws CryptoException;

	SM9refEncMasterPublicKey getSM9EncMasterPublicKey(int keyIndex) throws CryptoException;

	SM9refEncMasterPublicKey getSM9EncMasterPublicKey(int keyIndex, String hsmIP) throws CryptoException;

	/**
	 * Returns a byte array of the same type as the pairG parameter of the sm9Sign and sm9Verify
	 * overloads that accept one; the enc version matches sm9Encrypt in the same way.
	 */
	byte[] getSM9SignMasterKeyPairG(int keyIndex) throws CryptoException;

	byte[] getSM9SignMasterKeyPairG(int keyIndex, String hsmIP) throws CryptoException;

	byte[] getSM9EncMasterKeyPairG(int keyIndex) throws CryptoException;

	byte[] getSM9EncMasterKeyPairG(int keyIndex, String hsmIP) throws CryptoException;

	/**
	 * Builds a user key from a sign master key, given by index or as a structure, plus hid and
	 * userId. The result can be stored with sm9ImportSignUserPrivateKey or passed straight to
	 * sm9Sign.
	 */
	SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(int signMasterKeyIndex, byte hid, byte[] userId) throws CryptoException;

	SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(int signMasterKeyIndex, byte hid, byte[] userId, String hsmIP) throws CryptoException;

	SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(SM9refSignMasterPrivateKey signMasterPrivateKey, byte hid, byte[] userId) throws CryptoException;

	SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(SM9refSignMasterPrivateKey signMasterPrivateKey, byte hid, byte[] userId, String hsmIP) throws CryptoException;

	/**
	 * The index parameter here is named signMasterKeyIndex, as in the sign version, though this
	 * family returns an SM9refEncUserPrivateKey.
	 */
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

	/**
	 * Adds pairG before data. A call such as sm9Sign(i, pub, d, null) does not compile, because
	 * null fits both the String hsmIP of the data-only form and the byte[] data of this form.
	 */
	SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException;

	SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException;

	SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException;

	SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException;

	/**
	 * Takes the signer's hid and userId with the sign master public key, and no private key; it
	 * returns a boolean while also declaring CryptoException.
	 */
	boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data, SM9refSignature signature) throws CryptoException;

	boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException;

	boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, SM9refSignature signature) throws CryptoException;

	boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException;

	/**
	 * Takes a hid, userId, encMode and the enc master public key. sm9Decrypt takes an encMode and
	 * userId again, the user's enc private key by index or as a structure, and the SM9refCipher
	 * returned here.
	 */
	SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey, byte[] data) throws CryptoException;

	SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey, byte[] data, String hsmIP) throws CryptoException;

	SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException;

	SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException;

	byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher) throws CryptoException;

	byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher, String hsmIP) throws CryptoException;

	byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey, SM9refCipher cipher) throws CryptoException;

	byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey, SM9refCipher cipher, String hsmIP) throws CryptoException;

	/**
	 * Takes an int k as the first operand here and an SM2refPrivateKey e in the overload below;
	 * both return an SM2refPublicKey from the public keys a and b.
	 */
	SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b) throws CryptoException;

	SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b, String hsmIP) throws CryptoException;

	SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b) throws CryptoException;

	SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b, String hsmIP) throws CryptoException;

	/**
	 * Takes and returns SM2refPrivateKey structures only, whereas sm2MultAdd returns a public key.
	 */
	SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b) throws CryptoException;

	SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b, String hsmIP) throws CryptoException;

	/**
	 * Takes two private-and-public pairs, e1 with a1 and e2 with a2, plus a public key b, and
	 * returns a public key.
	 */
	SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1, SM2refPrivateKey e2, SM2refPublicKey a2, SM2refPublicKey b) throws CryptoException;

	SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1, SM2refPrivateKey e2, SM2refPublicKey a2, SM2refPublicKey b, String hsmIP) throws CryptoException;
}
