package hsmstub;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import static org.bouncycastle.util.Arrays.concatenate;

/**
 * The stand-in's BJCA calls (key pairs and symmetric keys handed out encrypted under an internal
 * KEK, signing and decrypting with such an encrypted private key, ciphers with such an encrypted
 * symmetric key) and the CFCA AML GCM call. The KEKs are SymmetricCommands' internal keys ("KEK"
 * by index); the KEK algorithm is SGD_AES_ECB or SGD_SM4_ECB. BJCA's SM2 key agreement shares
 * code 262150 with CMDCrypto.keyAgreement_SM2 (it is the same request): Sm2Commands answers it.
 * BJCA's HMAC with a KEK is HashCommands' HMAC by key index.
 *
 * <p>No served package implements these vendor calls; the stand-in computes them with BouncyCastle
 * in forms of its own, so that the SDK's round trips hold (the bytes are not a real device's):
 * <ul>
 * <li>An encrypted private key is the SDK's private key structure (SM2refPrivateKey 36 bytes,
 * RSArefPrivateKeyLite/Ex), PKCS#7-padded to 16-byte blocks and encrypted under the KEK; a key
 * that does not unpad is SDR_KEYERR. An encrypted symmetric key is the key (16 or 32 bytes)
 * encrypted under the KEK.</li>
 * <li>Signing: SM2 with SGD_SM3 signs SM3(Z || data) with the default ID 1234567812345678, with
 * SGD_SHA256 SHA-256(data), without a hash the data as the value e; RSA is PKCS#1 v1.5 with the
 * DigestInfo of SM3 or SHA-256, without a hash PKCS#1 v1.5 over the data as it is.</li>
 * <li>Decrypting with an encrypted private key: SM2 an SM2refCipher, RSA the raw private key
 * operation (GM/T 0018, one block as long as the modulus).</li>
 * <li>Padding type 1 of the encrypted-key ciphers is PKCS#5 over 16-byte blocks.</li>
 * <li>AML GCM: the device private key (internal SM2 by index, or the one sent) decrypts the
 * client random R from x || y || C3 || C2 (an SM2 cipher without its length field). The PIN key
 * and IV are SM3(R || S): the first 16 bytes the key, the next block-size bytes the IV. The AML
 * mode is the CBC algorithm that encrypted the PIN (258 SM1, 514 SSF33, 1026 AES, 2050 3DES
 * (two-key), 8194 SM4; SM1 and SSF33 as SymmetricCommands computes them); the PIN block is
 * Epin decrypted, kept whole. The answer is SM4-GCM under the symmetric key (internal by index,
 * or the one sent) with the request's IV and AAD over userName || PIN block: responseData the
 * cipher, responseData2 the 16-byte tag.</li>
 * </ul>
 */
final class CaCommands implements Family {
    static final int GENERATE_KEY_PAIR_WITH_KEK = 262177;
    static final int SIGN_WITH_ENC_PRIVATE_KEY = 262178;
    static final int GENERATE_SYM_ENC_KEY = 262179;
    static final int SYM_ENCRYPT_WITH_ENC_KEY = 262180;
    static final int SYM_DECRYPT_WITH_ENC_KEY = 262181;
    static final int DECRYPT_WITH_ENC_PRIVATE_KEY = 262182;
    static final int AML_ENCRYPT_GCM = 458800;

    private static final int FAMILY_MASK = 0x00FF0000;
    private static final int SGD_SM3 = 0x00000001;
    private static final int SGD_SHA256 = 0x00000004;
    private static final int BLOCK = 16;
    private static final BigInteger F4 = BigInteger.valueOf(65537);

