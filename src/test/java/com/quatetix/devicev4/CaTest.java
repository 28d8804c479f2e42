/*
 * Runs the SDK's key-under-KEK calls, device file storage, the AML GCM call and V2X key derivation
 * against the shared connection from HsmTestBase. Each device result is checked by a second path:
 * an SM2 verify or decrypt through the SDK, a BouncyCastle SM3/SM4 computation done in the test,
 * or a comparison of byte ranges. The static helpers random, concat and assertPair build inputs
 * and check key pairs. The tests share the static crypto handle and the device behind it, so the
 * file name and KEK indices they use are visible to every test in the class.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyLite;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.jupiter.api.Test;

/** BJCA calls (keys under an internal KEK), CFCA AML GCM, V2X derivations and HSM files through the SDK. */
class CaTest extends HsmTestBase {
    /**
     * Algorithm identifiers used in two roles: the algorithm that protects a generated or wrapped
     * key, and the mode of the data cipher. The CBC values are the ones called with an IV.
     */
    private static final int SM4_ECB = 0x2001;
    private static final int SM4_CBC = 0x2002;
    private static final int AES_ECB = 0x0401;
    private static final int AES_CBC = 0x0402;
    /**
     * Shared by random(), so every run gets different keys, data and randoms.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns length fresh random bytes; a length of 0 gives an empty array.
     */
    private static byte[] random(int length) {
        byte[] data = new byte[length];
        RANDOM.nextBytes(data);
        return data;
    }

    /**
     * Joins the parts in order. For example, parts of 32 and 16 bytes give 48 bytes, with the
     * second part starting at offset 32. That is the R || S layout the AML test hashes.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** The private key signs what the public key verifies. */
    private static void assertPair(byte[] publicKey, byte[] privateKey) throws Exception {
        // Both inputs must be in the encoded SM2refPublicKey and SM2refPrivateKey layouts, as
        // returned by encode() or by the derivation calls.
        SM2refPublicKey pub = new SM2refPublicKey();
        pub.decode(publicKey);
        SM2refPrivateKey pri = new SM2refPrivateKey();
        pri.decode(privateKey);
        // The random 32 bytes are signed directly as e, the digest input of SM2 signing, so no
        // hash or ID step is involved.
        byte[] e = random(32);
        assertTrue(crypto.sm2Verify(pub, e, crypto.sm2Sign(pri, e)));
    }

    @Test
    void keyPairsUnderKekSignAndDecryptOnlyUnderThatKek() throws Exception {
        // The test reads the public key from index 0 of the list and passes index 1 back to the
        // later calls as the wrapped private key. 256 is the key size in bits.
        List<byte[]> sm2 = crypto.SDF_GenerateEncKeyPairWithKEK(0x20000, 256, 1, SM4_ECB);
        SM2refPublicKey publicKey = new SM2refPublicKey();
        publicKey.decode(sm2.get(0));
        byte[] e = random(32);
        SM2refSignature signature = new SM2refSignature();
        // Signing passes the wrapped private key with SM4_ECB and index 1, the same values it was
        // generated with.
        signature.decode(crypto.SDF_SignWithEncPrivateKey(0x20100, 0, SM4_ECB, 1, sm2.get(1), e));
        assertTrue(crypto.sm2Verify(publicKey, e, signature));
        byte[] data = random(40);
        // Encryption uses the clear public key through sm2Encrypt. Decryption hands the wrapped
        // private key back under KEK 1, and the 40 bytes must come back unchanged.
        SM2refCipher cipher = crypto.sm2Encrypt(publicKey, data);
        assertArrayEquals(data, crypto.SDF_DecryptWithEncPrivateKey(SM4_ECB, 1, sm2.get(1), cipher.encode(), 0x20000));
        // KEK index 2 did not wrap this private key, so signing with it must end in a
        // CryptoException.
        assertThrows(CryptoException.class, () -> crypto.SDF_SignWithEncPrivateKey(0x20100, 0, SM4_ECB, 2, sm2.get(1), e));

        // RSA with SHA-256: the signature opens under the public key to a block ending in the digest
        List<byte[]> rsa = crypto.SDF_GenerateEncKeyPairWithKEK(0x10000, 1024, 2, AES_ECB);
        // The RSA pair is 1024-bit and wrapped under index 2 with AES_ECB, so the public operation
        // below yields a 128-byte block.
        RSArefPublicKeyLite rsaPublic = new RSArefPublicKeyLite();
        rsaPublic.decode(rsa.get(0));
        byte[] block = crypto.rsaPublicKeyOperation(rsaPublic,
                crypto.SDF_SignWithEncPrivateKey(0x10100, 4, AES_ECB, 2, rsa.get(1), data));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        // Only the last 32 bytes, the SHA-256 length, are compared. The padding and any digest
        // prefix before them are not checked.
        assertArrayEquals(digest, Arrays.copyOfRange(block, block.length - 32, block.length));
    }

