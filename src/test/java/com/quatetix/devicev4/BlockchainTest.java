/*
 * Runs the device's blockchain ECDSA calls through the crypto object inherited from HsmTestBase
 * and cross-checks results with local secp256k1 arithmetic. Each test generates or imports its
 * keys at its own index from 11 to 16. A wrong PIN, a mismatched key or a failed verification is
 * expected as CryptoException rather than a false result. The BIP test also re-derives a child
 * public key locally from the parent extended key and compares it with the device's.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyEx;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyLite;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

/** Blockchain (BC) keys with PIN, BC ECDSA sign/verify and BIP paths. */
class BlockchainTest extends HsmTestBase {
    private static final int SIGN_KEY = 1;
    private static final int ENC_KEY = 2;
    private static final int ECDSA_PAIRS = 7;
    private static final int KEK = 1;
    private static final int ETHEREUM = 1;
    private static final int BITCOIN = 2;
    private static final int SECP256K1 = 524296;
    /**
     * Two different ASCII PINs, so tests can check that only the one currently set on a key is
     * accepted.
     */
    private static final byte[] PIN = "pin-1234".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OTHER_PIN = "pin-5678".getBytes(StandardCharsets.US_ASCII);
    /**
     * secp256k1 domain parameters used for every local point operation and for bcVerify.
     */
    private static final ECDomainParameters K1 = new ECDomainParameters(CustomNamedCurves.getByName("secp256k1"));

