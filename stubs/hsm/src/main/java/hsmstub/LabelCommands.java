package hsmstub;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * The stand-in's label keys: symmetric keys and key pairs named by a label, with their cipher, key operations and PBKDF2.
 *
 * <p>Every label request starts with [label (UTF-8)][key index]; the SDK sends index 0 (the key is
 * named by its label) and the stand-in reads past it. Labelled keys live in this family, beside
 * the indexed ones of the key store and apart from them, shared by all connections: symmetric keys
 * by label (imported, or derived by PBKDF2), key pairs by label. The SDK's label calls send key
 * type 4 (RSA) only, so the pairs are RSA: the RSArefPublicKey / RSArefPrivateKey structures of
 * {@link RsaCommands}, raw RSA key operations as there; a pair imported without a private key
 * serves export and public key operations only. The ciphers are those of
 * {@link SymmetricCommands} (whole blocks, GCM/CCM with a 16-byte tag), PBKDF2 that of
 * {@link HashCommands}.
 */
final class LabelCommands implements Family {
    static final int EXPORT_PUBLIC_KEY = 10485761;
    static final int IMPORT_KEY_PAIR = 10485762;
    static final int DELETE_KEY_PAIR = 10485763;
    static final int PUBLIC_KEY_OPERATION = 10485764;
    static final int PRIVATE_KEY_OPERATION = 10485765;
    static final int IMPORT_KEY = 10485766;
    static final int DELETE_KEY = 10485767;
    static final int ENCRYPT = 10485768;
    static final int DECRYPT = 10485769;
    static final int ENCRYPT_ADDITIONAL = 10485770;
    static final int DECRYPT_ADDITIONAL = 10485771;
    static final int PBKDF2 = 10485772;

    /** The key type of the label pair requests: RSA (GBKeyConst.KEY_TYPE_RSA). */
    static final int KEY_TYPE_RSA = 4;

    /** An RSA pair under a label: the public structure as imported, its key, and the private key (or null). */
    private static final class Pair {
        final byte[] publicStructure;
        final RSAKeyParameters publicKey;
        final RSAPrivateCrtKeyParameters privateKey;