    @Test
    void encryptedKeyAndKekCiphersDecryptToTheInput() throws Exception {
        // The returned encKey goes to both data calls together with AES_ECB and index 1, the same
        // values it was generated with.
        byte[] encKey = crypto.SDF_GeneratSymEncKey(AES_ECB, 1, 256);
        byte[] iv = random(16);
        // 20 bytes is not a multiple of the 16-byte block, so the equal round trip shows these
        // calls pad and unpad the CBC data themselves.
        byte[] data = random(20);
        byte[] cipher = crypto.SDF_SymEncryptWithEncKey(AES_CBC, encKey, 1, iv, AES_ECB, 1, data);
        assertArrayEquals(data, crypto.SDF_SymDecryptWithEncKey(AES_CBC, encKey, 1, iv, AES_ECB, 1, cipher));
        // The KEK calls take no external key. Decrypting with the same algorithm, indices and IV
        // must restore the 20 bytes.
        byte[] kekCipher = crypto.SDF_SymEncryptWithKek(SM4_CBC, 1, data, 1, iv);
        assertArrayEquals(data, crypto.SDF_SymDecryptWithKek(SM4_CBC, 1, kekCipher, 1, iv));
    }

    @Test
    void fileReadsBackWhatWasWrittenAndIsGoneAfterDelete() throws Exception {
        byte[] data = random(20);
        // The file is 64 bytes long, so any write must end at or before offset 64.
        crypto.hsmCreateFile("ca-test", 64);
        crypto.hsmWriteFile("ca-test", 10, data);
        // Reads exactly the 20 bytes written at offset 10. The bytes around them are not checked.
        assertArrayEquals(data, crypto.hsmReadFile("ca-test", 10, 20));
        // Offset 50 plus 20 bytes ends at 70, past the 64-byte size, so the write is refused.
        assertThrows(CryptoException.class, () -> crypto.hsmWriteFile("ca-test", 50, data));
        crypto.hsmDeleteFile("ca-test");
        // After deletion the read must fail with the SDR_FILENOEXIST error rather than some other
        // one. The message is also passed as the assertion text so it shows on failure.
        CryptoException e = assertThrows(CryptoException.class, () -> crypto.hsmReadFile("ca-test", 0, 1));
        assertTrue(e.getMessage().contains("SDR_FILENOEXIST"), e.getMessage());
    }

