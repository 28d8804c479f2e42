package hsmstub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import static org.bouncycastle.util.Arrays.concatenate;

/**
 * The stand-in's SM9: master key pairs (internal by index and external), master public key and
 * pairG export, user keys from an internal or external master key, user key import, sign/verify
 * and encrypt/decrypt.
 *
 * <p>NOT SM9: no served package implements SM9's bilinear pairing, so the stand-in computes
 * consistent keyed results with served primitives (SM3, SM4, the SM2 curve of BouncyCastle) in
 * the byte layouts of the SDK's SM9ref structures. What holds: a user key made from a master key
 * signs what that master public key verifies for the same user id and hid, and what is encrypted
 * to a user id under a master public key decrypts with that user's key; another id, changed data
 * or a changed signature/cipher fail. What does not hold: identity-based security (a user key and
 * its id give away the master secret), and the values are not those of GM/T 0044.
 * <ul>
 * <li>Master secret s in [1, n-1] of the SM2 curve; master public point Ppub = s*G.</li>
 * <li>H1(id, hid) = SM3(0x01 || id || hid) mod (n-1) + 1; the user key is the scalar
 * d = s + H1 mod n, whose point Q = Ppub + H1*G anyone can compute from Ppub, id and hid.</li>
 * <li>pairG (SM9's g) is an SM3-KDF expansion of Ppub: 1536 bytes for sign, 384 for enc (the
 * lengths the SDK checks); a pairG sent with a request must be the one of the master public key
 * sent.</li>
 * <li>Sign: k random, w = k*G, h = SM3(0x02 || data || w || Ppub) mod n, l = k - h*d mod n.
 * Verify: w' = l*G + h*Q, h == SM3(0x02 || data || w' || Ppub) mod n.</li>
 * <li>Encrypt: r random, C1 = r*G, K1 || K2 = KDF(C1 || r*Q || id); encMode 0: C2 = data xor K1,
 * encMode 1: C2 = SM4-CBC(K1, zero IV, PKCS#7 padding); C3 = SM3(C2 || K2). Decrypt takes d*C1
 * for r*Q.</li>
 * </ul>
 * Layouts (ints little-endian, numbers 32 bytes big-endian): sign master public key
 * [bits][xa][xb][ya][yb] with Ppub in (xa, ya) and xb, yb zero (one curve, no Fp2 halves); enc
 * master public key [bits][x][y] = Ppub; master private key [bits][s]; sign user key [bits][x][y]
 * with d in x and y zero; enc user key [bits][xa][xb][ya][yb] with d in xa and the rest zero;
 * signature [h][x][y] with l in x and y zero; cipher (as sent) [C1 x][C1 y][C3][C2].
 * Internal master keys are the kinds "SM9/sign" and "SM9/enc" (indexes 1..PRELOADED_KEYS from the
 * start), imported user keys the kinds "SM9/sign/user" and "SM9/enc/user".
 */
final class Sm9Commands implements Family {
    static final int SGD_SM9_SIGN = 1048832;
    static final int SGD_SM9_ENC = 1050624;

    private static final int GENERATE_MASTER = 327691;
    private static final int EXPORT_MASTER_PUBLIC = 327692;
    private static final int EXPORT_PAIRG = 327693;
    private static final int IMPORT_USER = 327694;
    private static final int GENERATE_USER = 327684;
    private static final int SIGN = 327685;
    private static final int VERIFY = 327686;
    private static final int ENCRYPT = 327687;
    private static final int DECRYPT = 327688;

    private static final int BITS = 256;
    private static final int SIGN_PAIRG_LENGTH = 1536;
    private static final int ENC_PAIRG_LENGTH = 384;
    /** SM9refCipher holds at most 1024 bytes of C2. */
    private static final int MAX_CIPHER = 1024;

    static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final BigInteger N = CURVE.getN();

