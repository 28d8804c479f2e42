/*
 * Compares the SDK's hash, HMAC, CMAC and PBKDF2 results with fixed test vectors or with the JDK's
 * own implementations, using the shared connection from HsmTestBase. hash takes an algorithm, an
 * encoded public key, an ID and the data. The SM3-with-ID test passes a real key and ID, and the
 * other hash calls pass NO_KEY and null. The last test checks that unknown or refused algorithm
 * identifiers end in a CryptoException.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class HashTest extends HsmTestBase {
    /**
     * The three ASCII bytes of "abc", used as message, salt and HMAC input.
     */
    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
    /** The SDK asks for a 68-byte SM2refPublicKey on every hash; one that is not used. */
    private static final byte[] NO_KEY = new byte[SM2refPublicKey.sizeof()];

    @Test
    void hashesEqualKnownDigests() throws Exception {
        // SHA-256 and SM3 of "abc". A null ID with NO_KEY must give the plain digest, since the
        // expected values carry no Z prefix.
        assertArrayEquals(Hex.decode("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
                crypto.hash(GBAlgorithmID_SGD.SGD_SHA256, NO_KEY, null, ABC));
        assertArrayEquals(Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"),
                crypto.hash(GBAlgorithmID_SGD.SGD_SM3, NO_KEY, null, ABC));
    }

    /** GM/T 0003.5 example: e = SM3(Z || "message digest") for ID 1234567812345678 and key (xA, yA). */
    @Test
    void sm3WithIdHashesZFirstAndInitUpdateFinalEqualsOneShot() throws Exception {
        // The key is built from the 32-byte x and y and encoded into the layout that hash takes.
        byte[] publicKey = new SM2refPublicKey(
                Hex.decode("09F9DF311E5421A150DD7D161E4BC5C672179FAD1833FC076BB08FF356F35020"),
                Hex.decode("CCEA490CE26775A52DC6EA718CC1AA600AED05FBF35E084A6632F6072DA9AD13")).encode();
        byte[] id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        byte[] e = Hex.decode("f0b43e94ba45accaace692ed534382eb17e6ab5a19ce7b31f4486fdfc0d28640");
        int sm3 = GBAlgorithmID_SGD.SGD_SM3;
        assertArrayEquals(e, crypto.hash(sm3, publicKey, id, "message digest".getBytes(StandardCharsets.US_ASCII)));

        // hashInit takes the ID before the key, the reverse of hash. Each call returns the handle
        // to pass to the next one.
        byte[] handle = crypto.hashInit(sm3, id, publicKey);
        handle = crypto.hashUpdate(sm3, "message ".getBytes(StandardCharsets.US_ASCII), handle);
        handle = crypto.hashUpdate(sm3, "digest".getBytes(StandardCharsets.US_ASCII), handle);
        // Splitting the message into "message " and "digest" must give the same e as the one-shot
        // call.
        assertArrayEquals(e, crypto.hashFinal(sm3, handle));
    }

    @Test
    void macsEqualTheReferences() throws Exception {
        byte[] key = crypto.generateRandom(32);
        byte[] data = crypto.generateRandom(100);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // The JDK's HmacSHA256 with the same 32-byte key is the reference.
        assertArrayEquals(mac.doFinal(data), crypto.generateHMAC(GBAlgorithmID_SGD.SGD_SHA256, key, data));
        // RFC 4493 example 2
        assertArrayEquals(Hex.decode("070a16b46b4d4144f79bdd9dd04a287c"),
                crypto.generateCMAC(GBAlgorithmID_SGD.SGD_AES_CMAC, Hex.decode("2b7e151628aed2a6abf7158809cf4f3c"),
                        Hex.decode("6bc1bee22e409f96e93d7e117393172a")));
    }

    @Test
    void pbkdf2EqualsJdk() throws Exception {
        char[] password = "password".toCharArray();
        byte[] salt = "saltsalt".getBytes(StandardCharsets.US_ASCII);
        // 40 bytes are asked for as 320 bits, since PBEKeySpec takes the key length in bits while
        // genPBKDF2Key takes bytes.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, 1000, 40 * 8)).getEncoded();
        assertArrayEquals(expected, crypto.genPBKDF2Key(GBAlgorithmID_SGD.SGD_SHA256, 1000, 40, password, salt));
    }

    /** PBKDF2-Ex keeps the derived key under the index: HMAC with that internal key equals HMAC with the key. */
    @Test
    void pbkdf2ExStoresTheKeyForInternalHmac() throws Exception {
        int index = 9;
        // Derives 16 bytes with SHA-1, 10 iterations, the password "pin" and "abc" as salt, and
        // keeps them under index 9.
        byte[] key = crypto.genPBKDF2KeyExt(GBAlgorithmID_SGD.SGD_SHA1, 10, 16, "pin".toCharArray(), ABC, index);
        // The HMAC uses SM3 while the derivation used SHA-1, so only the stored key bytes link the
        // two calls.
        assertArrayEquals(crypto.generateHMAC(GBAlgorithmID_SGD.SGD_SM3, key, ABC),
                crypto.generateHMAC(GBAlgorithmID_SGD.SGD_SM3, index, ABC));
    }

    @Test
    void unknownHashIdIsRefusedBySdk() {
        // 0x999 is refused as a hash identifier, and the message must contain "Illegal".
        CryptoException refused = assertThrows(CryptoException.class, () -> crypto.hash(0x999, NO_KEY, null, ABC));
        assertTrue(refused.getMessage().contains("Illegal"), refused.getMessage());
        // MD5 is refused for HMAC as well.
        assertThrows(CryptoException.class, () -> crypto.generateHMAC(GBAlgorithmID_SGD.SGD_MD5, ABC, ABC));
    }
}
