package hsmstub;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * The stand-in's hash (one-shot and init/update/final), CMAC, HMAC and PBKDF2, computed with
 * BouncyCastle. Hash ids are those of gb.GBAlgorithmID_SGD; SM3 with a non-empty ID first
 * hashes the Z value of GB/T 32918 from the ID and the SM2refPublicKey (bits, x[32], y[32]).
 * A running hash lives in this family under the handle that HashInit answers (8 random bytes),
 * not in the connection: the SDK's pool may send init, update and final over different
 * connections. Internal MAC/HMAC keys are the "KEK" keys by index; PBKDF2-Ex stores the
 * derived key as the "KEK" key of the index given and answers it.
 */
final class HashCommands implements Family {
    static final int SGD_SM3 = 1;
    static final int SGD_SHA1 = 2;
    static final int SGD_SHA256 = 4;
    static final int SGD_SHA512 = 8;
    static final int SGD_SHA384 = 16;
    static final int SGD_SHA224 = 32;
    static final int SGD_MD5 = 128;
    static final int SGD_SHA3_256 = 4100;
    static final int SGD_SHA3_512 = 4104;
    static final int SGD_SHA3_384 = 4112;
    static final int SGD_SHA3_224 = 4128;
    static final int SGD_AES_CMAC = 1216;
    static final int SGD_3DES_CMAC = 2240;
    static final int SGD_SM4_CMAC = 8384;

    private static final int HASH = 2097152;
    private static final int HASH_INIT = 2097153;
    private static final int HASH_UPDATE = 2097154;
    private static final int HASH_FINAL = 2097155;
    private static final int HMAC = 2097168;
    private static final int CMAC = 1048584;
    private static final int PBKDF2 = 2097169;
    private static final int PBKDF2_EXT = 2097170;
    /** GenerateMACRequest's key type: 0 an external key, 1 the internal key by index. */
    private static final int EXTERNAL_KEY = 0;

    /** The running hashes by handle (hex). */
    private final Map<String, Running> running = new ConcurrentHashMap<>();

    private static final class Running {
        final int alg;
        final Digest digest;

        Running(int alg, Digest digest) {
            this.alg = alg;
            this.digest = digest;
        }
    }

    @Override
    public void register(HsmStandIn hsm) {
        hsm.command(HASH, (request, session) -> {
            int alg = request.readInt();
            Digest digest = start(alg, request.readBytes(), request.readBytes());
            byte[] data = request.readBytes();
            digest.update(data, 0, data.length);
            return Reply.ok(finish(digest));
        });
        hsm.command(HASH_INIT, (request, session) -> {
            int alg = request.readInt();
            Digest digest = start(alg, request.readBytes(), request.readBytes());
            byte[] handle = hsm.randomBytes(8);
            running.put(Hex.toHexString(handle), new Running(alg, digest));
            return Reply.ok(handle);
        });
        hsm.command(HASH_UPDATE, (request, session) -> {
            int alg = request.readInt();
            byte[] data = request.readBytes();
            byte[] handle = request.readBytes();
            running(alg, handle, false).digest.update(data, 0, data.length);
            return Reply.ok(handle);
        });
        hsm.command(HASH_FINAL, (request, session) -> {
            int alg = request.readInt();
            return Reply.ok(finish(running(alg, request.readBytes(), true).digest));
        });
        hsm.command(HMAC, (request, session) -> {
            int alg = request.readInt();
            byte[] key = macKey(hsm, request);
            return Reply.ok(hmac(alg, key, request.readBytes()));
        });
        hsm.command(CMAC, (request, session) -> {
            int alg = request.readInt();
            byte[] key = macKey(hsm, request);
            return Reply.ok(cmac(alg, key, request.readBytes()));
        });
        hsm.command(PBKDF2, (request, session) -> Reply.ok(pbkdf2(request)));
        hsm.command(PBKDF2_EXT, (request, session) -> {
            byte[] key = pbkdf2(request);
            hsm.keys().put("KEK", request.readInt(), key);
            return Reply.ok(key);
        });
    }

    private Running running(int alg, byte[] handle, boolean end) throws HsmError {
        String name = Hex.toHexString(handle);
        Running hash = end ? running.remove(name) : running.get(name);
        if (hash == null || hash.alg != alg) {
            throw new HsmError(HsmError.SDR_INARGERR, "no running hash " + alg + " under handle " + name);
        }
        return hash;
    }

    /** GenerateMACRequest's key fields: [keyType][keyIndex][key]. */
    private static byte[] macKey(HsmStandIn hsm, Message request) throws HsmError {
        int keyType = request.readInt();
        int keyIndex = request.readInt();
        byte[] key = request.readBytes();
        return keyType == EXTERNAL_KEY ? key : hsm.keys().get("KEK", keyIndex);
    }