    @Override
    public void register(HsmStandIn hsm) {
        hsm.command(GENERATE_KEY_PAIR_WITH_KEK, (request, session) -> {
            int alg = request.readInt();
            int bits = request.readInt();
            int kekIndex = request.readInt();
            int kekAlg = request.readInt();
            byte[] publicKey;
            byte[] privateKey;
            if (alg == RsaCommands.SGD_RSA) {
                RSAPrivateCrtKeyParameters key = RsaCommands.generate(bits, F4, hsm.random());
                publicKey = RsaCommands.encodePublicKey(key);
                privateKey = RsaCommands.encodePrivateKey(key);
            } else if (alg == Sm2Commands.SGD_SM2 && bits == 256) {
                AsymmetricCipherKeyPair pair = Sm2Commands.generate(hsm.random());
                publicKey = Sm2Commands.encodePublicKey(pair.getPublic());
                privateKey = Sm2Commands.encodePrivateKey(pair.getPrivate());
            } else {
                throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "key pair 0x" + Integer.toHexString(alg) + " of " + bits + " bits");
            }
            return Reply.ok(publicKey, SymmetricCommands.encrypt(kekAlg, kek(hsm, kekIndex), null, pad(privateKey)));
        });
        hsm.command(SIGN_WITH_ENC_PRIVATE_KEY, (request, session) -> {
            int signAlg = request.readInt();
            int hashAlg = request.readInt();
            int kekAlg = request.readInt();
            int kekIndex = request.readInt();
            byte[] privateKey = openPrivateKey(hsm, kekAlg, kekIndex, request.readBytes());
            byte[] data = request.readBytes();
            if ((signAlg & FAMILY_MASK) == Sm2Commands.SGD_SM2) {
                return Reply.ok(sm2Sign(hsm, Sm2Commands.decodePrivateKey(privateKey), hashAlg, data));
            }
            if ((signAlg & FAMILY_MASK) == RsaCommands.SGD_RSA) {
                return Reply.ok(rsaSign(RsaCommands.decodePrivateKey(privateKey), hashAlg, data));
            }
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "sign algorithm 0x" + Integer.toHexString(signAlg));
        });
        hsm.command(DECRYPT_WITH_ENC_PRIVATE_KEY, (request, session) -> {
            int kekAlg = request.readInt();
            int kekIndex = request.readInt();
            byte[] privateKey = openPrivateKey(hsm, kekAlg, kekIndex, request.readBytes());
            byte[] data = request.readBytes();
            int alg = request.readInt();
            if ((alg & FAMILY_MASK) == Sm2Commands.SGD_SM2) {
                return Reply.ok(Sm2Commands.decrypt(Sm2Commands.decodePrivateKey(privateKey), data));
            }
            if ((alg & FAMILY_MASK) == RsaCommands.SGD_RSA) {
                return Reply.ok(RsaCommands.raw(RsaCommands.decodePrivateKey(privateKey), data, HsmError.SDR_SKOPERR));
            }
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "decrypt algorithm 0x" + Integer.toHexString(alg));
        });
        hsm.command(GENERATE_SYM_ENC_KEY, (request, session) -> {
            int alg = request.readInt();
            int kekIndex = request.readInt();
            int keyBits = request.readInt();
            if (keyBits != 128 && keyBits != 256) {
                throw new HsmError(HsmError.SDR_INARGERR, "symmetric key of " + keyBits + " bits");
            }
            return Reply.ok(SymmetricCommands.encrypt(alg, kek(hsm, kekIndex), null, hsm.randomBytes(keyBits / 8)));
        });
        hsm.command(SYM_ENCRYPT_WITH_ENC_KEY, (request, session) -> withEncKey(hsm, request, true));
        hsm.command(SYM_DECRYPT_WITH_ENC_KEY, (request, session) -> withEncKey(hsm, request, false));
        hsm.command(AML_ENCRYPT_GCM, (request, session) -> amlEncryptGcm(hsm, request));
    }

    private static byte[] kek(HsmStandIn hsm, int index) throws HsmError {
        return SymmetricCommands.internalKey(hsm, index);
    }

    /** The private key structure from its KEK-encrypted form. */
    private static byte[] openPrivateKey(HsmStandIn hsm, int kekAlg, int kekIndex, byte[] encrypted) throws HsmError {
        if (encrypted.length == 0 || encrypted.length % BLOCK != 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "encrypted private key of " + encrypted.length + " bytes");
        }
        byte[] plain = unpad(SymmetricCommands.decrypt(kekAlg, kek(hsm, kekIndex), null, encrypted));
        if (plain == null) {
            throw new HsmError(HsmError.SDR_KEYERR, "the private key does not open under KEK " + kekIndex);
        }
        return plain;
    }

    private static byte[] sm2Sign(HsmStandIn hsm, ECPrivateKeyParameters key, int hashAlg, byte[] data) throws HsmError {
        switch (hashAlg) {
            case 0:
                return Sm2Commands.sign(key, data, hsm.random());
            case SGD_SHA256:
                return Sm2Commands.sign(key, digest(new SHA256Digest(), data), hsm.random());
            case SGD_SM3:
                SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
                signer.init(true, new ParametersWithRandom(key, hsm.random()));
                signer.update(data, 0, data.length);
                try {
                    return signer.generateSignature();
                } catch (CryptoException e) {
                    throw new HsmError(HsmError.SDR_SKOPERR, "SM2 signature: " + e.getMessage());
                }
            default:
                throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "hash 0x" + Integer.toHexString(hashAlg));
        }
    }

    private static byte[] rsaSign(RSAPrivateCrtKeyParameters key, int hashAlg, byte[] data) throws HsmError {
        try {
            if (hashAlg == 0) {
                PKCS1Encoding encoding = new PKCS1Encoding(new RSABlindedEngine());
                encoding.init(true, key);
                return encoding.processBlock(data, 0, data.length);
            }
            RSADigestSigner signer;
            if (hashAlg == SGD_SM3) {
                signer = new RSADigestSigner(new SM3Digest(), GMObjectIdentifiers.sm3);
            } else if (hashAlg == SGD_SHA256) {
                signer = new RSADigestSigner(new SHA256Digest(), NISTObjectIdentifiers.id_sha256);
            } else {
                throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "hash 0x" + Integer.toHexString(hashAlg));
            }
            signer.init(true, key);
            signer.update(data, 0, data.length);
            return signer.generateSignature();
        } catch (CryptoException | IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_SKOPERR, "RSA signature: " + e.getMessage());
        }
    }

    /** [alg][encKey][paddingType][iv][kekAlg][kekIndex][data]: the cipher with the KEK-encrypted key. */
    private static Reply withEncKey(HsmStandIn hsm, Message request, boolean encrypt) throws HsmError {
        int alg = request.readInt();
        byte[] encKey = request.readBytes();
        int paddingType = request.readInt();
        byte[] iv = request.readBytes();
        int kekAlg = request.readInt();
        int kekIndex = request.readInt();
        byte[] data = request.readBytes();
        if (encKey.length == 0 || encKey.length % BLOCK != 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "encrypted key of " + encKey.length + " bytes");
        }
        byte[] key = SymmetricCommands.decrypt(kekAlg, kek(hsm, kekIndex), null, encKey);
        if (encrypt) {
            return Reply.ok(SymmetricCommands.encrypt(alg, key, iv, paddingType == 1 ? pad(data) : data));
        }
        byte[] plain = SymmetricCommands.decrypt(alg, key, iv, data);
        if (paddingType == 1) {
            plain = unpad(plain);
            if (plain == null) {
                throw new HsmError(HsmError.SDR_SYMOPERR, "the decrypted data has no PKCS#5 padding");
            }
        }
        return Reply.ok(plain);
    }

    /**
     * SwcAmlEncryptGCMRequest: [asymmetricAlg][asymmetricKeyIndex][private key][mode][Epin][Erc][S]
     * [userName][symmetricAlg][symmetricKeyIndex][symmetric key][iv][aad] (see the class comment).
     */
    private static Reply amlEncryptGcm(HsmStandIn hsm, Message request) throws HsmError {
        int asymmetricAlg = request.readInt();
        int asymmetricKeyIndex = request.readInt();
        byte[] external = request.readBytes();
        int mode = request.readInt();
        byte[] encryptedPin = request.readBytes();
        byte[] encryptedRandom = request.readBytes();
        byte[] randomServer = request.readBytes();
        byte[] userName = request.readBytes();
        int symmetricAlg = request.readInt();
        int symmetricKeyIndex = request.readInt();
        byte[] symmetricKey = request.readBytes();
        byte[] iv = request.readBytes();
        byte[] aad = request.readBytes();

        ECPrivateKeyParameters privateKey;
        if (asymmetricKeyIndex > 0) {
            int usage = asymmetricAlg == Sm2Commands.SGD_SM2 ? Sm2Commands.SGD_SM2_ENC : asymmetricAlg;
            privateKey = (ECPrivateKeyParameters) Sm2Commands.internal(hsm.keys(), usage, asymmetricKeyIndex).getPrivate();
        } else {
            privateKey = Sm2Commands.decodePrivateKey(external);
        }
        int head = 3 * Sm2Commands.LEN;
        if (encryptedRandom.length <= head || encryptedRandom.length > head + Sm2Commands.CIPHER_C) {
            throw new HsmError(HsmError.SDR_INARGERR, "client random cipher of " + encryptedRandom.length + " bytes");
        }
        byte[] cipher = new byte[Sm2Commands.CIPHER_SIZE];
        System.arraycopy(encryptedRandom, 0, cipher, 0, head);
        System.arraycopy(Reply.le(encryptedRandom.length - head), 0, cipher, head, 4);
        System.arraycopy(encryptedRandom, head, cipher, head + 4, encryptedRandom.length - head);
        byte[] randomClient = Sm2Commands.decrypt(privateKey, cipher);

        int block = mode == 2050 ? 8 : 16;
        int pinAlg;
        switch (mode) {
            case 258: pinAlg = SymmetricCommands.SM1 | SymmetricCommands.CBC; break;
            case 514: pinAlg = SymmetricCommands.SSF33 | SymmetricCommands.CBC; break;
            case 1026: pinAlg = SymmetricCommands.AES | SymmetricCommands.CBC; break;
            case 2050: pinAlg = SymmetricCommands.TRIPLE_DES | SymmetricCommands.CBC; break;
            case 8194: pinAlg = SymmetricCommands.SM4 | SymmetricCommands.CBC; break;
            default: throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "AML mode " + mode);
        }
        byte[] pinSecret = digest(new SM3Digest(), concatenate(randomClient, randomServer));
        byte[] pinBlock = SymmetricCommands.decrypt(pinAlg, Arrays.copyOf(pinSecret, 16),
                Arrays.copyOfRange(pinSecret, 16, 16 + block), encryptedPin);

        byte[] key = symmetricKeyIndex > 0 ? SymmetricCommands.internalKey(hsm, symmetricKeyIndex) : symmetricKey;
        byte[][] out = SymmetricCommands.encryptAdditional(symmetricAlg, key, iv, aad, concatenate(userName, pinBlock));
        return Reply.ok(out[0], out[1]);
    }

    // ------------------------------------------------------------ helpers

    static byte[] digest(Digest digest, byte[] data) {
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /** PKCS#5/#7 padding to 16-byte blocks. */
    static byte[] pad(byte[] data) {
        int padding = BLOCK - data.length % BLOCK;
        byte[] out = Arrays.copyOf(data, data.length + padding);
        Arrays.fill(out, data.length, out.length, (byte) padding);
        return out;
    }

    /** The data without its PKCS#5/#7 padding, or null when the padding is not valid. */
    static byte[] unpad(byte[] data) {
        int padding = data.length == 0 ? 0 : data[data.length - 1] & 0xFF;
        if (padding < 1 || padding > BLOCK || padding > data.length) {
            return null;
        }
        for (int i = data.length - padding; i < data.length; i++) {
            if ((data[i] & 0xFF) != padding) {
                return null;
            }
        }
        return Arrays.copyOf(data, data.length - padding);
    }

}