    @Override
    public void register(HsmStandIn hsm) throws HsmError {
        for (int index = 1; index <= HsmStandIn.PRELOADED_KEYS; index++) {
            hsm.keys().put("SM9/sign", index, randomScalar(hsm));
            hsm.keys().put("SM9/enc", index, randomScalar(hsm));
        }
        hsm.command(GENERATE_MASTER, (request, session) -> {
            int alg = request.readInt();
            kind(alg);
            int bits = request.readInt();
            if (bits != BITS) {
                throw new HsmError(HsmError.SDR_INARGERR, "SM9 key bits " + bits);
            }
            BigInteger s = randomScalar(hsm);
            return Reply.ok(encodeMasterPublicKey(alg, publicPoint(s)), encodeScalarKey(s, 1), pairG(alg, publicPoint(s)));
        });
        hsm.command(EXPORT_MASTER_PUBLIC, (request, session) -> {
            int index = request.readInt();
            int alg = request.readInt();
            BigInteger s = hsm.keys().get(kind(alg), index);
            return Reply.ok(encodeMasterPublicKey(alg, publicPoint(s)));
        });
        hsm.command(EXPORT_PAIRG, (request, session) -> {
            int index = request.readInt();
            int alg = request.readInt();
            BigInteger s = hsm.keys().get(kind(alg), index);
            return Reply.ok(pairG(alg, publicPoint(s)));
        });
        hsm.command(GENERATE_USER, (request, session) -> {
            int alg = request.readInt();
            int masterIndex = request.readInt();
            byte hid = request.readRaw(1)[0];
            byte[] userId = request.readBytes();
            byte[] masterKey = request.readBytes();
            BigInteger s = masterIndex == 0 ? decodeScalarKey(masterKey, 1) : hsm.keys().get(kind(alg), masterIndex);
            BigInteger d = s.add(h1(userId(userId), hid)).mod(N);
            if (d.signum() == 0) {
                throw new HsmError(HsmError.SDR_KEYERR, "the SM9 master key gives a zero user key for this id");
            }
            return Reply.ok(encodeScalarKey(d, userKeyWords(alg)));
        });
        hsm.command(IMPORT_USER, (request, session) -> {
            int alg = request.readInt();
            int index = request.readInt();
            BigInteger d = decodeScalarKey(request.readBytes(), userKeyWords(alg));
            hsm.keys().put(kind(alg) + "/user", index, d);
            return Reply.ok();
        });
        hsm.command(SIGN, (request, session) -> {
            int index = request.readInt();
            BigInteger d = index == 0 ? decodeScalarKey(request.readBytes(), 2) : hsm.keys().get("SM9/sign/user", index);
            ECPoint ppub = decodeMasterPublicKey(SGD_SM9_SIGN, request.readBytes());
            checkPairG(SGD_SM9_SIGN, ppub, request.readBytes());
            return Reply.ok(sign(hsm, d, ppub, request.readBytes()));
        });
        hsm.command(VERIFY, (request, session) -> {
            byte hid = request.readRaw(1)[0];
            byte[] userId = userId(request.readBytes());
            ECPoint ppub = decodeMasterPublicKey(SGD_SM9_SIGN, request.readBytes());
            checkPairG(SGD_SM9_SIGN, ppub, request.readBytes());
            byte[] data = request.readBytes();
            if (!verify(userPoint(ppub, userId, hid), ppub, data, request.readBytes())) {
                throw new HsmError(HsmError.SDR_SM9_VERIFYERR, "SM9 signature does not verify");
            }
            return Reply.ok();
        });
        hsm.command(ENCRYPT, (request, session) -> {
            byte hid = request.readRaw(1)[0];
            byte[] userId = userId(request.readBytes());
            ECPoint ppub = decodeMasterPublicKey(SGD_SM9_ENC, request.readBytes());
            checkPairG(SGD_SM9_ENC, ppub, request.readBytes());
            byte[] data = request.readBytes();
            return Reply.ok(encrypt(hsm, userPoint(ppub, userId, hid), userId, data, request.readInt()));
        });
        hsm.command(DECRYPT, (request, session) -> {
            byte[] userId = userId(request.readBytes());
            int index = request.readInt();
            BigInteger d = index == 0 ? decodeScalarKey(request.readBytes(), 4) : hsm.keys().get("SM9/enc/user", index);
            byte[] cipher = request.readBytes();
            return Reply.ok(decrypt(d, userId, cipher, request.readInt()));
        });
    }

