/*
 * Runs SM4 jobs through the inherited crypto object and checks them against BouncyCastle computed
 * locally, covering external keys, internal key indexes, GCM with additional data, session key
 * handles, a wrong IV and the list forms. Every input comes from bytes with its own seed, so runs
 * repeat exactly and the arrays within one case differ.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import java.util.Arrays;
import java.util.List;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.jupiter.api.Test;

class SymmetricTest extends HsmTestBase {

    /**
     * Fills length bytes with seed + 7*i truncated to a byte, so bytes(3, 1) gives {1, 8, 15}.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (seed + 7 * i);
        }
        return data;
    }

    /**
     * Processes data one block at a time with no padding, so data.length must be a multiple of the
     * block size. Every caller here meets this: SM4 gets multiples of 16 bytes and triple DES gets
     * 8 bytes.
     */
    private static byte[] blocks(BlockCipher cipher, byte[] data) {
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += cipher.getBlockSize()) {
            cipher.processBlock(data, off, out, off);
        }
        return out;
    }

    /**
     * The expected SM4-CBC encryption of data, computed locally from the same key and IV.
     */
    private static byte[] sm4Cbc(byte[] key, byte[] iv, byte[] data) {
        BlockCipher cbc = CBCBlockCipher.newInstance(new SM4Engine());
        cbc.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        return blocks(cbc, data);
    }

    @Test
    void externalSm4CbcMatchesBouncyCastleAndDecrypts() throws Exception {
        byte[] key = bytes(16, 1);
        byte[] iv = bytes(16, 2);
        byte[] data = bytes(48, 3);
        byte[] cipher = crypto.encrypt(GBAlgorithmID_SGD.SGD_SM4_CBC, key, iv, data);
        assertArrayEquals(sm4Cbc(key, iv, data), cipher);
        assertArrayEquals(data, crypto.decrypt(GBAlgorithmID_SGD.SGD_SM4_CBC, key, iv, cipher));
    }

    @Test
    void internalKeysEncryptDecryptAndCheckValue() throws Exception {
        byte[] iv = bytes(16, 4);
        byte[] data = bytes(32, 5);
        // preloaded, generated and imported internal keys
        crypto.generateKey(6, 128);
        // The values of the keys at 1 and 6 are not visible, so the case can only check that each
        // cipher differs from the data and decrypts back to it.
        for (int index : new int[] {1, 6}) {
            byte[] cipher = crypto.encrypt(GBAlgorithmID_SGD.SGD_SM4_CBC, index, iv, data);
            assertFalse(Arrays.equals(data, cipher));
            assertArrayEquals(data, crypto.decrypt(GBAlgorithmID_SGD.SGD_SM4_CBC, index, iv, cipher));
        }
        byte[] kek = bytes(16, 6);
        crypto.inputKEK(7, kek);
        // The key imported at 7 is known, so the device's cipher can be compared byte for byte
        // with the local SM4-CBC result.
        assertArrayEquals(sm4Cbc(kek, iv, data), crypto.encrypt(GBAlgorithmID_SGD.SGD_SM4_CBC, 7, iv, data));
        DESedeEngine des3 = new DESedeEngine();
        des3.init(true, new KeyParameter(kek));
        // The expected check value is one all-zero 8-byte block, encrypted with the 16-byte key
        // used as two-key triple DES.
        assertArrayEquals(blocks(des3, new byte[8]), crypto.genKCV(7));
        // a key index that holds no key is refused by the device
        assertThrows(CryptoException.class, () -> crypto.encrypt(GBAlgorithmID_SGD.SGD_SM4_CBC, 60, iv, data));
    }

    @Test
    void gcmWithAdditionalDataRoundTripsAndRefusesAChangedTag() throws Exception {
        byte[] key = bytes(16, 7);
        byte[] iv = bytes(12, 8);
        byte[] aad = bytes(20, 9);
        byte[] data = bytes(37, 10);
        byte[] sealed = crypto.encrypt_add(GBAlgorithmID_SGD.SGD_SM4_GCM, key, iv, data, aad);
        // The result is the cipher text followed by a 16-byte tag, so 37 data bytes give 53.
        assertEquals(data.length + 16, sealed.length);
        assertArrayEquals(data, crypto.decrypt_add(GBAlgorithmID_SGD.SGD_SM4_GCM, key, iv, sealed, aad));
        // Flipping the low bit of the last byte changes the tag, so decrypt_add must refuse it.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(CryptoException.class,
                () -> crypto.decrypt_add(GBAlgorithmID_SGD.SGD_SM4_GCM, key, iv, sealed, aad));
    }

    @Test
    void sessionKeyHandlesEncryptDecryptUntilDestroyed() throws Exception {
        SM2refCipher keyCipher = new SM2refCipher();
        byte[] handle = new byte[8];
        // keyCipher and handle are filled in by the call, and a return value of 0 means success.
        assertEquals(0, crypto.SDF_GenerateKeyWithIPK_ECC(1, 128, keyCipher, handle));
        byte[] iv = bytes(16, 20);
        byte[] data = bytes(32, 21);
        byte[] cipher = new byte[data.length];
        assertEquals(0, crypto.SDF_Encrypt(handle, GBAlgorithmID_SGD.SGD_SM4_CBC, iv, data, cipher));
        // the key cipher imported again gives a handle of the same key
        byte[] imported = new byte[8];
        assertEquals(0, crypto.SDF_ImportKeyWithISK_ECC(1, keyCipher, imported));
        byte[] plain = new byte[data.length];
        assertEquals(0, crypto.SDF_Decrypt(imported, GBAlgorithmID_SGD.SGD_SM4_CBC, iv, cipher, plain));
        assertArrayEquals(data, plain);
        // Only the first handle is destroyed. Using it afterwards raises CryptoException instead
        // of returning a nonzero code.
        assertEquals(0, crypto.SDF_DestroyKey(handle));
        CryptoException destroyed = assertThrows(CryptoException.class,
                () -> crypto.SDF_Encrypt(handle, GBAlgorithmID_SGD.SGD_SM4_CBC, iv, data, cipher));
        // The message must name the device error, and it also serves as the failure text when it
        // does not.
        assertTrue(destroyed.getMessage().contains("SDR_KEYNOTEXIST"), destroyed.getMessage());
    }

    @Test
    void ivOfTheWrongLengthIsRefusedBySdk() {
        byte[] key = bytes(16, 11);
        // SM4 works on 16-byte blocks, so an 8-byte IV is refused with CryptoException.
        assertThrows(CryptoException.class,
                () -> crypto.encrypt(GBAlgorithmID_SGD.SGD_SM4_CBC, key, new byte[8], bytes(16, 12)));
    }

    @Test
    void listFormGivesOneResultPerInput() throws Exception {
        byte[] key = bytes(16, 13);
        List<byte[]> ivs = List.of(bytes(16, 14), bytes(16, 15), bytes(16, 16));
        List<byte[]> inputs = List.of(bytes(16, 17), bytes(32, 18), bytes(48, 19));
        // Item i is encrypted with ivs[i]. Inputs of one, two and three blocks check that each
        // result keeps its own length.
        List<byte[]> ciphers = crypto.encrypt(GBAlgorithmID_SGD.SGD_SM4_CBC, key, ivs, inputs);
        assertEquals(inputs.size(), ciphers.size());
        for (int i = 0; i < inputs.size(); i++) {
            assertArrayEquals(sm4Cbc(key, ivs.get(i), inputs.get(i)), ciphers.get(i));
        }
        List<byte[]> plains = crypto.decrypt(GBAlgorithmID_SGD.SGD_SM4_CBC, key, ivs, ciphers);
        for (int i = 0; i < inputs.size(); i++) {
            assertArrayEquals(inputs.get(i), plains.get(i));
        }
    }
}
