/*
 * Tests SM2 through the SDK against Bouncy Castle's sm2p256v1 curve. Round trips cover encryption
 * and signatures with external pairs and with internal keys by index and type. Point and scalar
 * operations are checked against multiples of the generator computed locally, so every expected
 * value comes from small integer arithmetic. Keys are also imported into device indexes in three
 * ways: plainly, by generation, and as a GM/T 0018 envelope built locally with Bouncy Castle SM2
 * and SM4. The private helpers convert between Bouncy Castle points and the SDK's key structures.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

/** SM2 through the SDK: encrypt/decrypt, sign/verify, import, agreement and point arithmetic. */
class Sm2Test extends HsmTestBase {
    /**
     * Curve parameters used to build expected points and to decode SDK public keys back into
     * points.
     */
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Unlike the RSA helpers, the first byte is not cleared; SM2 needs no bound on the value.
     */
    private static byte[] random(int length) {
        byte[] data = new byte[length];
        RANDOM.nextBytes(data);
        return data;
    }

    private static SM2refPublicKey point(ECPoint point) {
        // Normalising gives affine coordinates; without it the coordinates read below would be
        // projective and not match the device's.
        ECPoint p = point.normalize();
        return new SM2refPublicKey(p.getAffineXCoord().getEncoded(), p.getAffineYCoord().getEncoded());
    }

    private static SM2refPrivateKey scalar(long value) {
        // Big-endian, left-padded to 32 bytes; 3 becomes 31 zero bytes followed by 0x03.
        return new SM2refPrivateKey(BigIntegers.asUnsignedByteArray(32, BigInteger.valueOf(value)));
    }

    private static ECPoint decode(SM2refPublicKey key) {
        // Rebuilds the point from the unsigned big-endian x and y so Bouncy Castle can encrypt to
        // it.
        return SM2.getCurve().createPoint(new BigInteger(1, key.getX()), new BigInteger(1, key.getY()));
    }

    @Test
    void externalPairEncryptThenDecryptGivesTheInput() throws Exception {
        SM2refKeyPair pair = crypto.generateSM2KeyPair(256);
        byte[] data = random(136);
        SM2refCipher cipher = crypto.sm2Encrypt(pair.getPublicKey(), data);
        // The C part of the cipher is as long as the plaintext: 136 bytes.
        assertEquals(136, cipher.getCLength());
        assertArrayEquals(data, crypto.sm2Decrypt(pair.getPrivateKey(), cipher));
        // Decrypting with the private key of an unrelated new pair must throw.
        assertThrows(CryptoException.class, () -> crypto.sm2Decrypt(crypto.generateSM2KeyPair(256).getPrivateKey(), cipher));
    }

    @Test
    void internalKeysEncryptDecryptAndMatchTheirExportedPublicKeys() throws Exception {
        byte[] data = random(20);
        for (int type = 1; type <= 2; type++) {
            // Both directions inside the device, then encryption outside under the exported public
            // key.
            assertArrayEquals(data, crypto.sm2Decrypt(1, type, crypto.sm2Encrypt(1, type, data)));
            SM2refCipher outside = crypto.sm2Encrypt(crypto.getSM2PublicKey(1, type), data);
            assertArrayEquals(data, crypto.sm2Decrypt(1, type, outside));
        }
        assertFalse(Arrays.equals(crypto.getSM2PublicKey(1, 1).encode(), crypto.getSM2PublicKey(1, 2).encode()));
    }

    @Test
    void internalSignThenVerifyHoldsAndFailsForChangedData() throws Exception {
        byte[] digest = random(32);
        SM2refSignature signature = crypto.sm2Sign(2, 1, digest);
        assertTrue(crypto.sm2Verify(2, 1, digest, signature));
        assertTrue(crypto.sm2Verify(crypto.getSM2PublicKey(2, 1), digest, signature));
        byte[] changed = digest.clone();
        changed[0] ^= 1;
        assertFalse(crypto.sm2Verify(2, 1, changed, signature));
        // The same signature checked against index 2, type 2 fails, since that is a different key.
        assertFalse(crypto.sm2Verify(2, 2, digest, signature));

        SM2refKeyPair pair = crypto.generateSM2KeyPair(256);
        assertTrue(crypto.sm2Verify(pair.getPublicKey(), digest, crypto.sm2Sign(pair.getPrivateKey(), digest)));
    }