    /** GeneratePBKDF2KeyRequest's fields: [hashAlg][iterationCount][keyLength][pwd][salt]. */
    private static byte[] pbkdf2(Message request) throws HsmError {
        int alg = request.readInt();
        int iterations = request.readInt();
        int length = request.readInt();
        byte[] password = request.readBytes();
        byte[] salt = request.readBytes();
        return pbkdf2(alg, password, salt, iterations, length);
    }

    /** The digest of a GBAlgorithmID_SGD hash id, or SDR_ALGNOTSUPPORT. */
    static Digest digest(int alg) throws HsmError {
        switch (alg) {
            case SGD_SM3: return new SM3Digest();
            case SGD_SHA1: return new SHA1Digest();
            case SGD_SHA224: return new SHA224Digest();
            case SGD_SHA256: return new SHA256Digest();
            case SGD_SHA384: return new SHA384Digest();
            case SGD_SHA512: return new SHA512Digest();
            case SGD_MD5: return new MD5Digest();
            case SGD_SHA3_224: return new SHA3Digest(224);
            case SGD_SHA3_256: return new SHA3Digest(256);
            case SGD_SHA3_384: return new SHA3Digest(384);
            case SGD_SHA3_512: return new SHA3Digest(512);
            default: throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "hash algorithm " + alg);
        }
    }

    /** A started hash: SM3 with a non-empty ID begins with Z of the ID and the SM2refPublicKey. */
    static Digest start(int alg, byte[] publicKey, byte[] id) throws HsmError {
        Digest digest = digest(alg);
        if (alg == SGD_SM3 && id != null && id.length > 0) {
            byte[] z = sm2Z(publicKey, id);
            digest.update(z, 0, z.length);
        }
        return digest;
    }

    static byte[] finish(Digest digest) {
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of GB/T 32918.2, the key an SM2refPublicKey. */
    static byte[] sm2Z(byte[] publicKey, byte[] id) throws HsmError {
        if (publicKey == null || publicKey.length != 68 || id.length > 8191) {
            throw new HsmError(HsmError.SDR_INARGERR, "SM2 public key or ID for Z");
        }
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        SM3Digest sm3 = new SM3Digest();
        int bits = id.length * 8;
        sm3.update((byte) (bits >> 8));
        sm3.update((byte) bits);
        sm3.update(id, 0, id.length);
        for (BigInteger value : new BigInteger[] {
                curve.getCurve().getA().toBigInteger(), curve.getCurve().getB().toBigInteger(),
                curve.getG().getAffineXCoord().toBigInteger(), curve.getG().getAffineYCoord().toBigInteger()}) {
            byte[] field = BigIntegers.asUnsignedByteArray(32, value);
            sm3.update(field, 0, 32);
        }
        sm3.update(publicKey, 4, 64);
        return finish(sm3);
    }

    /** HMAC with the hash of the id. */
    static byte[] hmac(int alg, byte[] key, byte[] data) throws HsmError {
        HMac mac = new HMac(digest(alg));
        return mac(mac, key, data);
    }

    /** CMAC with the block cipher of the id (SM4, AES, 3DES). */
    static byte[] cmac(int alg, byte[] key, byte[] data) throws HsmError {
        BlockCipher cipher;
        switch (alg) {
            case SGD_SM4_CMAC: cipher = new SM4Engine(); break;
            case SGD_AES_CMAC: cipher = AESEngine.newInstance(); break;
            case SGD_3DES_CMAC: cipher = new DESedeEngine(); break;
            default: throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "CMAC algorithm " + alg);
        }
        return mac(new CMac(cipher), key, data);
    }

    private static byte[] mac(Mac mac, byte[] key, byte[] data) throws HsmError {
        try {
            mac.init(new KeyParameter(key));
        } catch (IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_KEYERR, e.getMessage());
        }
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /** PBKDF2 (PKCS #5 v2) with the HMAC of the hash id; the length in bytes. */
    static byte[] pbkdf2(int alg, byte[] password, byte[] salt, int iterations, int length) throws HsmError {
        if (iterations < 1 || length < 1) {
            throw new HsmError(HsmError.SDR_INARGERR, "PBKDF2 iterations " + iterations + ", length " + length);
        }
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(digest(alg));
        generator.init(password, salt, iterations);
        return Arrays.copyOf(((KeyParameter) generator.generateDerivedParameters(length * 8)).getKey(), length);
    }
}
