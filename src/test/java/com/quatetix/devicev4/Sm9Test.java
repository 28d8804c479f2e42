/*
 * Tests SM9 identity-based signing and encryption through the SDK. External master key pairs
 * derive user keys for an identity, and only that identity under that master key may verify its
 * signatures or decrypt its ciphertexts. Internal master keys at index 1 derive user keys that are
 * imported into index 2 and used from there. Some calls take a precomputed pairG or the HSM
 * address, and empty identities are refused.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refCipher;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignature;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * Uses the crypto field inherited from HsmTestBase.
 */
class Sm9Test extends HsmTestBase {
    /**
     * Identifier byte passed when deriving and verifying signing user keys.
     */
    private static final byte SIGN_HID = 1;
    /**
     * Identifier byte used with encryption user keys and sm9Encrypt.
     */
    private static final byte ENC_HID = 3;
    private static final byte[] ALICE = "alice@example.com".getBytes(StandardCharsets.UTF_8);
    private static final byte[] BOB = "bob@example.com".getBytes(StandardCharsets.UTF_8);
    private static final byte[] DATA = "SM9 through the stand-in".getBytes(StandardCharsets.UTF_8);

    @Test
    void externalSignKeysSignWhatOnlyTheirIdVerifies() throws Exception {
        SM9refSignMasterKeyPair master = crypto.generateSM9SignMasterKeyPair(256);
        SM9refSignMasterPublicKey publicKey = master.getPublicKey();
        SM9refSignUserPrivateKey alice = crypto.generateSM9SignUserPrivateKey(master.getPrivateKey(), SIGN_HID, ALICE);
        // Signing takes the user key, the master public key and its pairG, plus the HSM address.
        SM9refSignature signature = crypto.sm9Sign(alice, publicKey, master.getPairG(), DATA, "127.0.0.1");

        assertTrue(crypto.sm9Verify(SIGN_HID, ALICE, publicKey, DATA, signature));
        // Verifying with or without the precomputed pairG must agree.
        assertTrue(crypto.sm9Verify(SIGN_HID, ALICE, publicKey, master.getPairG(), DATA, signature));
        // Bob's id, a changed message or another master public key each make verification return
        // false, not throw.
        assertFalse(crypto.sm9Verify(SIGN_HID, BOB, publicKey, DATA, signature));
        assertFalse(crypto.sm9Verify(SIGN_HID, ALICE, publicKey, "other data".getBytes(StandardCharsets.UTF_8), signature));
        SM9refSignMasterPublicKey otherMaster = crypto.generateSM9SignMasterKeyPair(256).getPublicKey();
        assertFalse(crypto.sm9Verify(SIGN_HID, ALICE, otherMaster, DATA, signature));
    }

    @Test
    void externalEncryptionToAnIdDecryptsWithItsUserKeyOnly() throws Exception {
        SM9refEncMasterKeyPair master = crypto.generateSM9EncMasterKeyPair(256, "127.0.0.1");
        SM9refEncUserPrivateKey alice = crypto.generateSM9EncUserPrivateKey(master.getPrivateKey(), ENC_HID, ALICE);
        SM9refEncUserPrivateKey bob = crypto.generateSM9EncUserPrivateKey(master.getPrivateKey(), ENC_HID, BOB);
        // Both encryption modes, 0 and 1, are tried.
        for (int encMode = 0; encMode <= 1; encMode++) {
            SM9refCipher cipher = crypto.sm9Encrypt(ENC_HID, encMode, ALICE, master.getPublicKey(), master.getPairG(), DATA);
            assertArrayEquals(DATA, crypto.sm9Decrypt(encMode, ALICE, alice, cipher));
            // A lambda can only capture an effectively final local, so the loop variable is
            // copied.
            int mode = encMode;
            // Bob's id and bob's key cannot decrypt a cipher made for alice.
            assertThrows(CryptoException.class, () -> crypto.sm9Decrypt(mode, BOB, bob, cipher));
        }
    }

    @Test
    void internalMasterKeysServeImportedUserKeysByIndex() throws Exception {
        SM9refSignMasterPublicKey signPublic = crypto.getSM9SignMasterPublicKey(1);
        byte[] signPairG = crypto.getSM9SignMasterKeyPairG(1, "127.0.0.1");
        // A signing user key derived from internal master key 1 is imported into index 2, then
        // used by index.
        crypto.sm9ImportSignUserPrivateKey(2, crypto.generateSM9SignUserPrivateKey(1, SIGN_HID, ALICE));
        SM9refSignature signature = crypto.sm9Sign(2, signPublic, signPairG, DATA);
        assertTrue(crypto.sm9Verify(SIGN_HID, ALICE, signPublic, signPairG, DATA, signature));

        SM9refEncMasterPublicKey encPublic = crypto.getSM9EncMasterPublicKey(1, "127.0.0.1");
        // Encrypts to alice under internal encryption master key 1, mode 1, with its pairG.
        SM9refCipher cipher = crypto.sm9Encrypt(ENC_HID, 1, ALICE, encPublic, crypto.getSM9EncMasterKeyPairG(1), DATA);
        crypto.sm9ImportEncUserPrivateKey(2, crypto.generateSM9EncUserPrivateKey(1, ENC_HID, ALICE));
        // Decryption uses the user key imported at index 2.
        assertArrayEquals(DATA, crypto.sm9Decrypt(1, ALICE, 2, cipher));
        // a pairG of another master key is refused
        assertThrows(CryptoException.class, () -> crypto.sm9Sign(2, signPublic, crypto.getSM9SignMasterKeyPairG(3), DATA));
    }

    @Test
    void emptyUserIdIsRefused() {
        // An empty user id is refused for key derivation and for encryption alike.
        assertThrows(CryptoException.class, () -> crypto.generateSM9SignUserPrivateKey(1, SIGN_HID, new byte[0]));
        assertThrows(CryptoException.class,
                () -> crypto.sm9Encrypt(ENC_HID, 0, new byte[0], crypto.getSM9EncMasterPublicKey(1), DATA));
    }
}