        Pair(byte[] publicStructure, RSAKeyParameters publicKey, RSAPrivateCrtKeyParameters privateKey) {
            this.publicStructure = publicStructure;
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();
    private final Map<String, Pair> pairs = new ConcurrentHashMap<>();

    @Override
    public void register(HsmStandIn hsm) {
        hsm.command(EXPORT_PUBLIC_KEY, (request, session) -> Reply.ok(pair(request).publicStructure));
        hsm.command(IMPORT_KEY_PAIR, (request, session) -> {
            String label = pairLabel(request);
            byte[] publicStructure = request.readBytes();
            byte[] privateStructure = request.readBytes();
            RSAKeyParameters publicKey = RsaCommands.decodePublicKey(publicStructure);
            RSAPrivateCrtKeyParameters privateKey = null;
            if (privateStructure.length > 0) {
                privateKey = RsaCommands.decodePrivateKey(privateStructure);
                if (!privateKey.getModulus().equals(publicKey.getModulus())
                        || !privateKey.getPublicExponent().equals(publicKey.getExponent())) {
                    throw new HsmError(HsmError.SDR_KEYERR, "the private key of label " + label + " is not the public key's");
                }
            }
            pairs.put(label, new Pair(publicStructure, publicKey, privateKey));
            return Reply.ok();
        });
        hsm.command(DELETE_KEY_PAIR, (request, session) -> {
            String label = pairLabel(request);
            if (pairs.remove(label) == null) {
                throw missing("key pair", label);
            }
            return Reply.ok();
        });
        hsm.command(PUBLIC_KEY_OPERATION, (request, session) -> {
            Pair pair = pair(request);
            return Reply.ok(RsaCommands.raw(pair.publicKey, request.readBytes(), HsmError.SDR_PKOPERR));
        });
        hsm.command(PRIVATE_KEY_OPERATION, (request, session) -> {
            Pair pair = pair(request);
            if (pair.privateKey == null) {
                throw new HsmError(HsmError.SDR_KEYNOTEXIST, "the key pair was imported without its private key");
            }
            return Reply.ok(RsaCommands.raw(pair.privateKey, request.readBytes(), HsmError.SDR_SKOPERR));
        });
        hsm.command(IMPORT_KEY, (request, session) -> {
            String label = label(request);
            byte[] key = request.readBytes();
            if (key.length == 0) {
                throw new HsmError(HsmError.SDR_INARGERR, "empty key for label " + label);
            }
            keys.put(label, key);
            return Reply.ok();
        });
        hsm.command(DELETE_KEY, (request, session) -> {
            String label = label(request);
            if (keys.remove(label) == null) {
                throw missing("key", label);
            }
            return Reply.ok();
        });
        hsm.command(ENCRYPT, (request, session) -> {
            byte[] key = key(request);
            int algId = request.readInt();
            byte[] iv = request.readBytes();
            return Reply.ok(SymmetricCommands.encrypt(algId, key, iv, request.readBytes()));
        });
        hsm.command(DECRYPT, (request, session) -> {
            byte[] key = key(request);
            int algId = request.readInt();
            byte[] iv = request.readBytes();
            return Reply.ok(SymmetricCommands.decrypt(algId, key, iv, request.readBytes()));
        });
        // [label][index][algId][iv][additional data][data]: responseData cipher, responseData2 tag
        hsm.command(ENCRYPT_ADDITIONAL, (request, session) -> {
            byte[] key = key(request);
            int algId = request.readInt();
            byte[] iv = request.readBytes();
            byte[] aad = request.readBytes();
            byte[][] out = SymmetricCommands.encryptAdditional(algId, key, iv, aad, request.readBytes());
            return Reply.ok(out[0], out[1]);
        });
        // [label][index][algId][iv][additional data][tag][data]: answered raw as DecryptAdditionalResponse
        // decodes it, the tag check result (4 bytes, 0 = the tag matches) and then the plain data
        hsm.command(DECRYPT_ADDITIONAL, (request, session) -> {
            byte[] key = key(request);
            int algId = request.readInt();
            byte[] iv = request.readBytes();
            byte[] aad = request.readBytes();
            byte[] tag = request.readBytes();
            byte[] data = request.readBytes();
            try {
                byte[] plain = SymmetricCommands.decryptAdditional(algId, key, iv, aad, data, tag);
                return Reply.raw(Reply.le(0), Reply.le(plain.length), plain);
            } catch (HsmError e) {
                if (e.code != HsmError.SDR_MACERR) {
                    throw e;
                }
                return Reply.raw(Reply.le(HsmError.SDR_MACERR), Reply.le(0));
            }
        });
        // [label][index][hashAlg][salt][pwd][iterations][length]: the derived key is stored under the
        // label as its symmetric key and answered
        hsm.command(PBKDF2, (request, session) -> {
            String label = label(request);
            int alg = request.readInt();
            byte[] salt = request.readBytes();
            byte[] password = request.readBytes();
            int iterations = request.readInt();
            byte[] key = HashCommands.pbkdf2(alg, password, salt, iterations, request.readInt());
            keys.put(label, key);
            return Reply.ok(key);
        });
    }

    /** [label][key index]: the label (not empty); the index, 0 from the SDK, is read past. */
    private static String label(Message request) throws HsmError {
        byte[] label = request.readBytes();
        request.readInt();
        if (label.length == 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "empty key label");
        }
        return new String(label, StandardCharsets.UTF_8);
    }

    /** [label][key index][key type]: the label of an RSA pair. */
    private static String pairLabel(Message request) throws HsmError {
        String label = label(request);
        int keyType = request.readInt();
        if (keyType != KEY_TYPE_RSA) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "label key type " + keyType);
        }
        return label;
    }

    private Pair pair(Message request) throws HsmError {
        String label = pairLabel(request);
        Pair pair = pairs.get(label);
        if (pair == null) {
            throw missing("key pair", label);
        }
        return pair;
    }

    private byte[] key(Message request) throws HsmError {
        String label = label(request);
        byte[] key = keys.get(label);
        if (key == null) {
            throw missing("key", label);
        }
        return key;
    }

    private static HsmError missing(String what, String label) {
        return new HsmError(HsmError.SDR_KEYNOTEXIST, "no " + what + " under label " + label);
    }
}
