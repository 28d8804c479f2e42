package hsmstub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * The stand-in's RSA, computed with BouncyCastle and the JDK: export the public key of an
 * internal pair, generate internal and external pairs (also with a given exponent), public and
 * private key operations with internal (by index) or external (passed in) keys, import a pair, and
 * sync import (the stand-in is a cluster of one: it stores the pair and reports itself).
 * The key operations are raw RSA as in GM/T 0018: no padding, the input is one number below the
 * modulus, as long as the modulus, and so is the output.
 *
 * <p>Internal pairs live in the key store as {@link RSAPrivateCrtKeyParameters} under "RSA/sign"
 * and "RSA/enc". The SDK names them in two ways: by index and usage (SGD_RSA_SIGN 0x00010100,
 * SGD_RSA_ENC 0x00010200) for export, key operations and sync import; by device slot with the
 * algorithm SGD_RSA for generate and import, where slot 2k-1 is the signing pair of index k and
 * slot 2k its encryption pair.
 *
 * <p>Keys travel as the SDK's RSArefPublicKey / RSArefPrivateKey structures: Lite (516 / 1412
 * bytes) for moduli up to 2048 bits, Ex (1028 / 2820 bytes) above; bits is a little-endian int,
 * the numbers are big-endian, right-aligned and zero-padded: m, e (and d, p, q, dp, dq, qInv at
 * half length for the private key).
 */
final class RsaCommands implements Family {
    static final int SGD_RSA = 0x00010000;
    static final int SGD_RSA_SIGN = 0x00010100;
    static final int SGD_RSA_ENC = 0x00010200;
    static final String SIGN = "RSA/sign";
    static final String ENC = "RSA/enc";

    private static final int EXPORT_PUBLIC_KEY = 262145;
    private static final int GENERATE_EXTERNAL_KEY_PAIR = 262146;
    private static final int GENERATE_INTERNAL_KEY_PAIR = 262158;
    private static final int IMPORT_KEY_PAIR = 262159;
    private static final int GENERATE_KEY_PAIR_EX = 262164;
    private static final int PUBLIC_KEY_OPERATION = 524289;
    private static final int PRIVATE_KEY_OPERATION = 524290;
    private static final int SYNC_IMPORT_KEY_PAIR = 524389;

    private static final int LITE = 256;
    private static final int EX = 512;
    private static final BigInteger F4 = BigInteger.valueOf(65537);

    /** The preloaded pairs (sign, enc for each index 1..PRELOADED_KEYS), made once per JVM. */
    private static RSAPrivateCrtKeyParameters[] preloaded;

