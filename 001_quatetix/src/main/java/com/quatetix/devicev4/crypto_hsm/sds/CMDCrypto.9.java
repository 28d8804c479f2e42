package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refCipher;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignature;

/**
 * Implements the SM9 and SM2 key generation, import, signing, verification,
 * encryption, decryption and key-combination operations by delegating to the
 * HSM command layer.
 */
public class CMDCrypto extends AbstractCrypto {

    private HSMCmd hsmCmd;

    @Override
    public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(SM9refSignMasterPrivateKey signMasterPrivateKey,
                                                                  byte hid, byte[] userId, String hsmIP)
            throws CryptoException {
        checkArgument(signMasterPrivateKey == null, "The signMasterPrivateKey is null");
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128",
                new Object[0]);
        try {
            // 1048832: SM9 sign user key type
            byte[] privateKeyData = hsmCmd.generateUserPrivateKey_SM9(0, 1048832,
                    signMasterPrivateKey.encode(), hid, userId, hsmIP);
            SM9refSignUserPrivateKey privateKey = new SM9refSignUserPrivateKey();
            privateKey.decode(privateKeyData);
            return privateKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate enc user private key:" + e.getMessage(), e);
        }
    }


    @Override
    public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(int signMasterKeyIndex, byte hid, byte[] userId) throws CryptoException {
        return generateSM9EncUserPrivateKey(signMasterKeyIndex, hid, userId, null);
    }

    @Override
    public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(int signMasterKeyIndex, byte hid, byte[] userId, String hsmIP) throws CryptoException {
        checkArgument(signMasterKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        try {
            // 1050624: SM9 enc user key type
            byte[] privateKeyData = hsmCmd.generateUserPrivateKey_SM9(signMasterKeyIndex, 1050624, null, hid, userId, hsmIP);
            SM9refEncUserPrivateKey privateKey = new SM9refEncUserPrivateKey();
            privateKey.decode(privateKeyData);
            return privateKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate enc user private key:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(SM9refEncMasterPrivateKey encMasterPrivateKey, byte hid, byte[] userId) throws CryptoException {
        return generateSM9EncUserPrivateKey(encMasterPrivateKey, hid, userId, null);
    }

    @Override
    public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(SM9refEncMasterPrivateKey encMasterPrivateKey, byte hid, byte[] userId, String hsmIP) throws CryptoException {
        checkArgument(encMasterPrivateKey == null, "The encMasterPrivateKey is null");
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        try {
            byte[] privateKeyData = hsmCmd.generateUserPrivateKey_SM9(0, 1050624, encMasterPrivateKey.encode(), hid, userId, hsmIP);
            SM9refEncUserPrivateKey privateKey = new SM9refEncUserPrivateKey();
            privateKey.decode(privateKeyData);
            return privateKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate enc user private key:" + e.getMessage(), e);
        }
    }

    @Override
    public void sm9ImportSignUserPrivateKey(int signUserKeyIndex, SM9refSignUserPrivateKey privateKey) throws CryptoException {
        sm9ImportSignUserPrivateKey(signUserKeyIndex, privateKey, null);
    }

    @Override
    public void sm9ImportSignUserPrivateKey(int signUserKeyIndex, SM9refSignUserPrivateKey privateKey, String hsmIP) throws CryptoException {
        checkArgument(signUserKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(privateKey == null, "The private key is null");
        try {
            hsmCmd.importUserPrivateKey_SM9(signUserKeyIndex, 1048832, privateKey.encode(), hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to import sign user private key:" + e.getMessage(), e);
        }
    }

    @Override
    public void sm9ImportEncUserPrivateKey(int encUserKeyIndex, SM9refEncUserPrivateKey privateKey) throws CryptoException {
        sm9ImportEncUserPrivateKey(encUserKeyIndex, privateKey, null);
    }

    @Override
    public void sm9ImportEncUserPrivateKey(int encUserKeyIndex, SM9refEncUserPrivateKey privateKey, String hsmIP) throws CryptoException {
        checkArgument(encUserKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(privateKey == null, "The private key is null");
        try {
            hsmCmd.importUserPrivateKey_SM9(encUserKeyIndex, 1050624, privateKey.encode(), hsmIP);
        } catch (Exception e) {
            throw new CryptoException("Fail to import enc user private key:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey,
                                   byte[] data) throws CryptoException {
        return sm9Sign(signUserKeyIndex, signMasterPublicKey, data, (String) null);
    }

    @Override
    public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey,
                                   byte[] data, String hsmIP) throws CryptoException {
        checkArgument(signUserKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        checkArgument(data == null, "The data is null");
        try {
            return hsmCmd.sign_SM9(signUserKeyIndex, null, signMasterPublicKey, null, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 sign:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data) throws CryptoException {
        return sm9Sign(signUserPrivateKey, signMasterPublicKey, data, (String) null);
    }

    @Override
    public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey,
                                   SM9refSignMasterPublicKey signMasterPublicKey,
                                   byte[] data, String hsmIP) throws CryptoException {
        checkArgument(signUserPrivateKey == null, "The user private key is null");
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        checkArgument(data == null, "The data is null");
        try {
            return hsmCmd.sign_SM9(0, signUserPrivateKey.encode(), signMasterPublicKey, null, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 sign:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException {
        return sm9Sign(signUserKeyIndex, signMasterPublicKey, pairG, data, null);
    }

    @Override
    public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
        checkArgument(signUserKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        checkArgument((pairG == null) || (pairG.length != 192 * 8), "The pairG length should be 1536");
        checkArgument(data == null, "The data is null");
        try {
            return hsmCmd.sign_SM9(signUserKeyIndex, null, signMasterPublicKey, pairG, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 sign:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException {
        return sm9Sign(signUserPrivateKey, signMasterPublicKey, data, (String) null);
    }

    @Override
    public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey,
                                   SM9refSignMasterPublicKey signMasterPublicKey,
                                   byte[] pairG,
                                   byte[] data, String hsmIP) throws CryptoException {
        checkArgument(signUserPrivateKey == null, "The user private key is null");
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        checkArgument((pairG == null) || (pairG.length != 192 * 8), "The pairG length should be 1536");
        checkArgument(data == null, "The data is null");
        try {
            return hsmCmd.sign_SM9(0, signUserPrivateKey.encode(), signMasterPublicKey, pairG, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 sign:" + e.getMessage(), e);
        }
    }

    @Override
    public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey,
                             byte[] data, SM9refSignature signature) throws CryptoException {
        return sm9Verify(hid, userId, signMasterPublicKey, data, signature, null);
    }

    @Override
    public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey,
                             byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException {
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        checkArgument(data == null, "The data is null");
        checkArgument(signature == null, "The signature is null");
        try {
            return hsmCmd.verify_SM9(hid, userId, signMasterPublicKey, null, data, signature, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 verify:" + e.getMessage(), e);
        }
    }

    @Override
    public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey,
                             byte[] pairG, byte[] data, SM9refSignature signature) throws CryptoException {
        return sm9Verify(hid, userId, signMasterPublicKey, pairG, data, signature, null);
    }

    @Override
    public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey,
                             byte[] pairG, byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException {
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        checkArgument((pairG == null) || (pairG.length != 192 * 8), "The pairG length should be 1536");
        checkArgument(data == null, "The data is null");
        checkArgument(signature == null, "The signature is null");
        try {
            return hsmCmd.verify_SM9(hid, userId, signMasterPublicKey, pairG, data, signature, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 verify:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey
            , byte[] data) throws CryptoException {
        return sm9Encrypt(hid, encMode, userId, encMasterPublicKey, data, (String) null);
    }

    @Override
    public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
                                   byte[] data, String hsmIP) throws CryptoException {
        checkArgument(encMode, new int[]{0, 1}, "The encMode should be 0 or 1", new Object[0]);
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(encMasterPublicKey == null, "The master public key is null");
        checkArgument(data == null, "The data is null");
        try {
            return hsmCmd.encrypt_SM9(hid, encMode, userId, encMasterPublicKey, null, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 encrypt:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
                                   byte[] pairG, byte[] data) throws CryptoException {
        return sm9Encrypt(hid, encMode, userId, encMasterPublicKey, pairG, data, null);
    }

    @Override
    public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
                                   byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
        checkArgument(encMode, new int[]{0, 1}, "The encMode should be 0 or 1", new Object[0]);
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(encMasterPublicKey == null, "The master public key is null");
        checkArgument((pairG == null) || (pairG.length != 48 * 8), "The pairG length should be 384");
        checkArgument(data == null, "The data is null");
        try {
            return hsmCmd.encrypt_SM9(hid, encMode, userId, encMasterPublicKey, pairG, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 encrypt:" + e.getMessage(), e);
        }
    }

    @Override
    public byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher) throws CryptoException {
        return sm9Decrypt(encMode, userId, encUserKeyIndex, cipher, null);
    }

    @Override
    public byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher, String hsmIP) throws CryptoException {
        checkArgument(encMode, new int[]{0, 1}, "The encMode should be 0 or 1", new Object[0]);
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(encUserKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(cipher == null, "The cipher is null");
        try {
            return hsmCmd.decrypt_SM9(encMode, userId, encUserKeyIndex, null, cipher, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 encrypt:" + e.getMessage(), e);
        }
    }

    @Override
    public byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey, SM9refCipher cipher) throws CryptoException {
        return sm9Decrypt(encMode, userId, encUserPrivateKey, cipher, null);
    }

    @Override
    public byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey,
                             SM9refCipher cipher, String hsmIP) throws CryptoException {
        checkArgument(encMode, new int[]{0, 1}, "The encMode should be 0 or 1", new Object[0]);
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(encUserPrivateKey == null, "The user private key is null");
        checkArgument(cipher == null, "The cipher is null");
        try {
            return hsmCmd.decrypt_SM9(encMode, userId, 0, encUserPrivateKey.encode(), cipher, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 encrypt:" + e.getMessage(), e);
        }
    }

    @Override
    public SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b) throws CryptoException {
        return sm2MultAdd(k, a, b, null);
    }

    @Override
    public SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b, String hsmIP) throws CryptoException {
        checkArgument(k, Integer.valueOf(0), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(0)});
        checkArgument(a == null, "The a public key should not be null");
        checkArgument((k == 0) && (b == null), "The b public key should not be null when k is 0");
        try {
            byte[] data = hsmCmd.sm2MultAdd(k, null, a.encode(), (b == null) ? null : b.encode(), hsmIP);
            SM2refPublicKey sm2refPublicKey = new SM2refPublicKey();
            sm2refPublicKey.decode(data);
            return sm2refPublicKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm2MultAdd:" + e.getMessage(), e);
        }
    }


    @Override
    public SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b) throws CryptoException {
        return sm2MultAdd(e, a, b, null);
    }

    @Override
    public SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b, String hsmIP) throws CryptoException {
        checkArgument(a == null, "The a public key should not be null");
        checkArgument((e == null) && (b == null), "The b public key should not be null when e is null");
        try {
            byte[] data = hsmCmd.sm2MultAdd(0, (e == null) ? null : e.encode(), a.encode(), (b == null) ? null : b.encode(), hsmIP);
            SM2refPublicKey sm2refPublicKey = new SM2refPublicKey();
            sm2refPublicKey.decode(data);
            return sm2refPublicKey;
        } catch (CryptoException e1) {
            throw new CryptoException("Fail to sm2MultAdd:" + e1.getMessage(), e1);
        }
    }

    @Override
    public SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b) throws CryptoException {
        return sm2ModMultAdd(k, a, b, null);
    }

    @Override
    public SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b, String hsmIP) throws CryptoException {
        checkArgument(a == null, "The private key a should not be null");
        try {
            byte[] data = hsmCmd.sm2ModMultAdd((k == null) ? null : k.encode(), a.encode(), (b == null) ? null : b.encode(), hsmIP);
            SM2refPrivateKey sm2refPrivateKey = new SM2refPrivateKey();
            sm2refPrivateKey.decode(data);
            return sm2refPrivateKey;
        } catch (CryptoException e1) {
            throw new CryptoException("Fail to sm2ModMultAdd:" + e1.getMessage(), e1);
        }
    }

    @Override
    public SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1, SM2refPrivateKey e2,
                                       SM2refPublicKey a2, SM2refPublicKey b) throws CryptoException {
        return sm2MultAdd2(e1, a1, e2, a2, b, null);
    }

    @Override
    public SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1, SM2refPrivateKey e2,
                                       SM2refPublicKey a2, SM2refPublicKey b, String hsmIP) throws CryptoException {
        checkArgument((e1 == null || a1 == null) && (e2 == null || a2 == null), "e1,a1,e2,a2 should not be all empty");
        checkArgument(b == null, "b should not be empty");
        try {
            byte[] data = hsmCmd.sm2MultAdd2((e1 == null) ? null : e1.encode(), (a1 == null) ? null : a1.encode(), (e2 == null) ? null : e2.encode(), (a2 == null) ? null : a2.encode(), (b == null) ? null : b.encode(), hsmIP);
            SM2refPublicKey sm2refPublicKey = new SM2refPublicKey();
            sm2refPublicKey.decode(data);
            return sm2refPublicKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm2MultAdd2:" + e.getMessage(), e);
        }
    }

}
