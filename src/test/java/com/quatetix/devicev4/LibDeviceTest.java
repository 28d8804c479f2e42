/*
 * Tests the SDK end to end with the device type set to LIB, so every call goes through the native
 * SDF library instead of a network HSM. A configuration file is written into a temporary
 * directory, one shared ISDSCrypto is opened from it before any test and released after all of
 * them. Each test runs an operation forward and back (encrypt then decrypt, sign then verify,
 * private then public key), with external keys and with keys held by index inside the device.
 * Known-answer vectors check the SM4 block cipher and two hash algorithms, and a missing key
 * checks how library errors are reported.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refCipher;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncUserPrivateKey;
import com.quatetix.devicev4.util.BytesUtil;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Device LIB: the SDK through LIBCrypto and JNA on the SDF library stand-in (stubs/swsds, built into target/classes). */
class LibDeviceTest {
    @TempDir
    static Path dir;

    /**
     * Shared by every test: set once in open and handed back in close, so no test may release or
     * replace it.
     */
    static ISDSCrypto crypto;

    @BeforeAll
    static void open() throws Exception {
        // The [Device] section selects the LIB device type; the timeout and error-log sections
        // follow the same ini layout.
        Path ini = dir.resolve("swsds-lib.ini");
        Files.write(ini, "[Device]\ndevice=LIB\n[Timeout]\nheartbeat=60\n[ErrorLog]\nlevel=1\nlogfile=swsds.log\n"
                .getBytes(StandardCharsets.UTF_8));
        // Only the ini path is passed, with the first argument left null.
        crypto = SwxaDeviceFactory.getInstance(null, ini.toString());
    }

    @AfterAll
    static void close() {
        // Runs once after every test of the class, matching the single getInstance call in open.
        SwxaDeviceFactory.releaseInstance();
    }

    /** Random data of the length, below any modulus of that length. */
    private static byte[] data(int length) {
        byte[] data = new byte[length];
        new SecureRandom().nextBytes(data);
        // A zero top byte keeps the big-endian value below 2^(8·(length−1)); for length 128 that
        // is below 2^1016, under any 1024-bit modulus, whose top bit is always set, so raw RSA on
        // it round-trips.
        data[0] = 0;
        return data;
    }

    @Test
    void deviceInfoAndRandom() throws Exception {
        // The device info string must include the marker name the library reports.
        assertTrue(crypto.getDeviceInfo().toString().contains("SWSDS-STAND-IN"));
        byte[] random = crypto.generateRandom(32);
        assertEquals(32, random.length);
        // Two independent 32-byte draws would match only with probability 2^-256, so equality here
        // means the generator repeats.
        assertFalse(Arrays.equals(random, crypto.generateRandom(32)));
    }

    @Test
    void rsaRoundTrips() throws Exception {
        RSArefKeyPair pair = crypto.generateRSAKeyPair(1024);
        byte[] data = data(128);
        // Raw public then private operation with a freshly generated external 1024-bit pair must
        // give back the 128-byte input.
        assertArrayEquals(data, crypto.rsaPrivateKeyOperation(pair.getPrivateKey(), crypto.rsaPublicKeyOperation(pair.getPublicKey(), data)));

        byte[] internal = data(256);
        // Internal pair at index 1, type 1: private then public, and the exported public key must
        // undo the private step the same way.
        byte[] signed = crypto.rsaPrivateKeyOperation(1, 1, internal);
        assertArrayEquals(internal, crypto.rsaPublicKeyOperation(1, 1, signed));
        assertArrayEquals(internal, crypto.rsaPublicKeyOperation(crypto.getRSAPublicKey(1, 1), signed));
        // Index 2, type 2 is tried in the opposite order, public first.
        assertArrayEquals(internal, crypto.rsaPrivateKeyOperation(2, 2, crypto.rsaPublicKeyOperation(2, 2, internal)));
    }