    private static byte[] hash(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A key path: 4-byte little-endian child indexes, bit 31 for hardened. */
    private static byte[] path(int... children) {
        // Example: 0x8000002C is written as 2C 00 00 80; five children give a 20-byte path.
        ByteBuffer path = ByteBuffer.allocate(4 * children.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int child : children) {
            path.putInt(child);
        }
        return path.array();
    }

    private static ECPoint point(byte[] x, byte[] y) {
        // Signum 1 reads the coordinates as unsigned, so a high first byte cannot make them
        // negative and leading zero bytes do not matter.
        return K1.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y));
    }

    private static boolean bcVerify(ECPoint q, byte[] hash, byte[] signature) {
        ECDSASigner verifier = new ECDSASigner();
        verifier.init(false, new ECPublicKeyParameters(q, K1));
        // Only bytes 0-31 (r) and 32-63 (s) are read, so a 65-byte signature is checked on its
        // first 64 bytes; the hash is passed as the message unchanged.
        return verifier.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)));
    }

    @Test
    void generatedPairSignsAndVerifiesUntilDeleted() throws Exception {
        byte[] hash = hash("transfer 1");
        // The test expects this call to make both the SIGN_KEY and the ENC_KEY pair of index 11
        // usable.
        crypto.generateECDSAKeyPair(11, ECDSA_PAIRS, 256, SECP256K1, PIN);
        byte[] bitcoin = crypto.ecdsaSign_BC(11, SIGN_KEY, BITCOIN, PIN, hash);
        byte[] ethereum = crypto.ecdsaSign_BC(11, ENC_KEY, ETHEREUM, PIN, hash);
        // BITCOIN signatures are r and s at 64 bytes; ETHEREUM ones are one byte longer.
        assertEquals(64, bitcoin.length);
        assertEquals(65, ethereum.length);
        assertTrue(crypto.ecdsaVerify_BC(11, SIGN_KEY, BITCOIN, hash, bitcoin));
        assertTrue(crypto.ecdsaVerify_BC(11, ENC_KEY, ETHEREUM, hash, ethereum));
        // A signature checked under the other key, or against another hash, must raise
        // CryptoException.
        assertThrows(CryptoException.class, () -> crypto.ecdsaVerify_BC(11, ENC_KEY, BITCOIN, hash, bitcoin));
        assertThrows(CryptoException.class, () -> crypto.ecdsaVerify_BC(11, SIGN_KEY, BITCOIN, hash("transfer 2"), bitcoin));

        crypto.deleteECDSAKeyPair(11, ECDSA_PAIRS, PIN);
        CryptoException gone = assertThrows(CryptoException.class, () -> crypto.ecdsaSign_BC(11, SIGN_KEY, BITCOIN, PIN, hash));
        assertTrue(gone.getMessage().contains("SDR_KEYNOTEXIST"), gone.getMessage());
    }

    @Test
    void wrongPinIsRefusedAndTheNewPinReplacesTheOld() throws Exception {
        byte[] hash = hash("transfer 3");
        // Only the SIGN_KEY pair is made here, protected by PIN.
        crypto.generateECDSAKeyPair(12, SIGN_KEY, 256, SECP256K1, PIN);
        CryptoException refused = assertThrows(CryptoException.class,
                () -> crypto.ecdsaSign_BC(12, SIGN_KEY, BITCOIN, OTHER_PIN, hash));
        assertTrue(refused.getMessage().contains("SDR_PRKRERR"), refused.getMessage());
        // Changing the PIN requires the current one, so giving OTHER_PIN as the old PIN is
        // refused.
        assertThrows(CryptoException.class, () -> crypto.setKeyAccessRight(12, ECDSA_PAIRS, OTHER_PIN, OTHER_PIN));

        // From here only OTHER_PIN works: signing succeeds with it, while signing or deleting with
        // PIN fails.
        crypto.setKeyAccessRight(12, ECDSA_PAIRS, PIN, OTHER_PIN);
        assertTrue(crypto.ecdsaVerify_BC(12, SIGN_KEY, BITCOIN, hash, crypto.ecdsaSign_BC(12, SIGN_KEY, BITCOIN, OTHER_PIN, hash)));
        assertThrows(CryptoException.class, () -> crypto.ecdsaSign_BC(12, SIGN_KEY, BITCOIN, PIN, hash));
        assertThrows(CryptoException.class, () -> crypto.deleteECDSAKeyPair(12, SIGN_KEY, PIN));
        crypto.deleteECDSAKeyPair(12, SIGN_KEY, OTHER_PIN);
    }

    @Test
    void symmetricKeyIsDeletedOnlyWithItsPin() throws Exception {
        // A 128-bit symmetric key whose PIN is changed through the KEK type; the last delete must
        // fail because the key is already gone.
        crypto.generateKey(13, 128, PIN);
        assertThrows(CryptoException.class, () -> crypto.deleteKey(13, OTHER_PIN));
        crypto.setKeyAccessRight(13, KEK, PIN, OTHER_PIN);
        assertThrows(CryptoException.class, () -> crypto.deleteKey(13, PIN));
        crypto.deleteKey(13, OTHER_PIN);
        assertThrows(CryptoException.class, () -> crypto.deleteKey(13, OTHER_PIN));
    }

    @Test
    void bipSignatureVerifiesWithThePublicKeyOfItsPath() throws Exception {
        byte[] hash = hash("transfer 4");
        // The first three indexes have bit 31 set (hardened); the address path adds the plain
        // child 5, so its key can be derived from the account's public data alone.
        byte[] account = path(0x8000002C, 0x80000000, 0x80000000, 0);
        byte[] address = path(0x8000002C, 0x80000000, 0x80000000, 0, 5);
        crypto.generateECDSAKeyPair(14, SIGN_KEY, 256, SECP256K1, PIN);
        byte[] signature = crypto.ecdsaSign_BC_Bip(14, address, BITCOIN, PIN, hash);
        assertTrue(crypto.ecdsaVerify_BC_Bip(14, address, BITCOIN, hash, signature));
        // The same signature must not verify under the parent account path.
        assertThrows(CryptoException.class, () -> crypto.ecdsaVerify_BC_Bip(14, account, BITCOIN, hash, signature));
        assertThrows(CryptoException.class, () -> crypto.ecdsaSign_BC_Bip(14, address, BITCOIN, OTHER_PIN, hash));

        ECDSArefPublicKey publicKey = new ECDSArefPublicKey();
        // The child public key from the device is checked both by the device as an external key
        // and locally.
        publicKey.decode(crypto.getECDSAPublicKey_BC_Bip(14, address));
        assertTrue(crypto.ecdsaVerify_BC(publicKey, BITCOIN, hash, signature));
        ECPoint child = point(publicKey.getX(), publicKey.getY());
        assertTrue(bcVerify(child, hash, signature));

        // BIP32 CKDpub from the extended key (public key + chain code in ext) of the parent path
        byte[] parent = crypto.getECDSAPublicKey_BC_Bip_Ex(14, BITCOIN, account);
        // x is read from bytes 8-1031, y from 1032-2055 and the chain code from the last 32 bytes;
        // BigInteger ignores the leading zeros in the wide fields.
        ECPoint parentKey = point(Arrays.copyOfRange(parent, 8, 1032), Arrays.copyOfRange(parent, 1032, 2056));
        HMac hmac = new HMac(new SHA512Digest());
        hmac.init(new KeyParameter(Arrays.copyOfRange(parent, parent.length - 32, parent.length)));
        // 33-byte compressed parent point plus index 5 as 4 bytes (33 + 4 = 37); ByteBuffer's
        // default order is big-endian here, unlike path().
        byte[] data = ByteBuffer.allocate(37).put(parentKey.getEncoded(true)).putInt(5).array();
        hmac.update(data, 0, data.length);
        byte[] i = new byte[64];
        hmac.doFinal(i, 0);
        // The left 32 bytes of the HMAC output are the tweak: child = tweak·G + parent, which must
        // equal the device's key for the address path.
        ECPoint derived = K1.getG().multiply(new BigInteger(1, Arrays.copyOf(i, 32))).add(parentKey).normalize();
        assertEquals(derived, child);
    }

    @Test
    void externalKeysSignAndVerify() throws Exception {
        byte[] hash = hash("transfer 5");
        // d is uniform in [1, n-1], a valid private scalar; asUnsignedByteArray pads it to 32
        // bytes.
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, K1.getN().subtract(BigInteger.ONE), new SecureRandom());
        ECPoint q = K1.getG().multiply(d).normalize();
        byte[] signature = crypto.ecdsaSign_BC(new ECDSArefPrivateKey(256, SECP256K1, BigIntegers.asUnsignedByteArray(32, d)), ETHEREUM, hash);
        assertEquals(65, signature.length);
        // The device signed with the supplied key, so the signature must verify against q.
        assertTrue(bcVerify(q, hash, signature));
        ECDSArefPublicKey publicKey = new ECDSArefPublicKey(256, SECP256K1,
                q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
        assertTrue(crypto.ecdsaVerify_BC(publicKey, ETHEREUM, hash, signature));
    }

    @Test
    void envelopedPairIsImportedUnderTheRsaKey() throws Exception {
        byte[] hash = hash("transfer 6");
        IRSArefPublicKey rsa = crypto.getRSAPublicKey(1, ENC_KEY);
        // The returned class depends on the modulus size, so m and e are read from whichever of
        // the two it is.
        byte[] m = rsa instanceof RSArefPublicKeyLite ? ((RSArefPublicKeyLite) rsa).getM() : ((RSArefPublicKeyEx) rsa).getM();
        byte[] e = rsa instanceof RSArefPublicKeyLite ? ((RSArefPublicKeyLite) rsa).getE() : ((RSArefPublicKeyEx) rsa).getE();
        Cipher envelope = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        envelope.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(new BigInteger(1, m), new BigInteger(1, e))));
        byte[] symKey = new byte[16];
        new SecureRandom().nextBytes(symKey);
        // NoPadding needs an input length that is a multiple of the 16-byte AES block.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(symKey, "AES"));
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, K1.getN().subtract(BigInteger.ONE), new SecureRandom());
        ECPoint q = K1.getG().multiply(d).normalize();
        byte[] encryptedD = aes.doFinal(new ECDSArefPrivateKey(256, SECP256K1, BigIntegers.asUnsignedByteArray(32, d)).getD());
        byte[] publicKey = new ECDSArefPublicKey(256, SECP256K1, q.getAffineXCoord().getEncoded(),
                q.getAffineYCoord().getEncoded()).encode();
        // The AES key is wrapped under the device's RSA key with PKCS#1 v1.5 padding.
        byte[] encryptedKey = envelope.doFinal(symKey);

        // Imports at index 15; a signature that verifies against q shows that d was unwrapped and
        // stored correctly.
        crypto.importECDSAKeyPair(1, 1, 66048, 15, 524544, PIN, 1025, encryptedD, publicKey, encryptedKey);
        assertTrue(bcVerify(q, hash, crypto.ecdsaSign_BC(15, SIGN_KEY, BITCOIN, PIN, hash)));

        // other = q + G is a valid point that does not match d, so importing it with the same
        // encrypted d at index 16 must fail.
        ECPoint other = q.add(K1.getG()).normalize();
        byte[] otherKey = new ECDSArefPublicKey(256, SECP256K1, other.getAffineXCoord().getEncoded(),
                other.getAffineYCoord().getEncoded()).encode();
        assertThrows(CryptoException.class,
                () -> crypto.importECDSAKeyPair(1, 1, 66048, 16, 524544, PIN, 1025, encryptedD, otherKey, encryptedKey));
    }
}
