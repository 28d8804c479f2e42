/*
 * Registers DSA, ECDSA and EdDSA command handlers on the given device object; before that it fills
 * the key store with fresh pairs under a "sign" and an "enc" kind at every preloaded index. Each
 * handler reads its request fields in a fixed order, and for a key it takes the structure sent in
 * the request when that is non-empty, else the stored key found by the kind of its usage code and
 * its index. Generated DSA domain parameters and resolved curves sit in static concurrent maps, so
 * every instance in the process shares them and each size or curve is built once. The helpers at
 * the end write numbers big-endian right-aligned in fixed widths, read structure ints
 * little-endian, and split a signature into two equal halves for r and s.
 */
package hsmstub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * The stand-in's DSA, ECDSA (with ECIES and ECDH) and EdDSA (Ed25519), computed with BouncyCastle.
 * Internal DSA (2048 bits), ECDSA (P-256) and EdDSA pairs, signature and exchange key, stand at
 * indexes 1..PRELOADED_KEYS from the start. Key structures are those of the SDK's gb.struct.key.dsa,
 * .ecdsa and .ed (numbers big-endian, right-aligned; ints little-endian).
 *
 * <p>Where the stand-in chooses for itself:
 * <ul>
 * <li>DSA domain parameters: BouncyCastle's defaults for 1024 and 2048 bits, the JDK's for 3072;
 * other sizes (the SDK allows 1024..4096 in steps of 64) get a 256-bit q and a p searched once per
 * size and kept (seconds to half a minute for the largest).</li>
 * <li>ECIES in the ECIESrefCipher layout has no served implementation; it is built from served
 * primitives: an ephemeral point (x, y), Z = x of the shared point, KDF2-SHA-512(Z) gives the
 * XOR stream for C and a 64-byte key for M = HMAC-SHA-512(C); mode is 0.</li>
 * <li>ECDH answers Z, the x coordinate of the shared point, as long as the curve's field.</li>
 * <li>WAPI P-192 is not among BouncyCastle's named curves: its parameters (GB 15629.11) stand here.</li>
 * </ul>
 *
 * <p>Export public key, key pair generation and import are command codes that every asymmetric
 * family shares: this family answers its own algorithms (DSA, ECDSA, EdDSA) and answers null for the others
 * (so that the stand-in asks the next family).
 */
final class SignatureCommands implements Family {
    static final int EXPORT_PUBLIC_KEY = 262145;
    static final int GENERATE_EXTERNAL_PAIR = 262146;
    static final int GENERATE_INTERNAL_PAIR = 262158;
    static final int IMPORT_KEY_PAIR = 262159;
    static final int SYNC_IMPORT_KEY_PAIR = 524389;
    static final int ECDSA_SIGN = 524295;
    static final int ECDSA_VERIFY = 524296;
    static final int ECDH = 524297;
    static final int DSA_SIGN = 524298;
    static final int DSA_VERIFY = 524299;
    static final int EDDSA_SIGN = 524301;
    static final int EDDSA_VERIFY = 524303;
    static final int ECIES_ENCRYPT = 524304;
    static final int ECIES_DECRYPT = 524305;

    /** Algorithm and key usage codes (gb.GBAlgorithmID_SGD). */
    static final int SGD_DSA = 0x00040000;
    static final int SGD_DSA_SIGN = 0x00040100;
    static final int SGD_DSA_ENC = 0x00040200;
    static final int SGD_ECDSA = 0x00080000;
    static final int SGD_ECDSA_SIGN = 0x00080100;
    static final int SGD_ECDSA_ENC = 0x00080200;
    static final int SGD_EDDSA = 0x00200100;
    static final int SGD_EDDSA_SIGN = 0x00200200;
    static final int SGD_EDDSA_ENC = 0x00200400;

    /** ECDSA curve types of the v5 structures. */
    static final int CURVE_P = 0x00080001;
    static final int CURVE_K = 0x00080002;
    static final int CURVE_B = 0x00080003;
    static final int CURVE_BRAINPOOL_R1 = 0x00080004;
    static final int CURVE_BRAINPOOL_T1 = 0x00080005;
    static final int CURVE_WAPI_P = 0x00080007;
    static final int CURVE_SECP_K1 = 0x00080008;
    /** EdDSA curve type of Ed25519. */
    static final int CURVE_ED25519 = 1;

    static final int EC_SIZE = 80;
    static final int DSA_LITE_LEN = 256;
    static final int DSA_EX_LEN = 512;
    static final int DSA_QLEN = 32;
    static final int ECIES_MAC_LEN = 64;