    @Test
    void sm2RoundTrips() throws Exception {
        byte[] data = "SM2 through the SDF library".getBytes(StandardCharsets.UTF_8);
        SM2refKeyPair pair = crypto.generateSM2KeyPair(256);
        assertArrayEquals(data, crypto.sm2Decrypt(pair.getPrivateKey(), crypto.sm2Encrypt(pair.getPublicKey(), data)));
        // Encrypted outside under the exported public key of index 1, type 2, then decrypted
        // inside with that index.
        assertArrayEquals(data, crypto.sm2Decrypt(1, 2, crypto.sm2Encrypt(crypto.getSM2PublicKey(1, 2), data)));

        byte[] digest = data(32);
        assertTrue(crypto.sm2Verify(pair.getPublicKey(), digest, crypto.sm2Sign(pair.getPrivateKey(), digest)));
        SM2refSignature signature = crypto.sm2Sign(1, 1, digest);
        assertTrue(crypto.sm2Verify(crypto.getSM2PublicKey(1, 1), digest, signature));
        // A single flipped bit after signing makes sm2Verify return false rather than throw.
        digest[1] ^= 1;
        assertFalse(crypto.sm2Verify(1, 1, digest, signature));
    }

    @Test
    void symmetricRoundTrips() throws Exception {
        // SM4 of GB/T 32907, appendix A: key and plaintext 0123456789abcdeffedcba9876543210
        byte[] block = BytesUtil.hex2bytes("0123456789abcdeffedcba9876543210");
        // Key and plaintext are the same block, and the IV is null for this mode; the result must
        // be the 16-byte ciphertext from the standard.
        assertEquals("681edf34d206965e86b3e94f536e4246", BytesUtil.bytes2hex(crypto.encrypt(0x2001, block, null, block)).toLowerCase());

        byte[] data = data(48);
        byte[] iv = crypto.generateRandom(16);
        // 48 bytes are exactly three 16-byte blocks, so no padding is needed in any of the four
        // modes, and each mode reuses the same IV.
        for (int alg : new int[] {0x2002, 0x402, 0x104, 0x208}) { // SM4-CBC, AES-CBC, SM1-CFB, SSF33-OFB
            byte[] key = crypto.generateRandom(16);
            assertArrayEquals(data, crypto.decrypt(alg, key, iv, crypto.encrypt(alg, key, iv, data)));
            // Internal symmetric key 1 is used for encryption and decryption alike.
            assertArrayEquals(data, crypto.decrypt(alg, 1, iv, crypto.encrypt(alg, 1, iv, data)));
        }
        // The same data under internal keys 1 and 2 must differ, so the two indexes hold different
        // keys.
        assertFalse(Arrays.equals(crypto.encrypt(0x2001, 1, null, data), crypto.encrypt(0x2001, 2, null, data)));
    }

    @Test
    void sm9CipherDecryptsUnderItsUserIdOnly() throws Exception {
        byte[] alice = "alice@example.com".getBytes(StandardCharsets.UTF_8);
        byte[] data = "SM9 through the SDF library".getBytes(StandardCharsets.UTF_8);
        SM9refEncMasterKeyPair master = crypto.generateSM9EncMasterKeyPair(256);
        // User key for alice under HID 3, derived from the external master private key.
        SM9refEncUserPrivateKey user = crypto.generateSM9EncUserPrivateKey(master.getPrivateKey(), (byte) 3, alice);
        SM9refCipher cipher = crypto.sm9Encrypt((byte) 3, 0, alice, master.getPublicKey(), data);
        assertArrayEquals(data, crypto.sm9Decrypt(0, alice, user, cipher));
        // Bob's id with alice's user key must throw, not return wrong plaintext.
        assertThrows(CryptoException.class, () -> crypto.sm9Decrypt(0, "bob@example.com".getBytes(StandardCharsets.UTF_8), user, cipher));
    }

    @Test
    void hashEqualsTheKnownDigest() throws Exception {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        // Both expected digests are 32 bytes (64 hex characters) for the three-byte input "abc",
        // one per algorithm id.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                BytesUtil.bytes2hex(crypto.hash(0x01, null, null, abc)).toLowerCase());
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                BytesUtil.bytes2hex(crypto.hash(0x04, null, null, abc)).toLowerCase());
    }

    @Test
    void libraryErrorBecomesCryptoExceptionNamingTheSdrError() {
        // Index 50 holds no RSA key; the CryptoException message must carry the SDR error name the
        // library returned.
        CryptoException e = assertThrows(CryptoException.class, () -> crypto.getRSAPublicKey(50, 1));
        assertTrue(e.getMessage().contains("SDR_KEYNOTEXIST"), e.getMessage());
    }
}