    @Test
    void emptyOrOversizedInputIsRefusedBeforeTheDevice() throws Exception {
        SM2refKeyPair pair = crypto.generateSM2KeyPair(256);
        // Lengths 0 and 137 are refused for external and internal keys, while 136 passed in the
        // first test, so 136 is the upper bound here.
        for (byte[] input : new byte[][] {new byte[0], new byte[137]}) {
            assertThrows(CryptoException.class, () -> crypto.sm2Encrypt(pair.getPublicKey(), input));
            assertThrows(CryptoException.class, () -> crypto.sm2Encrypt(1, 2, input));
        }
        CryptoException empty = assertThrows(CryptoException.class, () -> crypto.sm2Sign(1, 1, new byte[0]));
        // An empty digest is refused with a message containing "null".
        assertTrue(empty.getMessage().contains("null"), empty.getMessage());
        // A 31-byte digest is refused; SM2 signing here takes a 32-byte digest.
        assertThrows(CryptoException.class, () -> crypto.sm2Sign(pair.getPrivateKey(), new byte[31]));
    }

    @Test
    void pointAndScalarArithmeticMatchesBouncyCastle() throws Exception {
        ECPoint g = SM2.getG();
        SM2refPublicKey a = point(g.multiply(BigInteger.valueOf(5)));
        SM2refPublicKey b = point(g.multiply(BigInteger.valueOf(7)));
        // sm2MultAdd(k, A, B) gives k·A + B: 3·5 + 7 = 22 times G.
        assertArrayEquals(point(g.multiply(BigInteger.valueOf(22))).encode(), crypto.sm2MultAdd(scalar(3), a, b).encode());
        // With index 0 the result is A + B: 5 + 7 = 12 times G.
        assertArrayEquals(point(g.multiply(BigInteger.valueOf(12))).encode(), crypto.sm2MultAdd(0, a, b).encode());
        // the internal key of an index is the signing key of that index: d*G is its public key
        assertArrayEquals(crypto.getSM2PublicKey(1, 1).encode(), crypto.sm2MultAdd(1, point(g), null).encode());
        // 2·A + 3·B + G = 2·5 + 3·7 + 1 = 32 times G.
        SM2refPublicKey sum = crypto.sm2MultAdd2(scalar(2), a, scalar(3), b, point(g));
        assertArrayEquals(point(g.multiply(BigInteger.valueOf(32))).encode(), sum.encode());

        BigInteger n = SM2.getN();
        SM2refPrivateKey big = new SM2refPrivateKey(BigIntegers.asUnsignedByteArray(32, n.subtract(BigInteger.ONE)));
        // Expected a·b + c mod n with a = 3, b = n − 1, c = 7: 3n − 3 + 7 = 3n + 4, which reduces
        // to 4.
        BigInteger expected = n.subtract(BigInteger.ONE).multiply(BigInteger.valueOf(3)).add(BigInteger.valueOf(7)).mod(n);
        assertEquals(expected, new BigInteger(1, crypto.sm2ModMultAdd(scalar(3), big, scalar(7)).getD()));
    }

    @Test
    void keyAgreementGivesBothSidesTheSameKey() throws Exception {
        SM2refKeyPair tmpA = crypto.generateSM2KeyPair(256);
        SM2refKeyPair tmpB = crypto.generateSM2KeyPair(256);
        byte[] idA = "ALICE123@YAHOO.COM".getBytes();
        byte[] idB = "BILL456@YAHOO.COM".getBytes();
        // Side A uses its own internal key at index 1, the peer's exported index 2 type 2 key,
        // both temporary pairs, a 128-bit length and the two ids in its own order.
        byte[] keyA = crypto.keyAgreement_SM2(0, 1, tmpA.getPublicKey(), tmpA.getPrivateKey(),
                crypto.getSM2PublicKey(2, 2), tmpB.getPublicKey(), 128, idA, idB);
        // Side B mirrors A: index 2, A's exported index 1 type 2 key, and the ids swapped.
        byte[] keyB = crypto.keyAgreement_SM2(1, 2, tmpB.getPublicKey(), tmpB.getPrivateKey(),
                crypto.getSM2PublicKey(1, 2), tmpA.getPublicKey(), 128, idB, idA);
        // 128 bits give 16 bytes.
        assertEquals(16, keyA.length);
        assertArrayEquals(keyA, keyB);
    }