    private static final Map<String, ECDomainParameters> CURVES = new ConcurrentHashMap<>();
    private static final Map<Integer, DSAParameters> DSA_PARAMETERS = new ConcurrentHashMap<>();
    /** The odd primes below 4000, to sieve DSA p candidates before the primality test. */
    private static final BigInteger[] SMALL_PRIMES = java.util.stream.IntStream.range(3, 4000)
            .filter(n -> BigInteger.valueOf(n).isProbablePrime(20)).mapToObj(BigInteger::valueOf).toArray(BigInteger[]::new);

    @Override
    public void register(HsmStandIn hsm) throws Exception {
        SecureRandom random = hsm.random();
        KeyStore keys = hsm.keys();
        for (int index = 1; index <= HsmStandIn.PRELOADED_KEYS; index++) {
            for (String use : new String[] {"sign", "enc"}) {
                keys.put("DSA/" + use, index, dsaPair(2048, random));
                keys.put("ECDSA/" + use, index, EcKey.generate(256, CURVE_P, random));
                keys.put("EdDSA/" + use, index, new Ed25519PrivateKeyParameters(random));
            }
        }

        hsm.command(EXPORT_PUBLIC_KEY, (request, session) -> {
            int keyIndex = request.readInt();
            int keyUsage = request.readInt();
            String kind = kindOf(keyUsage);
            if (kind == null) {
                return null;
            }
            return Reply.ok(publicKeyOf(keys.get(kind, keyIndex)));
        });

        hsm.command(GENERATE_EXTERNAL_PAIR, (request, session) -> {
            int algType = request.readInt();
            int keyBits = request.readInt();
            switch (algType) {
                case SGD_DSA: {
                    AsymmetricCipherKeyPair pair = dsaPair(keyBits, random);
                    return Reply.ok(dsaPublicKey(pair), dsaPrivateKey(pair));
                }
                case SGD_ECDSA: {
                    EcKey key = generateEcKey(keyBits, request, random);
                    return Reply.ok(key.encodePublic(), key.encodePrivate());
                }
                case SGD_EDDSA: {
                    int curveType = request.readInt();
                    if (curveType != CURVE_ED25519 || keyBits != 256) {
                        throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "EdDSA curve " + curveType + " bits " + keyBits);
                    }
                    Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(random);
                    return Reply.ok(edPublicKey(key.generatePublicKey()), edPrivateKey(key));
                }
                default:
                    return null;
            }
        });

        hsm.command(GENERATE_INTERNAL_PAIR, (request, session) -> {
            int algType = request.readInt();
            int keyBits = request.readInt();
            int slot = request.readInt();
            if (algType != SGD_ECDSA) {
                return null;
            }
            int curveType = request.readInt();
            keys.put(slotKind("ECDSA", slot), slotIndex(slot), EcKey.generate(keyBits, curveType, random));
            return Reply.ok();
        });

        hsm.command(IMPORT_KEY_PAIR, (request, session) -> {
            int algType = request.readInt();
            int keySize = request.readInt();
            int slot = request.readInt();
            if (algType != SGD_ECDSA) {
                return null;
            }
            EcKey publicKey = EcKey.decodePublic(request.readBytes());
            EcKey privateKey = EcKey.decodePrivate(request.readBytes());
            if (!privateKey.publicKey.getQ().equals(publicKey.publicKey.getQ())) {
                throw new HsmError(HsmError.SDR_KEYERR, "the ECDSA public key does not match the private key");
            }
            keys.put(slotKind("ECDSA", slot), slotIndex(slot), privateKey);
            return Reply.ok();
        });
        hsm.command(SYNC_IMPORT_KEY_PAIR, (request, session) -> {
            String kind = kindOf(request.readInt());
            if (kind == null || !kind.startsWith("ECDSA")) {
                return null;
            }
            request.readInt(); // key size
            int index = request.readInt();
            request.readBytes(); // public key
            keys.put(kind, index, EcKey.decodePrivate(request.readBytes()));
            return Reply.ok(RsaCommands.syncResult(0));
        });

        hsm.command(DSA_SIGN, (request, session) -> {
            AsymmetricCipherKeyPair pair = dsaPrivate(keys, request);
            DSASigner signer = new DSASigner();
            signer.init(true, new ParametersWithRandom(pair.getPrivate(), random));
            BigInteger[] rs = signer.generateSignature(request.readBytes());
            return Reply.ok(concat(fixed(rs[0], DSA_QLEN), fixed(rs[1], DSA_QLEN)));
        });
        hsm.command(DSA_VERIFY, (request, session) -> {
            DSAPublicKeyParameters key = dsaPublic(keys, request);
            byte[] hash = request.readBytes();
            byte[] signature = request.readBytes();
            DSASigner signer = new DSASigner();
            signer.init(false, key);
            BigInteger[] rs = halves(signature);
            if (!signer.verifySignature(hash, rs[0], rs[1])) {
                throw new HsmError(HsmError.SDR_VERIFYERR, "DSA signature does not verify");
            }
            return Reply.okInt(0);
        });

