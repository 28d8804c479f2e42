package hsmstub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import static org.bouncycastle.util.Arrays.concatenate;

/**
 * The stand-in's symmetric commands: encrypt/decrypt by internal key index, with an external key
 * or with a session key handle (SM4, AES, DES, 3DES in ECB/CBC/CFB/OFB/CTR, no padding: the data
 * must be whole blocks); GCM/CCM with additional data; generating and importing internal
 * symmetric keys (the "KEK" kind, indexes 1..PRELOADED_KEYS hold 16 random bytes from the start);
 * session keys sent under the internal SM2 encryption key ("SM2/enc") and destroyed by handle.
 * <p>
 * SM1, SSF33 and SM7 are not implemented by any served package. The stand-in computes them as a
 * consistent keyed permutation instead: SM1 and SSF33 (16-byte blocks) as SM4 under the key
 * SM3(name || key)[0..16], SM7 (8-byte blocks) as a 4-round Feistel network whose round function
 * is SM4 under SM3("SM7" || key)[0..16]. The modes run over these as over real ciphers, so round
 * trips hold, but the bytes are not those of a device that implements SM1, SSF33 or SM7.
 */
final class SymmetricCommands implements Family {
    static final int ENCRYPT = 1048577;
    static final int DECRYPT = 1048578;
    static final int ENCRYPT_GCM = 1048580;
    static final int DECRYPT_GCM = 1048581;
    static final int ENCRYPT_CCM = 1048582;
    static final int DECRYPT_CCM = 1048583;
    static final int GENERATE_KEK = 262161;
    static final int IMPORT_KEK = 262162;
    static final int GENERATE_SESSION_KEY = 262147;
    static final int IMPORT_SESSION_KEY = 262148;
    static final int DESTROY_SESSION_KEY = 262154;

    /** The kind of the internal symmetric keys in the key store. */
    static final String KEK = "KEK";

    static final int SM1 = 0x0100;
    static final int SSF33 = 0x0200;
    static final int AES = 0x0400;
    static final int TRIPLE_DES = 0x0800;
    static final int SM4 = 0x2000;
    static final int DES = 0x4000;
    static final int SM7 = 0x8000;

    static final int ECB = 0x01;
    static final int CBC = 0x02;
    static final int CFB = 0x04;
    static final int OFB = 0x08;
    static final int CTR = 0x20;

    static final int AES_GCM = 1088;
    static final int SM4_GCM = 8256;
    static final int SM4_CCM = 1184;
    static final int TAG_LENGTH = 16;

    /** Session keys by handle; shared by all connections (the SDK's pool spreads calls over them). */
    private final Map<Integer, byte[]> sessionKeys = new ConcurrentHashMap<>();
    private final AtomicInteger nextHandle = new AtomicInteger(1);

    @Override
    public void register(HsmStandIn hsm) throws HsmError {
        for (int index = 1; index <= HsmStandIn.PRELOADED_KEYS; index++) {
            hsm.keys().put(KEK, index, hsm.randomBytes(16));
        }
        hsm.command(ENCRYPT, (request, session) -> Reply.ok(cipher(hsm, request, true)));
        hsm.command(DECRYPT, (request, session) -> Reply.ok(cipher(hsm, request, false)));
        hsm.command(ENCRYPT_GCM, (request, session) -> encryptAdditional(hsm, request));
        hsm.command(ENCRYPT_CCM, (request, session) -> encryptAdditional(hsm, request));
        hsm.command(DECRYPT_GCM, (request, session) -> decryptAdditional(hsm, request));
        hsm.command(DECRYPT_CCM, (request, session) -> decryptAdditional(hsm, request));
        hsm.command(GENERATE_KEK, (request, session) -> {
            int index = request.readInt();
            int length = request.readInt();
            if (index < 1 || length < 1 || length > 64) {
                throw new HsmError(HsmError.SDR_INARGERR, "key " + index + " of " + length + " bytes");
            }
            hsm.keys().put(KEK, index, hsm.randomBytes(length));
            return Reply.ok();
        });
        // ImportKeyRequest and smart.SyncImportKEKRequest share the code: both get the sync answer
        hsm.command(IMPORT_KEK, (request, session) -> {
            int index = request.readInt();
            byte[] key = request.readBytes();
            if (index < 1 || key.length == 0) {
                throw new HsmError(HsmError.SDR_INARGERR, "key " + index + " of " + key.length + " bytes");
            }
            hsm.keys().put(KEK, index, key);
            return Reply.ok(concatenate(Reply.le(0), syncInfo(0)));
        });
        hsm.command(GENERATE_SESSION_KEY, (request, session) -> generateSessionKey(hsm, request));
        hsm.command(IMPORT_SESSION_KEY, (request, session) -> importSessionKey(hsm, request));
        hsm.command(DESTROY_SESSION_KEY, (request, session) -> {
            int handle = request.readInt();
            if (sessionKeys.remove(handle) == null) {
                throw new HsmError(HsmError.SDR_KEYNOTEXIST, "session key " + handle + " does not exist");
            }
            return Reply.ok();
        });
    }