    @Test
    void importedEnvelopedAndGeneratedPairsServeTheirIndexAndType() throws Exception {
        SM2refKeyPair pair = crypto.generateSM2KeyPair(256);
        byte[] digest = random(32);
        // Imports the external pair into index 5 as type 1, the type used for signing below.
        crypto.sm2ImportKeyPair(5, 1, pair.getPublicKey(), pair.getPrivateKey());
        assertArrayEquals(pair.getPublicKey().encode(), crypto.getSM2PublicKey(5, 1).encode());
        assertTrue(crypto.sm2Verify(pair.getPublicKey(), digest, crypto.sm2Sign(5, 1, digest)));
        assertThrows(CryptoException.class, () -> crypto.getSM2PublicKey(5, 2));

        // Generates a new pair inside the device at index 6, type 2.
        crypto.generateSM2KeyPair(6, 2, 256);
        SM2refCipher cipher = crypto.sm2Encrypt(crypto.getSM2PublicKey(6, 2), digest);
        assertArrayEquals(digest, crypto.sm2Decrypt(6, 2, cipher));
        assertThrows(CryptoException.class, () -> crypto.getSM2PublicKey(6, 1));

        // GM/T 0018 envelope: SM4 key under the signing key of index 1, the private key under SM4-ECB
        SM2refKeyPair enveloped = crypto.generateSM2KeyPair(256);
        // The third argument selects the protecting key index, here index 1, whose signing public
        // key encrypted the SM4 key.
        crypto.importKeyPair_ECC(7, 2, 1, envelope(crypto.getSM2PublicKey(1, 1), enveloped));
        assertArrayEquals(enveloped.getPublicKey().encode(), crypto.getSM2PublicKey(7, 2).encode());
        assertArrayEquals(digest, crypto.sm2Decrypt(7, 2, crypto.sm2Encrypt(enveloped.getPublicKey(), digest)));
        // under the wrong protecting key the envelope does not open
        assertThrows(CryptoException.class, () -> crypto.importKeyPair_ECC(8, 2, 2, envelope(crypto.getSM2PublicKey(1, 1), enveloped)));
    }

    /** ENVELOPEDKEYBLOB: asymmetric alg, SGD_SM4_ECB, SM2refCipher(SM4 key), public key, SM4-ECB(D). */
    private static byte[] envelope(SM2refPublicKey protecting, SM2refKeyPair pair) throws Exception {
        byte[] key = random(16);
        // C1C3C2 output is 0x04 || x || y || C3 || C2.
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(true, new ParametersWithRandom(new ECPublicKeyParameters(decode(protecting), SM2), RANDOM));
        byte[] c = sm2.processBlock(key, 0, key.length);
        // Skips the leading 0x04, then takes x (bytes 1–32), y (33–64), the 32-byte C3 (65–96) and
        // C2, the 16 encrypted key bytes.
        SM2refCipher keyCipher = new SM2refCipher(Arrays.copyOfRange(c, 1, 33), Arrays.copyOfRange(c, 33, 65),
                Arrays.copyOfRange(c, 65, 97), Arrays.copyOfRange(c, 97, c.length));
        // Cloned so encrypting in place leaves the pair's own private key untouched.
        byte[] d = pair.getPrivateKey().getD().clone();
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(key));
        // D is 32 bytes, two SM4 blocks, each encrypted in place on its own.
        sm4.processBlock(d, 0, d, 0);
        sm4.processBlock(d, 16, d, 16);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // Two 4-byte little-endian ints: the asymmetric algorithm id, then the SGD_SM4_ECB id.
        blob.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0x00020100).putInt(0x00002001).array());
        blob.write(keyCipher.encode());
        blob.write(pair.getPublicKey().encode());
        blob.write(d);
        return blob.toByteArray();
    }
}
