package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.sds.lib.jna.SDFInterface;
import com.quatetix.devicev4.gb.struct.key.SyncInfoDataSt;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;
import com.quatetix.devicev4.util.HashUtil;
import com.quatetix.devicev4.util.SymmetryUtil;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LIBCrypto extends AbstractCrypto {

    private Logger logger = CryptoLogger.logger;
    private volatile SDFInterface instanseSDF = null;

    private Config config;

    @Override
    public SyncInfoDataSt sm2SyncImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey,
                                         String ipAddress) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public SyncInfoDataSt ecdsaSyncImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey,
                                         String ipAddress) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public SyncInfoDataSt syncImportKey(int keyIndex, byte[] key, String ipAddress) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] ecdsaSign_BC(int keyIndex, int keyType, int mod, byte[] pin, byte[] input) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] ecdsaSign_BC(ECDSArefPrivateKey refPrivateKey, int mod, byte[] input) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public boolean ecdsaVerify_BC(int keyIndex, int keyType, int mod, byte[] dataInput, byte[] signature)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public boolean ecdsaVerify_BC(ECDSArefPublicKey refPublicKey, int mod, byte[] dataInput, byte[] signature)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] ecdsaSign_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] pin, byte[] input)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public boolean ecdsaVerify_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] input, byte[] signature)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] getECDSAPublicKey_BC_Bip(int keyIndex, byte[] keyPath) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] getECDSAPublicKey_BC_Bip_Ex(int keyIndex, int mod, byte[] keyPath) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void generateECDSAKeyPair(int keyIndex, int keyType, int keySize, int curveType, byte[] pin)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void generateKey(int keyIndex, int keySize, byte[] paswd) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void deleteKey(int keyIndex, byte[] pin) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void deleteECDSAKeyPair(int keyIndex, int keyType, byte[] pin) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void setKeyAccessRight(int keyIndex, int keyType, byte[] pinOld, byte[] pinNew)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void importECDSAKeyPair(int version, int rsaKeyIndex, int rsaKeyType, int ecdsaKeyIndex, int ecdsaKeyType, byte[] pin,
                                   int symAlgorithm, byte[] symEncryptedECDSAPrivateKey, byte[] ecdsaPublicKey, byte[] rsaEncryptedSymKey) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] hash(int hashAlg, byte[] pubKey, byte[] id, byte[] data) throws CryptoException {
        logger.info("-> LIBCrypto.hash()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("algId:" + hashAlg);
            logger.fine("pubKey:" + BytesUtil.bytes2hex(pubKey));
            logger.fine("id:" + BytesUtil.bytes2hex(id));
            logger.fine("data:" + BytesUtil.bytes2hex(data));
        }
        checkArgument(!HashUtil.isRightAlg(hashAlg),
                "Illegal GBAlgorithmID_SGD:" + Integer.toHexString(hashAlg));
        checkArgument(data == null || 0 == data.length, "The Key data is null.");
        byte[] pucDataOutput = null;

        Pointer pSessionHandle = openSession();
        try {
            int idLength = (id == null ? 0 : id.length);
            int code = instanseSDF.SDF_HashInit(pSessionHandle, hashAlg, pubKey, id, idLength);
            checkSuccess(code, "SDF_HashInit");

            code = instanseSDF.SDF_HashUpdate(pSessionHandle, data, data.length);
            checkSuccess(code, "SDF_HashUpdate");

            pucDataOutput = new byte[128];
            IntByReference puiOutputLength = new IntByReference(0);
            code = instanseSDF.SDF_HashFinal(pSessionHandle, pucDataOutput, puiOutputLength);
            checkSuccess(code, "SDF_HashFinal");
            pucDataOutput = Arrays.copyOfRange(pucDataOutput, 0, puiOutputLength.getValue());
        } finally {
            closeSession(pSessionHandle);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("pucDataOutput:" + BytesUtil.bytes2hex(pucDataOutput));
        }
        logger.info("-> LIBCrypto.hash() end.");
        return pucDataOutput;
    }

    @Override
    public byte[] hashInit(int hashAlg, byte[] id, byte[] pubKey) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] hashUpdate(int hashAlg, byte[] data, byte[] hashHandle) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] hashFinal(int hashAlg, byte[] hashHandle) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public Pointer SDF_DecAndCalculateMAC_Init(int keyIndex, int uiMACFlag) throws CryptoException {
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Init()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("uiMACFlag:" + uiMACFlag);
        }
        checkArgument(keyIndex, 1, null, "Illegal key index( " + keyIndex + " )");
        checkArgument(uiMACFlag, new int[]{0, 1, 2}, "Illegal key uiMACFlag( " + uiMACFlag
                + " )");
        // The session stays open here; it is closed by SDF_DecAndCalculateMAC_Final.
        Pointer pSessionHandle = openSession();
        int code = instanseSDF.SDF_DecAndCalculateMAC_Init(pSessionHandle, keyIndex, uiMACFlag);
        checkSuccess(code, "SDF_DecAndCalculateMAC_Init");
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Init() end.");
        return pSessionHandle;
    }

    @Override
    public Pointer SDF_DecAndCalculateMAC_Update(Pointer pSessionHandle, byte[] pucEncData)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Update()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("pucEncData:" + BytesUtil.bytes2hex(pucEncData));
        }
        checkArgument(pucEncData, 16,
                "The length of input pucEncData data is  not  multiple of 16");
        int code = instanseSDF.SDF_DecAndCalculateMAC_Update(pSessionHandle, pucEncData, pucEncData.length);
        checkSuccess(code, "SDF_DecAndCalculateMAC_Update");
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Update() end.");
        return pSessionHandle;
    }

    @Override
    public byte[] SDF_DecAndCalculateMAC_Final(Pointer pSessionHandle) throws CryptoException {
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Final()...");
        byte[] mac = new byte[1024];
        IntByReference puiOutputLength = new IntByReference(mac.length);
        try {
            int code = instanseSDF.SDF_DecAndCalculateMAC_Final(pSessionHandle, mac, puiOutputLength);
            checkSuccess(code, "SDF_DecAndCalculateMAC_Final");
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Final() end.");
        return Arrays.copyOfRange(mac, 0, puiOutputLength.getValue());
    }

    @Override
    public byte[] SDF_DecAndCalculateMAC(int keyIndex, int uiMACFlag, byte[] pucEncData)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("uiMACFlag:" + uiMACFlag);
            logger.fine("pucEncData:" + BytesUtil.bytes2hex(pucEncData));
        }
        checkArgument(keyIndex, 1, null, "Illegal key index( " + keyIndex + " )");
        checkArgument(uiMACFlag, new int[]{0, 1, 2}, "Illegal key uiMACFlag( " + uiMACFlag
                + " )");
        checkArgument(pucEncData, 16,
                "The length of input pucEncData data is  not  multiple of 16");
        byte[] mac = new byte[1024];
        IntByReference puiOutputLength = new IntByReference(mac.length);
        Pointer pSessionHandle = openSession();
        try {
            int code = instanseSDF.SDF_DecAndCalculateMAC(pSessionHandle, keyIndex, pucEncData, pucEncData.length,
                    uiMACFlag, mac, puiOutputLength);
            checkSuccess(code, "SDF_DecAndCalculateMAC");
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC() end.");
        return Arrays.copyOfRange(mac, 0, puiOutputLength.getValue());
    }

    @Override
    public byte[] SWC_AML_Encrypt_GCM(int asymmetricAlg, int asymmetricKeyIndex, byte[] asymmetricPrivateKey, int mode,
                                      byte[] encryptedPin, byte[] encryptedRandomClient, byte[] randomServer, byte[] userName, int symmetricAlg,
                                      int symmetricKeyIndex, byte[] symmetricKey, byte[] iv, byte[] aad) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public int SDF_GenerateKeyWithIPK_ECC(int keyIndex, int uiKeyBits, SM2refCipher keyCipher, byte[] keyHandle)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_GenerateKeyWithIPK_ECC()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("uiKeyBits:" + uiKeyBits);
            logger.fine("keyCipher:" + keyCipher);
            logger.fine("keyHandle:" + BytesUtil.bytes2hex(keyHandle));
        }
        checkArgument(keyIndex, 1, null, "Illegal key index( " + keyIndex + " )");
        checkArgument(uiKeyBits, new int[]{64,
                128, 192, 512}, "Key bits should be 64 or 128 or 192 or 512"
                + ",but is " + uiKeyBits);
        checkArgument(keyCipher == null, "Key cipher should not be null");
        checkArgument((keyHandle == null) || keyHandle.length != 8,
                "Key handle size should be 8");

        Pointer pSessionHandle = openSession();
        try {
            byte[] cipher = new byte[keyCipher.size(config.isGm0018())];
            PointerByReference ppKeyHandle = new PointerByReference(Pointer.NULL);
            int code = instanseSDF.SDF_GenerateKeyWithIPK_ECC(pSessionHandle, keyIndex, uiKeyBits, cipher, ppKeyHandle);
            checkSuccess(code, "SDF_GenerateKeyWithIPK_ECC");
            keyCipher.decode(cipher, config.isGm0018());
            // The native key handle is handed back as its 8-byte address.
            System.arraycopy(BytesUtil.longToBytes(Pointer.nativeValue(ppKeyHandle.getValue())), 0, keyHandle, 0,
                    8);
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_GenerateKeyWithIPK_ECC() end.");
        return 0;
    }

    @Override
    public int SDF_ImportKeyWithISK_ECC(int keyIndex, SM2refCipher keyCipher, byte[] keyHandle)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_ImportKeyWithISK_ECC()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("keyCipher:" + keyCipher);
            logger.fine("keyHandle:" + BytesUtil.bytes2hex(keyHandle));
        }
        checkArgument(keyIndex, 1, null, "Illegal key index( " + keyIndex + " )");
        checkArgument(keyCipher == null, "Key cipher should not be null");
        checkArgument((keyHandle == null) || keyHandle.length != 8,
                "Key handle size should be 8");
        Pointer pSessionHandle = openSession();
        try {
            byte[] cipher = keyCipher.encode(config.isGm0018());
            PointerByReference phKeyHandleEx = new PointerByReference(Pointer.NULL);
            int code = instanseSDF.SDF_ImportKeyWithISK_ECC(pSessionHandle, keyIndex, cipher, phKeyHandleEx);
            checkSuccess(code, "SDF_ImportKeyWithISK_ECC");
            System.arraycopy(BytesUtil.longToBytes(Pointer.nativeValue(phKeyHandleEx.getValue())), 0, keyHandle, 0,
                    8);
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_ImportKeyWithISK_ECC() end.");
        return 0;
    }

    @Override
    public int SDF_DestroyKey(byte[] keyHandle) throws CryptoException {
        logger.info("-> LIBCrypto.SDF_DestroyKey()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyHandle:" + BytesUtil.bytes2hex(keyHandle));
        }
        checkArgument((keyHandle == null) || keyHandle.length != 8,
                "Key handle size should be 8");
        Pointer pSessionHandle = openSession();
        try {
            Pointer phKeyHandleEx = new Pointer(BytesUtil.bytes2Long(keyHandle));
            int code = instanseSDF.SDF_DestroyKey(pSessionHandle, phKeyHandleEx);
            checkSuccess(code, "SDF_DestroyKey");
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_DestroyKey() end.");
        return 0;
    }

    @Override
    public int SDF_Encrypt(byte[] keyHandle, int uiAlgID, byte[] iv, byte[] data, byte[] encData)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_Encrypt()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyHandle:" + BytesUtil.bytes2hex(keyHandle));
            logger.fine("uiAlgID:" + uiAlgID);
            logger.fine("iv:" + BytesUtil.bytes2hex(iv));
            logger.fine("data:" + BytesUtil.bytes2hex(data));
            logger.fine("encData:" + BytesUtil.bytes2hex(encData));
        }
        checkArgument((keyHandle == null) || keyHandle.length != 8,
                "Key handle size should be 8");
        checkArgument(!SymmetryUtil.isRightAlg(uiAlgID),
                "Illegal GBAlgorithmID_SGD:" + Integer.toHexString(uiAlgID));
        checkArgument(!SymmetryUtil.isRightIV(uiAlgID, iv), "IV data length error.");
        checkArgument(!SymmetryUtil.isRightInput(uiAlgID, data), "Input data length error.");
        checkArgument((encData == null) || encData.length != data.length,
                "The encData's length should be equals the data's length");
        Pointer pSessionHandle = openSession();
        try {
            IntByReference enDataLen = new IntByReference(0);
            Pointer phKeyHandleEx = new Pointer(BytesUtil.bytes2Long(keyHandle));
            int code = instanseSDF.SDF_Encrypt(pSessionHandle, phKeyHandleEx, uiAlgID, iv, data, data.length,
                    encData, enDataLen);
            checkSuccess(code, "SDF_Encrypt");
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_Encrypt() end.");
        return 0;
    }

    @Override
    public int SDF_Decrypt(byte[] keyHandle, int uiAlgID, byte[] iv, byte[] encData, byte[] data)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_Decrypt()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyHandle:" + BytesUtil.bytes2hex(keyHandle));
            logger.fine("uiAlgID:" + uiAlgID);
            logger.fine("iv:" + BytesUtil.bytes2hex(iv));
            logger.fine("data:" + BytesUtil.bytes2hex(data));
            logger.fine("encData:" + BytesUtil.bytes2hex(encData));
        }
        checkArgument((keyHandle == null) || keyHandle.length != 8,
                "Key handle size should be 8");
        checkArgument(!SymmetryUtil.isRightAlg(uiAlgID),
                "Illegal GBAlgorithmID_SGD:" + Integer.toHexString(uiAlgID));
        checkArgument(!SymmetryUtil.isRightIV(uiAlgID, iv), "IV data length error.");
        checkArgument(!SymmetryUtil.isRightInput(uiAlgID, encData), "Input data length error.");
        checkArgument((data == null) || encData.length != data.length,
                "The encData's length should be equals the data's length");
        Pointer pSessionHandle = openSession();
        try {
            IntByReference puiExtDataLength = new IntByReference(0);
            Pointer phKeyHandleEx = new Pointer(BytesUtil.bytes2Long(keyHandle));
            int code = instanseSDF.SDF_Decrypt(pSessionHandle, phKeyHandleEx, uiAlgID, iv, encData, encData.length,
                    data, puiExtDataLength);
            checkSuccess(code, "SDF_Decrypt");
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_Decrypt() end.");
        return 0;
    }

    @Override
    public List<byte[]> encrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public List<byte[]> decrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public List<byte[]> encrypt(int algoType, int keyIndex, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public List<byte[]> decrypt(int algoType, int keyIndex, List<byte[]> ivList, List<byte[]> inputList)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

}
