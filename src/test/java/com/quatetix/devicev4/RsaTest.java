/*
 * Tests raw RSA through the SDK: public and private key operations with freshly generated external
 * pairs and with pairs stored by index and type inside the device. The device comes from
 * HsmTestBase through the inherited crypto field, and several calls use overloads that also take
 * the HSM address. Each check is a round trip, so it needs only the library's own results. Further
 * tests cover refused key sizes, absent indexes, inputs above the modulus, and keys imported,
 * generated or sync-imported into a chosen index.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.SyncInfoDataSt;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPrivateKeyEx;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyEx;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** RSA through the SDK: raw public/private key operations with external and internal pairs. */
class RsaTest extends HsmTestBase {
    /**
     * HSM address passed to the overloads that take an hsmIP argument.
     */
    private static final String IP = "127.0.0.1";

    /** A random number of the given length below any modulus of that length. */
    private static byte[] input(int length) {
        byte[] data = new byte[length];
        new SecureRandom().nextBytes(data);
        // With the first byte zero, a 256-byte input is below 2^2040, so any 2048-bit modulus is
        // larger.
        data[0] = 0;
        return data;
    }

    @Test
    void externalPairOperationsGiveBackTheInput() throws Exception {
        RSArefKeyPair pair = crypto.generateRSAKeyPair(1024);
        byte[] data = input(128);
        byte[] encrypted = crypto.rsaPublicKeyOperation(pair.getPublicKey(), data);
        // The public operation must change the data, or the round trip below would prove nothing.
        assertFalse(Arrays.equals(data, encrypted));
        assertArrayEquals(data, crypto.rsaPrivateKeyOperation(pair.getPrivateKey(), encrypted));

        // above 2048 bits the keys travel in the Ex structures; here with exponent 3, through hsmIP
        RSArefKeyPair large = crypto.generateRSAKeyPair(2112, 3, IP);
        // The larger key size must come back in the Ex public and private key classes.
        assertTrue(large.getPublicKey() instanceof RSArefPublicKeyEx);
        assertTrue(large.getPrivateKey() instanceof RSArefPrivateKeyEx);
        // The exponent is read as an unsigned big-endian number from the Ex public key.
        assertEquals(BigInteger.valueOf(3), new BigInteger(1, ((RSArefPublicKeyEx) large.getPublicKey()).getE()));
        // 2112 bits / 8 = 264 bytes, one modulus length; the zero top byte keeps it below the
        // modulus.
        byte[] big = input(264);
        byte[] signed = crypto.rsaPrivateKeyOperation(large.getPrivateKey(), big, IP);
        assertArrayEquals(big, crypto.rsaPublicKeyOperation(large.getPublicKey(), signed, IP));
    }

    @Test
    void internalPrivateThenPublicOperationRoundTrips() throws Exception {
        byte[] data = input(256);
        // Both key types stored at index 1 are checked.
        for (int type = 1; type <= 2; type++) {
            byte[] signed = crypto.rsaPrivateKeyOperation(1, type, data);
            assertArrayEquals(data, crypto.rsaPublicKeyOperation(1, type, signed, IP));
            // the exported public key is the one of that internal pair
            assertArrayEquals(data, crypto.rsaPublicKeyOperation(crypto.getRSAPublicKey(1, type, IP), signed));
        }
        // The two types at index 1 must hold different public keys.
        assertFalse(Arrays.equals(crypto.getRSAPublicKey(1, 1).encode(), crypto.getRSAPublicKey(1, 2).encode()));
    }

    @Test
    void refusedSizesMissingKeysAndInputsAboveTheModulusFail() throws Exception {
        // 1000 is not an accepted RSA modulus size.
        assertThrows(CryptoException.class, () -> crypto.generateRSAKeyPair(1000));
        assertThrows(CryptoException.class, () -> crypto.getRSAPublicKey(60, 1));
        byte[] tooLarge = new byte[256];
        Arrays.fill(tooLarge, (byte) 0xFF);
        // 256 bytes of 0xFF are 2^2048 − 1, at least any modulus of up to 2048 bits, so the raw
        // operation must fail.
        assertThrows(CryptoException.class, () -> crypto.rsaPublicKeyOperation(1, 2, tooLarge));
    }

    @Test
    void importedGeneratedAndSyncedPairsServeTheirIndexAndType() throws Exception {
        RSArefKeyPair pair = crypto.generateRSAKeyPair(1024);
        byte[] data = input(128);
        // Imports the external pair into index 5 as type 2.
        crypto.rsaImportKeyPair(5, 2, pair.getPublicKey(), pair.getPrivateKey());
        assertArrayEquals(pair.getPublicKey().encode(), crypto.getRSAPublicKey(5, 2).encode());
        // Raw RSA is deterministic, so the imported private key must give the same bytes as the
        // external one.
        assertArrayEquals(crypto.rsaPrivateKeyOperation(pair.getPrivateKey(), data), crypto.rsaPrivateKeyOperation(5, 2, data));
        // The import fills only type 2, so type 1 of index 5 stays empty.
        assertThrows(CryptoException.class, () -> crypto.getRSAPublicKey(5, 1));

        // Generated inside the device at index 6, type 1, 1024 bits.
        crypto.generateRSAKeyPair(6, 1, 1024, IP);
        assertEquals(1024, crypto.getRSAPublicKey(6, 1).getBits());
        assertThrows(CryptoException.class, () -> crypto.getRSAPublicKey(6, 2));

        SyncInfoDataSt sync = crypto.rsaSyncImportKeyPair(7, 1, pair.getPublicKey(), pair.getPrivateKey(), IP);
        // One info entry in the returned sync result, with return code 0.
        assertEquals(1, sync.getmaxInfoCount());
        assertEquals(0, sync.getInfoData()[0].getReturnCode());
        // Private then public at index 7, type 1, must give back the data.
        assertArrayEquals(data, crypto.rsaPublicKeyOperation(7, 1, crypto.rsaPrivateKeyOperation(7, 1, data)));
    }
}