    @Test
    void amlGcmCarriesUserNameAndPinBlockUnderTheGivenKey() throws Exception {
        // R is 32 bytes and S is 16, so R || S hashed below is 48 bytes.
        byte[] clientRandom = random(32);
        byte[] serverRandom = random(16);
        byte[] userName = "Z2008999000010_001".getBytes(StandardCharsets.US_ASCII);
        byte[] pinBlock = random(16);
        // R is encrypted under the device's internal SM2 key, selected by the first two arguments.
        SM2refCipher rc = crypto.sm2Encrypt(1, 2, clientRandom);
        // Only the first 32 bytes of C are kept, the length of R, after X, Y and M.
        byte[] erc = Base64.getEncoder().encode(concat(rc.getX(), rc.getY(), rc.getM(), Arrays.copyOf(rc.getC(), 32)));
        // the client's PIN cipher: SM4-CBC (mode 8194) under key || IV = SM3(R || S)
        SM3Digest sm3 = new SM3Digest();
        // 48 is the length of R || S, that is 32 + 16.
        sm3.update(concat(clientRandom, serverRandom), 0, 48);
        byte[] secret = new byte[32];
        sm3.doFinal(secret, 0);
        CBCBlockCipher cbc = (CBCBlockCipher) CBCBlockCipher.newInstance(new SM4Engine());
        cbc.init(true, new ParametersWithIV(new KeyParameter(Arrays.copyOf(secret, 16)), Arrays.copyOfRange(secret, 16, 32)));
        byte[] epin = new byte[16];
        // The PIN block is exactly one 16-byte block, so one processBlock call gives the whole CBC
        // cipher with no padding.
        cbc.processBlock(pinBlock, 0, epin, 0);

        byte[] key = random(16);
        byte[] iv = random(12);
        byte[] aad = "1111".getBytes(StandardCharsets.UTF_8);
        // For the output to check, the call must recover the PIN block from epin, which needs R
        // from erc together with S. It returns SM4-GCM of user name || PIN block under the given
        // key, IV and AAD.
        byte[] out = crypto.SWC_AML_Encrypt_GCM(0x20400, 1, null, 8194, epin, erc, serverRandom, userName,
                0x2040, 0, key, iv, aad);
        GCMBlockCipher gcm = (GCMBlockCipher) GCMBlockCipher.newInstance(new SM4Engine());
        // Expects a 128-bit tag at the end of out. doFinal throws on a wrong tag, so the
        // comparison below runs only on authenticated data.
        gcm.init(false, new AEADParameters(new KeyParameter(key), 128, iv, aad));
        byte[] plain = new byte[gcm.getOutputSize(out.length)];
        // processBytes can hold back the last bytes for the tag check, so doFinal writes the rest
        // at the offset processBytes returns.
        gcm.doFinal(plain, gcm.processBytes(out, 0, out.length, plain, 0));
        assertArrayEquals(concat(userName, pinBlock), plain);
    }

    @Test
    void v2xDerivedAndFullPublicKeysMatchThePrivateKeysDerivedForTheSameInput() throws Exception {
        // Two separate SM2 pairs: seed is the base for the four derivations, and reconstruction
        // supplies the second input of the full-key calls.
        SM2refKeyPair seed = crypto.generateSM2KeyPair(256);
        SM2refKeyPair reconstruction = crypto.generateSM2KeyPair(256);
        byte[] k = random(16);
        // All four derivations take the same k and the same numbers 300 and 7, so the public and
        // private results must match pairwise.
        byte[] pubSign = crypto.SDF_DerivativePubSign(seed.getPublicKey().encode(), k, 300, 7);
        byte[] priSign = crypto.SDF_DerivativePriSign(seed.getPrivateKey().encode(), k, 300, 7);
        byte[] pubEnc = crypto.SDF_DerivativePubEnc(seed.getPublicKey().encode(), k, 300, 7);
        assertPair(pubSign, priSign);
        assertPair(pubEnc, crypto.SDF_DerivativePriEnc(seed.getPrivateKey().encode(), k, 300, 7));
        // The sign and encryption derivations must give different public keys from the same input.
        assertFalse(Arrays.equals(pubSign, pubEnc));
        // Combining the derived sign keys with the reconstruction pair must again give a matching
        // pair, checked by sign and verify.
        assertPair(crypto.SDF_MakeFullPubKey(pubSign, reconstruction.getPublicKey().encode()),
                crypto.SDF_MakeFullPriKey(priSign, reconstruction.getPrivateKey().encode()));
    }
}
