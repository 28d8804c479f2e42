package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignUserPrivateKey;
import com.quatetix.devicev4.util.SymmetryUtil;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class CMDCrypto extends AbstractCrypto {

    // Largest block of data sent to the device in one session key call
    private int packageSize = 8000;
    private HSMCmd hsmCmd;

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
	@Override
    public byte[] SWC_AML_Encrypt_GCM(int asymmetricAlg, int asymmetricKeyIndex, byte[] asymmetricPrivateKey,
                                      int mode,
                                      byte[] encryptedPin, byte[] encryptedRandomClient, byte[] randomServer,
                                      byte[] userName,
                                      int symmetricAlg, int symmetricKeyIndex, byte[] symmetricKey,
                                      byte[] iv, byte[] aad) throws CryptoException {
        checkArgument(asymmetricAlg, new int[]{131072, 132096, 131328},
                "Illegal asymmetricAlg parameter(%08x)", asymmetricAlg);
        checkArgument(asymmetricKeyIndex, 0, (Integer) null,
                "Illegal asymmetricKeyIndex parameter(%s)", asymmetricKeyIndex);
        checkArgument(asymmetricKeyIndex == 0 &&
                        (asymmetricPrivateKey == null ||
                                asymmetricPrivateKey.length != SM2refPrivateKey.sizeof()),
                "Illegal asymmetricPrivateKey.");
        checkArgument(asymmetricKeyIndex > 0 && asymmetricPrivateKey != null, "Illegal asymmetricPrivateKey.");
        checkArgument(mode, new int[]{258, 514, 1026, 2050, 8194},
                "Illegal mode parameter(%s)", mode);
        checkArgument(encryptedPin, 1, (Integer) null, "Illegal Epin(null).");
        checkArgument(encryptedRandomClient, 1, (Integer) null, "Illegal Erc(null).");
        byte[] encryptedRandomClient_b = Base64.getDecoder().decode(encryptedRandomClient);
        checkArgument(randomServer, 1, (Integer) null, "Illegal Rs(null).");
        checkArgument(userName, 1, 64, "Illegal U , should be 1-64");

        checkArgument(symmetricAlg, 8256,
                "Illegal uiAlgID parameter(%08x)", symmetricAlg);
        checkArgument(symmetricKeyIndex, 0, (Integer) null,
                "Illegal symmetricKeyIndex parameter(%s)", symmetricKeyIndex);
        checkArgument(symmetricKeyIndex == 0 && (symmetricKey == null || symmetricKey.length < 1),
                "Illegal symmetricKey.");
        checkArgument(symmetricKeyIndex > 0 && symmetricKey != null, "Illegal symmetricKey.");

        checkArgument(iv, 1, (Integer) null, "Illegal iv(null).");
        checkArgument(aad, 1, (Integer) null, "Illegal aad(null).");
        try {
            return hsmCmd.swcAmlEncryptGCM(asymmetricAlg, asymmetricKeyIndex, asymmetricPrivateKey, mode, encryptedPin,
                    encryptedRandomClient_b,
                    randomServer, userName, symmetricAlg, symmetricKeyIndex, symmetricKey, iv, aad);
        } catch (CryptoException ex) {
            throw new CryptoException(ex.getMessage(), ex);
        }
    }

    @Override
    public int SDF_GenerateKeyWithIPK_ECC(int uiIPKIndex, int uiKeyBits, SM2refCipher keyCipher,
                                          byte[] keyHandle)
            throws CryptoException {

        checkArgument(uiIPKIndex, 1, (Integer) null, "Illegal key index(%s)", uiIPKIndex);
        checkArgument(uiKeyBits, new int[]{64, 128, 192, 256, 512},
                "Key bits should be 64 or 128 or 192 or 256 or 512,but is %s", uiKeyBits);
        checkArgument(keyCipher == null, "Key cipher should not be null");
        checkArgument(keyHandle, 8, "Key handle size should be 8");

        byte[] cipher = new byte[keyCipher.size()];
        int rv = hsmCmd.generateKeyWithIPK(132096, uiIPKIndex, uiKeyBits, cipher,
                keyHandle);
        if (rv == 0)
            keyCipher.decode(cipher);
        return rv;
    }

    @Override
    public int SDF_ImportKeyWithISK_ECC(int uiISKIndex, SM2refCipher keyCipher, byte[] keyHandle)
            throws CryptoException {

        checkArgument(uiISKIndex, 1, (Integer) null, "Illegal key index(%s)", uiISKIndex);
        checkArgument(keyCipher == null, "Key cipher should not be null");
        checkArgument(keyHandle, 8, "Key handle size should be 8");

        byte[] cipher = keyCipher.encode();
        return hsmCmd.importKeyWithISK(132096, uiISKIndex, cipher, keyHandle);
    }

    @Override
    public int SDF_DestroyKey(byte[] keyHandle) throws CryptoException {
        checkArgument(keyHandle, 8, "Key handle size should be 8");

        return hsmCmd.destroySessionKey(keyHandle);
    }

    @Override
    public int SDF_Encrypt(byte[] keyHandle, int uiAlgID, byte[] ivInput, byte[] data, byte[] encData)
            throws CryptoException {

        checkArgument(keyHandle, 8, "Key handle size should be 8");
        checkArgument(!SymmetryUtil.isRightAlg(uiAlgID),
                "Illegal GBAlgorithmID_SGD: %08x", uiAlgID);
        checkArgument(!SymmetryUtil.isRightIV(uiAlgID, ivInput), "Illegal IV parameter");
        checkArgument(!SymmetryUtil.isRightInput(uiAlgID, data),
                "Integer multiple of the non grouped length of the input data");
        checkArgument(encData, data.length,
                "The encData's length should be equals data's length");

        byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();

        if (data.length <= packageSize) {
            try {
                int rv = hsmCmd.encryptWithSessionKey(keyHandle, uiAlgID, iv, data, encData);
                if (rv == 0) {
                    return 0;
                }
                return rv;
            } catch (CryptoException ex) {
                throw new CryptoException(
                        "Session key(" + GBAlgorithmID_SGD.toAllAlgoName(uiAlgID) + ")encrypt error: " +
                                ex.getMessage(), ex);
            }
        }

        int sendLen = packageSize;
        int nLeftLen = data.length;
        byte[] bufIn = new byte[packageSize];
        byte[] bufOut = new byte[packageSize];

        while (nLeftLen > 0) {
            if (nLeftLen < packageSize) {
                sendLen = nLeftLen;
                bufIn = new byte[sendLen];
                bufOut = new byte[sendLen];
            }

            System.arraycopy(data, data.length - nLeftLen, bufIn, 0, sendLen);

            int rv;
            try {
                rv = hsmCmd.encryptWithSessionKey(keyHandle, uiAlgID, iv, bufIn, bufOut);
            } catch (CryptoException ex) {
                throw new CryptoException("Session key(" + GBAlgorithmID_SGD.toAllAlgoName(uiAlgID) +
                        "" + ")encrypt error: " + ex.getMessage(), ex);
            }
            if (rv != 0) {
                return rv;
            }
            System.arraycopy(bufOut, 0, encData, data.length - nLeftLen, sendLen);

            // The last cipher block chains into the next package
            System.arraycopy(bufOut, bufOut.length - iv.length, iv, 0, iv.length);

            nLeftLen = nLeftLen - sendLen;
        }

        return 0;
    }

    @Override
    public int SDF_Decrypt(byte[] keyHandle, int uiAlgID, byte[] ivInput, byte[] encData, byte[] data)
            throws CryptoException {

        checkArgument(keyHandle, 8, "Key handle size should be 8");
        checkArgument(!SymmetryUtil.isRightAlg(uiAlgID),
                "Illegal GBAlgorithmID_SGD: %08x", uiAlgID);
        checkArgument(!SymmetryUtil.isRightIV(uiAlgID, ivInput), "Illegal IV parameter");
        checkArgument(!SymmetryUtil.isRightInput(uiAlgID, encData),
                "Integer multiple of the non grouped length of the input data");
        checkArgument(data, encData.length,
                "The encData's length should be equals data's length");

        byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();

        if (encData.length <= packageSize) {
            try {
                int rv = hsmCmd.decryptWithSessionKey(keyHandle, uiAlgID, iv, encData, data);
                if (rv == 0) {
                    return 0;
                }
                return rv;
            } catch (CryptoException ex) {
                throw new CryptoException(
                        "Session key(" + GBAlgorithmID_SGD.toAllAlgoName(uiAlgID) + ")decrypt error: " +
                                ex.getMessage(), ex);
            }
        }

        int sendLen = packageSize;
        int nLeftLen = encData.length;
        byte[] bufIn = new byte[packageSize];
        byte[] bufOut = new byte[packageSize];

        while (nLeftLen > 0) {
            if (nLeftLen < packageSize) {
                sendLen = nLeftLen;
                bufIn = new byte[sendLen];
                bufOut = new byte[sendLen];
            }

            System.arraycopy(encData, encData.length - nLeftLen, bufIn, 0, sendLen);

            int rv;
            try {
                rv = hsmCmd.decryptWithSessionKey(keyHandle, uiAlgID, iv, bufIn, bufOut);
            } catch (CryptoException ex) {
                throw new CryptoException("Session key(" + GBAlgorithmID_SGD.toAllAlgoName(uiAlgID) +
                        "" + ")decrypt error: " + ex.getMessage(), ex);
            }
            if (rv != 0) {
                return rv;
            }

            System.arraycopy(bufOut, 0, data, data.length - nLeftLen, sendLen);
            // The last cipher block of the input chains into the next package
            System.arraycopy(bufIn, bufIn.length - iv.length, iv, 0, iv.length);

            nLeftLen = nLeftLen - sendLen;
        }

        return 0;
    }

    @Override
    public List<byte[]> encrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList)
            throws CryptoException {
        checkArgument(inputList == null || inputList.size() == 0 || inputList.size() > 16,
                "inputList should be 1 - 16");
        checkArgument(key, 1, (Integer) null, "key should not be empty");
        checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal algId:%08x", algId);

        boolean needIv = SymmetryUtil.shouldInputIv(algId);

        checkArgument(needIv && (ivList == null || ivList.size() == 0),
                "ivList should not be empty");
        checkArgument(needIv && ivList.size() != inputList.size(),
                "The ivList size should be equals with inputList size");

        List<byte[]> outList = new ArrayList<>(inputList.size());

        for (int index = 0; index < inputList.size(); index++) {
            byte[] out = encrypt(algId, key, needIv ? ivList.get(index) : null, inputList.get(index));
            outList.add(out);
        }

        return outList;
    }


    @Override
    public List<byte[]> decrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList)
            throws CryptoException {
        checkArgument(inputList == null || inputList.size() == 0 || inputList.size() > 16,
                "inputList should be 1 - 16");
        checkArgument(key, 1, (Integer) null, "key should not be empty");
        checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal algId:%08x", algId);

        boolean needIv = SymmetryUtil.shouldInputIv(algId);

        checkArgument(needIv && (ivList == null || ivList.size() == 0),
                "ivList should not be empty");
        checkArgument(needIv && ivList.size() != inputList.size(),
                "The ivList size should be equals with inputList size");

        List<byte[]> outList = new ArrayList<>(inputList.size());

        for (int index = 0; index < inputList.size(); index++) {
            byte[] out = decrypt(algId, key, needIv ? ivList.get(index) : null, inputList.get(index));
            outList.add(out);
        }

        return outList;
    }

    @Override
    public List<byte[]> encrypt(int algId, int keyIndex, List<byte[]> ivList, List<byte[]> inputList)
            throws CryptoException {
        checkArgument(inputList == null || inputList.size() == 0 || inputList.size() > 16,
                "inputList should be 1 - 16");

        boolean needIv = SymmetryUtil.shouldInputIv(algId);

        checkArgument(needIv && (ivList == null || ivList.size() == 0),
                "ivList should not be empty");
        checkArgument(needIv && ivList.size() != inputList.size(),
                "The ivList size should be equals with inputList size");

        List<byte[]> outList = new ArrayList<>(inputList.size());

        for (int index = 0; index < inputList.size(); index++) {
            byte[] out = encrypt(algId, keyIndex, needIv ? ivList.get(index) : null,
                    inputList.get(index));
            outList.add(out);
        }

        return outList;
    }

    @Override
    public List<byte[]> decrypt(int algId, int keyIndex, List<byte[]> ivList, List<byte[]> inputList)
            throws CryptoException {
        checkArgument(inputList == null || inputList.size() == 0 || inputList.size() > 16,
                "inputList should be 1 - 16");

        boolean needIv = SymmetryUtil.shouldInputIv(algId);

        checkArgument(needIv && (ivList == null || ivList.size() == 0),
                "ivList should not be empty");
        checkArgument(needIv && ivList.size() != inputList.size(),
                "The ivList size should be equals with inputList size");

        List<byte[]> outList = new ArrayList<>(inputList.size());

        for (int index = 0; index < inputList.size(); index++) {
            byte[] out = decrypt(algId, keyIndex, needIv ? ivList.get(index) : null,
                    inputList.get(index));
            outList.add(out);
        }

        return outList;
    }

    @Override
    public SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(int keyBits)
            throws CryptoException {
        return generateSM9SignMasterKeyPair(keyBits, null);
    }

    @Override
    public SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(int keyBits,
                                                                String hsmIP)
            throws CryptoException {
        checkArgument(keyBits,
                256,
                "The keyBits should be 256");
        try {
            return hsmCmd.generateSignMasterPrivateKey_SM9(keyBits,
                    hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate sign master key pair:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(int keyBits)
            throws CryptoException {
        return generateSM9EncMasterKeyPair(keyBits, null);
    }

    @Override
    public SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(int keyBits,
                                                              String hsmIP)
            throws CryptoException {
        checkArgument(keyBits,
                256,
                "The keyBits should be 256");
        try {
            return hsmCmd.generateEncMasterPrivateKey_SM9(keyBits, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate enc master key pair:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignMasterPublicKey getSM9SignMasterPublicKey(int keyIndex)
            throws CryptoException {
        return getSM9SignMasterPublicKey(keyIndex, null);
    }

    @Override
    public SM9refSignMasterPublicKey getSM9SignMasterPublicKey(int keyIndex, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex,
                1,
                (Integer) null,
                "The key index should be more than %d",
                1);
        try {
            byte[] publicKeyData = hsmCmd.exportMasterPublicKey_SM9(keyIndex,
                    1048832,
                    hsmIP);
            SM9refSignMasterPublicKey publicKey = new SM9refSignMasterPublicKey();
            publicKey.decode(publicKeyData);
            return publicKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to export sign master public key :" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refEncMasterPublicKey getSM9EncMasterPublicKey(int keyIndex)
            throws CryptoException {
        return getSM9EncMasterPublicKey(keyIndex, null);
    }

    @Override
    public SM9refEncMasterPublicKey getSM9EncMasterPublicKey(int keyIndex, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex,
                1,
                (Integer) null,
                "The key index should be more than %d",
                1);
        try {
            byte[] publicKeyData = hsmCmd.exportMasterPublicKey_SM9(keyIndex,
                    1050624,
                    hsmIP);
            SM9refEncMasterPublicKey publicKey = new SM9refEncMasterPublicKey();
            publicKey.decode(publicKeyData);
            return publicKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to export enc master public key :" + e.getMessage(), e);
        }
    }

    @Override
    public byte[] getSM9SignMasterKeyPairG(int keyIndex)
            throws CryptoException {
        return getSM9SignMasterKeyPairG(keyIndex, null);
    }

    @Override
    public byte[] getSM9SignMasterKeyPairG(int keyIndex, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex,
                1,
                (Integer) null,
                "The key index should be more than %d",
                1);
        try {
            return hsmCmd.exportMasterKeyPairG_SM9(keyIndex,
                    1048832,
                    hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to export enc master pairG :" + e.getMessage(), e);
        }
    }

    @Override
    public byte[] getSM9EncMasterKeyPairG(int keyIndex)
            throws CryptoException {
        return getSM9EncMasterKeyPairG(keyIndex, null);
    }

    @Override
    public byte[] getSM9EncMasterKeyPairG(int keyIndex, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex,
                1,
                (Integer) null,
                "The key index should be more than %d",
                1);
        try {
            return hsmCmd.exportMasterKeyPairG_SM9(keyIndex,
                    1050624,
                    hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to export enc master pairG :" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(int signMasterKeyIndex, byte hid,
                                                                  byte[] userId)
            throws CryptoException {
        return generateSM9SignUserPrivateKey(signMasterKeyIndex, hid, userId, null);
    }

    @Override
    public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(int signMasterKeyIndex, byte hid,
                                                                  byte[] userId,
                                                                  String hsmIP)
            throws CryptoException {
        checkArgument(signMasterKeyIndex,
                1,
                (Integer) null,
                "The key index should be more than %d",
                1);
        checkArgument(userId,
                1,
                128,
                "The userId length should be 1-128");
        try {
            byte[] privateKeyData = hsmCmd.generateUserPrivateKey_SM9(signMasterKeyIndex,
                    1048832,
                    null,
                    hid,
                    userId,
                    hsmIP);
            SM9refSignUserPrivateKey privateKey = new SM9refSignUserPrivateKey();
            privateKey.decode(privateKeyData);
            return privateKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate sign user private key:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(
            SM9refSignMasterPrivateKey signMasterPrivateKey, byte hid,
            byte[] userId)
            throws CryptoException {
        return generateSM9SignUserPrivateKey(signMasterPrivateKey, hid, userId, null);
    }

}