    @Override
    public void register(HsmStandIn hsm) {
        RSAPrivateCrtKeyParameters[] pairs = preloaded();
        for (int index = 1; index <= HsmStandIn.PRELOADED_KEYS; index++) {
            hsm.keys().put(SIGN, index, pairs[2 * index - 2]);
            hsm.keys().put(ENC, index, pairs[2 * index - 1]);
        }
        hsm.command(EXPORT_PUBLIC_KEY, (request, session) -> {
            int index = request.readInt();
            String kind = kind(request.readInt());
            return Reply.ok(encodePublicKey(hsm.keys().get(kind, index)));
        });
        hsm.command(GENERATE_EXTERNAL_KEY_PAIR, (request, session) -> {
            algorithm(request.readInt());
            RSAPrivateCrtKeyParameters key = generate(bits(request.readInt()), F4, hsm.random());
            return Reply.ok(encodePublicKey(key), encodePrivateKey(key));
        });
        hsm.command(GENERATE_KEY_PAIR_EX, (request, session) -> {
            algorithm(request.readInt());
            int bits = bits(request.readInt());
            request.readInt(); // key index: 0, the pair goes back to the caller
            int exponent = request.readInt();
            request.readInt(); // curve type: 0 for RSA
            request.readInt(); // over flag: 0
            RSAPrivateCrtKeyParameters key = generate(bits, BigInteger.valueOf(exponent), hsm.random());
            return Reply.ok(encodePublicKey(key), encodePrivateKey(key));
        });
        hsm.command(GENERATE_INTERNAL_KEY_PAIR, (request, session) -> {
            algorithm(request.readInt());
            int bits = bits(request.readInt());
            int slot = request.readInt();
            hsm.keys().put(slotKind(slot), slotIndex(slot), generate(bits, F4, hsm.random()));
            return Reply.ok();
        });
        hsm.command(IMPORT_KEY_PAIR, (request, session) -> {
            algorithm(request.readInt());
            request.readInt(); // key size: the structures carry it
            int slot = request.readInt();
            request.readBytes(); // public key: the private key structure holds it too
            hsm.keys().put(slotKind(slot), slotIndex(slot), decodePrivateKey(request.readBytes()));
            return Reply.ok();
        });
        hsm.command(SYNC_IMPORT_KEY_PAIR, (request, session) -> {
            String kind = kind(request.readInt());
            request.readInt(); // key size
            int index = request.readInt();
            request.readBytes(); // public key
            hsm.keys().put(kind, index, decodePrivateKey(request.readBytes()));
            return Reply.ok(syncResult(0));
        });
        hsm.command(PUBLIC_KEY_OPERATION, (request, session) -> {
            int index = request.readInt();
            int usage = request.readInt();
            request.readInt(); // reserved
            byte[] external = request.readBytes();
            byte[] input = request.readBytes();
            RSAKeyParameters key;
            if (external.length > 0) {
                key = decodePublicKey(external);
            } else {
                RSAPrivateCrtKeyParameters pair = hsm.keys().get(kind(usage), index);
                key = new RSAKeyParameters(false, pair.getModulus(), pair.getPublicExponent());
            }
            return Reply.ok(raw(key, input, HsmError.SDR_PKOPERR));
        });
        hsm.command(PRIVATE_KEY_OPERATION, (request, session) -> {
            int index = request.readInt();
            int usage = request.readInt();
            request.readInt(); // reserved
            byte[] external = request.readBytes();
            byte[] input = request.readBytes();
            RSAKeyParameters key = external.length > 0 ? decodePrivateKey(external) : hsm.keys().get(kind(usage), index);
            return Reply.ok(raw(key, input, HsmError.SDR_SKOPERR));
        });
    }

    private static synchronized RSAPrivateCrtKeyParameters[] preloaded() {
        if (preloaded == null) {
            preloaded = IntStream.range(0, 2 * HsmStandIn.PRELOADED_KEYS).parallel()
                    .mapToObj(i -> {
                        try {
                            return generate(2048, F4, new SecureRandom());
                        } catch (HsmError e) {
                            throw new IllegalStateException(e);
                        }
                    })
                    .toArray(RSAPrivateCrtKeyParameters[]::new);
        }
        return preloaded;
    }

