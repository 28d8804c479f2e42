package hsmstub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

/**
 * The stand-in's SM2 (curve sm2p256v1, SM3), computed with BouncyCastle: export the public key of
 * an internal pair, generate internal and external pairs, encrypt/decrypt and sign/verify with
 * internal (by index) or external (passed in) keys, import a pair in clear or in a digital
 * envelope, key agreement (GB/T 32918.3, SM2KeyExchange), and the point and scalar arithmetic of
 * SM2MultAdd / SM2MultAdd2 / SM2ModMultAdd.
 *
 * <p>Internal pairs live in the key store as {@link AsymmetricCipherKeyPair} under "SM2/sign" and
 * "SM2/enc"; indexes 1..PRELOADED_KEYS hold both from the start. The SDK names them by index and
 * usage (SGD_SM2_SIGN 0x00020100, SGD_SM2_ENC 0x00020400) for export, encrypt, decrypt, sign and
 * verify; by device slot with SGD_SM2 for generate and import, where slot 2k-1 is the signing pair
 * of index k and slot 2k its encryption pair.
 *
 * <p>Structures (gb.struct.key.sm2), ints little-endian, numbers big-endian: SM2refPublicKey
 * bits, x[32], y[32]; SM2refPrivateKey bits, D[32]; SM2refSignature r[32], s[32]; SM2refCipher
 * x[32], y[32], M[32] (the SM3 value C3), L, C[136] (C2, L bytes of it used).
 *
 * <p>Where the stand-in chooses for itself:
 * <ul>
 * <li>Sign and verify take the 32 bytes the SDK sends as the value e of GB/T 32918.2 (the SDK
 * hashes with Z before, through its SM3 calls): the signature is computed over e directly.</li>
 * <li>The enveloped key pair is GM/T 0018's ENVELOPEDKEYBLOB in the SDK's 32-byte structures:
 * ulAsymmAlgID, ulSymmAlgID (SM4-ECB: 0x00002001 of the SDK, or 0x00000401 of GM/T 0006),
 * ECCCipherBlob (SM2refCipher of the 16-byte SM4 key, under the internal pair that the request's
 * key index and encAlg name), PubKey (SM2refPublicKey), cbEncryptedPriKey (D, 32 bytes or
 * right-aligned in 64, SM4-ECB encrypted). It is stored under the request's key index and type.</li>
 * <li>Key agreement uses the internal encryption pair of the key index as the static key, as
 * GM/T 0018's agreement does; the answer is the agreed key of keyBits bits.</li>
 * <li>MultAdd answers e*A + B, e being the private key passed in or, for a key index above 0, the
 * internal signing key of that index; without e it answers A + B, without B e*A. MultAdd2
 * answers e1*A1 + e2*A2 + B over the pairs and B that are present. ModMultAdd answers
 * k*a + b mod n (k absent: 1, b absent: 0), as an SM2refPrivateKey.</li>
 * </ul>
 *
 * <p>Export public key, key pair generation and import are command codes that every asymmetric
 * family shares: this family answers SM2 and null for the others (the stand-in asks the next family).
 */
final class Sm2Commands implements Family {
    static final int SGD_SM2 = 0x00020000;
    static final int SGD_SM2_SIGN = 0x00020100;
    static final int SGD_SM2_ENC = 0x00020400;
    static final int SGD_SM4_ECB = 0x00002001;
    static final int GM_SM4_ECB = 0x00000401;
    static final String SIGN = "SM2/sign";
    static final String ENC = "SM2/enc";

    static final int LEN = 32;
    static final int PUBLIC_KEY_SIZE = 4 + 2 * LEN;
    static final int PRIVATE_KEY_SIZE = 4 + LEN;
    static final int SIGNATURE_SIZE = 2 * LEN;
    static final int CIPHER_C = 136;
    static final int CIPHER_SIZE = 3 * LEN + 4 + CIPHER_C;

    static final ECDomainParameters DOMAIN = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    private static final int EXPORT_PUBLIC_KEY = 262145;
    private static final int GENERATE_EXTERNAL_PAIR = 262146;
    private static final int KEY_AGREEMENT = 262150;
    private static final int GENERATE_INTERNAL_PAIR = 262158;
    private static final int IMPORT_KEY_PAIR = 262159;
    private static final int SYNC_IMPORT_KEY_PAIR = 524389;
    private static final int MULT_ADD = 262167;
    private static final int MOD_MULT_ADD = 262168;
    private static final int MULT_ADD2 = 262176;
    private static final int SIGN_CODE = 524291;
    private static final int VERIFY_CODE = 524292;
    private static final int ENCRYPT_CODE = 524293;
    private static final int DECRYPT_CODE = 524294;
    private static final int IMPORT_ENVELOPED_PAIR = 524300;

