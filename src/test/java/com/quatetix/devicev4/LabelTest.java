/*
 * Tests the SDK's calls that address a key by label: importKey with the label forms of encrypt,
 * decrypt, encrypt_add and decrypt_add, PBKDF2 storage under a label, RSA pairs imported under a
 * label, and label length checks. Each label result is checked against a BouncyCastle SM4-CBC
 * computation, against the same call given the raw key, or by a round trip. Deletion is checked by
 * later calls on the label failing. Labels live on the device shared through HsmTestBase, and each
 * test uses its own label names.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefKeyPair;
import java.security.SecureRandom;
import java.util.Arrays;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.jupiter.api.Test;

/** Keys named by a label: symmetric keys, RSA pairs and PBKDF2, through the SDK's label calls. */
class LabelTest extends HsmTestBase {
    private static final int CBC = GBAlgorithmID_SGD.SGD_SM4_CBC;
    private static final int ECB = GBAlgorithmID_SGD.SGD_SM4_ECB;
    private static final int GCM = GBAlgorithmID_SGD.SGD_SM4_GCM;

    private static byte[] random(int length) {
        byte[] data = new byte[length];
        new SecureRandom().nextBytes(data);
        return data;
    }

    /**
     * SM4-CBC with no padding, so data must be a multiple of 16 bytes. For 48 bytes it encrypts
     * blocks at offsets 0, 16 and 32, each chained to the one before by the cipher's state.
     */
    private static byte[] sm4Cbc(byte[] key, byte[] iv, byte[] data) {
        BlockCipher cbc = CBCBlockCipher.newInstance(new SM4Engine());
        cbc.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += 16) {
            cbc.processBlock(data, off, out, off);
        }
        return out;
    }

    @Test
    void labelledSymmetricKeyEncryptsWithAndWithoutAdditionalDataUntilDeleted() throws Exception {
        byte[] key = random(16);
        byte[] iv = random(16);
        byte[] data = random(48);
        // Stores the 16-byte key under sym-label; the later calls name the key only by that label.
        crypto.importKey("sym-label", key);
        byte[] cipher = crypto.encrypt(CBC, "sym-label", iv, data);
        // 48 bytes are three whole blocks, so the label call must add no padding to match the
        // reference.
        assertArrayEquals(sm4Cbc(key, iv, data), cipher);
        assertArrayEquals(data, crypto.decrypt(CBC, "sym-label", iv, cipher));
        // above the package size the SDK sends pieces, chaining the IV from one to the next
        byte[] large = random(8000 + 64);
        // 8064 bytes are 504 blocks. Cloning keeps iv unchanged for the reference and for the
        // check below.
        byte[] largeCipher = crypto.encrypt(CBC, "sym-label", iv.clone(), large);
        assertArrayEquals(sm4Cbc(key, iv, large), largeCipher);
        assertArrayEquals(large, crypto.decrypt(CBC, "sym-label", iv.clone(), largeCipher));
        // the caller's IV stays as it was, and ECB, which takes none, is sent in pieces too
        byte[] ivBefore = iv.clone();
        // iv is passed without a clone here, so any change to it shows in the comparison that
        // follows.
        crypto.encrypt(CBC, "sym-label", iv, large);
        assertArrayEquals(ivBefore, iv);
        byte[] largeEcb = crypto.encrypt(ECB, "sym-label", null, large);
        // The raw-key ECB call is the reference for the label call.
        assertArrayEquals(crypto.encrypt(ECB, key, null, large), largeEcb);
        assertArrayEquals(large, crypto.decrypt(ECB, "sym-label", null, largeEcb));

        byte[] nonce = random(12);
        byte[] aad = random(20);
        // GCM takes a 12-byte nonce and 20 bytes of AAD; the raw-key call with the same inputs is
        // the reference.
        byte[] sealed = crypto.encrypt_add(GCM, "sym-label", nonce, data, aad);
        assertArrayEquals(crypto.encrypt_add(GCM, key, nonce, data, aad), sealed);
        assertArrayEquals(data, crypto.decrypt_add(GCM, "sym-label", nonce, sealed, aad));
        // Flipping one bit of the first byte must make the tag check fail.
        sealed[0] ^= 1;
        assertThrows(CryptoException.class, () -> crypto.decrypt_add(GCM, "sym-label", nonce, sealed, aad));

        // After deleteKey the label is unknown, so both using it and deleting it again throw.
        crypto.deleteKey("sym-label");
        assertThrows(CryptoException.class, () -> crypto.encrypt(CBC, "sym-label", iv, data));
        assertThrows(CryptoException.class, () -> crypto.deleteKey("sym-label"));
    }

    @Test
    void pbkdf2StoresTheDerivedKeyUnderTheLabel() throws Exception {
        char[] pwd = "label password".toCharArray();
        byte[] salt = random(16);
        // Derives 16 bytes and stores them under kdf-label. The returned bytes must equal the
        // plain derivation with the same inputs.
        byte[] derived = crypto.genPBKDF2KeyExt(GBAlgorithmID_SGD.SGD_SHA256, 1000, 16, pwd, salt, "kdf-label");
        assertArrayEquals(crypto.genPBKDF2Key(GBAlgorithmID_SGD.SGD_SHA256, 1000, 16, pwd, salt), derived);
        byte[] iv = random(16);
        byte[] data = random(32);
        // Encrypting with the returned bytes and with the label must match, which shows the stored
        // key is those bytes.
        assertArrayEquals(crypto.encrypt(CBC, derived, iv, data), crypto.encrypt(CBC, "kdf-label", iv, data));
    }

    @Test
    void labelledRsaPairExportsAndRunsPrivateThenPublicUntilDeleted() throws Exception {
        RSArefKeyPair pair = crypto.generateRSAKeyPair(1024);
        // 128 bytes is the size of a 1024-bit modulus. A leading zero keeps the value below the
        // modulus, so the raw private and public operations round-trip.
        byte[] data = random(128);
        data[0] = 0;
        crypto.rsaImportKeyPair("rsa-label", pair.getPublicKey(), pair.getPrivateKey());
        assertArrayEquals(pair.getPublicKey().encode(), crypto.getRSAPublicKey("rsa-label").encode());
        byte[] signed = crypto.rsaPrivateKeyOperation("rsa-label", data);
        // The label result must equal the private operation run with the clear private key.
        assertArrayEquals(crypto.rsaPrivateKeyOperation(pair.getPrivateKey(), data), signed);
        assertArrayEquals(data, crypto.rsaPublicKeyOperation("rsa-label", signed));

        // a pair imported without its private key serves the public side only
        crypto.rsaImportKeyPair("rsa-public", pair.getPublicKey(), null);
        assertArrayEquals(data, crypto.rsaPublicKeyOperation("rsa-public", signed));
        assertThrows(CryptoException.class, () -> crypto.rsaPrivateKeyOperation("rsa-public", data));

        // After deletion, both the private operation and the public key lookup fail for that
        // label.
        crypto.rsaDeleteKeyPair("rsa-label");
        assertThrows(CryptoException.class, () -> crypto.rsaPrivateKeyOperation("rsa-label", data));
        assertThrows(CryptoException.class, () -> crypto.getRSAPublicKey("rsa-label"));
    }

    @Test
    void labelsOf32CharactersOrEmptyAreRefused() throws Exception {
        byte[] key = random(16);
        // A 31-character label is accepted. Labels of 32 characters are refused with the exact
        // message checked below.
        String longest = "L".repeat(31);
        crypto.importKey(longest, key);
        byte[] iv = random(16);
        byte[] data = random(16);
        byte[] cipher = crypto.encrypt(CBC, longest, iv, data);
        // A cipher that differs from the data shows an encryption took place under the
        // 31-character label.
        assertFalse(Arrays.equals(data, cipher));
        CryptoException refused = assertThrows(CryptoException.class, () -> crypto.importKey("L".repeat(32), key));
        assertEquals("keyLabel should <32", refused.getMessage());
        // An empty label is refused as well.
        assertThrows(CryptoException.class, () -> crypto.importKey("", key));
    }
}
