package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.util.ECDSAUtil;
import com.quatetix.devicev4.util.HashUtil;
import com.sun.jna.Pointer;
import java.util.Arrays;

public class CMDCrypto extends AbstractCrypto {

    /**
     * 单次发送的最大数据长度
     */
    private int packageSize = 8000;

    /**
     * 命令类
     */
    private HSMCmd hsmCmd;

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
    @Override
    public byte[] ecdsaSign_BC(int keyIndex, int keyType, int mod, byte[] pin, byte[] dataInput) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");

        int pkusage = 0;
        if (keyType == 2) {
            pkusage = 0x00080200;
        } else {
            pkusage = 0x00080100;
        }

        try {
            return hsmCmd.ecdsaSign_BC(pkusage, keyIndex, null, mod, dataInput, pin);
        } catch (CryptoException e) {
            throw new CryptoException("Internal ECDSASign error: " + e.getMessage());
        }
    }

    /**
     * ECDSA 外部私钥签名
     *
     * @param ecdsaRefPriKey 外部签名秘钥
     * @param mod            hash算法
     * @param dataInput      签名数据
     * @return 签名后数据
     */
    @Override
    public byte[] ecdsaSign_BC(ECDSArefPrivateKey ecdsaRefPriKey, int mod, byte[] dataInput) throws CryptoException {
        //参数检查
        checkArgument(ecdsaRefPriKey == null, "refPrivateKey is null");
        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");

        int pkusage = 0x00080100;
        try {
            return hsmCmd.ecdsaSign_BC(pkusage, 0, ecdsaRefPriKey, mod, dataInput, null);
        } catch (CryptoException e) {
            throw new CryptoException("External ECDSA signature error: " + e.getMessage());
        }
    }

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
    @Override
    public boolean ecdsaVerify_BC(int keyIndex, int keyType, int mod, byte[] dataInput, byte[] signed)
            throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        checkArgument(signed, 1, (Integer) null, "Signed data is empty");
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");

        int pkusage = 0;
        if (keyType == 2) {
            pkusage = 0x00080200;
        } else {
            pkusage = 0x00080100;
        }

        try {
            return hsmCmd.ecdsaVerify_BC(pkusage, keyIndex, null, mod, dataInput, signed);
        } catch (CryptoException e) {
            throw new CryptoException("Internal ECDSA verification error " + e.getMessage());
        }
    }

    /**
     * ECDSA 外部公钥验签
     *
     * @param ecdsaRefPubKey 外部密钥
     * @param mod            hash算法
     * @param dataInput      原文数据
     * @param signed         签名数据
     * @return 是否验签成功
     */
    @Override
    public boolean ecdsaVerify_BC(ECDSArefPublicKey ecdsaRefPubKey, int mod, byte[] dataInput, byte[] signed)
            throws CryptoException {
        //参数检查
        checkArgument(ecdsaRefPubKey == null, "refPublicKey is null");
        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        checkArgument(signed, 1, (Integer) null, "Signed data is empty");
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");

        int pkusage = 0x00080100;
        try {
            return hsmCmd.ecdsaVerify_BC(pkusage, 0, ecdsaRefPubKey, mod, dataInput, signed);
        } catch (CryptoException e) {
            throw new CryptoException("External ECDSA verification error: " + e.getMessage());
        }
    }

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
    @Override
    public byte[] ecdsaSign_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] pin, byte[] data)
            throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyPath, 1, (Integer) null, "keyPath is null");
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        checkArgument(data, 1, (Integer) null, "Input data is empty");
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");
        try {
            return hsmCmd.ecdsaSign_BC_Bip(keyIndex, keyPath, mod, data, pin);
        } catch (CryptoException e) {
            throw new CryptoException("ECDSAsign_Bip error: " + e.getMessage());
        }
    }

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
    @Override
    public boolean ecdsaVerify_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] source, byte[] signRand)
            throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyPath, 1, (Integer) null, "keyPath is null");
        checkArgument(source, 1, (Integer) null, "Input data is empty");
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");
        try {
            return hsmCmd.ecdsaVerify_BC_Bip(keyIndex, keyPath, mod, source, signRand);
        } catch (CryptoException e) {
            throw new CryptoException("ECDSA_Bip verification error: " + e.getMessage());
        }
    }

    /**
     * ECDSA Bip32方式获取公钥
     *
     * @param keyIndex 密钥索引
     * @param keyPath  密钥路径
     * @return 密钥公钥
     */
    @Override
    public byte[] getECDSAPublicKey_BC_Bip(int keyIndex, byte[] keyPath) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyPath, 1, (Integer) null, "keyPath is null");
        try {
            return hsmCmd.getECDSAPubKey_BC_Bip(keyIndex, keyPath);
        } catch (CryptoException e) {
            throw new CryptoException("getECDSAPublicKey_BC_Bip error: " + e.getMessage());
        }
    }

    /**
     * ECDSA Bip32方式获取公钥(扩展)
     *
     * @param keyIndex 密钥索引
     * @param mod      类型
     * @param keyPath  密钥路径
     * @return 密钥公钥
     */
    @Override
    public byte[] getECDSAPublicKey_BC_Bip_Ex(int keyIndex, int mod, byte[] keyPath) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");
        checkArgument(keyPath, 1, (Integer) null, "keyPath is null");
        try {
            return hsmCmd.getECDSAPubKey_BC_Bip_Ex(keyIndex, mod, keyPath);
        } catch (CryptoException e) {
            throw new CryptoException("getECDSAPublicKey_BC_Bip_Ex error: " + e.getMessage());
        }
    }

    /**
     * 生成新的ECDSA的密钥对
     *
     * @param keyIndex    密钥索引
     * @param keyType     密钥类型 1、2 或 7
     * @param keyBits     密钥位数值
     * @param curveType   椭圆曲线类型
     * @param pin         密钥密码
     */
    @Override
    public void generateECDSAKeyPair(int keyIndex, int keyType, int keyBits, int curveType, byte[] pin)
            throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        checkArgument(keyType, new int[]{2, 1, 7}, "Illegal keyType parameter(%s)", keyType);
        checkArgument(!ECDSAUtil.checkCurveType(curveType), "Illegal ECDSA curve parameters(%s)", curveType);
        checkArgument(!ECDSAUtil.checkKeyLength(curveType, keyBits), "Illegal ECDSA key parameters(%s)", keyBits);

        int pkusage = 0x00080000;
        if (keyType == 2) {
            pkusage = 0x00080200;
        } else if (keyType == 1) {
            pkusage = 0x00080100;
        }
        try {
            hsmCmd.generateECDSAKeyPair(keyIndex, pkusage, keyBits, curveType, pin);
        } catch (CryptoException e) {
            throw new CryptoException("Generate ECDSAKeyPair error " + e.getMessage());
        }
    }

    /**
     * 生成对称密钥
     *
     * @param keyIndex 密钥索引
     * @param keyBits  密钥位数
     * @param pin      密钥密码
     */
    @Override
    public void generateKey(int keyIndex, int keyBits, byte[] pin) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        checkArgument(keyBits, new int[]{64, 128, 192, 256}, "Not support keySize  : %s", keyBits);

        try {
            hsmCmd.generateKey(keyIndex, keyBits, pin);
        } catch (CryptoException e) {
            throw new CryptoException("Generate KEK error " + e.getMessage());
        }
    }

    /**
     * 删除对称密钥
     *
     * @param keyIndex 密钥索引
     * @param pin      密钥密码
     */
    @Override
    public void deleteKey(int keyIndex, byte[] pin) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        try {
            hsmCmd.deleteKey(keyIndex, pin);
        } catch (CryptoException e) {
            throw new CryptoException("Delete KEK error " + e.getMessage());
        }
    }

    /**
     * 删除ECDSA 密钥对
     *
     * @param keyIndex 密钥索引
     * @param keyType  密钥类型 1、2 或 7
     * @param pin      密钥密码
     */
    @Override
    public void deleteECDSAKeyPair(int keyIndex, int keyType, byte[] pin) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        checkArgument(keyType, new int[]{2, 1, 7}, "Illegal keyType parameter(%s)", keyType);

        int pkusage = 0x00080000;
        if (keyType == 2) {
            pkusage = 0x00080200;
        } else if (keyType == 1) {
            pkusage = 0x00080100;
        }

        try {
            hsmCmd.deleteECDSAKeyPair(keyIndex, pkusage, pin);
        } catch (CryptoException e) {
            throw new CryptoException("Delete ECDSA keyPair error " + e.getMessage());
        }
    }

    /**
     * 设置密钥控制密码
     *
     * @param keyIndex 密钥索引
     * @param keyType  密钥类型 1 或 7
     * @param oldPin   原密钥控制密码
     * @param newPin   新的密钥控制密码
     */
    @Override
    public void setKeyAccessRight(int keyIndex, int keyType, byte[] oldPin, byte[] newPin) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{1, 7}, "KeyType should be KEY_TYPE_ECDSA or KEY_TYPE_KEK, but is %s", keyType);
        checkArgument(oldPin, 8, 16, "The length of pinOld should be %s-%s", 8, 16);
        checkArgument(newPin, 8, 16, "The length of pinNew should be %s-%s", 8, 16);

        if (keyType == 7) {
            keyType = 0x00080000;
        } else {
            keyType = 1;
        }
        try {
            hsmCmd.setKeyAccessRight(keyIndex, keyType, oldPin, newPin);
        } catch (CryptoException e) {
            throw new CryptoException("Set Key pin error " + e.getMessage());
        }
    }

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
    @Override
    public void importECDSAKeyPair(int version, int rsaKeyIndex, int rsaKeyType, int ecdsaKeyIndex, int ecdsaKeyType,
                                   byte[] pin, int symAlgorithm, byte[] symEncryptedECDSAPrivateKey, byte[] ecdsaPublicKey, byte[] rsaEncryptedSymKey)
            throws CryptoException {
        //参数检查
        checkArgument(version, 1, "The version should be 1");
        checkArgument(rsaKeyIndex, 1, (Integer) null, "Illegal rsaKeyIndex(%s)", rsaKeyIndex);
        checkArgument(rsaKeyType, new int[]{65536, 65792, 66048}, "rsaKeyType should be SGD_RSA or SGD_RSA_SIGN or SGD_RSA_ENC");
        checkArgument(ecdsaKeyIndex, 1, (Integer) null, "Illegal ecdsaKeyIndex(%s)", ecdsaKeyIndex);
        checkArgument(ecdsaKeyType, new int[]{524288, 524544, 524800}, "ecdsaKeyType should be SGD_ECDSA or SGD_ECDSA_SIGN or SGD_ECDSA_ENC");
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        checkArgument(symAlgorithm, 1025, "The version should be SGD_AES_ECB");
        checkArgument(symEncryptedECDSAPrivateKey, 1, (Integer) null, "The symEncryptedECDSAPrivateKey should not be null");
        checkArgument(ecdsaPublicKey, 1, (Integer) null, "The ecdsaPublicKey should not be null");
        checkArgument(rsaEncryptedSymKey, 1, (Integer) null, "The rsaEncryptedSymKey should not be null");
        try {
            hsmCmd.importECDSAKeyPair(version, rsaKeyIndex, rsaKeyType, ecdsaKeyIndex, ecdsaKeyType, pin, symAlgorithm,
                    symEncryptedECDSAPrivateKey, ecdsaPublicKey, rsaEncryptedSymKey);
        } catch (CryptoException e) {
            throw new CryptoException("import ECDSA KeyPair error " + e.getMessage());
        }
    }

    /**
     * Hash 方法
     *
     * @param hashAlg 哈希算法
     * @param pubKey  公钥数据
     * @param id      标识数据
     * @param data    需要运算的数据
     * @return HASH值
     */
    @Override
    public byte[] hash(int hashAlg, byte[] pubKey, byte[] id, byte[] data) throws CryptoException {
        checkArgument(!HashUtil.isRightAlg(hashAlg),
                "Illegal GBAlgorithmID_SGD: %08x", hashAlg);
        checkArgument(pubKey, SM2refPublicKey.sizeof(),
                "The length of pubKey must be %s", SM2refPublicKey.sizeof());
        checkArgument((id != null && id.length > 256),
                "The length of id should not be more than %s", 256);
        checkArgument(data, 1, (Integer) null, "Input data is null.");
        checkArgument(data, 1, packageSize, "input data length should not be more than %s", packageSize);

        try {
            return hsmCmd.hash(hashAlg, pubKey, id, data);
        } catch (CryptoException e) {
            throw new CryptoException("hash (" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + ")  error: " + e.getMessage(), e);
        }
    }

    /**
     * HashInit
     *
     * @param hashAlg 哈希算法
     * @param id      标识数据
     * @param pubKey  公钥数据
     * @return 返回hash句柄
     */
    @Override
    public byte[] hashInit(int hashAlg, byte[] id, byte[] pubKey) throws CryptoException {
        checkArgument(!HashUtil.isRightAlg(hashAlg),
                "Illegal GBAlgorithmID_SGD: %08x", hashAlg);
        checkArgument(pubKey, SM2refPublicKey.sizeof(),
                "The length of pubKey must be %s", SM2refPublicKey.sizeof());
        checkArgument((id != null && id.length > 256),
                "The length of id should not be more than %s", 256);

        try {
            return hsmCmd.hashInit(hashAlg, id, pubKey);
        } catch (CryptoException e) {
            throw new CryptoException("Hash init error " + e.getMessage());
        }
    }

    /**
     * HashUpdate
     *
     * @param hashAlg    哈希算法
     * @param data       需要运算的数据
     * @param hashHandle Hash操作句柄
     * @return 更新后的Hash操作句柄
     */
    @Override
    public byte[] hashUpdate(int hashAlg, byte[] data, byte[] hashHandle) throws CryptoException {
        checkArgument(!HashUtil.isRightAlg(hashAlg),
                "Illegal GBAlgorithmID_SGD: %08x", hashAlg);
        checkArgument(data, 1, (Integer) null, "Input data is null.");
        checkArgument(hashHandle == null, "hashHandle is null");

        byte[] updateHandle = Arrays.copyOfRange(hashHandle, 0, hashHandle.length);
        //数据超过包长时分段发送
        if (data.length > packageSize) {
            int sendLen = packageSize;
            int nLeftLen = data.length;
            byte[] bufIn = new byte[packageSize];
            while (nLeftLen > 0) {
                if (nLeftLen < packageSize) {
                    sendLen = nLeftLen;
                    bufIn = new byte[sendLen];
                }
                System.arraycopy(data, data.length - nLeftLen, bufIn, 0, sendLen);
                try {
                    //更新
                    updateHandle = hsmCmd.hashUpdate(hashAlg, bufIn, updateHandle);
                    nLeftLen = nLeftLen - sendLen;
                } catch (CryptoException e) {
                    throw new CryptoException("hash (" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + ")  error: " + e.getMessage(), e);
                }
            }
        } else {
            try {
                updateHandle = hsmCmd.hashUpdate(hashAlg, data, updateHandle);
            } catch (CryptoException e) {
                throw new CryptoException("hash (" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + ")  error: " + e.getMessage(), e);
            }
        }
        return updateHandle;
    }

    /**
     * HashFinal
     *
     * @param hashAlg    哈希算法
     * @param hashHandle Hash操作句柄
     * @return HASH值
     */
    @Override
    public byte[] hashFinal(int hashAlg, byte[] hashHandle) throws CryptoException {
        checkArgument(!HashUtil.isRightAlg(hashAlg),
                "Illegal GBAlgorithmID_SGD: %08x", hashAlg);
        checkArgument(hashHandle == null, "hashHandle is null");

        try {
            return hsmCmd.hashFinal(hashAlg, hashHandle);
        } catch (CryptoException e) {
            throw new CryptoException("Hash final error " + e.getMessage());
        }
    }


    @Override
    public Pointer SDF_DecAndCalculateMAC_Init(int uiKEKIndex, int uiMACFlag) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");

    }

    @Override
    public Pointer SDF_DecAndCalculateMAC_Update(Pointer pSessionHandle, byte[] pucEncData) throws CryptoException {

        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public byte[] SDF_DecAndCalculateMAC_Final(Pointer pSessionHandle) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public byte[] SDF_DecAndCalculateMAC(int uiKEKIndex, int uiMACFlag, byte[] pucEncData) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }



}