    /** The key store kind of an SM9 algorithm id: "SM9/sign" or "SM9/enc". */
    private static String kind(int alg) throws HsmError {
        switch (alg) {
            case SGD_SM9_SIGN: return "SM9/sign";
            case SGD_SM9_ENC: return "SM9/enc";
            default: throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "SM9 algorithm " + alg);
        }
    }

    /** A sign user key has 2 numbers (x, y), an enc user key 4 (xa, xb, ya, yb). */
    private static int userKeyWords(int alg) throws HsmError {
        return kind(alg).equals("SM9/sign") ? 2 : 4;
    }

    private static byte[] userId(byte[] userId) throws HsmError {
        if (userId.length == 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "empty SM9 user id");
        }
        return userId;
    }

    private static BigInteger randomScalar(HsmStandIn hsm) {
        return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), hsm.random());
    }

    private static ECPoint publicPoint(BigInteger scalar) {
        return CURVE.getG().multiply(scalar).normalize();
    }

    /** Q = Ppub + H1(id, hid)*G: the point of the user key d = s + H1. */
    private static ECPoint userPoint(ECPoint ppub, byte[] userId, byte hid) {
        return ppub.add(CURVE.getG().multiply(h1(userId, hid))).normalize();
    }

    static BigInteger h1(byte[] userId, byte hid) {
        byte[] digest = sm3(new byte[] {1}, userId, new byte[] {hid});
        return new BigInteger(1, digest).mod(N.subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    /** The SM9ref master public key: sign [bits][xa][xb][ya][yb] (Ppub in xa, ya), enc [bits][x][y]. */
    static byte[] encodeMasterPublicKey(int alg, ECPoint ppub) throws HsmError {
        byte[] x = number(ppub.getAffineXCoord().toBigInteger());
        byte[] y = number(ppub.getAffineYCoord().toBigInteger());
        boolean sign = kind(alg).equals("SM9/sign");
        ByteBuffer key = ByteBuffer.allocate(sign ? 132 : 68).order(ByteOrder.LITTLE_ENDIAN);
        key.putInt(BITS);
        if (sign) {
            key.put(x).put(new byte[32]).put(y).put(new byte[32]);
        } else {
            key.put(x).put(y);
        }
        return key.array();
    }

    static ECPoint decodeMasterPublicKey(int alg, byte[] key) throws HsmError {
        boolean sign = kind(alg).equals("SM9/sign");
        if (key.length != (sign ? 132 : 68)) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM9 master public key of " + key.length + " bytes");
        }
        int yOffset = sign ? 68 : 36;
        try {
            return CURVE.getCurve().validatePoint(new BigInteger(1, Arrays.copyOfRange(key, 4, 36)),
                    new BigInteger(1, Arrays.copyOfRange(key, yOffset, yOffset + 32)));
        } catch (IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM9 master public key is not on the curve");
        }
    }

    /** [bits][scalar][zeros]: a master private key (words 1) or a user key (2 or 4 numbers). */
    static byte[] encodeScalarKey(BigInteger scalar, int words) {
        ByteBuffer key = ByteBuffer.allocate(4 + 32 * words).order(ByteOrder.LITTLE_ENDIAN);
        key.putInt(BITS).put(number(scalar));
        return key.array();
    }

    static BigInteger decodeScalarKey(byte[] key, int words) throws HsmError {
        if (key.length != 4 + 32 * words) {
            throw new HsmError(HsmError.SDR_KEYERR, "SM9 private key of " + key.length + " bytes");
        }
        BigInteger scalar = new BigInteger(1, Arrays.copyOfRange(key, 4, 36));
        if (scalar.signum() == 0 || scalar.compareTo(N) >= 0) {
            throw new HsmError(HsmError.SDR_KEYERR, "SM9 private key out of range");
        }
        return scalar;
    }

    /** The pairG of a master public key: an SM3-KDF expansion of Ppub. */
    static byte[] pairG(int alg, ECPoint ppub) throws HsmError {
        boolean sign = kind(alg).equals("SM9/sign");
        byte[] tag = (sign ? "SM9 pairG sign" : "SM9 pairG enc").getBytes(StandardCharsets.US_ASCII);
        return kdf(sign ? SIGN_PAIRG_LENGTH : ENC_PAIRG_LENGTH, tag, point(ppub));
    }

    private static void checkPairG(int alg, ECPoint ppub, byte[] pairG) throws HsmError {
        if (pairG.length > 0 && !MessageDigest.isEqual(pairG, pairG(alg, ppub))) {
            throw new HsmError(HsmError.SDR_INARGERR, "pairG does not belong to the SM9 master public key");
        }
    }

    /** SM9refSignature [h][x][y]: h, l in x, y zero. */
    private static byte[] sign(HsmStandIn hsm, BigInteger d, ECPoint ppub, byte[] data) {
        while (true) {
            BigInteger k = randomScalar(hsm);
            BigInteger h = h2(data, publicPoint(k), ppub);
            BigInteger l = k.subtract(h.multiply(d)).mod(N);
            if (l.signum() != 0) {
                return ByteBuffer.allocate(96).put(number(h)).put(number(l)).array();
            }
        }
    }

    private static boolean verify(ECPoint q, ECPoint ppub, byte[] data, byte[] signature) {
        if (signature.length != 96) {
            return false;
        }
        BigInteger h = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        BigInteger l = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        if (h.signum() == 0 || h.compareTo(N) >= 0 || l.signum() == 0 || l.compareTo(N) >= 0) {
            return false;
        }
        ECPoint w = CURVE.getG().multiply(l).add(q.multiply(h)).normalize();
        return !w.isInfinity() && h.equals(h2(data, w, ppub));
    }

    private static BigInteger h2(byte[] data, ECPoint w, ECPoint ppub) {
        return new BigInteger(1, sm3(new byte[] {2}, data, point(w), point(ppub))).mod(N);
    }

    /** The cipher as the SDK reads it from the server: [C1 x][C1 y][C3][C2]. */
    private static byte[] encrypt(HsmStandIn hsm, ECPoint q, byte[] userId, byte[] data, int mode) throws HsmError {
        checkMode(mode);
        if (data.length == 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "empty SM9 data");
        }
        BigInteger r = randomScalar(hsm);
        byte[] c1 = point(publicPoint(r));
        byte[] k = kdf(keyLength(mode, data.length), c1, point(q.multiply(r).normalize()), userId);
        byte[] c2 = mode == 0 ? xor(data, k) : sm4(true, Arrays.copyOf(k, 16), data);
        if (c2.length > MAX_CIPHER) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM9 data of " + data.length + " bytes is too long");
        }
        byte[] c3 = sm3(c2, Arrays.copyOfRange(k, k.length - 32, k.length));
        return ByteBuffer.allocate(96 + c2.length).put(c1).put(c3).put(c2).array();
    }

    private static byte[] decrypt(BigInteger d, byte[] userId, byte[] cipher, int mode) throws HsmError {
        checkMode(mode);
        if (cipher.length <= 96) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM9 cipher of " + cipher.length + " bytes");
        }
        ECPoint c1;
        try {
            c1 = CURVE.getCurve().validatePoint(new BigInteger(1, Arrays.copyOfRange(cipher, 0, 32)),
                    new BigInteger(1, Arrays.copyOfRange(cipher, 32, 64)));
        } catch (IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM9 cipher C1 is not on the curve");
        }
        byte[] c3 = Arrays.copyOfRange(cipher, 64, 96);
        byte[] c2 = Arrays.copyOfRange(cipher, 96, cipher.length);
        byte[] k = kdf(keyLength(mode, c2.length), point(c1), point(c1.multiply(d).normalize()), userId);
        if (!MessageDigest.isEqual(c3, sm3(c2, Arrays.copyOfRange(k, k.length - 32, k.length)))) {
            throw new HsmError(HsmError.SDR_SKOPERR, "SM9 cipher does not decrypt with this user key and id");
        }
        return mode == 0 ? xor(c2, k) : sm4(false, Arrays.copyOf(k, 16), c2);
    }

    private static void checkMode(int mode) throws HsmError {
        if (mode != 0 && mode != 1) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM9 encMode " + mode);
        }
    }

    /** K1 || K2: K1 as long as the data (encMode 0) or an SM4 key (encMode 1), K2 the 32-byte MAC key. */
    private static int keyLength(int mode, int dataLength) {
        return (mode == 0 ? dataLength : 16) + 32;
    }

    private static byte[] sm4(boolean encrypt, byte[] key, byte[] data) throws HsmError {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[16]));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            length += cipher.doFinal(out, length);
            return Arrays.copyOf(out, length);
        } catch (InvalidCipherTextException | IllegalStateException e) {
            throw new HsmError(HsmError.SDR_SKOPERR, "SM9 block cipher: " + e.getMessage());
        }
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i]);
        }
        return out;
    }

    /** The KDF of GB/T 32918 (SM3, counter from 1) over the parts. */
    private static byte[] kdf(int length, byte[]... parts) {
        KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SM3Digest());
        kdf.init(new KDFParameters(concatenate(parts), null));
        byte[] out = new byte[length];
        kdf.generateBytes(out, 0, length);
        return out;
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest sm3 = new SM3Digest();
        for (byte[] part : parts) {
            sm3.update(part, 0, part.length);
        }
        byte[] digest = new byte[32];
        sm3.doFinal(digest, 0);
        return digest;
    }


    /** x || y, 32 bytes each. */
    private static byte[] point(ECPoint p) {
        return concatenate(number(p.getAffineXCoord().toBigInteger()), number(p.getAffineYCoord().toBigInteger()));
    }

    private static byte[] number(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }
}
