/*
 * Round-trips key and cipher structures through encode and decode, and checks that decode refuses
 * inputs of the wrong length with CryptoException. Values compared across the codec go through
 * BigInteger with sign 1, so leading zero bytes do not count.
 */
package com.quatetix.devicev4.gb.struct;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPrivateKeyLite;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The byte layouts that every asymmetric job passes to and from the device. */
class StructureCodecTest {

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set, so 255 gives {0, -1}, which
        // is trimmed to {-1}. Zero gives {0} and so becomes an empty array.
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    @Test
    void rsaPrivateKeyRoundTripKeepsTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        // The fields come from a JDK-generated 1024-bit CRT key: the modulus, the public and
        // private exponents, the two primes, their CRT exponents and the coefficient.
        RSArefPrivateKeyLite ref = new RSArefPrivateKeyLite(1024, unsigned(key.getModulus()),
                unsigned(key.getPublicExponent()), unsigned(key.getPrivateExponent()),
                new byte[][] {unsigned(key.getPrimeP()), unsigned(key.getPrimeQ())},
                new byte[][] {unsigned(key.getPrimeExponentP()), unsigned(key.getPrimeExponentQ())},
                unsigned(key.getCrtCoefficient()));
        RSArefPrivateKeyLite decoded = new RSArefPrivateKeyLite();
        decoded.decode(ref.encode());
        assertEquals(1024, decoded.getBits());
        assertEquals(key.getModulus(), new BigInteger(1, decoded.getM()));
        assertEquals(key.getPrivateExponent(), new BigInteger(1, decoded.getD()));
        // Encoding the decoded structure gives the same bytes, so no field is lost or moved.
        assertArrayEquals(ref.encode(), decoded.encode());
    }

    @Test
    void sm2CipherRoundTripKeepsTheCipherText() throws Exception {
        byte[] c = {1, 2, 3, 4, 5};
        // Only the length and content of c are checked, and the three 32-byte fields stay zero.
        SM2refCipher cipher = new SM2refCipher(new byte[32], new byte[32], new byte[32], c);
        SM2refCipher decoded = new SM2refCipher();
        decoded.decode(cipher.encode());
        assertEquals(c.length, decoded.getCLength());
        // getC can hold more than CLength bytes, so only the first CLength are compared.
        assertArrayEquals(c, Arrays.copyOf(decoded.getC(), decoded.getCLength()));
    }

    @Test
    void ecdsaPublicKeyRoundTripAndWrongLengthsAreRefused() throws Exception {
        byte[] x = new BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16).toByteArray();
        byte[] y = new BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16).toByteArray();
        ECDSArefPublicKey key = new ECDSArefPublicKey(256, 0x00080001, x, y);
        byte[] encoded = key.encode();
        ECDSArefPublicKey decoded = new ECDSArefPublicKey();
        decoded.decode(encoded);
        assertArrayEquals(encoded, decoded.encode());
        assertEquals(new BigInteger(1, x), new BigInteger(1, decoded.getX()));

        // An encoding just one byte short is enough to be refused.
        assertThrows(CryptoException.class, () -> new ECDSArefPublicKey().decode(Arrays.copyOf(encoded, encoded.length - 1)));
        // Zero-filled arrays of arbitrary sizes must be refused too, for RSArefPrivateKeyLite and
        // for DeviceInfo.
        assertThrows(CryptoException.class, () -> new RSArefPrivateKeyLite().decode(new byte[100]));
        assertThrows(CryptoException.class, () -> new DeviceInfo().decode(new byte[99]));
    }
}
