/*
 * Wraps each operation of a remote cryptographic device as one static method that turns the
 * arguments into a packed parameter block, sends it with a numeric command code as a Request, and
 * unpacks the Response. Every method follows the same path: write fields into a
 * ByteArrayOutputStream, build the Request, send it through NetCommunication (mostly via
 * communicate), throw CryptoException on a non-zero error code, then read length-prefixed fields
 * out of the reply data. No state is shared between calls except the static logger, and no call
 * order is imposed by this class. Operations reference keys by device index, by caller-supplied
 * key bytes, or by a text label.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.NetCommunication;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.Request;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.Response;
import com.quatetix.devicev4.gb.struct.key.ByteKeyPair;
import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECIESrefCipher;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fields inside a parameter block go in a fixed order. Numbers are written with
 * BytesUtil.int2bytes. Variable-length data is written as a length field followed by the bytes.
 * The device reads the block by position, so inserting, dropping or reordering a write changes
 * what every later field means.
 */
public class HSMCmd {

    /**
     * This one logger is shared by every method. INFO marks entry and exit. FINE and FINEST carry
     * arguments and raw requests and responses. Some methods check isLoggable first, so that hex
     * strings are not built when the level is off.
     */
    static Logger logger = CryptoLogger.logger;

    /**
     * Returns length bytes starting at offset. Reply parsers almost always call it with offset 4,
     * which skips the 4-byte length field that bytes2int has just read from offset 0.
     */
    private static byte[] getBytes(byte[] bytesResponse, int offset, int length) {
        return BytesUtil.subbytes(bytesResponse, offset, length);
    }

    /**
     * Creates a new NetCommunication for every request, so this class keeps no connection object
     * between calls. It returns the Response unchecked; each caller tests getErrorCode itself.
     */
    private static Response communicate(Request request) throws CryptoException {
        NetCommunication net = new NetCommunication();
        return net.socketCommunication(request);
    }
    
    /**
     * Sends command 0x20001 with no parameter block. The reply data starts with a 4-byte length,
     * followed by the device information bytes.
     */
    public static byte[] getDeviceInfo() throws CryptoException {
        logger.info("-> HSMCmd.getDeviceInfo()...");

        Request request = new Request(0x20001);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        // Any non-zero code aborts with the device's error text and the code in hex. For example,
        // code 16 appears as "[0x10]" because Integer.toHexString(16) is "10".
        if (response.getErrorCode() != 0) {
            throw new CryptoException("getDeviceInfo error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // Only the declared number of bytes after the length field is returned. Any bytes after
        // that in the reply are ignored.
        int infoLen = BytesUtil.bytes2int(response.getData());
        byte[] info = getBytes(response.getData(), 4, infoLen);

        logger.info("-> HSMCmd.getDeviceInfo() end");
        return info;
    }

    /**
     * Sends the requested length as the single field of command 0x20002.
     */
    public static byte[] generateRandom(int length) throws CryptoException {
        logger.info("-> HSMCmd.generateRandom()...");
        logger.fine("=> length:" + length);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A failure while writing into the stream is rethrown as CryptoException with the
            // cause attached, so the caller sees one exception type.
            out.write(BytesUtil.int2bytes(length));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) length error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x20002, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("generateRandom error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The size of the returned array comes from the reply's own length field, not from the
        // length argument. Getting exactly length bytes depends on the device honouring the
        // request.
        int rndLen = BytesUtil.bytes2int(response.getData());
        byte[] rnd = getBytes(response.getData(), 4, rndLen);

        logger.info("-> HSMCmd.generateRandom() end");
        return rnd;
    }

    /**
     * Builds the block for command 0x200010 in this order: algorithm id, key-source fields, then
     * the length-prefixed input. The key bytes themselves are only ever logged as <hidden>.
     */
    public static byte[] generateHMAC(int algId, int keyIndex, byte[] key, byte[] input) throws CryptoException {
        logger.info("-> HSMCmd.generateHMAC()...");
        logger.fine("=> algId=" + algId);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> key=" + ((key == null) ? "null" : "<hidden>"));
        logger.fine("=> input=" + BytesUtil.hexEncode(input));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(algId));
            // The key source is chosen by null. A null key writes 1, keyIndex and a zero key
            // length. A non-null key writes 0, 0, its length and its bytes. For example, a 32-byte
            // key gives 0, 0, 32, then the key. Both branches put three ints before the input, so
            // the input field stays at the same relative position.
            if (key == null) {
                out.write(BytesUtil.int2bytes(1));
                out.write(BytesUtil.int2bytes(keyIndex));
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(0));
                out.write(BytesUtil.int2bytes(0));
                out.write(BytesUtil.int2bytes(key.length));
                out.write(key);
            }
            // The input is written last, after its length. The reply carries the MAC result as a
            // length-prefixed field.
            out.write(BytesUtil.int2bytes(input.length));
            out.write(input);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) length error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x200010, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("generateRSAKeyPairEx error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The output length is read from offset 0 of the reply, and the result is cut from offset
        // 4 onward.
        int dataLength = BytesUtil.bytes2int(response.getData());

        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.generateHMAC() end");
        return dataOutput;

    }