    /** The internal symmetric key at the index, or SDR_KEYNOTEXIST. */
    static byte[] internalKey(HsmStandIn hsm, int index) throws HsmError {
        return hsm.keys().get(KEK, index);
    }

    /** A SyncInfoDataSt of the cluster of one: [count 1][device name (16)][return code]. */
    static byte[] syncInfo(int returnCode) {
        return ByteBuffer.allocate(4 + HsmStandIn.DEVICE_NAME_LENGTH + 4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1)
                .put(Arrays.copyOf("HSM-STAND-IN".getBytes(StandardCharsets.US_ASCII), HsmStandIn.DEVICE_NAME_LENGTH))
                .putInt(returnCode)
                .array();
    }

    /** Encrypts whole blocks by algorithm id (family | mode, GBAlgorithmID_SGD), key and IV. */
    static byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] data) throws HsmError {
        return crypt(true, algId, key, iv, data);
    }

    /** Decrypts whole blocks by algorithm id (family | mode, GBAlgorithmID_SGD), key and IV. */
    static byte[] decrypt(int algId, byte[] key, byte[] iv, byte[] data) throws HsmError {
        return crypt(false, algId, key, iv, data);
    }

    /** GCM/CCM encryption with a 16-byte tag: {cipher, tag}. */
    static byte[][] encryptAdditional(int algId, byte[] key, byte[] iv, byte[] aad, byte[] data) throws HsmError {
        byte[] out = aead(true, algId, key, iv, aad, data);
        int length = out.length - TAG_LENGTH;
        return new byte[][] {Arrays.copyOf(out, length), Arrays.copyOfRange(out, length, out.length)};
    }

    /** GCM/CCM decryption; a tag that does not match is SDR_MACERR. */
    static byte[] decryptAdditional(int algId, byte[] key, byte[] iv, byte[] aad, byte[] data, byte[] tag)
            throws HsmError {
        return aead(false, algId, key, iv, aad, concatenate(data, tag));
    }

    /** EncryptRequest/DecryptRequest: [algId][type][keyIndex][key][iv][data]. */
    private byte[] cipher(HsmStandIn hsm, Message request, boolean encrypt) throws HsmError {
        int algId = request.readInt();
        byte[] key = key(hsm, request.readInt(), request.readInt(), request.readBytes());
        byte[] iv = request.readBytes();
        byte[] data = request.readBytes();
        return crypt(encrypt, algId, key, iv, data);
    }

    /** [algId][type][keyIndex][key][iv][additional data][data]: responseData cipher, responseData2 tag. */
    private Reply encryptAdditional(HsmStandIn hsm, Message request) throws HsmError {
        int algId = request.readInt();
        byte[] key = key(hsm, request.readInt(), request.readInt(), request.readBytes());
        byte[] iv = request.readBytes();
        byte[] aad = request.readBytes();
        byte[] data = request.readBytes();
        byte[][] out = encryptAdditional(algId, key, iv, aad, data);
        return Reply.ok(out[0], out[1]);
    }

    /**
     * [algId][type][keyIndex][key][iv][additional data][tag][data]: as DecryptAdditionalResponse
     * decodes it, the tag check result (4 bytes, 0 = the tag matches) and then the plain data.
     */
    private Reply decryptAdditional(HsmStandIn hsm, Message request) throws HsmError {
        int algId = request.readInt();
        byte[] key = key(hsm, request.readInt(), request.readInt(), request.readBytes());
        byte[] iv = request.readBytes();
        byte[] aad = request.readBytes();
        byte[] tag = request.readBytes();
        byte[] data = request.readBytes();
        try {
            byte[] plain = decryptAdditional(algId, key, iv, aad, data, tag);
            return Reply.raw(Reply.le(0), Reply.le(plain.length), plain);
        } catch (HsmError e) {
            if (e.code != HsmError.SDR_MACERR) {
                throw e;
            }
            return Reply.raw(Reply.le(HsmError.SDR_MACERR), Reply.le(0));
        }
    }

    /** The key of a cipher request: 0 the key sent, 1 an internal key by index, 2 a session key handle. */
    private byte[] key(HsmStandIn hsm, int type, int keyIndex, byte[] key) throws HsmError {
        switch (type) {
            case 0:
                return key;
            case 1:
                return internalKey(hsm, keyIndex);
            case 2:
                byte[] sessionKey = sessionKeys.get(keyIndex);
                if (sessionKey == null) {
                    throw new HsmError(HsmError.SDR_KEYNOTEXIST, "session key " + keyIndex + " does not exist");
                }
                return sessionKey;
            default:
                throw new HsmError(HsmError.SDR_INARGERR, "key type " + type);
        }
    }

    /**
     * GenerateSessionKeyRequest: [public key type][index][key length][0]; answered raw as
     * GenerateSessionKeyResponse decodes it: the 4-byte handle, then the key's SM2refCipher under
     * the internal SM2 encryption key of the index.
     */
    private Reply generateSessionKey(HsmStandIn hsm, Message request) throws HsmError {
        int keyType = request.readInt();
        int index = request.readInt();
        int length = request.readInt();
        if (keyType != Sm2Commands.SGD_SM2_ENC) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "public key type " + keyType);
        }
        AsymmetricCipherKeyPair pair = Sm2Commands.internal(hsm.keys(), keyType, index);
        byte[] key = hsm.randomBytes(length);
        byte[] cipher = Sm2Commands.encrypt((ECPublicKeyParameters) pair.getPublic(), key, hsm.random());
        int handle = nextHandle.getAndIncrement();
        sessionKeys.put(handle, key);
        return Reply.raw(Reply.le(handle), Reply.le(cipher.length), cipher);
    }

    /** ImportSessionKeyRequest: [private key type][index][SM2refCipher]; answered raw: the 4-byte handle. */
    private Reply importSessionKey(HsmStandIn hsm, Message request) throws HsmError {
        int keyType = request.readInt();
        int index = request.readInt();
        byte[] cipher = request.readBytes();
        if (keyType != Sm2Commands.SGD_SM2_ENC) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "private key type " + keyType);
        }
        AsymmetricCipherKeyPair pair = Sm2Commands.internal(hsm.keys(), keyType, index);
        byte[] key = Sm2Commands.decrypt((ECPrivateKeyParameters) pair.getPrivate(), cipher);
        int handle = nextHandle.getAndIncrement();
        sessionKeys.put(handle, key);
        return Reply.raw(Reply.le(handle));
    }

    private static byte[] crypt(boolean encrypt, int algId, byte[] key, byte[] iv, byte[] data) throws HsmError {
        int family = algId & ~0xFF;
        int mode = algId & 0xFF;
        BlockCipher engine = engine(family);
        int block = engine.getBlockSize();
        if (data.length == 0 || data.length % block != 0) {
            throw new HsmError(HsmError.SDR_INARGERR, data.length + " bytes are not whole blocks of " + block);
        }
        if (mode != ECB && (iv == null || iv.length != block)) {
            throw new HsmError(HsmError.SDR_INARGERR, "IV of " + (iv == null ? 0 : iv.length) + " bytes");
        }
        KeyParameter keyParameter = new KeyParameter(engineKey(family, key));
        BlockCipher cipher;
        switch (mode) {
            case ECB: cipher = engine; break;
            case CBC: cipher = CBCBlockCipher.newInstance(engine); break;
            case CFB: cipher = CFBBlockCipher.newInstance(engine, block * 8); break;
            case OFB: cipher = new OFBBlockCipher(engine, block * 8); break;
            case CTR: cipher = SICBlockCipher.newInstance(engine); break;
            default: throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "mode of " + Integer.toHexString(algId));
        }
        CipherParameters parameters = mode == ECB ? keyParameter : new ParametersWithIV(keyParameter, iv);
        cipher.init(encrypt, parameters);
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += block) {
            cipher.processBlock(data, off, out, off);
        }
        return out;
    }

    private static byte[] aead(boolean encrypt, int algId, byte[] key, byte[] iv, byte[] aad, byte[] data)
            throws HsmError {
        AEADBlockCipher cipher;
        switch (algId) {
            case AES_GCM: cipher = GCMBlockCipher.newInstance(AESEngine.newInstance()); break;
            case SM4_GCM: cipher = GCMBlockCipher.newInstance(new SM4Engine()); break;
            case SM4_CCM: cipher = CCMBlockCipher.newInstance(new SM4Engine()); break;
            default: throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "algorithm " + Integer.toHexString(algId));
        }
        byte[] engineKey = engineKey(algId == AES_GCM ? AES : SM4, key);
        try {
            cipher.init(encrypt, new AEADParameters(new KeyParameter(engineKey), TAG_LENGTH * 8, iv, aad));
        } catch (IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_INARGERR, e.getMessage());
        }
        if (!encrypt && data.length < TAG_LENGTH) {
            throw new HsmError(HsmError.SDR_INARGERR, "no tag");
        }
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            length += cipher.doFinal(out, length);
        } catch (InvalidCipherTextException e) {
            throw new HsmError(HsmError.SDR_MACERR, "tag does not match");
        }
        return Arrays.copyOf(out, length);
    }

    private static BlockCipher engine(int family) throws HsmError {
        switch (family) {
            case SM4:
            case SM1:
            case SSF33:
                return new SM4Engine();
            case AES: return AESEngine.newInstance();
            case DES: return new DESEngine();
            case TRIPLE_DES: return new DESedeEngine();
            case SM7: return new Sm4Feistel64();
            default: throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "algorithm family " + Integer.toHexString(family));
        }
    }

    /**
     * The engine's key from the key given: SM4 its first 16 bytes, AES 16/24/32 bytes as they are,
     * DES the first 8 bytes, 3DES 16 bytes or the first 24; SM1, SSF33, SM7 SM3(name || key)[0..16].
     */
    private static byte[] engineKey(int family, byte[] key) throws HsmError {
        int length = key == null ? 0 : key.length;
        switch (family) {
            case SM4:
                if (length >= 16) {
                    return Arrays.copyOf(key, 16);
                }
                break;
            case AES:
                if (length == 16 || length == 24 || length == 32) {
                    return key;
                }
                break;
            case DES:
                if (length >= 8) {
                    return Arrays.copyOf(key, 8);
                }
                break;
            case TRIPLE_DES:
                if (length == 16 || length >= 24) {
                    return Arrays.copyOf(key, Math.min(length, 24));
                }
                break;
            case SM1:
                return derivedKey("SM1", key);
            case SSF33:
                return derivedKey("SSF33", key);
            case SM7:
                return derivedKey("SM7", key);
            default:
                break;
        }
        throw new HsmError(HsmError.SDR_KEYERR, "key of " + length + " bytes for family " + Integer.toHexString(family));
    }

    private static byte[] derivedKey(String name, byte[] key) throws HsmError {
        if (key == null || key.length == 0) {
            throw new HsmError(HsmError.SDR_KEYERR, "empty " + name + " key");
        }
        SM3Digest sm3 = new SM3Digest();
        byte[] label = name.getBytes(StandardCharsets.US_ASCII);
        sm3.update(label, 0, label.length);
        sm3.update(key, 0, key.length);
        byte[] digest = new byte[32];
        sm3.doFinal(digest, 0);
        return Arrays.copyOf(digest, 16);
    }


    /** The SM7 stand-in: a 4-round Feistel network on 8-byte blocks, round function SM4 (see the top). */
    private static final class Sm4Feistel64 implements BlockCipher {
        private static final int ROUNDS = 4;
        private final SM4Engine sm4 = new SM4Engine();
        private boolean encrypt;

        @Override
        public void init(boolean forEncryption, CipherParameters params) {
            this.encrypt = forEncryption;
            sm4.init(true, params);
        }

        @Override
        public String getAlgorithmName() {
            return "SM7-stand-in";
        }

        @Override
        public int getBlockSize() {
            return 8;
        }

        @Override
        public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
            int left = ByteBuffer.wrap(in, inOff, 4).getInt();
            int right = ByteBuffer.wrap(in, inOff + 4, 4).getInt();
            for (int i = 0; i < ROUNDS; i++) {
                if (encrypt) {
                    int next = left ^ round(i, right);
                    left = right;
                    right = next;
                } else {
                    int previous = right ^ round(ROUNDS - 1 - i, left);
                    right = left;
                    left = previous;
                }
            }
            ByteBuffer.wrap(out, outOff, 8).putInt(left).putInt(right);
            return 8;
        }

        private int round(int round, int half) {
            byte[] block = ByteBuffer.allocate(16).putInt(round).putInt(half).array();
            sm4.processBlock(block, 0, block, 0);
            return ByteBuffer.wrap(block).getInt();
        }

        @Override
        public void reset() {
            sm4.reset();
        }
    }
}