        hsm.command(ECDSA_SIGN, (request, session) -> {
            EcKey key = ecKey(keys, request);
            return Reply.ok(ecSign(key.privateKey, request.readBytes(), random));
        });
        hsm.command(ECDSA_VERIFY, (request, session) -> {
            EcKey key = ecKey(keys, request);
            if (!ecVerify(key.publicKey, request.readBytes(), request.readBytes())) {
                throw new HsmError(HsmError.SDR_VERIFYERR, "ECDSA signature does not verify");
            }
            return Reply.okInt(0);
        });
        hsm.command(ECIES_ENCRYPT, (request, session) -> {
            EcKey key = ecKey(keys, request);
            return Reply.ok(eciesEncrypt(key.publicKey, request.readBytes(), random));
        });
        hsm.command(ECIES_DECRYPT, (request, session) -> {
            EcKey key = ecKey(keys, request);
            return Reply.ok(eciesDecrypt(key.privateKey, request.readBytes()));
        });
        hsm.command(ECDH, (request, session) -> {
            int keyIndex = request.readInt();
            int keyUsage = request.readInt();
            byte[] privateKey = request.readBytes();
            EcKey own = privateKey.length > 0 ? EcKey.decodePrivate(privateKey) : keys.get(ecdsaKind(keyUsage), keyIndex);
            EcKey other = EcKey.decodePublic(request.readBytes());
            if (other.curveType != own.curveType || other.bits != own.bits) {
                throw new HsmError(HsmError.SDR_INARGERR, "the ECDH keys are on different curves");
            }
            ECPoint shared = other.publicKey.getQ().multiply(own.privateKey.getD()).normalize();
            return Reply.ok(fieldBytes(own.domain(), shared.getAffineXCoord().toBigInteger()));
        });

