package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.gb.GBKeyConst;
import com.quatetix.devicev4.gb.struct.key.ByteKeyPair;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECIESrefCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.util.ECDSAUtil;
import com.quatetix.devicev4.util.SymmetryUtil;

public class CMDCrypto extends AbstractCrypto {

    private int packageSize = 8000;
    private HSMCmd hsmCmd;

    @Override
    public byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP)
            throws CryptoException {
        checkArgument(!SymmetryUtil.isRightAlgCM(algoType), "Illegal GBAlgorithmID_SGD: %08x", algoType);
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument((key == null) || (key.length == 0), "key is null");
        checkArgument((input == null) || (input.length == 0), "Input operation data is null.");
        checkArgument((input.length > packageSize), "Input data cannot > %s ", packageSize);
        try {
            return hsmCmd.encryptAdditional(algoType, 0, key, iv, input, addInput, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) encryption error:" + ex.getMessage());
        }
    }

    @Override
    public byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        return decrypt_add(algoType, key, iv, input, addInput, null);
    }

    @Override
    public byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP)
            throws CryptoException {
        checkArgument(!SymmetryUtil.isRightAlgCM(algoType), "Illegal GBAlgorithmID_SGD: %08x", algoType);
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument((key == null) || (key.length == 0), "key is null");
        checkArgument((input == null) || (input.length == 0), "Input operation data is null.");
        checkArgument((input.length > packageSize), "Input data cannot > %s ", packageSize);
        try {
            return hsmCmd.decryptAdditional(algoType, 0, key, iv, input, addInput, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decyption error:" + ex.getMessage());
        }
    }

    @Override
    public byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        return encrypt_add(algoType, keyIndex, iv, input, addInput, null);
    }

    @Override
    public byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP)
            throws CryptoException {
        checkArgument(!SymmetryUtil.isRightAlgCM(algoType), "Illegal GBAlgorithmID_SGD: %08x", algoType);
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument((input == null) || (input.length == 0), "Input operation data is null.");
        checkArgument((input.length > packageSize), "Input data cannot > %s ", packageSize);
        try {
            return hsmCmd.encryptAdditional(algoType, keyIndex, null, iv, input, addInput, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key( " + GBKeyConst.toKeyPairName(algoType) + " ) encrytption error:" + ex.getMessage());
        }
    }

    @Override
    public byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        return decrypt_add(algoType, keyIndex, iv, input, addInput, null);
    }

    @Override
    public byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP)
            throws CryptoException {
        checkArgument(!SymmetryUtil.isRightAlgCM(algoType), "Illegal GBAlgorithmID_SGD: %08x", algoType);
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument((input == null) || (input.length == 0), "Input operation data is null.");
        checkArgument((input.length > packageSize), "Input data cannot > %s ", packageSize);
        try {
            return hsmCmd.decryptAdditional(algoType, keyIndex, null, iv, input, addInput, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decryption error:" + ex.getMessage());
        }
    }

    @Override
    public void rsaImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException {
        rsaImportKeyPair(keyIndex, keyType, refPublicKey, refPrivateKey, null);
    }

    @Override
    public void rsaImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", new Object[]{keyType});
        checkArgument((refPublicKey == null), "refPublicKey is null");
        checkArgument((refPrivateKey == null), "refPrivateKey is null");
        // each index owns two device slots: keyType 2 uses the even one, the other type the odd one
        keyIndex = (keyType == 2) ? keyIndex * 2 : keyIndex * 2 - 1;
        try {
            hsmCmd.importKeyPair(65536, keyIndex, refPrivateKey.getBits(),
                    refPublicKey.encode(), refPrivateKey.encode(), hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey,
            SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId) throws CryptoException {
        return keyAgreement_SM2(flag, keyIndex, ownTmpPubKey, ownTmpPriKey, opPubKey, opTmpPubKey, keyBits, ownId, opId, null);
    }

    @Override
    public byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey,
            SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId, String hsmIP) throws CryptoException {
        flag = flag == 0 ? 0 : 1;
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(ownTmpPubKey == null, "ownTmpPubKey The initiator temporary SM2 public key parameter cannot be null");
        checkArgument(ownTmpPriKey == null, "ownTmpPriKey The initiator temporary SM2 private key parameter cannot be null");
        checkArgument(opPubKey == null, "opPubKey The responder SM2 public key parameter cannot be null");
        checkArgument(opTmpPubKey == null, "opTmpPubKey The responding party temporary SM2 public key parameter cannot be null");
        checkArgument(keyBits, 1, (Integer) null, "key length cannot be less than or equal to 0，keyBits=%s", new Object[]{keyBits});
        checkArgument(ownId == null, "ownId Initiator ID parameter cannot be null");
        checkArgument(opId == null, "opId responder ID parameter cannot be null");
        try {
            return hsmCmd.keyAgreement_SM2(flag, keyIndex, ownTmpPubKey, ownTmpPriKey, opPubKey, opTmpPubKey, keyBits, ownId, opId, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("keyAgreement_SM2 Key agreement error:" + ex.getMessage());
        }
    }

    @Override
    public int[] getKeyStatus(int keyType) throws CryptoException {
        return getKeyStatus(keyType, null);
    }

    @Override
    public int[] getKeyStatus(int keyType, String hsmIP) throws CryptoException {
        int[] keyTypes = new int[]{1, 4, 3, 6, 7, 8, 9, 10};
        checkArgument(keyType, keyTypes, "Illegal keyType parameter(%s)", new Object[]{keyType});
        try {
            return hsmCmd.getKeyStatus(keyType, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Get" + keyType + " key status error：" + ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isKeyExisting(int keyIndex, int keyType) throws CryptoException {
        return isKeyExisting(keyIndex, keyType, null);
    }

    @Override
    public boolean isKeyExisting(int keyIndex, int keyType, String hsmIP) throws CryptoException {
        int type, index;
        // map a key-pair type to the status table it lives in and its slot there
        switch (keyType) {
            case 10:
                type = 9;
                index = keyIndex * 2 - 1;
                break;
            case 11:
                type = 10;
                index = keyIndex * 2 - 1;
                break;
            case 12:
                type = 9;
                index = keyIndex * 2;
                break;
            case 13:
                type = 10;
                index = keyIndex * 2;
                break;
            case 65792:
                type = 4;
                index = keyIndex * 2 - 1;
                break;
            case 66048:
                type = 4;
                index = keyIndex * 2;
                break;
            case 131328:
                type = 3;
                index = keyIndex * 2 - 1;
                break;
            case 132096:
                type = 3;
                index = keyIndex * 2;
                break;
            case 262400:
                type = 6;
                index = keyIndex * 2 - 1;
                break;
            case 262656:
                type = 6;
                index = keyIndex * 2;
                break;
            case 524544:
                type = 7;
                index = keyIndex * 2 - 1;
                break;
            case 524800:
                type = 7;
                index = keyIndex * 2;
                break;
            case 2097664:
                type = 8;
                index = keyIndex * 2 - 1;
                break;
            case 2098176:
                type = 8;
                index = keyIndex * 2;
                break;
            default:
                type = keyType;
                index = keyIndex;
        }
        int[] status = getKeyStatus(type, hsmIP);
        if (status.length >= index && status[index - 1] != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey) throws CryptoException {
        sm2ImportKeyPair(keyIndex, keyType, refPublicKey, refPrivateKey, null);
    }

    @Override
    public void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", new Object[]{keyType});
        checkArgument(refPublicKey == null, "refPublicKey is null");
        checkArgument(refPrivateKey == null, "refPrivateKey is null");
        keyIndex = (keyType == 2) ? keyIndex * 2 : keyIndex * 2 - 1;
        try {
            hsmCmd.importKeyPair(131072, keyIndex, refPrivateKey.getBits(),
                    refPublicKey.encode(), refPrivateKey.encode(), hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType) throws CryptoException {
        generateECDSAKeyPair(index, keyType, keySize, cureType, (String) null);
    }

    @Override
    public void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType, String hsmIP) throws CryptoException {
        checkArgument(!ECDSAUtil.checkCurveType(cureType), "Illegal ECDSA curve parameters(%s)", cureType);
        checkArgument(!ECDSAUtil.checkKeyLength(cureType, keySize), "Illegal ECDSA key parameters(%s)", keySize);
        int keyIndex = (keyType == 2) ? index * 2 : index * 2 - 1;
        try {
            hsmCmd.generateInternalECDSAKeyPair(keySize, 524288, keyIndex, cureType, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Generation(No." + index + " Type:" + keyType + " Size:" + keySize + ")ECDSA keypair error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void ecdsaImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey) throws CryptoException {
        ecdsaImportKeyPair(keyIndex, keyType, refPublicKey, refPrivateKey, null);
    }

    @Override
    public void ecdsaImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", new Object[]{keyType});
        checkArgument(refPublicKey == null, "refPublicKey is null");
        checkArgument(refPrivateKey == null, "refPrivateKey is null");
        keyIndex = (keyType == 2) ? keyIndex * 2 : keyIndex * 2 - 1;
        try {
            hsmCmd.importKeyPair(524288, keyIndex, refPrivateKey.getBits(),
                    refPublicKey.encode(), refPrivateKey.encode(), hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public ECDSArefKeyPair generateECDSAKeyPair(int keySize, int curveType) throws CryptoException {
        return generateECDSAKeyPair(keySize, curveType, null);
    }

    @Override
    public ECDSArefKeyPair generateECDSAKeyPair(int keySize, int curveType, String hsmIP) throws CryptoException {
        checkArgument(!ECDSAUtil.checkCurveType(curveType), "Illegal ECDSA curve parameters(%s)", curveType);
        checkArgument(!ECDSAUtil.checkKeyLength(curveType, keySize), "Illegal ECDSA key parameters(%s)", keySize);
        try {
            ByteKeyPair keypair = hsmCmd.generateECDSAKeyPair(keySize, 524288, curveType, hsmIP);
            ECDSArefPublicKey publicKey = decodeECDSAPublicKey(keypair.getPubKeyData());
            ECDSArefPrivateKey privateKey = decodeECDSAPrivateKey(keypair.getPriKeyData());
            return new ECDSArefKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate ( " + keySize + "bits)ECDSA key pair error:" + ex.getMessage());
        }
    }

    @Override
    public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
        return getECDSAPublicKey(keyIndex, keyType, null);
    }

    @Override
    public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(keyType, new int[]{2, 1},
                "Illegal keyType parameter(%s)", new Object[]{keyType});
        int keyUsage = (keyType == 2) ? 524800 : 524544;
        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage, hsmIP);
            ECDSArefPublicKey refPublicKey = new ECDSArefPublicKey();
            refPublicKey.decode(pubKeyData);
            return refPublicKey;
        } catch (CryptoException ex) {
            throw new CryptoException("Export ECDSA(" + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error:" + ex.getMessage());
        }
    }

    @Override
    public ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input) throws CryptoException {
        return ecdsaEncrypt(keyIndex, keyType, input, null);
    }

    @Override
    public ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(input, 1, (Integer) null, "Input data is empty", new Object[0]);
        int keyUsage = (keyType == 2) ? 524800 : 524544;
        try {
            return hsmCmd.ecdsaEncrypt(keyUsage, keyIndex, null, input, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA encrypt error: " + ex.getMessage());
        }
    }

    @Override
    public ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input) throws CryptoException {
        return ecdsaEncrypt(refPublicKey, input, null);
    }

    @Override
    public ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException {
        checkArgument(refPublicKey == null, "refPublicKey is null");
        checkArgument(input, 1, (Integer) null, "Input data is empty", new Object[0]);
        int keyUsage = 524544;
        try {
            return hsmCmd.ecdsaEncrypt(keyUsage, 0, refPublicKey, input, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA encrypt error: " + ex.getMessage());
        }
    }

    @Override
    public byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher) throws CryptoException {
        return ecdsaDecrypt(keyIndex, keyType, cipher, null);
    }

    @Override
    public byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher, String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(cipher == null, "Cipher data is null");
        int keyUsage = (keyType == 2) ? 524800 : 524544;
        try {
            return hsmCmd.ecdsaDecrypt(keyUsage, keyIndex, null, cipher, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA decrypt error: " + ex.getMessage());
        }
    }

    @Override
    public byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher) throws CryptoException {
        return ecdsaDecrypt(refPrivateKey, cipher, null);
    }

}
