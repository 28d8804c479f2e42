/*
 * Tests DSA, ECDSA and EdDSA signing, ECIES encryption and ECDH agreement through the SDK, with
 * external pairs and with internal keys at index 1. Each signature test signs one fixed message,
 * verifies it, checks that a one-character change fails, then signs with an internal key and
 * verifies under that key's exported public key. The last test checks that the SDK refuses curves
 * or key sizes it does not support, by the text of the exception message.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefSignature;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * Uses the crypto field inherited from HsmTestBase.
 */
class SignatureTest extends HsmTestBase {
    private static final byte[] DATA = "the data to sign".getBytes(StandardCharsets.US_ASCII);
    /**
     * Differs from DATA only in the case of its last character.
     */
    private static final byte[] CHANGED = "the data to sigN".getBytes(StandardCharsets.US_ASCII);
    /**
     * Curve id given to every ECDSA key generation here.
     */
    private static final int P = GBAlgorithmID_SGD.SGD_ECDSA_P;

    @Test
    void dsaSignaturesVerifyAndFailForChangedData() throws Exception {
        DSArefKeyPair pair = crypto.generateDSAKeyPair(2048);
        DSArefSignature signature = crypto.dsaSign(pair.getPrivateKey(), DATA);
        assertTrue(crypto.dsaVerify(pair.getPublicKey(), DATA, signature));
        // For these algorithms a failed verification throws CryptoException instead of returning
        // false.
        assertThrows(CryptoException.class, () -> crypto.dsaVerify(pair.getPublicKey(), CHANGED, signature));
        // an internal key's signature verifies under its exported public key
        assertTrue(crypto.dsaVerify(crypto.getDSAPublicKey(1, 1), DATA, crypto.dsaSign(1, 1, DATA)));
    }

    @Test
    void ecdsaSignaturesVerifyAndFailForChangedData() throws Exception {
        // 256-bit key on curve P.
        ECDSArefKeyPair pair = crypto.generateECDSAKeyPair(256, P);
        ECDSArefSignature signature = crypto.ecdsaSign(pair.getPrivateKey(), DATA);
        assertTrue(crypto.ecdsaVerify(pair.getPublicKey(), DATA, signature));
        assertThrows(CryptoException.class, () -> crypto.ecdsaVerify(pair.getPublicKey(), CHANGED, signature));
        assertTrue(crypto.ecdsaVerify(crypto.getECDSAPublicKey(1, 1), DATA, crypto.ecdsaSign(1, 1, DATA)));
    }

    @Test
    void eddsaSignaturesVerifyAndFailForChangedData() throws Exception {
        EdDSArefKeyPair pair = crypto.generateEdDSAKeyPair(256, 1);
        EdDSArefSignature signature = crypto.eddsaSign(pair.getPrivateKey(), DATA);
        assertTrue(crypto.eddsaVerify(pair.getPublicKey(), DATA, signature));
        assertThrows(CryptoException.class, () -> crypto.eddsaVerify(pair.getPublicKey(), CHANGED, signature));
        assertTrue(crypto.eddsaVerify(crypto.getEdDSAPublicKey(1, 1), DATA, crypto.eddsaSign(1, 1, DATA)));
    }

    @Test
    void eciesDecryptGivesTheInput() throws Exception {
        ECDSArefKeyPair pair = crypto.generateECDSAKeyPair(384, P);
        // ECIES at 384 bits with an external pair, then with the internal pair at index 1, type 2.
        assertArrayEquals(DATA, crypto.ecdsaDecrypt(pair.getPrivateKey(), crypto.ecdsaEncrypt(pair.getPublicKey(), DATA)));
        assertArrayEquals(DATA, crypto.ecdsaDecrypt(1, 2, crypto.ecdsaEncrypt(1, 2, DATA)));
    }

    @Test
    void ecdhGivesBothSidesTheSameSecret() throws Exception {
        ECDSArefKeyPair a = crypto.generateECDSAKeyPair(256, P);
        ECDSArefKeyPair b = crypto.generateECDSAKeyPair(256, P);
        // Each side combines its own private key with the other's public key, both encoded, so
        // both must reach the same secret.
        assertArrayEquals(crypto.ecdhAgreement(a.getPrivateKey().encode(), b.getPublicKey().encode()),
                crypto.ecdhAgreement(b.getPrivateKey().encode(), a.getPublicKey().encode()));
        // with the internal sign key of index 1
        assertArrayEquals(crypto.ecdhAgreement(1, 1, b.getPublicKey().encode()),
                crypto.ecdhAgreement(b.getPrivateKey().encode(), crypto.getECDSAPublicKey(1, 1).encode()));
    }

    @Test
    void unsupportedEcdsaCurvesAreRefusedBySdk() {
        // An unsupported curve id is refused with an "Illegal ECDSA curve" message.
        CryptoException noCurve = assertThrows(CryptoException.class, () -> crypto.generateECDSAKeyPair(256, 0x00080006));
        assertTrue(noCurve.getMessage().contains("Illegal ECDSA curve"), noCurve.getMessage());
        // The K curve with 256 bits is refused with an "Illegal ECDSA key" message.
        CryptoException noSize = assertThrows(CryptoException.class,
                () -> crypto.generateECDSAKeyPair(256, GBAlgorithmID_SGD.SGD_ECDSA_K));
        assertTrue(noSize.getMessage().contains("Illegal ECDSA key"), noSize.getMessage());
    }
}