        hsm.command(EDDSA_SIGN, (request, session) -> {
            Ed25519PrivateKeyParameters key = edPrivate(keys, request);
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, key);
            byte[] message = request.readBytes();
            signer.update(message, 0, message.length);
            return Reply.ok(signer.generateSignature());
        });
        hsm.command(EDDSA_VERIFY, (request, session) -> {
            Ed25519PublicKeyParameters key = edPublic(keys, request);
            byte[] message = request.readBytes();
            byte[] signature = request.readBytes();
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(false, key);
            signer.update(message, 0, message.length);
            if (!signer.verifySignature(signature)) {
                throw new HsmError(HsmError.SDR_VERIFYERR, "EdDSA signature does not verify");
            }
            return Reply.okInt(0);
        });
    }

    /** The key store kind of a DSA, ECDSA or EdDSA key usage code; null for other algorithms. */
    static String kindOf(int keyUsage) {
        switch (keyUsage) {
            case SGD_DSA_SIGN: return "DSA/sign";
            case SGD_DSA_ENC: return "DSA/enc";
            case SGD_ECDSA_SIGN: return "ECDSA/sign";
            case SGD_ECDSA_ENC: return "ECDSA/enc";
            case SGD_EDDSA_SIGN: return "EdDSA/sign";
            case SGD_EDDSA_ENC: return "EdDSA/enc";
            default: return null;
        }
    }

    /** Generation and import name a device slot: index i owns slot 2i-1 (sign key) and 2i (exchange key). */
    static int slotIndex(int slot) throws HsmError {
        if (slot < 1) {
            throw new HsmError(HsmError.SDR_INARGERR, "key slot " + slot);
        }
        return (slot + 1) / 2;
    }

    static String slotKind(String algorithm, int slot) {
        return algorithm + (slot % 2 == 1 ? "/sign" : "/enc");
    }

    private static byte[] publicKeyOf(Object key) throws HsmError {
        if (key instanceof AsymmetricCipherKeyPair) {
            return dsaPublicKey((AsymmetricCipherKeyPair) key);
        }
        if (key instanceof EcKey) {
            return ((EcKey) key).encodePublic();
        }
        return edPublicKey(((Ed25519PrivateKeyParameters) key).generatePublicKey());
    }

    // ------------------------------------------------------------ DSA

    /** A DSA pair of the size; the domain parameters are BouncyCastle's defaults or made once per size. */
    static AsymmetricCipherKeyPair dsaPair(int bits, SecureRandom random) throws HsmError {
        if (bits < 1024 || bits > 4096 || bits % 64 != 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "DSA key size " + bits);
        }
        DSAParameters parameters = DSA_PARAMETERS.computeIfAbsent(bits, size -> {
            DSAParameters known = CryptoServicesRegistrar.getSizedProperty(
                    CryptoServicesRegistrar.Property.DSA_DEFAULT_PARAMS, size);
            if (known == null) {
                known = jdkDsaParameters(size, random);
            }
            return known != null ? known : dsaParameters(size, random);
        });
        DSAKeyPairGenerator generator = new DSAKeyPairGenerator();
        generator.init(new DSAKeyGenerationParameters(random, parameters));
        return generator.generateKeyPair();
    }

    /** The JDK's precomputed parameters of the size (it has 3072), or null. */
    private static DSAParameters jdkDsaParameters(int bits, SecureRandom random) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
            generator.initialize(bits, random);
            DSAParams params = ((DSAPublicKey) generator.generateKeyPair().getPublic()).getParams();
            return new DSAParameters(params.getP(), params.getQ(), params.getG());
        } catch (GeneralSecurityException | InvalidParameterException e) {
            return null;
        }
    }

    /** p of the size with a 256-bit q dividing p - 1, and g of order q (FIPS 186 form, own search). */
    private static DSAParameters dsaParameters(int bits, SecureRandom random) {
        BigInteger q = BigInteger.probablePrime(DSA_QLEN * 8, random);
        BigInteger twoQ = q.shiftLeft(1);
        BigInteger p;
        do {
            BigInteger x = new BigInteger(bits, random).setBit(bits - 1);
            p = x.subtract(x.mod(twoQ)).add(BigInteger.ONE);
        } while (p.bitLength() != bits || hasSmallFactor(p) || !p.isProbablePrime(80));
        BigInteger exponent = p.subtract(BigInteger.ONE).divide(q);
        BigInteger g = BigInteger.ONE;
        for (BigInteger h = BigInteger.TWO; g.equals(BigInteger.ONE); h = h.add(BigInteger.ONE)) {
            g = h.modPow(exponent, p);
        }
        return new DSAParameters(p, q, g);
    }

    private static boolean hasSmallFactor(BigInteger candidate) {
        for (BigInteger factor : SMALL_PRIMES) {
            if (candidate.mod(factor).signum() == 0) {
                return true;
            }
        }
        return false;
    }

    /** DSArefPublicKeyLite (p up to 2048 bits: bits, p[256], q[32], g[256], y[256]) or Ex (p, g, y of 512). */
    static byte[] dsaPublicKey(AsymmetricCipherKeyPair pair) {
        DSAPublicKeyParameters key = (DSAPublicKeyParameters) pair.getPublic();
        DSAParameters parameters = key.getParameters();
        int bits = parameters.getP().bitLength();
        int len = bits <= 2048 ? DSA_LITE_LEN : DSA_EX_LEN;
        return concat(Reply.le(bits), fixed(parameters.getP(), len), fixed(parameters.getQ(), DSA_QLEN),
                fixed(parameters.getG(), len), fixed(key.getY(), len));
    }

    /** DSArefPrivateKeyLite (bits, p[256], q[32], g[256], x[32]) or Ex (p, g of 512). */
    static byte[] dsaPrivateKey(AsymmetricCipherKeyPair pair) {
        DSAPrivateKeyParameters key = (DSAPrivateKeyParameters) pair.getPrivate();
        DSAParameters parameters = key.getParameters();
        int bits = parameters.getP().bitLength();
        int len = bits <= 2048 ? DSA_LITE_LEN : DSA_EX_LEN;
        return concat(Reply.le(bits), fixed(parameters.getP(), len), fixed(parameters.getQ(), DSA_QLEN),
                fixed(parameters.getG(), len), fixed(key.getX(), DSA_QLEN));
    }

    /** Reads a DSA public or private key structure: [p, q, g, y or x] by its length. */
    static BigInteger[] dsaKey(byte[] data, boolean publicKey) throws HsmError {
        int len;
        if (data.length == 4 + DSA_LITE_LEN * 3 + DSA_QLEN || data.length == 4 + DSA_LITE_LEN * 2 + DSA_QLEN * 2) {
            len = DSA_LITE_LEN;
        } else if (data.length == 4 + DSA_EX_LEN * 3 + DSA_QLEN || data.length == 4 + DSA_EX_LEN * 2 + DSA_QLEN * 2) {
            len = DSA_EX_LEN;
        } else {
            throw new HsmError(HsmError.SDR_INARGERR, "DSA key of " + data.length + " bytes");
        }
        int pos = 4;
        BigInteger p = number(data, pos, len);
        BigInteger q = number(data, pos += len, DSA_QLEN);
        BigInteger g = number(data, pos += DSA_QLEN, len);
        BigInteger last = number(data, pos += len, publicKey ? len : DSA_QLEN);
        if (p.signum() == 0 || q.signum() == 0 || g.signum() == 0 || last.signum() == 0) {
            throw new HsmError(HsmError.SDR_KEYERR, "DSA key with a zero number");
        }
        return new BigInteger[] {p, q, g, last};
    }

    /** Reads [keyIndex][keyUsage][reserved][private key]: the given key, else the internal one. */
    private static AsymmetricCipherKeyPair dsaPrivate(KeyStore keys, Message request) throws HsmError {
        int keyIndex = request.readInt();
        int keyUsage = request.readInt();
        request.readInt();
        byte[] data = request.readBytes();
        if (data.length == 0) {
            return keys.get(dsaKind(keyUsage), keyIndex);
        }
        BigInteger[] key = dsaKey(data, false);
        DSAParameters parameters = new DSAParameters(key[0], key[1], key[2]);
        BigInteger y = key[2].modPow(key[3], key[0]);
        return new AsymmetricCipherKeyPair(new DSAPublicKeyParameters(y, parameters),
                new DSAPrivateKeyParameters(key[3], parameters));
    }

    private static DSAPublicKeyParameters dsaPublic(KeyStore keys, Message request) throws HsmError {
        int keyIndex = request.readInt();
        int keyUsage = request.readInt();
        request.readInt();
        byte[] data = request.readBytes();
        if (data.length == 0) {
            return (DSAPublicKeyParameters) keys.<AsymmetricCipherKeyPair>get(dsaKind(keyUsage), keyIndex).getPublic();
        }
        BigInteger[] key = dsaKey(data, true);
        return new DSAPublicKeyParameters(key[3], new DSAParameters(key[0], key[1], key[2]));
    }

    private static String dsaKind(int keyUsage) throws HsmError {
        return kind("DSA", keyUsage);
    }

    // ------------------------------------------------------------ ECDSA, ECIES, ECDH

    /**
     * An ECDSA key as the SDK's structures hold it: bits and curve type (v5 codes) beside the
     * BouncyCastle key; privateKey is null for a public key alone.
     */
    static final class EcKey {
        final int bits;
        final int curveType;
        final ECPrivateKeyParameters privateKey;
        final ECPublicKeyParameters publicKey;

        EcKey(int bits, int curveType, ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey) {
            this.bits = bits;
            this.curveType = curveType;
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        static EcKey generate(int bits, int curveType, SecureRandom random) throws HsmError {
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(ecCurve(curveType, bits), random));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            return new EcKey(bits, curveType, (ECPrivateKeyParameters) pair.getPrivate(),
                    (ECPublicKeyParameters) pair.getPublic());
        }

        ECDomainParameters domain() {
            return publicKey.getParameters();
        }

        /** ECDSArefPublicKey: bits, curvetype, x[80], y[80]. */
        byte[] encodePublic() {
            ECPoint q = publicKey.getQ().normalize();
            return concat(Reply.le(bits), Reply.le(curveType), fixed(q.getAffineXCoord().toBigInteger(), EC_SIZE),
                    fixed(q.getAffineYCoord().toBigInteger(), EC_SIZE));
        }

        /** ECDSArefPrivateKey: bits, curvetype, D[80]. */
        byte[] encodePrivate() {
            return concat(Reply.le(bits), Reply.le(curveType), fixed(privateKey.getD(), EC_SIZE));
        }

        static EcKey decodePublic(byte[] data) throws HsmError {
            if (data.length != 8 + EC_SIZE * 2) {
                throw new HsmError(HsmError.SDR_INARGERR, "ECDSA public key of " + data.length + " bytes");
            }
            int bits = intAt(data, 0);
            int curveType = intAt(data, 4);
            ECDomainParameters domain = ecCurve(curveType, bits);
            ECPoint q = point(domain, number(data, 8, EC_SIZE), number(data, 8 + EC_SIZE, EC_SIZE));
            return new EcKey(bits, curveType, null, new ECPublicKeyParameters(q, domain));
        }

        static EcKey decodePrivate(byte[] data) throws HsmError {
            if (data.length != 8 + EC_SIZE) {
                throw new HsmError(HsmError.SDR_INARGERR, "ECDSA private key of " + data.length + " bytes");
            }
            int bits = intAt(data, 0);
            int curveType = intAt(data, 4);
            ECDomainParameters domain = ecCurve(curveType, bits);
            BigInteger d = number(data, 8, EC_SIZE);
            if (d.signum() == 0 || d.compareTo(domain.getN()) >= 0) {
                throw new HsmError(HsmError.SDR_KEYERR, "ECDSA private key out of range");
            }
            return new EcKey(bits, curveType, new ECPrivateKeyParameters(d, domain),
                    new ECPublicKeyParameters(domain.getG().multiply(d).normalize(), domain));
        }
    }

    /** The curve of a v5 curve type and size, as ECDSAUtil accepts them; else SDR_ALGNOTSUPPORT. */
    static ECDomainParameters ecCurve(int curveType, int bits) throws HsmError {
        String name = curveName(curveType, bits);
        if (name == null) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "ECDSA curve 0x" + Integer.toHexString(curveType) + " of " + bits + " bits");
        }
        return CURVES.computeIfAbsent(name, SignatureCommands::namedCurve);
    }

    private static String curveName(int curveType, int bits) {
        switch (curveType) {
            case CURVE_P:
                return Arrays.asList(192, 224, 256, 384, 521).contains(bits) ? "P-" + bits : null;
            case CURVE_K:
                return Arrays.asList(163, 233, 283, 409, 571).contains(bits) ? "K-" + bits : null;
            case CURVE_B:
                return Arrays.asList(163, 233, 283, 409, 571).contains(bits) ? "B-" + bits : null;
            case CURVE_BRAINPOOL_R1:
                return Arrays.asList(160, 192, 224, 256, 320, 384, 512).contains(bits) ? "brainpoolP" + bits + "r1" : null;
            case CURVE_BRAINPOOL_T1:
                return Arrays.asList(160, 192, 224, 256, 320, 384, 512).contains(bits) ? "brainpoolP" + bits + "t1" : null;
            case CURVE_WAPI_P:
                return bits == 192 ? "wapip192v1" : null;
            case CURVE_SECP_K1:
                return bits == 256 ? "secp256k1" : null;
            default:
                return null;
        }
    }

    private static ECDomainParameters namedCurve(String name) {
        if (name.equals("wapip192v1")) {
            BigInteger n = new BigInteger("BDB6F4FE3E8B1D9E0DA8C0D40FC962195DFAE76F56564677", 16);
            ECCurve curve = new ECCurve.Fp(
                    new BigInteger("BDB6F4FE3E8B1D9E0DA8C0D46F4C318CEFE4AFE3B6B8551F", 16),
                    new BigInteger("BB8E5E8FBC115E139FE6A814FE48AAA6F0ADA1AA5DF91985", 16),
                    new BigInteger("1854BEBDC31B21B7AEFC80AB0ECD10D5B1B3308E6DBF11C1", 16), n, BigInteger.ONE);
            return new ECDomainParameters(curve, curve.createPoint(
                    new BigInteger("4AD5F7048DE709AD51236DE65E4D4B482C836DC6E4106640", 16),
                    new BigInteger("02BB3A02D4AAADACAE24817A4CA3A1B014B5270432DB27D2", 16)), n, BigInteger.ONE);
        }
        X9ECParameters x9 = CustomNamedCurves.getByName(name);
        return new ECDomainParameters(x9 != null ? x9 : ECNamedCurveTable.getByName(name));
    }

    /**
     * A generated ECDSA pair from [keyBits read][curveType]: the v5 request sends a v5 curve type,
     * the v4 one a v4 curve number (0 P, 1 Brainpool r1, 2 Brainpool t1), the V3 one no curve and
     * a curve number in place of the bits.
     */
    private static EcKey generateEcKey(int keyBits, Message request, SecureRandom random) throws HsmError {
        if (request.remaining() == 0) {
            switch (keyBits) {
                case 1: return EcKey.generate(256, CURVE_P, random);
                case 2: return EcKey.generate(256, CURVE_SECP_K1, random);
                case 3: return EcKey.generate(256, CURVE_BRAINPOOL_R1, random);
                case 4: return EcKey.generate(384, CURVE_BRAINPOOL_R1, random);
                case 5: return EcKey.generate(512, CURVE_BRAINPOOL_R1, random);
                case 192: return EcKey.generate(192, CURVE_WAPI_P, random);
                default: return EcKey.generate(keyBits, CURVE_P, random);
            }
        }
        int curveType = request.readInt();
        switch (curveType) {
            case 0: return EcKey.generate(keyBits, CURVE_P, random);
            case 1: return EcKey.generate(keyBits, CURVE_BRAINPOOL_R1, random);
            case 2: return EcKey.generate(keyBits, CURVE_BRAINPOOL_T1, random);
            default: return EcKey.generate(keyBits, curveType, random);
        }
    }

    /** Reads [keyIndex][keyUsage][reserved][key structure]: the given key, else the internal one. */
    private static EcKey ecKey(KeyStore keys, Message request) throws HsmError {
        int keyIndex = request.readInt();
        int keyUsage = request.readInt();
        request.readInt();
        byte[] data = request.readBytes();
        if (data.length == 0) {
            return keys.get(ecdsaKind(keyUsage), keyIndex);
        }
        return data.length == 8 + EC_SIZE ? EcKey.decodePrivate(data) : EcKey.decodePublic(data);
    }

    private static String ecdsaKind(int keyUsage) throws HsmError {
        return kind("ECDSA", keyUsage);
    }

    /** r || s, each as long as the order n. */
    static byte[] ecSign(ECPrivateKeyParameters key, byte[] hash, SecureRandom random) throws HsmError {
        if (key == null) {
            throw new HsmError(HsmError.SDR_INARGERR, "signing needs a private key");
        }
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ParametersWithRandom(key, random));
        BigInteger[] rs = signer.generateSignature(hash);
        int len = (key.getParameters().getN().bitLength() + 7) / 8;
        return concat(fixed(rs[0], len), fixed(rs[1], len));
    }

    static boolean ecVerify(ECPublicKeyParameters key, byte[] hash, byte[] signature) {
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, key);
        BigInteger[] rs = halves(signature);
        return signature.length > 0 && signer.verifySignature(hash, rs[0], rs[1]);
    }

    /** ECIESrefCipher: mode(0), x[80], y[80], M[64], cLength, C. */
    static byte[] eciesEncrypt(ECPublicKeyParameters key, byte[] data, SecureRandom random) {
        ECDomainParameters domain = key.getParameters();
        BigInteger k = new BigInteger(domain.getN().bitLength(), random).mod(domain.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
        ECPoint ephemeral = domain.getG().multiply(k).normalize();
        ECPoint shared = key.getQ().multiply(k).normalize();
        byte[][] cm = eciesSeal(domain, shared, data);
        return concat(Reply.le(0), fixed(ephemeral.getAffineXCoord().toBigInteger(), EC_SIZE),
                fixed(ephemeral.getAffineYCoord().toBigInteger(), EC_SIZE), cm[1], Reply.le(data.length), cm[0]);
    }

    static byte[] eciesDecrypt(ECPrivateKeyParameters key, byte[] cipher) throws HsmError {
        if (key == null) {
            throw new HsmError(HsmError.SDR_INARGERR, "decryption needs a private key");
        }
        int head = 4 + EC_SIZE * 2 + ECIES_MAC_LEN;
        if (cipher.length < head + 4 || intAt(cipher, head) != cipher.length - head - 4) {
            throw new HsmError(HsmError.SDR_INARGERR, "ECIES cipher of " + cipher.length + " bytes");
        }
        ECDomainParameters domain = key.getParameters();
        ECPoint ephemeral = point(domain, number(cipher, 4, EC_SIZE), number(cipher, 4 + EC_SIZE, EC_SIZE));
        ECPoint shared = ephemeral.multiply(key.getD()).normalize();
        byte[] c = Arrays.copyOfRange(cipher, head + 4, cipher.length);
        byte[] mac = Arrays.copyOfRange(cipher, 4 + EC_SIZE * 2, head);
        byte[][] check = eciesOpen(domain, shared, c);
        if (!java.security.MessageDigest.isEqual(check[1], mac)) {
            throw new HsmError(HsmError.SDR_SKOPERR, "ECIES cipher does not authenticate");
        }
        return check[0];
    }

    /** {C, M} of the plain data. */
    private static byte[][] eciesSeal(ECDomainParameters domain, ECPoint shared, byte[] data) {
        byte[] stream = eciesKeys(domain, shared, data.length);
        byte[] c = new byte[data.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = (byte) (data[i] ^ stream[i]);
        }
        return new byte[][] {c, eciesMac(stream, c)};
    }

    /** {plain data, M} of C. */
    private static byte[][] eciesOpen(ECDomainParameters domain, ECPoint shared, byte[] c) {
        byte[] stream = eciesKeys(domain, shared, c.length);
        byte[] data = new byte[c.length];
        for (int i = 0; i < c.length; i++) {
            data[i] = (byte) (c[i] ^ stream[i]);
        }
        return new byte[][] {data, eciesMac(stream, c)};
    }

    /** KDF2-SHA-512 of Z: the XOR stream, then the 64-byte MAC key. */
    private static byte[] eciesKeys(ECDomainParameters domain, ECPoint shared, int length) {
        KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SHA512Digest());
        kdf.init(new KDFParameters(fieldBytes(domain, shared.getAffineXCoord().toBigInteger()), null));
        byte[] keys = new byte[length + ECIES_MAC_LEN];
        kdf.generateBytes(keys, 0, keys.length);
        return keys;
    }

    private static byte[] eciesMac(byte[] keys, byte[] c) {
        HMac hmac = new HMac(new SHA512Digest());
        hmac.init(new KeyParameter(keys, keys.length - ECIES_MAC_LEN, ECIES_MAC_LEN));
        hmac.update(c, 0, c.length);
        byte[] mac = new byte[ECIES_MAC_LEN];
        hmac.doFinal(mac, 0);
        return mac;
    }

    private static ECPoint point(ECDomainParameters domain, BigInteger x, BigInteger y) throws HsmError {
        try {
            return domain.getCurve().validatePoint(x, y);
        } catch (IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_KEYERR, "point not on the curve");
        }
    }

    private static byte[] fieldBytes(ECDomainParameters domain, BigInteger value) {
        return fixed(value, (domain.getCurve().getFieldSize() + 7) / 8);
    }

    // ------------------------------------------------------------ EdDSA

    /** EdDSArefPublicKey: bits(256), curvetype(1), A[80] right-aligned. */
    static byte[] edPublicKey(Ed25519PublicKeyParameters key) {
        return concat(Reply.le(256), Reply.le(CURVE_ED25519), fixed(new BigInteger(1, key.getEncoded()), EC_SIZE));
    }

    /** EdDSArefPrivateKey: bits(256), curvetype(1), k[80] right-aligned (the 32-byte seed). */
    static byte[] edPrivateKey(Ed25519PrivateKeyParameters key) {
        return concat(Reply.le(256), Reply.le(CURVE_ED25519), fixed(new BigInteger(1, key.getEncoded()), EC_SIZE));
    }

    /** The last 32 bytes of an EdDSA key structure on Ed25519. */
    private static byte[] edKeyBytes(byte[] data) throws HsmError {
        if (data.length != 8 + EC_SIZE) {
            throw new HsmError(HsmError.SDR_INARGERR, "EdDSA key of " + data.length + " bytes");
        }
        if (intAt(data, 4) != CURVE_ED25519) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "EdDSA curve " + intAt(data, 4));
        }
        return Arrays.copyOfRange(data, data.length - 32, data.length);
    }

    private static Ed25519PrivateKeyParameters edPrivate(KeyStore keys, Message request) throws HsmError {
        int keyIndex = request.readInt();
        int keyUsage = request.readInt();
        request.readInt();
        byte[] data = request.readBytes();
        if (data.length == 0) {
            return keys.get(kind("EdDSA", keyUsage), keyIndex);
        }
        return new Ed25519PrivateKeyParameters(edKeyBytes(data));
    }

    private static Ed25519PublicKeyParameters edPublic(KeyStore keys, Message request) throws HsmError {
        int keyIndex = request.readInt();
        int keyUsage = request.readInt();
        request.readInt();
        byte[] data = request.readBytes();
        if (data.length == 0) {
            return keys.<Ed25519PrivateKeyParameters>get(kind("EdDSA", keyUsage), keyIndex).generatePublicKey();
        }
        try {
            return new Ed25519PublicKeyParameters(edKeyBytes(data));
        } catch (IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_KEYERR, "EdDSA public key");
        }
    }

    // ------------------------------------------------------------ bytes

    /** The kind of a key usage of the algorithm; SDR_INARGERR for another algorithm's usage. */
    private static String kind(String algorithm, int keyUsage) throws HsmError {
        String kind = kindOf(keyUsage);
        if (kind == null || !kind.startsWith(algorithm + "/")) {
            throw new HsmError(HsmError.SDR_INARGERR, algorithm + " key usage 0x" + Integer.toHexString(keyUsage));
        }
        return kind;
    }

    /** A non-negative number big-endian in exactly len bytes (right-aligned). */
    static byte[] fixed(BigInteger value, int len) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[len];
        int copy = Math.min(bytes.length, len);
        System.arraycopy(bytes, bytes.length - copy, out, len - copy, copy);
        return out;
    }

    static BigInteger number(byte[] data, int offset, int len) {
        return new BigInteger(1, Arrays.copyOfRange(data, offset, offset + len));
    }

    static int intAt(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** r and s from the two equal halves of a signature. */
    static BigInteger[] halves(byte[] signature) {
        int half = signature.length / 2;
        return new BigInteger[] {number(signature, 0, half), number(signature, half, half)};
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        ByteBuffer out = ByteBuffer.allocate(length);
        for (byte[] part : parts) {
            out.put(part);
        }
        return out.array();
    }
}