    /**
     * Sends nine ints to command 0x40014. A fixed 0x10000 comes first, then keyBits, a zero, the
     * exponent, and five more zeros. Only keyBits and exponent vary, and their positions are fixed
     * by the zeros around them.
     */
    public static ByteKeyPair generateRSAKeyPairEx(int keyBits, int exponent) throws CryptoException {
        logger.info("-> HSMCmd.generateRSAKeyPairEx()...");
        logger.fine("=> keyBits=" + keyBits);
        logger.fine("=> exponent=" + exponent);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(0x10000));
            out.write(BytesUtil.int2bytes(keyBits));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(exponent));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(0));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) length error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40014, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("generateRSAKeyPairEx error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The reply holds two length-prefixed blobs back to back. The private key length is read
        // right after the public key bytes. For example, with pubKeyLen 140 the private key length
        // is read at offset 144 and the private key bytes start at offset 148.
        int pubKeyLen = BytesUtil.bytes2int(response.getData());

        byte[] pubKeyData = getBytes(response.getData(), 4, pubKeyLen);
        int priKeyLen = BytesUtil.bytes2int(response.getData(), 4 + pubKeyLen);
        byte[] priKeyData = getBytes(response.getData(), 4 + pubKeyLen + 4, priKeyLen);

        // This block runs only when FINEST is loggable, so these fine() lines appear only at that
        // finer setting. Of the private key, only its length is logged.
        if (logger.isLoggable(Level.FINEST)) {
            logger.fine("<= pubKeyLen=" + pubKeyLen);
            logger.fine("<= pubKeyData=" + BytesUtil.hexEncode(pubKeyData));
            logger.fine("<= priKeyLen=" + priKeyLen);
            logger.fine("<= priKeyData=<hidden>");
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.info("-> HSMCmd.generateRSAKeyPairEx() end");
        }

        // Both raw blobs are handed back unparsed inside a ByteKeyPair, public key first.
        return new ByteKeyPair(pubKeyData, priKeyData);
    }

    /**
     * Asks command 0x40001 for the public half of the pair stored at keyIndex. kpTypeCode follows
     * the index. The reply is a single length-prefixed public key.
     */
    public static byte[] exportPublicKey(int keyIndex, int kpTypeCode) throws CryptoException {
        logger.info("-> HSMCmd.exportPublicKey()...");
        logger.fine("=> keyIndex:" + keyIndex);
        logger.fine("=> kpTypeCode:" + kpTypeCode);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(kpTypeCode));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40001, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("exportPublicKey error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int pubKeyLen = BytesUtil.bytes2int(response.getData());
        byte[] pubKeyData = getBytes(response.getData(), 4, pubKeyLen);

        logger.info("-> HSMCmd.exportPublicKey() end");

        return pubKeyData;
    }

    /**
     * Writes the type code before keyBits, the reverse of the parameter order. Command 0x40002 is
     * also used by generateECDSAKeyPair and generateEdDSAKeyPair, which add a third, curve field.
     * The reply is parsed the same way as in generateRSAKeyPairEx.
     */
    public static ByteKeyPair generateKeyPair(int keyBits, int keyPairTypeCode) throws CryptoException {
        logger.info("-> HSMCmd.generateKeyPair()...");
        logger.fine("=> keyBits=" + keyBits);
        logger.fine("=> kpTypeCode=" + keyPairTypeCode);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyPairTypeCode));
            out.write(BytesUtil.int2bytes(keyBits));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40002, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("generateKeyPair error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int pubKeyLen = BytesUtil.bytes2int(response.getData());
        byte[] pubKeyData = getBytes(response.getData(), 4, pubKeyLen);
        int priKeyLen = BytesUtil.bytes2int(response.getData(), 4 + pubKeyLen);
        byte[] priKeyData = getBytes(response.getData(), 4 + pubKeyLen + 4, priKeyLen);

        logger.info("-> HSMCmd.generateKeyPair() end");

        return new ByteKeyPair(pubKeyData, priKeyData);
    }

    /**
     * Command 0x4000E takes type code, keyBits and keyIndex. The reply is checked only for its
     * error code, and nothing is returned to the caller.
     */
    public static void generateKeyPair(int keyBits, int kpTypeCode, int keyIndex) throws CryptoException {
        logger.info("-> HSMCmd.generateKeyPair()...");
        logger.fine("=> keyBits=" + keyBits);
        logger.fine("=> kpTypeCode=" + kpTypeCode);
        logger.fine("=> keyIndex=" + keyIndex);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(kpTypeCode));
            out.write(BytesUtil.int2bytes(keyBits));
            out.write(BytesUtil.int2bytes(keyIndex));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x4000E, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("generateKeyPair error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        logger.info("-> HSMCmd.generateKeyPair() end");
    }

    /**
     * Sends keyIndex first, then the key size in bytes rather than bits, to command 0x40011.
     */
    public static void generateKey(int keyBits, int keyIndex) throws CryptoException {
        logger.info("-> HSMCmd.generateKey()...");
        logger.fine("=> keyBits=" + keyBits);
        logger.fine("=> keyIndex=" + keyIndex);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            // (keyBits + 7) / 8 rounds up to whole bytes. For example, 128 gives 135/8 = 16, 129
            // gives 136/8 = 17, and 1 gives 1.
            out.write(BytesUtil.int2bytes((keyBits + 7) / 8));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40011, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("generateKey error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        logger.info("-> HSMCmd.generateKey() end");
    }

    /**
     * The block for command 0x80001 is: keyIndex, keyUsage, a constant 0, the key field, then the
     * length-prefixed data. Note that this method takes keyIndex before keyUsage, while the SM2,
     * ECDSA, DSA and EdDSA methods take keyUsage first. In every method, though, keyIndex is
     * written to the wire first.
     */
    public static byte[] rsaPublicKeyOperation(int keyIndex, int keyUsage, IRSArefPublicKey publicKey, byte[] dataInput) throws CryptoException {
        logger.info("-> HSMCmd.rsaPublicKeyOperation()...");
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> publicKey=" + ((publicKey == null) ? "null" : BytesUtil.bytes2hex(publicKey.encode())));
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            // A null key writes only a zero length with no key bytes, so keyIndex is then the only
            // key reference in the request. A non-null key writes size() as its length, followed
            // by encode().
            if (publicKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(publicKey.size()));
                out.write(publicKey.encode());
            }
            out.write(BytesUtil.int2bytes(dataInput.length));
            out.write(dataInput);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80001, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("rsaPublicKeyOperation error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The reply is one length-prefixed result, returned without further decoding.
        int dataLen = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLen);

        logger.info("-> HSMCmd.rsaPublicKeyOperation() end");
        return dataOutput;
    }

    /**
     * Uses the same layout as rsaPublicKeyOperation, with command 0x80002. The private key is
     * written from size() and encode() when present and is logged only as <hidden>.
     */
    public static byte[] rsaPrivateKeyOperation(int keyIndex, int keyUsage, IRSArefPrivateKey privateKey, byte[] input) throws CryptoException {
        logger.info("-> HSMCmd.rsaPrivateKeyOperation()...");
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> privateKey=" + ((privateKey == null) ? "null" : "<hidden>"));
        logger.fine("=> input=" + BytesUtil.bytes2hex(input));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (privateKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(privateKey.size()));
                out.write(privateKey.encode());
            }
            out.write(BytesUtil.int2bytes(input.length));
            out.write(input);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80002, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("rsaPrivateKeyOperation error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLen = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLen);

        logger.info("-> HSMCmd.rsaPrivateKeyOperation() end");
        return dataOutput;
    }

    /**
     * Uses the shared key-operation layout with command 0x80005. The arguments arrive as keyUsage
     * then keyIndex but are written as keyIndex then keyUsage.
     */
    public static SM2refCipher sm2Encrypt(int keyUsage, int keyIndex, SM2refPublicKey publicKey, byte[] dataInput) throws CryptoException {
        logger.info("-> HSMCmd.sm2Encrypt()...");
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> publicKey=" + ((publicKey == null) ? "null" : BytesUtil.bytes2hex(publicKey.encode())));
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (publicKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(publicKey.size()));
                out.write(publicKey.encode());
            }
            out.write(BytesUtil.int2bytes(dataInput.length));
            out.write(dataInput);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80005, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("sm2Encrypt error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The length-prefixed reply is decoded into an SM2refCipher. Its C length is then compared
        // with the plaintext length. A mismatch throws a bare RuntimeException, which is unchecked
        // and not a CryptoException, so callers that catch only CryptoException will not handle
        // it.
        int dataLen = BytesUtil.bytes2int(response.getData());
        SM2refCipher refCipher = new SM2refCipher();
        byte[] bytes = getBytes(response.getData(), 4, dataLen);
        refCipher.decode(bytes);
        if (refCipher.getCLength() != dataInput.length) {
            throw new java.lang.RuntimeException();
        }

        logger.info("-> HSMCmd.sm2Encrypt() end");
        return refCipher;
    }

    /**
     * Sends the cipher object as size() followed by encode() to command 0x80006. cipher is
     * dereferenced for logging before any other step, so it must not be null.
     */
    public static byte[] sm2Decrypt(int keyUsage, int keyIndex, SM2refPrivateKey privateKey, SM2refCipher cipher) throws CryptoException {
        logger.info("-> HSMCmd.sm2Decrypt()...");
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> privateKey=" + ((privateKey == null) ? "null" : "<hidden>"));
        logger.fine("=> cipher=" + BytesUtil.bytes2hex(cipher.encode()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (privateKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(privateKey.size()));
                out.write(privateKey.encode());
            }
            out.write(BytesUtil.int2bytes(cipher.size()));
            out.write(cipher.encode());
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80006, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("sm2Decrypt error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The plaintext comes back as a single length-prefixed field.
        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.sm2Decrypt() end");
        return dataOutput;
    }

    /**
     * The hash is sent as given, so any hashing or preprocessing must already be done. The reply
     * bytes are decoded into an SM2refSignature by the structure's own decode.
     */
    public static SM2refSignature sm2Sign(int keyUsage, int keyIndex, SM2refPrivateKey privateKey, byte[] hash) throws CryptoException {
        logger.info("-> HSMCmd.sm2Sign()...");
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> privateKey=" + ((privateKey == null) ? "null" : "<hidden>"));
        logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (privateKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(privateKey.size()));
                out.write(privateKey.encode());
            }
            out.write(BytesUtil.int2bytes(hash.length));
            out.write(hash);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80003, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("sm2Sign error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLen = BytesUtil.bytes2int(response.getData());
        byte[] data = getBytes(response.getData(), 4, dataLen);

        SM2refSignature sigData = new SM2refSignature();
        sigData.decode(data);

        logger.info("-> HSMCmd.sm2Sign() end");
        return sigData;
    }

    /**
     * Command 0x80004 receives the key field, then the length-prefixed hash, then the signature as
     * size() and encode().
     */
    public static boolean sm2Verify(int keyUsage, int keyIndex, SM2refPublicKey publicKey, byte[] hash, SM2refSignature sigData) throws CryptoException {
        logger.info("-> HSMCmd.sm2Verify()...");
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> publicKey=" + ((publicKey == null) ? "null" : BytesUtil.bytes2hex(publicKey.encode())));
        logger.fine("=> sigData=" + BytesUtil.bytes2hex(sigData.encode()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (publicKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(publicKey.size()));
                out.write(publicKey.encode());
            }
            out.write(BytesUtil.int2bytes(hash.length));
            out.write(hash);
            out.write(BytesUtil.int2bytes(sigData.size()));
            out.write(sigData.encode());
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80004, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        // A true result means only that the device returned error code 0. Any non-zero code
        // throws, so this method never returns false.
        if (response.getErrorCode() != 0) {
            throw new CryptoException("sm2Verify error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        logger.info("-> HSMCmd.sm2Verify() end");
        return true;
    }

    /**
     * Uses the same command as generateKeyPair, with the curve type added as a third field. It
     * calls NetCommunication directly, so neither the request nor the response is logged, and a
     * device error carries only its text, not the code.
     */
    public static ByteKeyPair generateECDSAKeyPair(int keyBits, int kpTypeCode, int curetype) throws CryptoException {
        logger.info("-> generateECDSAKeyPair()...");
        logger.fine("=> keyBits=" + keyBits);
        logger.fine("=> kpTypeCode=" + kpTypeCode);
        logger.fine("=> curetype=" + curetype);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any type code other than 0x80000 is rejected before anything is sent.
        if (kpTypeCode != 0x80000) {
            throw new CryptoException("only support SGD_ECDSA");
        }
        try {
            out.write(BytesUtil.int2bytes(kpTypeCode));
            out.write(BytesUtil.int2bytes(keyBits));
            out.write(BytesUtil.int2bytes(curetype));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40002, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        // The reply is parsed as two consecutive length-prefixed blobs, the public key first.
        int pubKeyLen = BytesUtil.bytes2int(response.getData());

        byte[] pubKeyData = getBytes(response.getData(), 4, pubKeyLen);
        int priKeyLen = BytesUtil.bytes2int(response.getData(), 4 + pubKeyLen);
        byte[] priKeyData = getBytes(response.getData(), 4 + pubKeyLen + 4, priKeyLen);

        ByteKeyPair byteKeyPair = new ByteKeyPair(pubKeyData, priKeyData);
        logger.fine("=> ECByteKeyPair=" + byteKeyPair);

        logger.info("<- generateECDSAKeyPair() end");
        return byteKeyPair;

    }

    /**
     * Shares the key-operation layout with sm2Encrypt, using command 0x80010. The reply is decoded
     * into an ECIESrefCipher with no check against the input length.
     */
    public static ECIESrefCipher ecdsaEncrypt(int keyUsage, int keyIndex, ECDSArefPublicKey publicKey, byte[] data) throws CryptoException {
        logger.info("-> ecdsaEncrypt()...");
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> publicKey=" + ((publicKey == null) ? "null" : BytesUtil.hexEncode(publicKey.encode())));
        logger.fine("=> data=" + BytesUtil.hexEncode(data));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (publicKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(publicKey.size()));
                out.write(publicKey.encode());
            }
            out.write(BytesUtil.int2bytes(data.length));
            out.write(data);
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80010, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("ECIES Encrypt: " + response.getErrorInfo());
        }

        int cipherLen = BytesUtil.bytes2int(response.getData());
        byte[] cipher = getBytes(response.getData(), 4, cipherLen);

        ECIESrefCipher eciesrefCipher = new ECIESrefCipher();
        eciesrefCipher.decode(cipher);

        logger.info("<- ecdsaEncrypt() end");
        return eciesrefCipher;

    }

    /**
     * Mirrors ecdsaEncrypt with command 0x80011. The cipher is written from size() and encode()
     * and must be non-null because it is logged first.
     */
    public static byte[] ecdsaDecrypt(int keyUsage, int keyIndex, ECDSArefPrivateKey privateKey, ECIESrefCipher cipher) throws CryptoException {
        logger.info("-> ecdsaDecrypt()...");
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> privateKey=" + ((privateKey == null) ? "null" : "<hidden>"));
        logger.fine("=> cipher=" + BytesUtil.hexEncode(cipher.encode()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (privateKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(privateKey.size()));
                out.write(privateKey.encode());
            }
            out.write(BytesUtil.int2bytes(cipher.size()));
            out.write(cipher.encode());
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80011, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("ECDSA Verify: " + response.getErrorInfo());
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("<- ecdsaDecrypt() end");
        return dataOutput;

    }

    /**
     * Command 0x80007 takes the shared layout with the hash as the data field. The reply bytes are
     * decoded into an ECDSArefSignature.
     */
    public static ECDSArefSignature ecdsaSign(int keyUsage, int keyIndex, ECDSArefPrivateKey privateKey, byte[] hash) throws CryptoException {
        logger.info("-> ecdsaSign()...");
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> privateKey=" + ((privateKey == null) ? "null" : "<hidden>"));
        logger.fine("=> hash=" + BytesUtil.hexEncode(hash));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (privateKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(privateKey.size()));
                out.write(privateKey.encode());
            }
            out.write(BytesUtil.int2bytes(hash.length));
            out.write(hash);
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80007, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("ECDSA Sign: " + response.getErrorInfo());
        }

        int dataLen = BytesUtil.bytes2int(response.getData());
        byte[] data = getBytes(response.getData(), 4, dataLen);

        ECDSArefSignature sigData = new ECDSArefSignature();
        sigData.decode(data);

        logger.info("<- ecdsaSign() end");
        return sigData;
    }

    /**
     * Command 0x80008 takes the key field, the length-prefixed hash and the serialized signature.
     * As with the other verify methods, any non-zero code throws, so the method never returns
     * false.
     */
    public static boolean ecdsaVerify(int keyUsage, int keyIndex, ECDSArefPublicKey publicKey, byte[] hash, ECDSArefSignature sigData) throws CryptoException {
        logger.info("-> ecdsaVerify()...");
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> publicKey=" + ((publicKey == null) ? "null" : BytesUtil.hexEncode(publicKey.encode())));
        logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
        logger.fine("=> sigData=" + BytesUtil.hexEncode(sigData.encode()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (publicKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(publicKey.size()));
                out.write(publicKey.encode());
            }
            out.write(BytesUtil.int2bytes(hash.length));
            out.write(hash);
            out.write(BytesUtil.int2bytes(sigData.size()));
            out.write(sigData.encode());
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80008, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("ECDSA Verify: " + response.getErrorInfo());
        }

        logger.info("<- ecdsaVerify() end");
        return true;

    }

    /**
     * Uses the shared layout with command 0x8000A. Unlike the ECDSA methods, it goes through
     * communicate and wraps stream failures in CryptoException. The decoded signature is logged at
     * FINE.
     */
    public static DSArefSignature dsaSign(int keyUsage, int keyIndex, IDSArefPrivateKey privateKey, byte[] hash) throws CryptoException {
        logger.info("-> HSMCmd.dsaSign()...");
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> privateKey=" + ((privateKey == null) ? "null" : "<hidden>"));
        logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (privateKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(privateKey.size()));
                out.write(privateKey.encode());
            }
            out.write(BytesUtil.int2bytes(hash.length));
            out.write(hash);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x8000A, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("dsaSign error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLen = BytesUtil.bytes2int(response.getData());
        byte[] data = getBytes(response.getData(), 4, dataLen);

        DSArefSignature sigData = new DSArefSignature();
        sigData.decode(data);
        logger.fine("=> sigData=" + sigData);

        logger.info("-> HSMCmd.dsaSign() end");
        return sigData;
    }

    /**
     * Command 0x8000B receives the same layout as ecdsaVerify. The boolean result follows the same
     * rule: true on error code 0, an exception otherwise.
     */
    public static boolean dsaVerify(int keyUsage, int keyIndex, IDSArefPublicKey publicKey, byte[] hash, DSArefSignature sigData) throws CryptoException {
        logger.info("-> dsaVerify()...");
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> publicKey=" + ((publicKey == null) ? "null" : BytesUtil.hexEncode(publicKey.encode())));
        logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
        logger.fine("=> sigData=" + BytesUtil.hexEncode(sigData.encode()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (publicKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(publicKey.size()));
                out.write(publicKey.encode());
            }
            out.write(BytesUtil.int2bytes(hash.length));
            out.write(hash);
            out.write(BytesUtil.int2bytes(sigData.size()));
            out.write(sigData.encode());
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x8000B, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("DSA Verify: " + response.getErrorInfo());
        }

        logger.info("<- dsaVerify() end");
        return true;

    }

    /**
     * Lays out command 0x100001 as: algoType, key-source flag, keyIndex, key field, IV field, data
     * field.
     */
    public static byte[] encrypt(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput) throws CryptoException {
        logger.info("-> HSMCmd.encrypt()...");
        logger.fine("=> algoType=" + algoType);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> key=" + ((key == null) ? "null" : "<hidden>"));
        logger.fine("=> iv=" + ((iv == null) ? "null" : BytesUtil.bytes2hex(iv)));
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));

        // The flag is 1 when no key bytes are supplied and 0 otherwise. keyIndex is written in
        // both cases.
        int type = 0;
        if (key == null) {
            type = 1;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(algoType));
            out.write(BytesUtil.int2bytes(type));
            out.write(BytesUtil.int2bytes(keyIndex));
            // Null key and null IV each become a zero length with no bytes after it. With 4-byte
            // ints, a 16-byte key, 16-byte IV and 32 bytes of data give 12 + (4+16) + (4+16) +
            // (4+32) = 88 bytes.
            if (key == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(key.length));
                out.write(key);
            }

            if (iv == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(iv.length));
                out.write(iv);
            }
            out.write(BytesUtil.int2bytes(dataInput.length));
            out.write(dataInput);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x100001, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("encrypt error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The ciphertext length comes from the reply, so any padding the device adds shows up in
        // the returned size.
        int dataLength = BytesUtil.bytes2int(response.getData());

        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.encrypt() end");
        return dataOutput;

    }

    /**
     * Uses exactly the same layout as encrypt, with command 0x100002. The plaintext length comes
     * from the reply's leading length field.
     */
    public static byte[] decrypt(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput) throws CryptoException {
        logger.info("-> HSMCmd.decrypt()...");
        logger.fine("=> algoType=" + algoType);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> key=" + ((key == null) ? "null" : "<hidden>"));
        logger.fine("=> iv=" + ((iv == null) ? "null" : BytesUtil.bytes2hex(iv)));
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));

        int type = 0;
        if (key == null) {
            type = 1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(algoType));
            out.write(BytesUtil.int2bytes(type));
            out.write(BytesUtil.int2bytes(keyIndex));
            if (key == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(key.length));
                out.write(key);
            }
            if (iv == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(iv.length));
                out.write(iv);
            }

            out.write(BytesUtil.int2bytes(dataInput.length));
            out.write(dataInput);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x100002, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("decrypt error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.decrypt() end");
        return dataOutput;
    }

    //带附加数据的加密，返回密文与MAC拼接
    public static byte[] encrypt_add(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput, byte[] addInput) throws CryptoException {
        // Three algorithm ids are accepted. Each is mapped to a command code before anything is
        // built, and the reply is rearranged so the caller gets one contiguous array.
        logger.info("-> HSMCmd.encrypt_add() ...");

        int type = 0;
        if (key == null) {
            type = 1;
        }

        // Any id other than 0x440, 0x4A0 or 0x2040 throws here, so the switch below always sets a
        // non-zero command code.
        if ((algoType != 0x440) && (algoType != 0x4A0) && (algoType != 0x2040)) {
            throw new CryptoException("Algorithm identification error");
        }

        int commond = 0;

        // 0x440 and 0x2040 share command 0x100004, and 0x4A0 uses 0x100006. decrypt_add uses the
        // codes one higher for the same ids.
        switch (algoType) {
            case 0x440:
                commond = 0x100004;
                break;
            case 0x4A0:
                commond = 0x100006;
                break;
            case 0x2040:
                commond = 0x100004;
                break;
            default:
                break;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(algoType));
            out.write(BytesUtil.int2bytes(type));
            out.write(BytesUtil.int2bytes(keyIndex));
            if (key == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(key.length));
                out.write(key);
            }

            if (iv == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(iv.length));
                out.write(iv);
            }

            // A null and an empty additional-data array are encoded the same way, as a zero
            // length.
            if (addInput == null || addInput.length == 0) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(addInput.length));
                out.write(addInput);
            }

            // The final field order is: algo, flag, index, key, IV, additional data, plaintext.
            // The plaintext comes last, unlike the label-based overload, which puts it before the
            // additional data.
            out.write(BytesUtil.int2bytes(dataInput.length));
            out.write(dataInput);

        } catch (Exception e) {

            throw new CryptoException("Transform(int2bytes) length error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(commond, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("encrypt_add error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The reply is laid out as [cipherLen][cipher][macLen][mac]. The output drops the two
        // length fields and joins cipher and MAC. For example, a 20-byte cipher with a 16-byte MAC
        // comes in a 44-byte reply and gives a 36-byte result, with the MAC at indexes 20 to 35.
        byte tempData[] = response.getData();
        byte returnData[] = new byte[tempData.length - 8];
        byte tempData1[] = new byte[4];
        int dataLength = BytesUtil.bytes2int(response.getData());
        System.arraycopy(tempData, 4, returnData, 0, dataLength);
        // The MAC length field sits right after the cipher bytes. It is copied out first because
        // bytes2int is called here without an offset.
        System.arraycopy(tempData, 4 + dataLength, tempData1, 0, 4);
        int macLength = BytesUtil.bytes2int(tempData1);
        System.arraycopy(tempData, 8 + dataLength, returnData, dataLength, macLength);

        logger.info("-> HSMCmd.encrypt_add() end");
        return returnData;
    }

    //带附加数据的解密，输入为密文与16字节MAC拼接；MAC校验失败时返回null
    public static byte[] decrypt_add(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput, byte[] addInput) throws CryptoException {
        // A null key sets the flag to 1, exactly as in encrypt_add. The check below rejects the
        // same three ids.
        logger.info("-> HSMCmd.decrypt_add() ...");

        int type = 0;
        if (key == null) {
            type = 1;
        }
        if ((algoType != 0x440) && (algoType != 0x4A0) && (algoType != 0x2040)) {
            throw new CryptoException("Algorithm identification error");
        }

        int commond = 0;

        // 0x440 and 0x2040 go to 0x100005 and 0x4A0 goes to 0x100007, each one above the matching
        // encrypt_add command.
        switch (algoType) {
            case 0x440:
                commond = 0x100005;
                break;
            case 0x2040:
                commond = 0x100005;
                break;
            case 0x4A0:
                commond = 0x100007;
                break;
            default:
                break;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(algoType));
            out.write(BytesUtil.int2bytes(type));
            out.write(BytesUtil.int2bytes(keyIndex));
            if (key == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(key.length));
                out.write(key);
            }

            if (iv == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(iv.length));
                out.write(iv);
            }

            if (addInput == null || addInput.length == 0) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(addInput.length));
                out.write(addInput);
            }

            // The last 16 bytes of the input are taken as the MAC and the rest as ciphertext. For
            // example, 48 input bytes give 32 + 16. Input shorter than 16 bytes makes a negative
            // array size inside the try, which surfaces as CryptoException.
            byte[] macData = new byte[16];
            byte[] encData = new byte[dataInput.length - 16];
            System.arraycopy(dataInput, 0, encData, 0, encData.length);
            System.arraycopy(dataInput, encData.length, macData, 0, macData.length);

            // The MAC is written before the ciphertext, which is the opposite of the order in
            // which encrypt_add returns them.
            out.write(BytesUtil.int2bytes(macData.length));
            out.write(macData);
            out.write(BytesUtil.int2bytes(encData.length));
            out.write(encData);

        } catch (Exception e) {

            throw new CryptoException("Transform(int2bytes) length error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(commond, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("encrypt_add error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The first 4 reply bytes are a check code, the next 4 the plaintext length, and the
        // plaintext starts at offset 8. Device errors throw, but a non-zero check code returns
        // null instead, without logging the exit.
        byte tempData[] = response.getData();
        byte macCode[] = new byte[4];
        byte tempLenData[] = new byte[4];
        System.arraycopy(tempData, 0, macCode, 0, macCode.length);
        System.arraycopy(tempData, 4, tempLenData, 0, tempLenData.length);
        int macCheckCode = BytesUtil.bytes2int(macCode);

        if (macCheckCode != 0) {
            return null;
        }

        int dataLength = BytesUtil.bytes2int(tempLenData);
        byte[] dataOutput = getBytes(tempData, 8, dataLength);
        logger.info("-> HSMCmd.decrypt_add() end");
        return dataOutput;
    }

    /**
     * Writes algoType, keysize and keyIndex in that order, which is not the parameter order, then
     * the length-prefixed public and private keys, to command 0x4000F. The private key is never
     * logged.
     */
    public static void importKeyPair(int algoType, int keyIndex, int keysize, byte[] pubkey, byte[] prikey) throws CryptoException {
        logger.info("-> HSMCmd.importKeyPair()...");
        logger.fine("=> algoType=" + algoType);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keysize=" + keysize);
        logger.fine("=> pubkey=" + BytesUtil.bytes2hex(pubkey));
        logger.fine("=> prikey=<hidden>");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(algoType));
            out.write(BytesUtil.int2bytes(keysize));
            out.write(BytesUtil.int2bytes(keyIndex));

            out.write(BytesUtil.int2bytes(pubkey.length));
            out.write(pubkey);

            out.write(BytesUtil.int2bytes(prikey.length));
            out.write(prikey);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x4000F, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("importKeyPair error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        logger.info("-> HSMCmd.importKeyPair() end");

    }

    /**
     * The key type is the entire parameter block, so no stream is needed here.
     */
    public static int[] getKeyStatus(int keyType) throws CryptoException {
        logger.info("-> HSMCmd.getKeyStatus()...");
        logger.fine("=> keyType=" + keyType);

        byte[] reqParams = BytesUtil.int2bytes(keyType);

        Request request = new Request(0x20005, reqParams);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("getKeyStatus error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The reply starts with a count, followed by one 4-byte value for each key slot. The
        // result array is sized from the count.
        byte[] bstatus = new byte[4];
        int index = 0;
        byte[] buffer = response.getData();
        int len = buffer.length;
        int statusLen = BytesUtil.bytes2int(buffer);
        int[] status = new int[statusLen];

        // Each pass copies the next 4-byte group into the reused bstatus buffer and decodes it.
        // For example, a 12-byte reply with count 2 gives i = 4 and i = 8, filling status[0] and
        // status[1].
        for (int i = 4; i < len; i += 4) {
            int j = i;
            int n = 0;
            while (j < i + 4) {
                bstatus[n] = buffer[j];
                j++;
                n++;
            }
            status[index] = BytesUtil.bytes2int(bstatus);
            index++;
        }

        logger.info("-> HSMCmd.getKeyStatus() end");
        return status;

    }

    /**
     * Command 0x40012 takes keyIndex, then the length-prefixed key. The key bytes are logged only
     * as <hidden>.
     */
    public static void inputKEK(int keyIndex, byte[] key) throws CryptoException {
        logger.info("-> HSMCmd.inputKEK()...");
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> key=<hidden>");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(key.length));
            out.write(key);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40012, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("inputKEK error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        logger.info("-> HSMCmd.inputKEK() end");
    }

    /**
     * 密钥对加密注入
     *
     * @param keyIndex 密钥在区域中索引值
     * @param keyType 密钥类型
     * @param keyPriKeyIndex 密钥加密密钥索引值
     * @param encAlg 密钥加密算法
     * @param eccPairEnvelopedKey 导入的密钥对
     * @throws CryptoException
     */
    public static void importEnvelopedKeyPair_ECC(int keyIndex, int keyType, int keyPriKeyIndex, int encAlg,
            byte[] eccPairEnvelopedKey)
            throws CryptoException {
        // The isLoggable checks skip building the hex string of the enveloped blob unless FINE is
        // enabled.
        if (logger.isLoggable(Level.INFO)) {
            logger.info("-> importEnvelopedKeyPair_ECC()...");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyType=" + keyType);
            logger.fine("=> keyPriKeyIndex=" + keyPriKeyIndex);
            logger.fine("=> encAlg=" + encAlg);
            logger.fine("=> eccPairEnvelopedKey=" + BytesUtil.hexEncode(eccPairEnvelopedKey));
        }
        // The fields are written in the reverse of the parameter order: encAlg, keyPriKeyIndex,
        // keyType, keyIndex, then the length-prefixed blob. The request goes straight through
        // NetCommunication to command 0x8000C.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(encAlg));
            out.write(BytesUtil.int2bytes(keyPriKeyIndex));
            out.write(BytesUtil.int2bytes(keyType));
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(eccPairEnvelopedKey.length));
            out.write(eccPairEnvelopedKey);
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x8000C, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.info("<- importKeyPair() end");
        }
    }

    /**
     * PBKDF2密钥生成
     *
     * @param hashAlg 算法标识符
     * @param iteraCount 迭代次数
     * @param outLength 输出密钥长度
     * @param pwd 口令
     * @param salt 盐值
     * @return
     * @throws CryptoException
     */
    public static byte[] genPBKDF2Key(int hashAlg, int iteraCount, int outLength, byte[] pwd, byte[] salt) throws CryptoException {
        // Command 0x200011 takes the hash id, the iteration count and the output length as plain
        // ints, then the length-prefixed password and salt. The derived key comes back
        // length-prefixed.
        logger.info("-> HSMCmd.genPBKDF2Key()...");
        logger.fine("=> hashAlg=" + hashAlg);
        logger.fine("=> iteraCount=" + iteraCount);
        logger.fine("=> outLength=" + outLength);
        logger.fine("=> pwd=<hidden>");
        logger.fine("=> salt=" + BytesUtil.bytes2hex(salt));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(hashAlg));
            out.write(BytesUtil.int2bytes(iteraCount));
            out.write(BytesUtil.int2bytes(outLength));
            out.write(BytesUtil.int2bytes(pwd.length));
            out.write(pwd);
            out.write(BytesUtil.int2bytes(salt.length));
            out.write(salt);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x200011, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("inputKEK error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.genPBKDF2Key() end");
        return dataOutput;
    }

    /**
     * PBKDF2密钥生成扩展功能接口
     *
     * @param hashAlg 算法标识符
     * @param iteraCount 迭代次数
     * @param outLength 输出密钥长度
     * @param pwd 口令
     * @param salt 盐值
     * @param keyIndex 密钥在区域中索引值
     * @return
     * @throws CryptoException
     */
    public static byte[] genPBKDF2KeyExt(int hashAlg, int iteraCount, int outLength, byte[] pwd, byte[] salt, int keyIndex) throws CryptoException {
        // Uses the same fields as genPBKDF2Key with keyIndex appended at the end, sent to command
        // 0x200012. The derived bytes are still returned from the reply.
        logger.info("-> HSMCmd.genPBKDF2Key()...");
        logger.fine("=> hashAlg=" + hashAlg);
        logger.fine("=> iteraCount=" + iteraCount);
        logger.fine("=> outLength=" + outLength);
        logger.fine("=> pwd=<hidden>");
        logger.fine("=> salt=" + BytesUtil.bytes2hex(salt));
        logger.fine("=> keyIndex=" + keyIndex);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(hashAlg));
            out.write(BytesUtil.int2bytes(iteraCount));
            out.write(BytesUtil.int2bytes(outLength));
            out.write(BytesUtil.int2bytes(pwd.length));
            out.write(pwd);
            out.write(BytesUtil.int2bytes(salt.length));
            out.write(salt);
            out.write(BytesUtil.int2bytes(keyIndex));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x200012, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("inputKEK error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.genPBKDF2Key() end");
        return dataOutput;
    }

    /**
     * ECDH密钥协商
     *
     * @param ecdsIndex 对称密钥索引
     * @param keyType 对称密钥类型
     * @param pubKey 交换方公钥数据
     * @return
     * @throws CryptoException
     */
    public static byte[] ecdhAgreement(int ecdsIndex, int keyType, byte[] pubKey) throws CryptoException {
        // Command 0x80009 gets the index, key type, a constant 0 and the peer's length-prefixed
        // public key. The agreed data returns as one length-prefixed field.
        logger.info("-> HSMCmd.ecdhAgreement()...");
        logger.fine("=> ecdsIndex=" + ecdsIndex);
        logger.fine("=> keyType=" + keyType);
        logger.fine("=> pubKey=" + BytesUtil.bytes2hex(pubKey));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(ecdsIndex));
            out.write(BytesUtil.int2bytes(keyType));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(pubKey.length));
            out.write(pubKey);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80009, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("inputKEK error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.ecdhAgreement() end");
        return dataOutput;
    }

    /**
     *
     * @param priKey 私钥值信息
     * @param pubKey 公钥值信息
     * @return 密钥数据
     * @throws CryptoException
     */
    public static byte[] ecdhAgreement(byte[] priKey, byte[] pubKey) throws CryptoException {
        // Uses the same command 0x80009 as the index overload but a different layout: 0 and
        // 0x80100 first, then the length-prefixed private and public keys. The private key is
        // logged as <hidden>.
        logger.info("-> HSMCmd.ecdhAgreement()...");
        logger.fine("=> pwd=<hidden>");
        logger.fine("=> salt=" + BytesUtil.bytes2hex(pubKey));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(0x80100));
            out.write(BytesUtil.int2bytes(priKey.length));
            out.write(priKey);
            out.write(BytesUtil.int2bytes(pubKey.length));
            out.write(pubKey);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80009, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("inputKEK error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.ecdhAgreement() end");
        return dataOutput;
    }

    /**
     * 创建文件
     *
     * @param fileName 创建文件的名字
     * @param maxLength 创建文件的最大长度
     * @return 0 成功
     * @throws CryptoException
     */
    public static int hsmCreateFile(String fileName, int maxLength) throws CryptoException {
        // Names longer than 128 chars are rejected before the request is built. The same limit
        // appears in all four file methods.
        logger.info("SDSCmd:hsmCreateFile(String  fileName, int  maxLength)......");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fileName.length() > 128) {
            throw new CryptoException("hsmCreateFile, Error:fileName too lang, length= " + fileName.length());
        }

        try {

            // The length field is fileName.length() + 1 so that it counts the zero byte written
            // after the name. For an ASCII name like "key.dat", it is 8, followed by the 7 name
            // bytes and a 0.
            out.write(BytesUtil.int2bytes(maxLength));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(fileName.length() + 1));
            out.write(fileName.getBytes("UTF-8"));
            out.write(0);

        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x400001, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("hsmCreateFile, ErrorCode:" + response.getErrorInfo());
        }

        // Success always returns 0, and failures surface only as CryptoException.
        return 0;

    }

    /**
     * 读取文件内容
     *
     * @param fileName 需要读取文件的名字
     * @param startPosition 文件读取的起始地址
     * @param readLength 读取长度
     * @return 文件内容，读到长度为0时返回null
     * @throws CryptoException
     */
    public static byte[] hsmReadFile(String fileName, int startPosition, int readLength) throws CryptoException {
        logger.info("SDSCmd:hsmReadFile(String  fileName, int startPosition, int  readLength)......");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fileName.length() > 128) {
            throw new CryptoException("hsmReadFile, Error:fileName too lang, length= " + fileName.length());
        }

        try {

            // The read request is startPosition, readLength, then the zero-terminated name, sent
            // to command 0x400002.
            out.write(BytesUtil.int2bytes(startPosition));
            out.write(BytesUtil.int2bytes(readLength));
            out.write(BytesUtil.int2bytes(fileName.length() + 1));
            out.write(fileName.getBytes("UTF-8"));
            out.write(0);

        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x400002, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("hsmReadFile, ErrorCode:" + response.getErrorInfo());
        }

        // A zero length in the reply returns null rather than an empty array. Callers must test
        // for null to detect that no bytes were read.
        int dataLen = BytesUtil.bytes2int(response.getData());
        if (dataLen == 0) {
            return null;
        }

        byte[] data = getBytes(response.getData(), 4, dataLen);
        return data;

    }

    /**
     * 写入文件内容
     *
     * @param fileName 需要写入文件的名字
     * @param startPosition 文件写入的起始地址
     * @param data 文件内容
     * @return 0 成功
     * @throws CryptoException
     */
    public static int hsmWriteFile(String fileName, int startPosition, byte[] data) throws CryptoException {
        logger.info("SDSCmd:hsmWriteFile(String  fileName, int startPosition, byte[] data)......");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fileName.length() > 128) {
            throw new CryptoException("hsmWriteFile, Error:fileName too lang, length= " + fileName.length());
        }

        try {

            // The write request puts startPosition and the zero-terminated name before the
            // length-prefixed data, sent to command 0x400003.
            out.write(BytesUtil.int2bytes(startPosition));
            out.write(BytesUtil.int2bytes(fileName.length() + 1));
            out.write(fileName.getBytes("UTF-8"));
            out.write(0);
            out.write(BytesUtil.int2bytes(data.length));
            out.write(data);

        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x400003, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("hsmWriteFile, ErrorCode:" + response.getErrorInfo());
        }

        return 0;

    }

    /**
     * 删除文件
     *
     * @param fileName 删除文件的名字
     * @return 0 成功
     * @throws CryptoException
     */
    public static int hsmDeleteFile(String fileName) throws CryptoException {
        logger.info("SDSCmd:hsmDeleteFile(String  fileName)......");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fileName.length() > 128) {
            throw new CryptoException("hsmDeleteFile, Error:fileName too lang, length= " + fileName.length());
        }

        try {

            // The delete request carries only the zero-terminated name, with its length counting
            // the terminator, sent to command 0x400004.
            out.write(BytesUtil.int2bytes(fileName.length() + 1));
            out.write(fileName.getBytes("UTF-8"));
            out.write(0);

        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x400004, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("hsmDeleteFile, ErrorCode:" + response.getErrorInfo());
        }

        return 0;

    }

    /* ------------------ 存储类接口操作，基于密钥标签 --------- */
    public static byte[] exportPublicKey(String keyLabel) throws CryptoException {
        // The label methods share a prefix: the label length, the UTF-8 label bytes, and a 0.
        // Key-pair commands add a constant 4 after that. This one, command 0xA00001, returns the
        // length-prefixed public key.
        logger.info("-> HSMCmd.exportPublicKey()...");
        logger.fine("=> keyLabel:" + keyLabel);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(4));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA00001, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("exportPublicKey error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int pubKeyLen = BytesUtil.bytes2int(response.getData());
        byte[] pubKeyData = getBytes(response.getData(), 4, pubKeyLen);

        logger.info("-> HSMCmd.exportPublicKey() end");

        return pubKeyData;
    }

    /**
     * After the shared label prefix with the 4, this writes the length-prefixed public key and
     * then the private key field. A null private key sends a zero length, and the private key is
     * logged only when present.
     */
    public static void importKeyPair(String keyLabel, int keysize, byte[] pubkey, byte[] prikey) throws CryptoException {
        logger.info("-> HSMCmd.importKeyPair()...");
        logger.fine("=> keyLabel=" + keyLabel);
        logger.fine("=> keysize=" + keysize);
        logger.fine("=> pubkey=" + BytesUtil.bytes2hex(pubkey));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(4));

            out.write(BytesUtil.int2bytes(pubkey.length));
            out.write(pubkey);

            if (prikey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                logger.fine("=> prikey=<hidden>");
                out.write(BytesUtil.int2bytes(prikey.length));
                out.write(prikey);
            }
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA00002, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("importKeyPair error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        logger.info("-> HSMCmd.importKeyPair() end");
    }

    /**
     * Sends only the label prefix with the 4 to command 0xA00003. The reply is checked for its
     * error code and nothing else.
     */
    public static void deleteKeyPair(String keyLabel) throws CryptoException {
        logger.info("-> HSMCmd.deleteKeyPair()...");
        logger.fine("=> keyLabel=" + keyLabel);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(4));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA00003, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("importKeyPair error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        logger.info("-> HSMCmd.deleteKeyPair() end");
    }

    public static void generateKeyPair(int keyBits, int kpTypeCode, String keyLabel) throws CryptoException {
    }

    /**
     * Command 0xA00004 gets the label prefix with the 4, then the length-prefixed data. The result
     * is one length-prefixed field.
     */
    public static byte[] rsaPublicKeyOperation(String keyLabel, byte[] dataInput) throws CryptoException {
        logger.info("-> HSMCmd.rsaPublicKeyOperation()...");
        logger.fine("=> keyLabel=" + keyLabel);
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(4));
            out.write(BytesUtil.int2bytes(dataInput.length));
            out.write(dataInput);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA00004, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("rsaPublicKeyOperation error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLen = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLen);

        logger.info("-> HSMCmd.rsaPublicKeyOperation() end");
        return dataOutput;
    }

    /**
     * Same layout as the label-based public operation, with command 0xA00005.
     */
    public static byte[] rsaPrivateKeyOperation(String keyLabel, byte[] input) throws CryptoException {
        logger.info("-> HSMCmd.rsaPrivateKeyOperation()...");
        logger.fine("=> keyLabel=" + keyLabel);
        logger.fine("=> input=" + BytesUtil.bytes2hex(input));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(4));
            out.write(BytesUtil.int2bytes(input.length));
            out.write(input);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA00005, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("rsaPrivateKeyOperation error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLen = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLen);

        logger.info("-> HSMCmd.rsaPrivateKeyOperation() end");
        return dataOutput;
    }

    public static void inputKey(String keyLabel, byte[] key) throws CryptoException {
        logger.info("-> HSMCmd.inputKey()...");
        logger.fine("=> keyLabel=" + keyLabel);
        logger.fine("=> key=<hidden>");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Unlike the key-pair label commands, there is no constant 4 after the 0. The key
            // length and key follow directly, sent to command 0xA00006.
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(key.length));
            out.write(key);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA00006, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("inputKEK error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        logger.info("-> HSMCmd.inputKEK() end");
    }

    public static void deleteKey(String keyLabel) throws CryptoException {
        logger.info("-> HSMCmd.deleteKey()...");
        logger.fine("=> keyLabel=" + keyLabel);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Only the label, its length and the trailing 0 are sent, to command 0xA00007.
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA00007, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("importKeyPair error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        logger.info("-> HSMCmd.deleteKeyPair() end");
    }

    public static void generateKey(int keyBits, String keyLabel) throws CryptoException {
        logger.info("-> HSMCmd.generateKey()...");
        logger.fine("=> keyBits=" + keyBits);
        logger.fine("=> keyLabel=" + keyLabel);
    }

    public static byte[] encrypt(int algoType, String keyLabel, byte[] key, byte[] iv, byte[] dataInput) throws CryptoException {
        logger.info("-> HSMCmd.encrypt()...");
        logger.fine("=> algoType=" + algoType);
        logger.fine("=> keyLabel=" + keyLabel);
        logger.fine("=> key=" + ((key == null) ? "null" : "<hidden>"));
        logger.fine("=> iv=" + ((iv == null) ? "null" : BytesUtil.bytes2hex(iv)));
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));

        // Label prefix, then algoType, the IV field (zero length when null) and the
        // length-prefixed data, sent to command 0xA00008.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(algoType));
            if (iv == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(iv.length));
                out.write(iv);
            }
            out.write(BytesUtil.int2bytes(dataInput.length));
            out.write(dataInput);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA00008, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("encrypt error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.encrypt() end");
        return dataOutput;
    }

    public static byte[] decrypt(int algoType, String keyLabel, byte[] key, byte[] iv, byte[] dataInput) throws CryptoException {
        logger.info("-> HSMCmd.decrypt()...");
        logger.fine("=> algoType=" + algoType);
        logger.fine("=> keyLabel=" + keyLabel);
        logger.fine("=> key=" + ((key == null) ? "null" : "<hidden>"));
        logger.fine("=> iv=" + ((iv == null) ? "null" : BytesUtil.bytes2hex(iv)));
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));

        // Uses the same layout as the label-based encrypt, with command 0xA00009.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(algoType));
            if (iv == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(iv.length));
                out.write(iv);
            }
            out.write(BytesUtil.int2bytes(dataInput.length));
            out.write(dataInput);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA00009, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("decrypt error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.decrypt() end");
        return dataOutput;
    }

    //带附加数据的加密，返回密文与MAC拼接
    public static byte[] encrypt_add(int algoType, String keyLabel, byte[] key, byte[] iv, byte[] dataInput, byte[] addInput) throws CryptoException {
        logger.info("-> HSMCmd.encrypt_add() ...");
        logger.fine("=> algoType=" + algoType);
        logger.fine("=> keyLabel=" + keyLabel);
        logger.fine("=> key=" + ((key == null) ? "null" : "<hidden>"));
        logger.fine("=> iv=" + ((iv == null) ? "null" : BytesUtil.bytes2hex(iv)));
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));

        // Accepts the same three ids as the index overload, but every accepted id goes to the
        // single command 0xA0000A.
        if ((algoType != 0x440) && (algoType != 0x2040) && (algoType != 0x4A0)) {
            throw new CryptoException("Algorithm identification error");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(algoType));
            if (iv == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(iv.length));
                out.write(iv);
            }

            // Here the plaintext comes before the additional data, the reverse of the index-based
            // encrypt_add. A null or empty addInput is sent as a zero length.
            out.write(BytesUtil.int2bytes(dataInput.length));
            out.write(dataInput);
            if (addInput == null || addInput.length == 0) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(addInput.length));
                out.write(addInput);
            }

        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) length error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA0000A, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("encrypt_add error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The reply is unpacked exactly as in the index version: cipher and MAC are joined, and
        // both length fields are dropped.
        byte tempData[] = response.getData();
        byte returnData[] = new byte[tempData.length - 8];
        byte tempData1[] = new byte[4];
        int dataLength = BytesUtil.bytes2int(response.getData());
        System.arraycopy(tempData, 4, returnData, 0, dataLength);
        System.arraycopy(tempData, 4 + dataLength, tempData1, 0, 4);
        int macLength = BytesUtil.bytes2int(tempData1);
        System.arraycopy(tempData, 8 + dataLength, returnData, dataLength, macLength);

        logger.info("-> HSMCmd.encrypt_add() end");
        return returnData;
    }

    //带附加数据的解密，输入为密文与16字节MAC拼接；MAC校验失败时返回null
    public static byte[] decrypt_add(int algoType, String keyLabel, byte[] key, byte[] iv, byte[] dataInput, byte[] addInput) throws CryptoException {
        logger.info("-> HSMCmd.decrypt_add() ...");

        int type = 0;
        if (key == null) {
            type = 1;
        }

        // Order after the label prefix: algoType, IV, ciphertext, additional data, MAC. This
        // differs from the index version, which writes the additional data, then the MAC, then the
        // ciphertext. No algorithm check is made here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(algoType));
            if (iv == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(iv.length));
                out.write(iv);
            }

            // Splits off the trailing 16-byte MAC. For example, 40 input bytes give a 24-byte
            // ciphertext. Input shorter than 16 bytes fails inside the try and becomes
            // CryptoException.
            byte[] macData = new byte[16];
            byte[] encData = new byte[dataInput.length - 16];
            System.arraycopy(dataInput, 0, encData, 0, encData.length);
            System.arraycopy(dataInput, encData.length, macData, 0, macData.length);

            out.write(BytesUtil.int2bytes(encData.length));
            out.write(encData);

            if (addInput == null || addInput.length == 0) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(addInput.length));
                out.write(addInput);
            }
            out.write(BytesUtil.int2bytes(macData.length));
            out.write(macData);

        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) length error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA0000B, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("encrypt_add error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The reply is a check code, then a length, then the plaintext at offset 8. A non-zero
        // check code returns null.
        byte tempData[] = response.getData();
        byte macCode[] = new byte[4];
        byte tempLenData[] = new byte[4];
        System.arraycopy(tempData, 0, macCode, 0, macCode.length);
        System.arraycopy(tempData, 4, tempLenData, 0, tempLenData.length);
        int macCheckCode = BytesUtil.bytes2int(macCode);

        if (macCheckCode != 0) {
            return null;
        }

        int dataLength = BytesUtil.bytes2int(tempLenData);
        byte[] dataOutput = getBytes(tempData, 8, dataLength);
        logger.info("-> HSMCmd.decrypt_add() end");
        return dataOutput;
    }

    /**
     * PBKDF2密钥生成扩展功能接口
     *
     * @param hashAlg 算法标识符
     * @param iteraCount 迭代次数
     * @param outLength 输出密钥长度
     * @param pwd 口令
     * @param salt 盐值
     * @param keyLabel 密钥标签
     * @return
     * @throws CryptoException
     */
    public static byte[] genPBKDF2KeyExt(int hashAlg, int iteraCount, int outLength, byte[] pwd, byte[] salt, String keyLabel) throws CryptoException {
        logger.info("-> HSMCmd.genPBKDF2Key()...");
        logger.fine("=> hashAlg=" + hashAlg);
        logger.fine("=> iteraCount=" + iteraCount);
        logger.fine("=> outLength=" + outLength);
        logger.fine("=> pwd=<hidden>");
        logger.fine("=> salt=" + BytesUtil.bytes2hex(salt));
        logger.fine("=> keyLabel=" + keyLabel);

        // After the label prefix, the order is hash id, salt, password, iteration count, output
        // length. The salt precedes the password and the two counts come last, unlike the
        // index-based genPBKDF2Key. The command is 0xA0000C.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyLabel.length()));
            out.write(keyLabel.getBytes("UTF-8"));
            out.write(BytesUtil.int2bytes(0));
            out.write(BytesUtil.int2bytes(hashAlg));
            out.write(BytesUtil.int2bytes(salt.length));
            out.write(salt);
            out.write(BytesUtil.int2bytes(pwd.length));
            out.write(pwd);
            out.write(BytesUtil.int2bytes(iteraCount));
            out.write(BytesUtil.int2bytes(outLength));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0xA0000C, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("genPBKDF2Key error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        logger.info("-> HSMCmd.genPBKDF2Key() end");
        return dataOutput;
    }

    /**
     * 生成由KEK加密保护的密钥对
     *
     * @param alg 密钥公私钥算法
     * @param bits 生成密钥对密钥长度
     * @param kekIndex 保护密钥对的KEK索引
     * @param kekAlg 保护密钥对的算法
     * @return 返回加密后的密钥对：[公钥]、[私钥]
     */
    public static List<byte[]> generateEncKeyPairWithKEK(int alg, int bits,
            int kekIndex, int kekAlg) throws CryptoException {
        logger.info("-> HSMCmd.generateEncKeyPairWithKEK()...");
        logger.fine("=> alg=" + alg);
        logger.fine("=> bits=" + bits);
        logger.fine("=> kekIndex=" + kekIndex);
        logger.fine("=> keyAlg=" + kekAlg);

        // Command 0x40021 takes the four ints in parameter order.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(alg));
            out.write(BytesUtil.int2bytes(bits));
            out.write(BytesUtil.int2bytes(kekIndex));
            out.write(BytesUtil.int2bytes(kekAlg));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40021, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("generateEncKeyPairWithKEK error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        // The reply holds two length-prefixed blobs. The private key length is read as a separate
        // 4-byte slice at 4 + pubLength, and the blob starts 4 bytes later.
        int pubLength = BytesUtil.bytes2int(response.getData());
        byte[] pubOutput = getBytes(response.getData(), 4, pubLength);

        byte[] priLen = getBytes(response.getData(), 4 + pubLength, 4);
        int priLength = BytesUtil.bytes2int(priLen);
        byte[] priOutput = getBytes(response.getData(), 4 + pubLength + 4, priLength);

        logger.info("-> HSMCmd.generateEncKeyPairWithKEK() end");
        // The list order is fixed: index 0 holds the public key and index 1 the private key,
        // matching the javadoc.
        List<byte[]> dataOutput = new ArrayList<byte[]>();
        dataOutput.add(pubOutput);
        dataOutput.add(priOutput);
        return dataOutput;
    }

    /**
     * 使用KEK加密的私钥签名
     *
     * @param signAlg 签名算法
     * @param hashAlg 哈希算法
     * @param kekAlg 加密私钥用的KEK算法
     * @param kekIndex 加密私钥用的KEK索引
     * @param encPrivateKey 加密后的私钥
     * @param data 待签名数据
     * @return 返回签名值
     */
    public static byte[] signWithEncPrivateKey(int signAlg, int hashAlg, int kekAlg, int kekIndex,
            byte[] encPrivateKey, byte[] data) throws CryptoException {
        logger.info("-> HSMCmd.signWithEncPrivateKey()...");
        logger.fine("=> signAlg=" + signAlg);
        logger.fine("=> hashAlg=" + hashAlg);
        logger.fine("=> kekAlg=" + kekAlg);
        logger.fine("=> kekIndex=" + kekIndex);
        logger.fine("=> encPrivateKey=" + BytesUtil.bytes2hex(encPrivateKey));
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));

        // The four ints go in parameter order, followed by the length-prefixed encrypted private
        // key and then the data, to command 0x40022. Unlike most methods here, the encrypted key
        // is logged in hex.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(signAlg));
            out.write(BytesUtil.int2bytes(hashAlg));
            out.write(BytesUtil.int2bytes(kekAlg));
            out.write(BytesUtil.int2bytes(kekIndex));
            out.write(BytesUtil.int2bytes(encPrivateKey.length));
            out.write(encPrivateKey);
            out.write(BytesUtil.int2bytes(data.length));
            out.write(data);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40022, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("signWithEncPrivateKey error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataOutputLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataOutputLength);

        logger.info("-> HSMCmd.signWithEncPrivateKey() end");
        return dataOutput;
    }

    /**
     * 生成由KEK加密的对称密钥
     *
     * @param alg 对称算法
     * @param kekIndex 加密该密钥的KEK索引
     * @param keyBits 密钥长度
     * @return 返回被KEK加密的对称密钥
     */
    public static byte[] generatSymEncKey(int alg, int kekIndex, int keyBits)
            throws CryptoException {
        logger.info("-> HSMCmd.generatSymEncKey()...");
        logger.fine("=> alg=" + alg);
        logger.fine("=> kekIndex=" + kekIndex);
        logger.fine("=> keyBits=" + keyBits);

        // Command 0x40023 takes alg, kekIndex and keyBits. The KEK-protected key comes back as one
        // length-prefixed field, the same kind of value the sym methods below accept as encKey.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(alg));
            out.write(BytesUtil.int2bytes(kekIndex));
            out.write(BytesUtil.int2bytes(keyBits));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40023, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("signWithEncPrivateKey error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataOutputLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataOutputLength);

        logger.info("-> HSMCmd.signWithEncPrivateKey() end");
        return dataOutput;
    }

    /**
     * 使用KEK加密的对称密钥加密
     *
     * @param alg 对称算法
     * @param encKey 被KEK加密的对称密钥
     * @param paddingType 填充方式
     * @param iv 填充IV
     * @param kekAlg 加密对称密钥的算法
     * @param kekIndex 加密对称密钥的密钥索引
     * @param data 待加密数据
     * @return 返回密文数据
     */
    public static byte[] symEncryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv,
            int kekAlg, int kekIndex, byte[] data)
            throws CryptoException {
        logger.info("-> HSMCmd.symEncryptWithEncKey()...");
        logger.fine("=> alg=" + alg);
        logger.fine("=> encKey=" + BytesUtil.bytes2hex(encKey));
        logger.fine("=> paddingType=" + paddingType);
        logger.fine("=> iv=" + ((iv == null) ? "null" : BytesUtil.bytes2hex(iv)));
        logger.fine("=> kekAlg=" + kekAlg);
        logger.fine("=> kekIndex=" + kekIndex);
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));

        // Fields are alg, encKey, padding type, IV, KEK alg, KEK index, then data. Unlike encrypt,
        // the IV length is read directly, so a null iv fails inside the try and surfaces as
        // CryptoException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(alg));
            out.write(BytesUtil.int2bytes(encKey.length));
            out.write(encKey);
            out.write(BytesUtil.int2bytes(paddingType));
            out.write(BytesUtil.int2bytes(iv.length));
            out.write(iv);
            out.write(BytesUtil.int2bytes(kekAlg));
            out.write(BytesUtil.int2bytes(kekIndex));
            out.write(BytesUtil.int2bytes(data.length));
            out.write(data);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40024, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("symEncryptWithEncKey error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataOutputLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataOutputLength);

        logger.info("-> HSMCmd.symEncryptWithEncKey() end");
        return dataOutput;
    }

    /**
     * 使用KEK加密的对称密钥解密
     *
     * @param alg 对称算法
     * @param encKey 被KEK加密的对称密钥
     * @param paddingType 填充方式
     * @param iv 填充IV
     * @param kekAlg 加密对称密钥的算法
     * @param kekIndex 加密对称密钥的密钥索引
     * @param data 待解密数据
     * @return 返回明文数据
     */
    public static byte[] symDecryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv,
            int kekAlg, int kekIndex, byte[] data)
            throws CryptoException {
        logger.info("-> HSMCmd.symDecryptWithEncKey()...");
        logger.fine("=> alg=" + alg);
        logger.fine("=> encKey=" + BytesUtil.bytes2hex(encKey));
        logger.fine("=> paddingType=" + paddingType);
        logger.fine("=> iv=" + ((iv == null) ? "null" : BytesUtil.bytes2hex(iv)));
        logger.fine("=> kekAlg=" + kekAlg);
        logger.fine("=> kekIndex=" + kekIndex);
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));

        // Uses the same field order as symEncryptWithEncKey, with command 0x40025. A null iv is
        // handled the same way.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(alg));
            out.write(BytesUtil.int2bytes(encKey.length));
            out.write(encKey);
            out.write(BytesUtil.int2bytes(paddingType));
            out.write(BytesUtil.int2bytes(iv.length));
            out.write(iv);
            out.write(BytesUtil.int2bytes(kekAlg));
            out.write(BytesUtil.int2bytes(kekIndex));
            out.write(BytesUtil.int2bytes(data.length));
            out.write(data);
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40025, param);
        logger.fine("=> Request:" + request.toString());

        Response response = communicate(request);
        logger.fine("=> Response:" + response.toString());
        if (response.getErrorCode() != 0) {
            throw new CryptoException("symDecryptWithEncKey error," + response.getErrorInfo() + "[0x" + Integer.toHexString(response.getErrorCode()) + "].");
        }

        int dataOutputLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataOutputLength);

        logger.info("-> HSMCmd.symDecryptWithEncKey() end");
        return dataOutput;
    }

    /**
     * SM2密钥协商
     *
     * @param flag
     * @param keyIndex 密钥索引
     * @param ownTmpPubKey 本方临时公钥
     * @param ownTmpPriKey 本方临时私钥
     * @param opPubKey 对方公钥
     * @param opTmpPubKey 对方临时公钥
     * @param keyBits 协商密钥长度
     * @param ownId 本方ID
     * @param opId 对方ID
     * @return 协商密钥
     */
    public static byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey,
            SM2refPrivateKey ownTmpPriKey,
            SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId,
            byte[] opId)
            throws CryptoException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("-> keyAgreement_SM2()...");
        }
        // All four key arguments are dereferenced here when FINEST is on. They are dereferenced
        // again below in any case, so they must not be null.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("=> flag=" + flag);
            logger.finest("=> keyIndex=" + keyIndex);
            logger.finest("=> ownTmpPubKey=" + BytesUtil.hexEncode(ownTmpPubKey.encode()));
            logger.finest("=> ownTmpPriKey=<hidden>");
            logger.finest("=> opPubKey=" + BytesUtil.hexEncode(opPubKey.encode()));
            logger.finest("=> opTmpPubKey=" + BytesUtil.hexEncode(opTmpPubKey.encode()));
            logger.finest("=> keyBits=" + keyBits);
            logger.finest("=> ownId=" + BytesUtil.hexEncode(ownId));
            logger.finest("=> opId=" + BytesUtil.hexEncode(opId));
        }
        // Three ints come first. The four keys are then written back to back from encode() with no
        // length fields, so the device locates them only by their encoded sizes. The two ids
        // follow, each length-prefixed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(flag));
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyBits));

            out.write(ownTmpPubKey.encode());
            out.write(ownTmpPriKey.encode());
            out.write(opPubKey.encode());
            out.write(opTmpPubKey.encode());

            out.write(BytesUtil.int2bytes(ownId.length));
            out.write(ownId);
            out.write(BytesUtil.int2bytes(opId.length));
            out.write(opId);
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40006, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("<- keyAgreement_SM2() end");
        }
        return dataOutput;
    }

    /**
     * 派生签名公钥
     */
    public static byte[] derivativePubSign(byte[] A, byte[] ks, int i, int j) throws CryptoException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("-> derivativePubSign()...");
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("=> A=" + BytesUtil.hexEncode(A));
            logger.finest("=> ks=" + BytesUtil.hexEncode(ks));
            logger.finest("=> i=" + i);
            logger.finest("=> j=" + j);
        }
        // Two length-prefixed arrays come first, then i and j as plain ints, sent to command
        // 0x80050. The other three derivative methods use this same layout with commands 0x80051,
        // 0x80052 and 0x80053.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(A.length));
            out.write(A);
            out.write(BytesUtil.int2bytes(ks.length));
            out.write(ks);
            out.write(BytesUtil.int2bytes(i));
            out.write(BytesUtil.int2bytes(j));
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80050, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("<- derivativePubSign() end");
        }
        return dataOutput;
    }

    /**
     * 派生加密公钥
     */
    public static byte[] derivativePubEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("-> derivativePubEnc()...");
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("=> P=" + BytesUtil.hexEncode(P));
            logger.finest("=> kE=" + BytesUtil.hexEncode(kE));
            logger.finest("=> i=" + i);
            logger.finest("=> j=" + j);
        }
        // Same layout as derivativePubSign, with command 0x80051.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(P.length));
            out.write(P);
            out.write(BytesUtil.int2bytes(kE.length));
            out.write(kE);
            out.write(BytesUtil.int2bytes(i));
            out.write(BytesUtil.int2bytes(j));
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80051, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("<- derivativePubEnc() end");
        }
        return dataOutput;
    }

    /**
     * 派生签名私钥
     */
    public static byte[] derivativePriSign(byte[] A, byte[] kS, int i, int j) throws CryptoException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("-> derivativePubEnc()...");
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("=> A=" + BytesUtil.hexEncode(A));
            logger.finest("=> kS=" + BytesUtil.hexEncode(kS));
            logger.finest("=> i=" + i);
            logger.finest("=> j=" + j);
        }
        // Same layout, with command 0x80052. The result is returned as raw length-prefixed bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(A.length));
            out.write(A);
            out.write(BytesUtil.int2bytes(kS.length));
            out.write(kS);
            out.write(BytesUtil.int2bytes(i));
            out.write(BytesUtil.int2bytes(j));
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80052, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("<- derivativePubEnc() end");
        }
        return dataOutput;
    }

    /**
     * 派生加密私钥
     */
    public static byte[] derivativePriEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("-> derivativePubEnc()...");
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("=> P=" + BytesUtil.hexEncode(P));
            logger.finest("=> kE=" + BytesUtil.hexEncode(kE));
            logger.finest("=> i=" + i);
            logger.finest("=> j=" + j);
        }
        // Same layout, with command 0x80053.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(P.length));
            out.write(P);
            out.write(BytesUtil.int2bytes(kE.length));
            out.write(kE);
            out.write(BytesUtil.int2bytes(i));
            out.write(BytesUtil.int2bytes(j));
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80053, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("<- derivativePubEnc() end");
        }
        return dataOutput;
    }

    /**
     * 由Bij与C合成完整公钥
     */
    public static byte[] makeFullPubKey(byte[] Bij, byte[] C) throws CryptoException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("-> derivativePubEnc()...");
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("=> Bij=" + BytesUtil.hexEncode(Bij));
            logger.finest("=> C=" + BytesUtil.hexEncode(C));
        }
        // Only the two length-prefixed inputs are sent, to command 0x80054. The combined key
        // returns as one length-prefixed field.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(Bij.length));
            out.write(Bij);
            out.write(BytesUtil.int2bytes(C.length));
            out.write(C);
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80054, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("<- derivativePubEnc() end");
        }
        return dataOutput;
    }

    /**
     * 由Bij与C合成完整私钥
     */
    public static byte[] makeFullPriKey(byte[] Bij, byte[] C) throws CryptoException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("-> derivativePubEnc()...");
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("=> Bij=" + BytesUtil.hexEncode(Bij));
            logger.finest("=> C=" + BytesUtil.hexEncode(C));
        }
        // Same two-field layout as makeFullPubKey, with command 0x80055.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(Bij.length));
            out.write(Bij);
            out.write(BytesUtil.int2bytes(C.length));
            out.write(C);
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x80055, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        int dataLength = BytesUtil.bytes2int(response.getData());
        byte[] dataOutput = getBytes(response.getData(), 4, dataLength);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("<- derivativePubEnc() end");
        }
        return dataOutput;
    }
    // --------------------- EdDSA ------------------------

    /**
     * 生成EdDSA密钥对
     */
    public static ByteKeyPair generateEdDSAKeyPair(int keyBits, int kpTypeCode, int curetype) throws CryptoException {
        logger.info("-> generateEdDSAKeyPair()...");
        logger.fine("=> keyBits=" + keyBits);
        logger.fine("=> kpTypeCode=" + kpTypeCode);
        logger.fine("=> curetype=" + curetype);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any type code other than 0x200100 throws before a request is built. After that, the
        // layout and command 0x40002 match generateECDSAKeyPair.
        if (kpTypeCode != 0x200100) {
            throw new CryptoException("only support SGD_EdDSA");
        }
        try {
            out.write(BytesUtil.int2bytes(kpTypeCode));
            out.write(BytesUtil.int2bytes(keyBits));
            out.write(BytesUtil.int2bytes(curetype));
        } catch (Exception e) {
            throw new CryptoException("Transform(int2bytes) parameter error.", e);
        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x40002, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException(response.getErrorInfo());
        }

        // The two key blobs are read back to back, exactly as in the other key-pair generators.
        int pubKeyLen = BytesUtil.bytes2int(response.getData());

        byte[] pubKeyData = getBytes(response.getData(), 4, pubKeyLen);
        int priKeyLen = BytesUtil.bytes2int(response.getData(), 4 + pubKeyLen);
        byte[] priKeyData = getBytes(response.getData(), 4 + pubKeyLen + 4, priKeyLen);

        ByteKeyPair byteKeyPair = new ByteKeyPair(pubKeyData, priKeyData);
        logger.fine("=> EdByteKeyPair=" + byteKeyPair);

        logger.info("<- generateEDDSAKeyPair() end");
        return byteKeyPair;

    }

    public static EdDSArefSignature eddsaSign(int keyUsage, int keyIndex, EdDSArefPrivateKey privateKey, byte[] hash) throws CryptoException {
        logger.info("-> eddsaSign()...");
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> privateKey=" + ((privateKey == null) ? "null" : "<hidden>"));
        logger.fine("=> hash=" + BytesUtil.hexEncode(hash));

        // Uses the shared key-operation layout with command 0x8000D. The reply is decoded into an
        // EdDSArefSignature.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (privateKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(privateKey.size()));
                out.write(privateKey.encode());
            }
            out.write(BytesUtil.int2bytes(hash.length));
            out.write(hash);
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x8000D, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("ECDSA Sign: " + response.getErrorInfo());
        }

        int dataLen = BytesUtil.bytes2int(response.getData());
        System.out.println("dataLen---->" + dataLen);
        byte[] data = getBytes(response.getData(), 4, dataLen);
        System.out.println("data---->" + BytesUtil.bytes2hex(data));
        EdDSArefSignature sigData = new EdDSArefSignature();
        sigData.decode(data);

        logger.info("<- eddsaSign() end");
        return sigData;
    }

    public static boolean eddsaVerify(int keyUsage, int keyIndex, EdDSArefPublicKey publicKey, byte[] hash, EdDSArefSignature sigData) throws CryptoException {
        logger.info("-> eddsaVerify()...");
        logger.fine("=> keyUsage=" + keyUsage);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> publicKey=" + ((publicKey == null) ? "null" : BytesUtil.hexEncode(publicKey.encode())));
        logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
        logger.fine("=> sigData=" + BytesUtil.hexEncode(sigData.encode()));

        // Command 0x8000F receives the key field, the length-prefixed hash and the serialized
        // signature. The result is true on error code 0, and any non-zero code throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(keyIndex));
            out.write(BytesUtil.int2bytes(keyUsage));
            out.write(BytesUtil.int2bytes(0));
            if (publicKey == null) {
                out.write(BytesUtil.int2bytes(0));
            } else {
                out.write(BytesUtil.int2bytes(publicKey.size()));
                out.write(publicKey.encode());
            }
            out.write(BytesUtil.int2bytes(hash.length));
            out.write(hash);
            out.write(BytesUtil.int2bytes(sigData.size()));
            out.write(sigData.encode());
        } catch (Exception e) {

        }
        byte[] param = out.toByteArray();

        Request request = new Request(0x8000F, param);
        NetCommunication net = new NetCommunication();

        Response response = net.socketCommunication(request);
        if (response.getErrorCode() != 0) {
            throw new CryptoException("EdDSA Verify: " + response.getErrorInfo());
        }

        logger.info("<- eddsaVerify() end");
        return true;

    }
}
