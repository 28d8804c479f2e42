package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.gb.GBKeyConst;
import com.quatetix.devicev4.gb.struct.key.ByteKeyPair;
import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECIESrefCipher;
import com.quatetix.devicev4.util.HashUtil;

import java.nio.charset.StandardCharsets;

public class CMDCrypto extends AbstractCrypto {

    private HSMCmd hsmCmd;

    @Override
    public byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher,
                               String hsmIP) throws CryptoException {
        checkArgument(refPrivateKey == null, "refPrivateKey is null");
        checkArgument(cipher == null, "Cipher data is null");

        int keyUsage = 524544;
        try {
            // key index 0: the key is passed in instead of held by the HSM
            return hsmCmd.ecdsaDecrypt(keyUsage, 0, refPrivateKey,
                    cipher, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA decrypt error: " + ex.getMessage());
        }
    }

    /**
     * 使用密钥云内签名
     *
     * @param keyIndex  Index of the key used for signing
     * @param keyType   2：标识签名密钥，1：标识密钥交换密钥
     * @param input     The data input to be signed
     * @return ECDSA signature result
     * @throws CryptoException if error occurred
     */
    @Override
    public ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input)
            throws CryptoException {
        return ecdsaSign(keyIndex, keyType, input, null);
    }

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
    @Override
    public ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input,
                                       String sdsServer) throws CryptoException {
        checkArgument(keyIndex, 1, null,
                "Illegal keyIndex parameter(%s)", keyIndex);

        checkArgument(input, 1, null, "Input data is empty");

        int keyUsage = (keyType == 2) ? 524800
                : 524544;
        try {
            return hsmCmd.ecdsaSign(keyUsage, keyIndex, null, input, sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSAsign error: " + ex.getMessage());
        }
    }

    /**
     * 使用外部传入的ECC私钥签名
     *
     * @param refPrivateKey ECDSA private key used for signing
     * @param input         The data input to be signed
     * @return ECDSA signature result
     * @throws CryptoException if error occurred
     */
    @Override
    public ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input)
            throws CryptoException {
        return ecdsaSign(refPrivateKey, input, null);
    }

    /**
     * 使用外部传入的ECC私钥签名
     *
     * @param refPrivateKey ECDSA private key used for signing
     * @param input         The data input to be signed
     * @param sdsServer     hsm server ip address
     * @return ECDSA signature result
     * @throws CryptoException if error occurred
     */
    @Override
    public ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input,
                                       String sdsServer)
            throws CryptoException {
        checkArgument(refPrivateKey == null, "refPrivateKey is null");
        checkArgument(input, 1, null, "Input data is empty");

        int keyUsage = 524544;
        try {
            return hsmCmd.ecdsaSign(keyUsage, 0, refPrivateKey, input,
                    sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA signature error: " + ex.getMessage());
        }
    }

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
    @Override
    public boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput,
                               ECDSArefSignature refSig) throws CryptoException {
        return ecdsaVerify(keyIndex, keyType, dataInput, refSig, null);
    }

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
    @Override
    public boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig,
                               String sdsServer) throws CryptoException {
        checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)",
                keyIndex);

        checkArgument(dataInput, 1, null, "Input data is empty");
        checkArgument(refSig == null, "refSig is null.");
        int keyUsage = (keyType == 2) ? 524800 : 524544;
        try {
            return hsmCmd.ecdsaVerify(keyUsage, keyIndex, null, dataInput, refSig, sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA verification error " + ex.getMessage());
        }
    }

    /**
     * 使用外部传入的ECC公钥验签
     *
     * @param refPublicKey ECDSA public key used for to verify
     * @param dataInput:   The input raw data to be verified.
     * @param refSig:      ECDSA signature to be verified
     * @return the verification result, return true if verification successful; otherwise, return false.
     * @throws CryptoException if error occurred
     */
    @Override
    public boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput,
                               ECDSArefSignature refSig) throws CryptoException {
        return ecdsaVerify(refPublicKey, dataInput, refSig, null);
    }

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
    @Override
    public boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput,
                               ECDSArefSignature refSig,
                               String sdsServer) throws CryptoException {
        checkArgument(refPublicKey == null, "refPublicKey is null");
        checkArgument(dataInput, 1, null, "Input data is empty");
        checkArgument(refSig == null, "refSig is null.");
        int keyUsage = 524544;
        try {
            return hsmCmd.ecdsaVerify(keyUsage, 0, refPublicKey,
                    dataInput, refSig, sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA verification error: " + ex.getMessage());
        }

    }


    @Override
    public DSArefKeyPair generateDSAKeyPair(int keySize) throws CryptoException {
        return generateDSAKeyPair(keySize, null);
    }

    @Override
    public DSArefKeyPair generateDSAKeyPair(int keySize, String hsmIP) throws CryptoException {
        checkArgument(keySize, 1024, 4096, 64, "Illegal parameter,DSA  keySize (%s)",
                keySize);
        try {
            ByteKeyPair kp = hsmCmd.generateExternalKeyPair(keySize, 262144, hsmIP);
            IDSArefPublicKey rPubKey = decodeDSAPublicKey(kp.getPubKeyData());
            IDSArefPrivateKey rPriKey = decodeDSAPrivateKey(kp.getPriKeyData());
            return new DSArefKeyPair(rPubKey, rPriKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate (" + keySize + ")DSA key pair error: "
                    + ex.getMessage(), ex);
        }
    }

    @Override
    public IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
        return getDSAPublicKey(keyIndex, keyType, null);
    }

    @Override
    public IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType, String ip)
            throws CryptoException {
        checkArgument(keyIndex, 1, null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        int keyUsage = (keyType == 2) ? 262656 : 262400;
        try {
            byte[] enPubKey = hsmCmd.exportPublicKey(keyIndex, keyUsage, ip);
            IDSArefPublicKey refPubKey = decodeDSAPublicKey(enPubKey);
            return refPubKey;
        } catch (CryptoException ex) {
            throw new CryptoException("Export DSA" + "(No." + keyIndex + ")"
                    + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
        return dsaSign(keyIndex, keyType, input, null);
    }

    @Override
    public DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input, String sdsServer)
            throws CryptoException {
        checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)",
                keyIndex);

        checkArgument(input, 1, null, "Input data is empty");

        int keyUsage = (keyType == 2) ? 262656 : 262400;
        try {
            return hsmCmd.dsaSign(keyUsage, keyIndex, null, input, sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal DSA sign error: " + ex.getMessage());
        }

    }

    @Override
    public DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input)
            throws CryptoException {
        return dsaSign(refPrivateKey, input, null);
    }

    @Override
    public DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input, String sdsServer)
            throws CryptoException {
        checkArgument(refPrivateKey == null, "refPrivateKey is null");
        checkArgument(input, 1, null, "Input data is empty");

        int keyUsage = 262400;
        try {
            return hsmCmd.dsaSign(keyUsage, 0, refPrivateKey, input,
                    sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("External DSA signature error: " + ex.getMessage());
        }
    }

    @Override
    public boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig)
            throws CryptoException {
        return dsaVerify(keyIndex, keyType, dataInput, refSig, null);
    }


    @Override
    public boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig,
                             String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)",
                keyIndex);

        checkArgument(dataInput, 1, null, "Input data is empty");
        checkArgument(refSig == null, "refSig is null.");
        int keyUsage = (keyType == 2) ? 262656 : 262400;
        try {
            return hsmCmd.dsaVerify(keyUsage, keyIndex, null, dataInput, refSig, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA verification error " + ex.getMessage());
        }

    }

    @Override
    public boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig)
            throws CryptoException {
        return dsaVerify(refPublicKey, dataInput, refSig, null);
    }

    @Override
    public boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig,
                             String sdsServer) throws CryptoException {
        checkArgument(refPublicKey == null, "refPublicKey is null");
        checkArgument(dataInput, 1, null, "Input data is empty");
        checkArgument(refSig == null, "refSig is null.");
        int keyUsage = 262400;
        try {
            return hsmCmd.dsaVerify(keyUsage, 0, refPublicKey,
                    dataInput, refSig, sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("External DSA verification error: " + ex.getMessage());
        }
    }

    /**
     * 输入密钥加密密钥
     *
     * @param keyIndex 密钥加密密钥索引, keyIndex>=1
     * @param key      密钥加密密钥数据
     * @throws CryptoException if an error occurred
     */
    @Override
    public void inputKEK(int keyIndex, byte[] key) throws CryptoException {
        inputKEK(keyIndex, key, null);
    }

    /**
     * 输入密钥加密密钥
     *
     * @param keyIndex 密钥加密密钥索引, keyIndex>=1
     * @param key      密钥加密密钥数据
     * @param hsmIP    hsm server ip address
     * @throws CryptoException if an error occurred
     */
    @Override
    public void inputKEK(int keyIndex, byte[] key, String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(key == null || key.length == 0, "key is null");
        try {
            hsmCmd.inputKEK(keyIndex, key, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("inputKEK(No." + keyIndex + ") error: " + ex.getMessage(),
                    ex);
        }
    }


    @Override
    public void importKeyPair_ECC(int keyIndex, int keyType, int keyPriKeyIndex,
                                  byte[] eccPairEnvelopedKey) throws CryptoException {
        checkArgument(keyIndex, 1, null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        checkArgument(keyPriKeyIndex, 1, null, "Illegal keyPriKeyIndex: %s", keyPriKeyIndex);
        checkArgument(eccPairEnvelopedKey,1,null, "Illegal eccPairEnvelopedKey");
        int encAlg = 131328;
        try {
            hsmCmd.importEnvelopedKeyPair_ECC(keyIndex, keyType, keyPriKeyIndex, encAlg,
                    eccPairEnvelopedKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Import EnvelopedKeyPair_ECC keyIndex:" + keyIndex
                    + "\tkeyType:" + keyType + "\tkeyPriKeyIndex:" + keyPriKeyIndex + " error:" +
                    ex.getMessage(),ex);
        }
    }

    /**
     * 导入加密密钥对。
     *
     * @param keyIndex  公私密钥索引, keyIndex>=1
     * @param eccPairEnvelopedKey  经过数字信封保护的ECC加密密钥对。
     * @throws CryptoException if an error occurred
     */
    @Override
    public void importEncKeyPair_ECC(int keyIndex, byte[] eccPairEnvelopedKey)
            throws CryptoException {
        checkArgument(keyIndex, 1, null, "Illegal keyIndex parameter(%s)",
                keyIndex);
        checkArgument(eccPairEnvelopedKey,1,null, "Illegal eccPairEnvelopedKey");
        int encAlg = 131328;
        int keyType = 2;
        try {
            hsmCmd.importEnvelopedKeyPair_ECC(keyIndex, keyType, keyIndex, encAlg,
                    eccPairEnvelopedKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Import EnvelopedKeyPair_ECC keyIndex:" + keyIndex
                    + "\tkeyType:" + keyType + "\tkeyPriKeyIndex:" + keyIndex+ " error:" +
                    ex.getMessage(),ex);
        }
    }


    @Override
    public byte[] genKCV(int keyIndex) throws CryptoException {
        try {
            // check value: encrypt eight zero bytes with a zero IV
            return encrypt(2049, keyIndex, new byte[8], new byte[8]);
        } catch (Exception ex) {
            throw new CryptoException("genKCV error：" + ex.getMessage(), ex);
        }
    }

    /**
     * 使用内部密钥HMAC运算
     *
     * @param keyIndex 密钥索引号
     * @param algId    HMAC算法
     * @param input    运算输入数据
     * @return 运算结果
     * @throws CryptoException if an error occurred
     */
    @Override
    public byte[] generateHMAC(int algId, int keyIndex, byte[] input) throws CryptoException {
        checkArgument(!HashUtil.isRightHmacAlg(algId), "Illegal hash alg: %08x", algId);
        checkArgument(keyIndex, 1, null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        try {
            return hsmCmd.generateHMAC(algId, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal key generate HMAC error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 使用外部密钥HMAC运算
     *
     * @param algId  HMAC算法
     * @param key    运算密钥数据
     * @param input  运算输入数据
     * @return 运算结果
     * @throws CryptoException if an error occurred
     */
    @Override
    public byte[] generateHMAC(int algId, byte[] key, byte[] input) throws CryptoException {
        checkArgument(!HashUtil.isRightHmacAlg(algId), "Illegal hash alg: %08x", algId);
        checkArgument(key, 1, null, "Key is null");
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        try {
            return hsmCmd.generateHMAC(algId, 0, key, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External key generate HMAC error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 使用内部密钥CMAC运算
     *
     * @param algId     cmac算法
     * @param keyIndex  密钥索引号
     * @param input     运算输入数据
     * @return 运算结果
     * @throws CryptoException if an error occurred
     */
    @Override
    public byte[] generateCMAC(int algId, int keyIndex, byte[] input) throws CryptoException {
        checkArgument(!HashUtil.isRightCmacAlg(algId), "Illegal hash alg: %08x", algId);
        checkArgument(keyIndex, 1, null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        try {
            return hsmCmd.generateCMAC(algId, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal key generate HMAC error:" + ex.getMessage(), ex);
        }
    }


    /**
     * cmac运算
     *
     * @param key    密钥
     * @param algId  cmac算法
     * @param input  运算输入数据
     * @return 运算结果
     * @throws CryptoException if an error occurred
     */
    @Override
    public byte[] generateCMAC(int algId, byte[] key, byte[] input) throws CryptoException {
        checkArgument(!HashUtil.isRightCmacAlg(algId), "Illegal hash alg: %08x", algId);
        checkArgument(key, 1, null, "Key is null");
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        try {
            return hsmCmd.generateCMAC(algId, 0, key, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External key generate HMAC error:" + ex.getMessage(), ex);
        }
    }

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
    @Override
    public byte[] genPBKDF2Key(int hashAlg, int iterateCount, int keyLength, char[] pwd, byte[] salt)
        throws CryptoException {
        checkArgument(!HashUtil.isRightSHAAlg(hashAlg), "Illegal hash alg: %08x", hashAlg);
        checkArgument(iterateCount, 0, null, "Illegal iterateCount(%s)", iterateCount);
        checkArgument(pwd == null || pwd.length ==0, "pwd is empty");
        checkArgument(salt, 1, null, "salt data is empty");
        try {
            return hsmCmd.genPBKDF2Key(hashAlg, iterateCount, keyLength, new String(pwd).getBytes(StandardCharsets.UTF_8), salt);
        } catch (CryptoException ex) {
            throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
        }
    }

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
    @Override
    public byte[] genPBKDF2KeyExt(int hashAlg, int iterateCount, int keyLength, char[] pwd, byte[] salt, int keyIndex)
            throws CryptoException {
        checkArgument(keyIndex, 1, null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(!HashUtil.isRightSHAAlg(hashAlg), "Illegal hash alg: %08x", hashAlg);
        checkArgument(iterateCount, 0, null,
                "Illegal iterateCount(%s)", iterateCount);
        checkArgument(pwd == null || pwd.length ==0, "pwd is empty");
        checkArgument(salt, 1, null, "salt data is empty");
        try {
            return hsmCmd.genPBKDF2KeyExt(hashAlg, iterateCount, keyLength,
                    new String(pwd).getBytes(StandardCharsets.UTF_8), salt, keyIndex);
        } catch (CryptoException ex) {
            throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 使用密钥云内ECDH算法，计算并输出共享密钥。
     *
     * @param keyIndex  内部私钥索引
     * @param keyType   2:签名密钥 ，1：加密密钥
     * @param pubKey    外部公钥数据
     * @return 内部ECDH算法协商的会话密钥的结果
     * @throws CryptoException if error occurred
     */
    @Override
    public byte[] ecdhAgreement(int keyIndex, int keyType, byte[] pubKey) throws CryptoException {
        checkArgument(keyIndex, 1, null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);

        int keyUsage = (keyType == 2) ? 524800
                : 524544;
        try {
            return hsmCmd.ecdhAgreement(keyIndex, keyUsage, pubKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner ECDH agreement error,(No." + keyIndex + ",keyType="
                    + keyType + ")error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 使用外部密钥ECDH算法，计算并输出共享密钥。
     *
     * @param priKey    外部私钥数据
     * @param pubKey    外部公钥数据
     * @return 外部ECDH算法协商的会话密钥的结果
     * @throws CryptoException if error occurred
     */
    @Override
    public byte[] ecdhAgreement(byte[] priKey, byte[] pubKey) throws CryptoException {
        checkArgument(priKey, 1, null, "priKey is empty");
        checkArgument(pubKey, 1, null, "pubKey is empty");
        try {
            return hsmCmd.ecdhAgreement(priKey, pubKey);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDH agreement error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public int hsmCreateFile(String fileName, int maxLength) throws CryptoException {
        checkArgument((fileName == null || fileName.length() < 1 || fileName.length() > 128), "fileName is null or length >128");
        checkArgument(maxLength, 1, 8192, "file length 1-8192 )");
        try {
            return hsmCmd.hsmCreateFile(fileName, maxLength);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmCreateFile, ErrorCode:" + ex.getMessage());
        }
    }

}