    /** A new pair, made by the JDK's generator (several times faster than BouncyCastle's at 4096 bits). */
    static RSAPrivateCrtKeyParameters generate(int bits, BigInteger exponent, SecureRandom random) throws HsmError {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(bits, exponent), random);
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
            return new RSAPrivateCrtKeyParameters(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(),
                    key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(),
                    key.getCrtCoefficient());
        } catch (GeneralSecurityException e) {
            throw new HsmError(HsmError.SDR_INARGERR, "RSA key pair of " + bits + " bits: " + e.getMessage());
        }
    }

    /** Raw RSA: input^exponent mod n; the input must be as long as the modulus and below it. */
    static byte[] raw(RSAKeyParameters key, byte[] input, int error) throws HsmError {
        BigInteger modulus = key.getModulus();
        int length = (modulus.bitLength() + 7) / 8;
        BigInteger value = new BigInteger(1, input);
        if (input.length != length || value.compareTo(modulus) >= 0) {
            throw new HsmError(error, "RSA input of " + input.length + " bytes does not fit the "
                    + modulus.bitLength() + "-bit modulus");
        }
        return BigIntegers.asUnsignedByteArray(length, value.modPow(key.getExponent(), modulus));
    }

    /** The store kind of an RSA key usage (SGD_RSA_SIGN / SGD_RSA_ENC). */
    static String kind(int usage) throws HsmError {
        if (usage == SGD_RSA_SIGN) {
            return SIGN;
        }
        if (usage == SGD_RSA_ENC) {
            return ENC;
        }
        throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "key usage " + Integer.toHexString(usage));
    }

    /** Device slot 2k-1 holds the signing pair of index k, slot 2k the encryption pair. */
    static String slotKind(int slot) {
        return slot % 2 == 1 ? SIGN : ENC;
    }

    static int slotIndex(int slot) {
        return (slot + 1) / 2;
    }

    private static void algorithm(int algorithm) throws HsmError {
        if (algorithm != SGD_RSA) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "algorithm " + Integer.toHexString(algorithm));
        }
    }

    private static int bits(int bits) throws HsmError {
        if (bits < 1024 || bits > 4096 || bits % 64 != 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "RSA key size " + bits);
        }
        return bits;
    }

    /** RSArefPublicKeyLite / Ex: bits, m, e. */
    static byte[] encodePublicKey(RSAPrivateCrtKeyParameters key) {
        int len = numberLength(key.getModulus());
        ByteBuffer data = ByteBuffer.allocate(4 + 2 * len).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(key.getModulus().bitLength());
        data.put(BigIntegers.asUnsignedByteArray(len, key.getModulus()));
        data.put(BigIntegers.asUnsignedByteArray(len, key.getPublicExponent()));
        return data.array();
    }

    /** RSArefPrivateKeyLite / Ex: bits, m, e, d, p, q, dp, dq, qInv. */
    static byte[] encodePrivateKey(RSAPrivateCrtKeyParameters key) {
        int len = numberLength(key.getModulus());
        ByteBuffer data = ByteBuffer.allocate(4 + 3 * len + 5 * (len / 2)).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(key.getModulus().bitLength());
        for (BigInteger value : new BigInteger[] {key.getModulus(), key.getPublicExponent(), key.getExponent()}) {
            data.put(BigIntegers.asUnsignedByteArray(len, value));
        }
        for (BigInteger value : new BigInteger[] {key.getP(), key.getQ(), key.getDP(), key.getDQ(), key.getQInv()}) {
            data.put(BigIntegers.asUnsignedByteArray(len / 2, value));
        }
        return data.array();
    }

    static RSAKeyParameters decodePublicKey(byte[] encoded) throws HsmError {
        int len = structureLength(encoded.length, 4 + 2 * LITE, 4 + 2 * EX);
        ByteBuffer data = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
        data.getInt();
        try {
            return new RSAKeyParameters(false, number(data, len), number(data, len));
        } catch (IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_KEYERR, "RSA public key: " + e.getMessage());
        }
    }

    static RSAPrivateCrtKeyParameters decodePrivateKey(byte[] encoded) throws HsmError {
        int len = structureLength(encoded.length, 4 + 3 * LITE + 5 * (LITE / 2), 4 + 3 * EX + 5 * (EX / 2));
        ByteBuffer data = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
        data.getInt();
        BigInteger m = number(data, len);
        BigInteger e = number(data, len);
        BigInteger d = number(data, len);
        try {
            return new RSAPrivateCrtKeyParameters(m, e, d, number(data, len / 2), number(data, len / 2),
                    number(data, len / 2), number(data, len / 2), number(data, len / 2));
        } catch (IllegalArgumentException ex) {
            throw new HsmError(HsmError.SDR_KEYERR, "RSA private key: " + ex.getMessage());
        }
    }

    /**
     * The answer of a sync import: [return value][SyncInfoDataSt: count, then per device its
     * 16-byte name and its return code]; the stand-in is the only device.
     */
    static byte[] syncResult(int code) {
        ByteBuffer data = ByteBuffer.allocate(8 + HsmStandIn.DEVICE_NAME_LENGTH + 4).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(0).putInt(1);
        data.put(Arrays.copyOf("HSM-STAND-IN".getBytes(StandardCharsets.US_ASCII), HsmStandIn.DEVICE_NAME_LENGTH));
        data.putInt(code);
        return data.array();
    }

    private static int numberLength(BigInteger modulus) {
        return modulus.bitLength() <= 2048 ? LITE : EX;
    }

    private static int structureLength(int size, int liteSize, int exSize) throws HsmError {
        if (size == liteSize) {
            return LITE;
        }
        if (size == exSize) {
            return EX;
        }
        throw new HsmError(HsmError.SDR_INARGERR, "RSA key structure of " + size + " bytes");
    }

    private static BigInteger number(ByteBuffer data, int length) {
        byte[] value = new byte[length];
        data.get(value);
        return new BigInteger(1, value);
    }
}