    @Override
    public void register(HsmStandIn hsm) throws Exception {
        KeyStore keys = hsm.keys();
        SecureRandom random = hsm.random();
        for (int index = 1; index <= HsmStandIn.PRELOADED_KEYS; index++) {
            keys.put(SIGN, index, generate(random));
            keys.put(ENC, index, generate(random));
        }

        hsm.command(EXPORT_PUBLIC_KEY, (request, session) -> {
            int index = request.readInt();
            int usage = request.readInt();
            if (kind(usage) == null) {
                return null;
            }
            return Reply.ok(encodePublicKey(internal(keys, usage, index).getPublic()));
        });
        hsm.command(GENERATE_EXTERNAL_PAIR, (request, session) -> {
            int algorithm = request.readInt();
            if (algorithm != SGD_SM2) {
                return null;
            }
            bits(request.readInt());
            AsymmetricCipherKeyPair pair = generate(random);
            return Reply.ok(encodePublicKey(pair.getPublic()), encodePrivateKey(pair.getPrivate()));
        });
        hsm.command(GENERATE_INTERNAL_PAIR, (request, session) -> {
            int algorithm = request.readInt();
            if (algorithm != SGD_SM2) {
                return null;
            }
            bits(request.readInt());
            int slot = request.readInt();
            keys.put(slotKind(slot), slotIndex(slot), generate(random));
            return Reply.ok();
        });
        hsm.command(IMPORT_KEY_PAIR, (request, session) -> {
            int algorithm = request.readInt();
            if (algorithm != SGD_SM2) {
                return null;
            }
            bits(request.readInt());
            int slot = request.readInt();
            ECPublicKeyParameters publicKey = decodePublicKey(request.readBytes());
            keys.put(slotKind(slot), slotIndex(slot), pair(publicKey, decodePrivateKey(request.readBytes())));
            return Reply.ok();
        });
        hsm.command(SYNC_IMPORT_KEY_PAIR, (request, session) -> {
            String kind = kind(request.readInt());
            if (kind == null) {
                return null;
            }
            request.readInt(); // key size
            int index = request.readInt();
            ECPublicKeyParameters publicKey = decodePublicKey(request.readBytes());
            keys.put(kind, index, pair(publicKey, decodePrivateKey(request.readBytes())));
            return Reply.ok(RsaCommands.syncResult(0));
        });
        hsm.command(IMPORT_ENVELOPED_PAIR, (request, session) -> {
            int encAlg = request.readInt();
            int protectingIndex = request.readInt();
            int keyType = request.readInt();
            int index = request.readInt();
            String kind = keyType == 1 ? SIGN : keyType == 2 ? ENC : null;
            if (kind == null) {
                throw new HsmError(HsmError.SDR_INARGERR, "SM2 key type " + keyType);
            }
            ECPrivateKeyParameters protecting = (ECPrivateKeyParameters) internal(keys, encAlg, protectingIndex).getPrivate();
            keys.put(kind, index, openEnvelope(protecting, request.readBytes()));
            return Reply.ok();
        });

        hsm.command(ENCRYPT_CODE, (request, session) -> {
            ECPublicKeyParameters key = publicKey(keys, request);
            return Reply.ok(encrypt(key, request.readBytes(), random));
        });
        hsm.command(DECRYPT_CODE, (request, session) -> {
            ECPrivateKeyParameters key = privateKey(keys, request);
            return Reply.ok(decrypt(key, request.readBytes()));
        });
        hsm.command(SIGN_CODE, (request, session) -> {
            ECPrivateKeyParameters key = privateKey(keys, request);
            return Reply.ok(sign(key, request.readBytes(), random));
        });
        hsm.command(VERIFY_CODE, (request, session) -> {
            ECPublicKeyParameters key = publicKey(keys, request);
            if (!verify(key, request.readBytes(), request.readBytes())) {
                throw new HsmError(HsmError.SDR_SM2_VERIFYERR, "SM2 signature does not verify");
            }
            return Reply.okInt(0);
        });

        hsm.command(KEY_AGREEMENT, (request, session) -> {
            boolean initiator = request.readInt() == 0;
            int index = request.readInt();
            int keyBits = request.readInt();
            if (keyBits < 1) {
                throw new HsmError(HsmError.SDR_INARGERR, "agreed key of " + keyBits + " bits");
            }
            decodePublicKey(request.readBytes()); // own temporary public key: the private key gives it
            ECPrivateKeyParameters ownTemporary = decodePrivateKey(request.readBytes());
            ECPublicKeyParameters otherKey = decodePublicKey(request.readBytes());
            ECPublicKeyParameters otherTemporary = decodePublicKey(request.readBytes());
            byte[] ownId = request.readBytes();
            byte[] otherId = request.readBytes();
            ECPrivateKeyParameters own = (ECPrivateKeyParameters) internal(keys, SGD_SM2_ENC, index).getPrivate();
            SM2KeyExchange exchange = new SM2KeyExchange();
            exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(initiator, own, ownTemporary), ownId));
            return Reply.ok(exchange.calculateKey(keyBits,
                    new ParametersWithID(new SM2KeyExchangePublicParameters(otherKey, otherTemporary), otherId)));
        });

        hsm.command(MULT_ADD, (request, session) -> {
            int index = request.readInt();
            byte[] e = request.readBytes();
            ECPoint a = decodePublicKey(request.readBytes()).getQ();
            byte[] b = request.readBytes();
            BigInteger scalar = null;
            if (index > 0) {
                scalar = ((ECPrivateKeyParameters) internal(keys, SGD_SM2_SIGN, index).getPrivate()).getD();
            } else if (e.length > 0) {
                scalar = decodePrivateKey(e).getD();
            }
            ECPoint sum = scalar == null ? a : a.multiply(scalar);
            if (b.length > 0) {
                sum = sum.add(decodePublicKey(b).getQ());
            } else if (scalar == null) {
                throw new HsmError(HsmError.SDR_INARGERR, "SM2 MultAdd without a scalar and without B");
            }
            return Reply.ok(encodePoint(sum));
        });
        hsm.command(MULT_ADD2, (request, session) -> {
            ECPoint sum = DOMAIN.getCurve().getInfinity();
            for (int pair = 0; pair < 2; pair++) {
                byte[] e = request.readBytes();
                byte[] a = request.readBytes();
                if (e.length > 0 && a.length > 0) {
                    sum = sum.add(decodePublicKey(a).getQ().multiply(decodePrivateKey(e).getD()));
                }
            }
            byte[] b = request.readBytes();
            if (b.length > 0) {
                sum = sum.add(decodePublicKey(b).getQ());
            }
            return Reply.ok(encodePoint(sum));
        });
        hsm.command(MOD_MULT_ADD, (request, session) -> {
            byte[] k = request.readBytes();
            byte[] a = request.readBytes();
            byte[] b = request.readBytes();
            if (a.length == 0) {
                throw new HsmError(HsmError.SDR_INARGERR, "SM2 ModMultAdd without a");
            }
            BigInteger n = DOMAIN.getN();
            BigInteger result = decodePrivateKey(a).getD();
            if (k.length > 0) {
                result = result.multiply(decodePrivateKey(k).getD());
            }
            if (b.length > 0) {
                result = result.add(decodePrivateKey(b).getD());
            }
            return Reply.ok(encodeScalar(result.mod(n)));
        });
    }

    // ------------------------------------------------------------ keys

    static AsymmetricCipherKeyPair generate(SecureRandom random) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, random));
        return generator.generateKeyPair();
    }

    /** The store kind of an SM2 key usage (SGD_SM2_SIGN / SGD_SM2_ENC); null for other usages. */
    static String kind(int usage) {
        return usage == SGD_SM2_SIGN ? SIGN : usage == SGD_SM2_ENC ? ENC : null;
    }

    /** The internal pair of the usage and index, or SDR_KEYNOTEXIST. */
    static AsymmetricCipherKeyPair internal(KeyStore keys, int usage, int index) throws HsmError {
        String kind = kind(usage);
        if (kind == null) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "SM2 key usage 0x" + Integer.toHexString(usage));
        }
        return keys.get(kind, index);
    }

    /** Device slot 2k-1 holds the signing pair of index k, slot 2k the encryption pair. */
    static String slotKind(int slot) {
        return slot % 2 == 1 ? SIGN : ENC;
    }

    static int slotIndex(int slot) {
        return (slot + 1) / 2;
    }

    /** A pair of the two halves, refused with SDR_KEYERR when the public key is not the private key's. */
    static AsymmetricCipherKeyPair pair(ECPublicKeyParameters publicKey, ECPrivateKeyParameters privateKey) throws HsmError {
        if (!DOMAIN.getG().multiply(privateKey.getD()).equals(publicKey.getQ())) {
            throw new HsmError(HsmError.SDR_KEYERR, "the SM2 public key does not match the private key");
        }
        return new AsymmetricCipherKeyPair(publicKey, privateKey);
    }

    private static void bits(int bits) throws HsmError {
        if (bits != 256) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM2 key size " + bits);
        }
    }

    /** [key index][key usage][reserved][external public key or empty]: the key the request names. */
    private static ECPublicKeyParameters publicKey(KeyStore keys, Message request) throws HsmError {
        int index = request.readInt();
        int usage = request.readInt();
        request.readInt(); // reserved
        byte[] external = request.readBytes();
        return external.length > 0 ? decodePublicKey(external) : (ECPublicKeyParameters) internal(keys, usage, index).getPublic();
    }

    /** [key index][key usage][reserved][external private key or empty]: the key the request names. */
    private static ECPrivateKeyParameters privateKey(KeyStore keys, Message request) throws HsmError {
        int index = request.readInt();
        int usage = request.readInt();
        request.readInt(); // reserved
        byte[] external = request.readBytes();
        return external.length > 0 ? decodePrivateKey(external) : (ECPrivateKeyParameters) internal(keys, usage, index).getPrivate();
    }

    // ------------------------------------------------------------ structures

    /** SM2refPublicKey: bits, x[32], y[32]. */
    static byte[] encodePublicKey(AsymmetricKeyParameter publicKey) {
        return encodePoint(((ECPublicKeyParameters) publicKey).getQ());
    }

    static byte[] encodePoint(ECPoint point) {
        ECPoint affine = point.normalize();
        if (affine.isInfinity()) {
            return ByteBuffer.allocate(PUBLIC_KEY_SIZE).order(ByteOrder.LITTLE_ENDIAN).putInt(256).array();
        }
        return ByteBuffer.allocate(PUBLIC_KEY_SIZE).order(ByteOrder.LITTLE_ENDIAN).putInt(256)
                .put(BigIntegers.asUnsignedByteArray(LEN, affine.getAffineXCoord().toBigInteger()))
                .put(BigIntegers.asUnsignedByteArray(LEN, affine.getAffineYCoord().toBigInteger()))
                .array();
    }

    static ECPublicKeyParameters decodePublicKey(byte[] encoded) throws HsmError {
        if (encoded.length != PUBLIC_KEY_SIZE) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM2 public key of " + encoded.length + " bytes");
        }
        try {
            ECPoint point = DOMAIN.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 4, 4 + LEN)),
                    new BigInteger(1, Arrays.copyOfRange(encoded, 4 + LEN, PUBLIC_KEY_SIZE)));
            return new ECPublicKeyParameters(DOMAIN.validatePublicPoint(point), DOMAIN);
        } catch (IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_KEYERR, "SM2 public key: " + e.getMessage());
        }
    }

    /** SM2refPrivateKey: bits, D[32]. */
    static byte[] encodePrivateKey(AsymmetricKeyParameter privateKey) {
        return encodeScalar(((ECPrivateKeyParameters) privateKey).getD());
    }

    static byte[] encodeScalar(BigInteger value) {
        return ByteBuffer.allocate(PRIVATE_KEY_SIZE).order(ByteOrder.LITTLE_ENDIAN).putInt(256)
                .put(BigIntegers.asUnsignedByteArray(LEN, value)).array();
    }

    static ECPrivateKeyParameters decodePrivateKey(byte[] encoded) throws HsmError {
        if (encoded.length != PRIVATE_KEY_SIZE) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM2 private key of " + encoded.length + " bytes");
        }
        return scalarKey(new BigInteger(1, Arrays.copyOfRange(encoded, 4, PRIVATE_KEY_SIZE)));
    }

    private static ECPrivateKeyParameters scalarKey(BigInteger d) throws HsmError {
        if (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0) {
            throw new HsmError(HsmError.SDR_KEYERR, "SM2 private key out of range");
        }
        return new ECPrivateKeyParameters(d, DOMAIN);
    }

    /** BouncyCastle's C1C3C2 (04 || x || y || C3 || C2) to SM2refCipher: x[32] y[32] M[32] L C[136]. */
    static byte[] encodeCipher(byte[] c1c3c2) {
        int length = c1c3c2.length - 1 - 3 * LEN;
        return ByteBuffer.allocate(CIPHER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .put(c1c3c2, 1, 3 * LEN)
                .putInt(length)
                .put(c1c3c2, 1 + 3 * LEN, length)
                .array();
    }

    /** SM2refCipher to BouncyCastle's C1C3C2. */
    static byte[] decodeCipher(byte[] cipher) throws HsmError {
        if (cipher.length != CIPHER_SIZE) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM2 cipher of " + cipher.length + " bytes");
        }
        int length = ByteBuffer.wrap(cipher, 3 * LEN, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < 1 || length > CIPHER_C) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM2 cipher length " + length);
        }
        byte[] out = new byte[1 + 3 * LEN + length];
        out[0] = 0x04;
        System.arraycopy(cipher, 0, out, 1, 3 * LEN);
        System.arraycopy(cipher, 3 * LEN + 4, out, 1 + 3 * LEN, length);
        return out;
    }

    // ------------------------------------------------------------ operations

    /** SM2 encryption (C1C3C2) of up to 136 bytes, as an SM2refCipher. */
    static byte[] encrypt(ECPublicKeyParameters key, byte[] data, SecureRandom random) throws HsmError {
        if (data.length < 1 || data.length > CIPHER_C) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM2 encryption of " + data.length + " bytes");
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(key, random));
        try {
            return encodeCipher(engine.processBlock(data, 0, data.length));
        } catch (InvalidCipherTextException e) {
            throw new HsmError(HsmError.SDR_PKOPERR, "SM2 encryption: " + e.getMessage());
        }
    }

    /** SM2 decryption of an SM2refCipher; SDR_SKOPERR when C3 does not match. */
    static byte[] decrypt(ECPrivateKeyParameters key, byte[] cipher) throws HsmError {
        byte[] c1c3c2 = decodeCipher(cipher);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, key);
        try {
            return engine.processBlock(c1c3c2, 0, c1c3c2.length);
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_SKOPERR, "SM2 decryption: " + e.getMessage());
        }
    }

    /** SM2 signature (GB/T 32918.2) of the value e, as an SM2refSignature r[32] s[32]. */
    static byte[] sign(ECPrivateKeyParameters key, byte[] e, SecureRandom random) {
        BigInteger n = DOMAIN.getN();
        BigInteger d = key.getD();
        BigInteger value = new BigInteger(1, e);
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger x1 = multiplier.multiply(DOMAIN.getG(), k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = value.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = BigIntegers.modOddInverse(n, d.add(BigInteger.ONE)).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return ByteBuffer.allocate(SIGNATURE_SIZE)
                        .put(BigIntegers.asUnsignedByteArray(LEN, r))
                        .put(BigIntegers.asUnsignedByteArray(LEN, s))
                        .array();
            }
        }
    }

    /** Whether the SM2refSignature holds for the value e under the key. */
    static boolean verify(ECPublicKeyParameters key, byte[] e, byte[] signature) throws HsmError {
        if (signature.length != SIGNATURE_SIZE) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM2 signature of " + signature.length + " bytes");
        }
        BigInteger n = DOMAIN.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, LEN));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, LEN, SIGNATURE_SIZE));
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(DOMAIN.getG(), s, key.getQ(), t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        return new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /**
     * Opens an ENVELOPEDKEYBLOB (see the class comment): the SM4 key under the protecting private
     * key, then the private key under the SM4 key; the pair it holds.
     */
    static AsymmetricCipherKeyPair openEnvelope(ECPrivateKeyParameters protecting, byte[] blob) throws HsmError {
        int head = 8 + CIPHER_SIZE + PUBLIC_KEY_SIZE;
        int rest = blob.length - head;
        if (rest != LEN && rest != 2 * LEN) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM2 enveloped key pair of " + blob.length + " bytes");
        }
        int symmetric = ByteBuffer.wrap(blob, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (symmetric != SGD_SM4_ECB && symmetric != GM_SM4_ECB) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "envelope algorithm 0x" + Integer.toHexString(symmetric));
        }
        byte[] key = decrypt(protecting, Arrays.copyOfRange(blob, 8, 8 + CIPHER_SIZE));
        if (key.length != 16) {
            throw new HsmError(HsmError.SDR_KEYERR, "SM4 envelope key of " + key.length + " bytes");
        }
        ECPublicKeyParameters publicKey = decodePublicKey(Arrays.copyOfRange(blob, 8 + CIPHER_SIZE, head));
        byte[] d = Arrays.copyOfRange(blob, head, blob.length);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(false, new KeyParameter(key));
        for (int off = 0; off < d.length; off += 16) {
            sm4.processBlock(d, off, d, off);
        }
        return pair(publicKey, scalarKey(new BigInteger(1, d)));
    }
}
