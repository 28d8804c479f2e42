package hsmstub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * The stand-in's blockchain (BC) keys with PIN, ECDSA sign/verify and BIP paths (the bc.* requests).
 *
 * <ul>
 * <li>BC keys are kept apart from the ordinary internal keys, each with its PIN: ECDSA pairs under
 * the kinds "ECDSA/bc/sign" and "ECDSA/bc/enc" ({@link BcKeyPair}), symmetric keys under "KEK/bc"
 * ({@link BcKek}); GetKeyStatus counts them under ECDSA and KEK. Key usage 0x00080000 (SGD_ECDSA)
 * means both pairs of the index, 0x00080100 the signing pair, 0x00080200 the encryption pair; a
 * generation overwrites what the index held.</li>
 * <li>A wrong PIN is refused: SDR_PRKRERR for an ECDSA pair (the private key access right),
 * SDR_PARDENY for a BC symmetric key.</li>
 * <li>mode is the BC mode of 003's GBKeyConst (the older CMDCrypto checks the lengths): 1 Ethereum,
 * signature r||s||v (65 bytes on secp256k1) with v the recovery id (0 or 1, +2 per multiple of n
 * added to r); 2 Bitcoin, r||s (64 bytes). r and s big-endian, each as long as the curve order;
 * s is the low one (at most n/2). The input ("hash") is signed as it is; other modes are refused.</li>
 * <li>BIP (chosen where the callers do not pin it): the key path is a list of child indexes, each
 * a 4-byte little-endian int as the wire's ints, bit 31 set for a hardened child; an empty path is
 * the stored key. The stored signing key d of the index is the BIP32 master key on secp256k1 and
 * its chain code is the right half of HMAC-SHA512("Bitcoin seed", d as 32 bytes) (a stored key has
 * no seed). Children follow BIP32 CKDpriv (HMAC-SHA512, EC arithmetic of BouncyCastle).
 * 524421 answers an ECDSArefPublicKey (bits, curvetype, x[80], y[80]); 524428 an
 * ECDSArefPublicKey_Bip (bits, curvetype, x[1024], y[1024], ext[1024]) whose ext holds the chain
 * code, so that a caller can derive normal children itself; its mode is the BC mode 1 or 2 and
 * does not change the key.</li>
 * <li>Import of an enveloped pair: the symmetric key is decrypted with the internal RSA key
 * (SGD_RSA_SIGN: "RSA/sign", else "RSA/enc"), PKCS#1 v1.5; the private key is D (big-endian, such
 * as the 80-byte D field of ECDSArefPrivateKey) encrypted with it in AES-ECB without padding; the
 * public key is an ECDSArefPublicKey that must match D.</li>
 * </ul>
 */
final class BlockchainCommands implements Family {
    static final int SGD_ECDSA = 0x00080000;
    static final int SGD_ECDSA_SIGN = 0x00080100;
    static final int SGD_ECDSA_ENC = 0x00080200;
    static final int SGD_ECDSA_P = 524289;
    static final int SGD_ECDSA_K = 524290;
    static final int SGD_ECDSA_B = 524291;
    static final int SGD_ECDSA_BRAINPOOL_R1 = 524292;
    static final int SGD_ECDSA_BRAINPOOL_T1 = 524293;
    static final int SGD_ECDSA_WAPIP = 524295;
    static final int SGD_ECDSA_SECPK1 = 524296;
    static final int SGD_AES_ECB = 1025;
    static final int MODE_ETHEREUM = 1;
    static final int MODE_BITCOIN = 2;
    static final int KEY_TYPE_KEK = 1;
    static final int REF_SIZE = 80;
    static final int BIP_REF_SIZE = 1024;

    static final String SIGN_KIND = "ECDSA/bc/sign";
    static final String ENC_KIND = "ECDSA/bc/enc";
    static final String KEK_KIND = "KEK/bc";

    /** A BC ECDSA key pair and its PIN. */
    static final class BcKeyPair {
        final int bits;
        final int curveType;
        final ECDomainParameters domain;
        final BigInteger d;
        final ECPoint q;
        volatile byte[] pin;

        BcKeyPair(int bits, int curveType, ECDomainParameters domain, BigInteger d, byte[] pin) {
            this.bits = bits;
            this.curveType = curveType;
            this.domain = domain;
            this.d = d;
            this.q = domain.getG().multiply(d).normalize();
            this.pin = pin;
        }
    }

    /** A BC symmetric key and its PIN. */
    static final class BcKek {
        final byte[] key;
        volatile byte[] pin;

        BcKek(byte[] key, byte[] pin) {
            this.key = key;
            this.pin = pin;
        }
    }

    /** A public key of the SDK's structures: its bits, curve type, domain and point. */
    static final class EcPublic {
        final int bits;
        final int curveType;
        final ECDomainParameters domain;
        final ECPoint q;

        EcPublic(int bits, int curveType, ECDomainParameters domain, ECPoint q) {
            this.bits = bits;
            this.curveType = curveType;
            this.domain = domain;
            this.q = q;
        }
    }

    private HsmStandIn hsm;

    @Override
    public void register(HsmStandIn hsm) {
        this.hsm = hsm;
        hsm.command(524422, (request, session) -> generateKek(request));
        hsm.command(524424, (request, session) -> deleteKek(request));
        hsm.command(524423, (request, session) -> generatePair(request));
        hsm.command(524425, (request, session) -> deletePair(request));
        hsm.command(524426, (request, session) -> setPin(request));
        hsm.command(524427, (request, session) -> importPair(request));
        hsm.command(524417, (request, session) -> sign(request));
        hsm.command(524418, (request, session) -> verify(request));
        hsm.command(524419, (request, session) -> bipSign(request));
        hsm.command(524420, (request, session) -> bipVerify(request));
        hsm.command(524421, (request, session) -> Reply.ok(bipPublicKey(request.readInt(), request.readBytes())));
        hsm.command(524428, (request, session) -> bipPublicKeyEx(request));
    }

    /* ---------------------------- key management ---------------------------- */

    private Reply generateKek(Message request) throws HsmError {
        int index = request.readInt();
        int bits = request.readInt();
        byte[] pin = request.readBytes();
        if (bits != 64 && bits != 128 && bits != 192 && bits != 256) {
            throw new HsmError(HsmError.SDR_INARGERR, "BC key bits " + bits);
        }
        hsm.keys().put(KEK_KIND, index, new BcKek(hsm.randomBytes(bits / 8), pin));
        return Reply.ok();
    }

    private Reply deleteKek(Message request) throws HsmError {
        int index = request.readInt();
        byte[] pin = request.readBytes();
        BcKek kek = hsm.keys().get(KEK_KIND, index);
        checkPin(kek.pin, pin, HsmError.SDR_PARDENY);
        hsm.keys().remove(KEK_KIND, index);
        return Reply.ok();
    }

    private Reply generatePair(Message request) throws HsmError {
        int usage = request.readInt();
        int bits = request.readInt();
        int index = request.readInt();
        int curveType = request.readInt();
        byte[] pin = request.readBytes();
        ECDomainParameters domain = domain(curveType, bits);
        for (String kind : kinds(usage)) {
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(domain, hsm.random()));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
            hsm.keys().put(kind, index, new BcKeyPair(bits, curveType, domain, d, pin));
        }
        return Reply.ok();
    }

    private Reply deletePair(Message request) throws HsmError {
        int usage = request.readInt();
        int index = request.readInt();
        byte[] pin = request.readBytes();
        List<String> held = heldPairs(usage, index, pin);
        for (String kind : held) {
            hsm.keys().remove(kind, index);
        }
        return Reply.ok();
    }

    /** keyUsage 1: the BC symmetric key; else the ECDSA pairs of the usage. The old PIN must match. */
    private Reply setPin(Message request) throws HsmError {
        int usage = request.readInt();
        int index = request.readInt();
        byte[] pinOld = request.readBytes();
        byte[] pinNew = request.readBytes();
        if (usage == KEY_TYPE_KEK) {
            BcKek kek = hsm.keys().get(KEK_KIND, index);
            checkPin(kek.pin, pinOld, HsmError.SDR_PARDENY);
            kek.pin = pinNew;
            return Reply.ok();
        }
        for (String kind : heldPairs(usage, index, pinOld)) {
            BcKeyPair pair = hsm.keys().get(kind, index);
            pair.pin = pinNew;
        }
        return Reply.ok();
    }

    private Reply importPair(Message request) throws Exception {
        int version = request.readInt();
        int rsaIndex = request.readInt();
        int rsaType = request.readInt();
        int ecdsaIndex = request.readInt();
        int ecdsaType = request.readInt();
        byte[] pin = request.readBytes();
        int symAlgorithm = request.readInt();
        byte[] encryptedPrivateKey = request.readBytes();
        byte[] publicKey = request.readBytes();
        byte[] encryptedSymKey = request.readBytes();
        if (version != 1) {
            throw new HsmError(HsmError.SDR_INARGERR, "envelope version " + version);
        }
        if (symAlgorithm != SGD_AES_ECB) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "envelope algorithm " + symAlgorithm);
        }
        List<String> kinds = kinds(ecdsaType);
        RSAPrivateCrtKeyParameters rsaKey = hsm.keys().get(
                rsaType == RsaCommands.SGD_RSA_SIGN ? RsaCommands.SIGN : RsaCommands.ENC, rsaIndex);
        byte[] symKey = rsaDecrypt(rsaKey, encryptedSymKey);
        BigInteger d = new BigInteger(1, aesEcbDecrypt(symKey, encryptedPrivateKey));
        EcPublic pub = decodePublicKey(publicKey);
        if (d.signum() <= 0 || d.compareTo(pub.domain.getN()) >= 0
                || !pub.domain.getG().multiply(d).normalize().equals(pub.q)) {
            throw new HsmError(HsmError.SDR_KEYERR, "the enveloped private key does not match the public key");
        }
        for (String kind : kinds) {
            hsm.keys().put(kind, ecdsaIndex, new BcKeyPair(pub.bits, pub.curveType, pub.domain, d, pin));
        }
        return Reply.ok();
    }

    /* ---------------------------- sign / verify ---------------------------- */

    /** keyIndex 0: the external ECDSArefPrivateKey of the request, else the internal pair and its PIN. */
    private Reply sign(Message request) throws HsmError {
        int index = request.readInt();
        int usage = request.readInt();
        int mode = request.readInt();
        byte[] privateKey = request.readBytes();
        byte[] hash = request.readBytes();
        byte[] pin = request.readBytes();
        if (index == 0) {
            ECPrivateKeyParameters external = decodePrivateKey(privateKey);
            return Reply.ok(sign(external.getParameters(), external.getD(), hash, mode, hsm.random()));
        }
        BcKeyPair pair = hsm.keys().get(kinds(usage).get(0), index);
        checkPin(pair.pin, pin, HsmError.SDR_PRKRERR);
        return Reply.ok(sign(pair.domain, pair.d, hash, mode, hsm.random()));
    }

    /** keyIndex 0: the external ECDSArefPublicKey of the request, else the internal pair. */
    private Reply verify(Message request) throws HsmError {
        int index = request.readInt();
        int usage = request.readInt();
        int mode = request.readInt();
        byte[] publicKey = request.readBytes();
        byte[] hash = request.readBytes();
        byte[] signature = request.readBytes();
        ECDomainParameters domain;
        ECPoint q;
        if (index == 0) {
            EcPublic external = decodePublicKey(publicKey);
            domain = external.domain;
            q = external.q;
        } else {
            BcKeyPair pair = hsm.keys().get(kinds(usage).get(0), index);
            domain = pair.domain;
            q = pair.q;
        }
        return checkVerified(verify(domain, q, hash, signature, mode));
    }

    private Reply bipSign(Message request) throws HsmError {
        int index = request.readInt();
        int mode = request.readInt();
        byte[] path = request.readBytes();
        byte[] hash = request.readBytes();
        byte[] pin = request.readBytes();
        BcKeyPair master = bipMaster(index);
        checkPin(master.pin, pin, HsmError.SDR_PRKRERR);
        return Reply.ok(sign(master.domain, derive(master, path)[0], hash, mode, hsm.random()));
    }

    private Reply bipVerify(Message request) throws HsmError {
        int index = request.readInt();
        int mode = request.readInt();
        byte[] path = request.readBytes();
        byte[] hash = request.readBytes();
        byte[] signature = request.readBytes();
        BcKeyPair master = bipMaster(index);
        ECPoint q = master.domain.getG().multiply(derive(master, path)[0]).normalize();
        return checkVerified(verify(master.domain, q, hash, signature, mode));
    }

    /** The ECDSArefPublicKey of the key along the path. */
    private byte[] bipPublicKey(int index, byte[] path) throws HsmError {
        BcKeyPair master = bipMaster(index);
        ECPoint q = master.domain.getG().multiply(derive(master, path)[0]).normalize();
        return encodePublicKey(master.bits, master.curveType, q);
    }

    /** The ECDSArefPublicKey_Bip of the key along the path, its chain code in ext. */
    private Reply bipPublicKeyEx(Message request) throws HsmError {
        int index = request.readInt();
        int mode = request.readInt();
        byte[] path = request.readBytes();
        checkMode(mode);
        BcKeyPair master = bipMaster(index);
        BigInteger[] node = derive(master, path);
        ECPoint q = master.domain.getG().multiply(node[0]).normalize();
        ByteBuffer key = ByteBuffer.allocate(8 + 3 * BIP_REF_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        key.putInt(master.bits).putInt(master.curveType);
        key.put(BigIntegers.asUnsignedByteArray(BIP_REF_SIZE, q.getAffineXCoord().toBigInteger()));
        key.put(BigIntegers.asUnsignedByteArray(BIP_REF_SIZE, q.getAffineYCoord().toBigInteger()));
        key.put(BigIntegers.asUnsignedByteArray(BIP_REF_SIZE, node[1]));
        return Reply.ok(key.array());
    }

    private static Reply checkVerified(boolean verified) throws HsmError {
        if (!verified) {
            throw new HsmError(HsmError.SDR_VERIFYERR, "BC ECDSA signature does not verify");
        }
        return Reply.okInt(0);
    }

    /* ---------------------------- helpers ---------------------------- */

    /** The key store kinds of an ECDSA key usage (SGD_ECDSA, SGD_ECDSA_SIGN, SGD_ECDSA_ENC). */
    private static List<String> kinds(int usage) throws HsmError {
        switch (usage) {
            case SGD_ECDSA: return Arrays.asList(SIGN_KIND, ENC_KIND);
            case SGD_ECDSA_SIGN: return Arrays.asList(SIGN_KIND);
            case SGD_ECDSA_ENC: return Arrays.asList(ENC_KIND);
            default: throw new HsmError(HsmError.SDR_INARGERR, "ECDSA key usage " + Integer.toHexString(usage));
        }
    }

    /** The kinds of the usage that hold a pair at the index, all with this PIN (else refused). */
    private List<String> heldPairs(int usage, int index, byte[] pin) throws HsmError {
        List<String> held = new ArrayList<>();
        for (String kind : kinds(usage)) {
            BcKeyPair pair = (BcKeyPair) hsm.keys().find(kind, index);
            if (pair != null) {
                checkPin(pair.pin, pin, HsmError.SDR_PRKRERR);
                held.add(kind);
            }
        }
        if (held.isEmpty()) {
            throw new HsmError(HsmError.SDR_KEYNOTEXIST, "BC ECDSA key " + index + " does not exist");
        }
        return held;
    }

    private static void checkPin(byte[] expected, byte[] given, int error) throws HsmError {
        if (!MessageDigest.isEqual(expected, given)) {
            throw new HsmError(error, "wrong PIN");
        }
    }

    /** The signing pair of the index, which must lie on secp256k1 (BIP32). */
    private BcKeyPair bipMaster(int index) throws HsmError {
        BcKeyPair master = hsm.keys().get(SIGN_KIND, index);
        if (master.curveType != SGD_ECDSA_SECPK1) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "BIP32 needs a secp256k1 key, key " + index + " is not");
        }
        return master;
    }

    /**
     * BIP32 CKDpriv along the path from the master key d and its chain code: {key, chain code}.
     * The path is 4-byte little-endian child indexes, bit 31 set for a hardened child.
     */
    static BigInteger[] derive(BcKeyPair master, byte[] path) throws HsmError {
        byte[] i = hmacSha512("Bitcoin seed".getBytes(StandardCharsets.US_ASCII), BigIntegers.asUnsignedByteArray(32, master.d));
        return derive(master.domain, master.d, Arrays.copyOfRange(i, 32, 64), path);
    }

    /** BIP32 CKDpriv along the path from a key and its chain code: {key, chain code}. */
    static BigInteger[] derive(ECDomainParameters domain, BigInteger key, byte[] chainCode, byte[] path) throws HsmError {
        if (path.length % 4 != 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "key path length " + path.length);
        }
        BigInteger n = domain.getN();
        ByteBuffer children = ByteBuffer.wrap(path).order(ByteOrder.LITTLE_ENDIAN);
        while (children.hasRemaining()) {
            int child = children.getInt();
            ByteBuffer data = ByteBuffer.allocate(37);
            if (child < 0) {
                data.put((byte) 0).put(BigIntegers.asUnsignedByteArray(32, key));
            } else {
                data.put(domain.getG().multiply(key).normalize().getEncoded(true));
            }
            data.putInt(child);
            byte[] i = hmacSha512(chainCode, data.array());
            BigInteger left = new BigInteger(1, Arrays.copyOf(i, 32));
            key = left.add(key).mod(n);
            if (left.compareTo(n) >= 0 || key.signum() == 0) {
                throw new HsmError(HsmError.SDR_KEYERR, "BIP32 child " + Integer.toUnsignedString(child) + " is invalid");
            }
            chainCode = Arrays.copyOfRange(i, 32, 64);
        }
        return new BigInteger[] {key, new BigInteger(1, chainCode)};
    }

    private static byte[] hmacSha512(byte[] key, byte[] data) {
        HMac hmac = new HMac(new SHA512Digest());
        hmac.init(new KeyParameter(key));
        hmac.update(data, 0, data.length);
        byte[] out = new byte[64];
        hmac.doFinal(out, 0);
        return out;
    }

    private static void checkMode(int mode) throws HsmError {
        if (mode != MODE_ETHEREUM && mode != MODE_BITCOIN) {
            throw new HsmError(HsmError.SDR_INARGERR, "BC ECDSA mode " + mode);
        }
    }

    /** BC ECDSA signature of the mode: r||s (Bitcoin) or r||s||v (Ethereum), low s. */
    static byte[] sign(ECDomainParameters domain, BigInteger d, byte[] hash, int mode, SecureRandom random)
            throws HsmError {
        checkMode(mode);
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, domain), random));
        BigInteger[] rs = signer.generateSignature(hash);
        BigInteger n = domain.getN();
        BigInteger r = rs[0];
        BigInteger s = rs[1].compareTo(n.shiftRight(1)) > 0 ? n.subtract(rs[1]) : rs[1];
        int length = (n.bitLength() + 7) / 8;
        ByteBuffer signature = ByteBuffer.allocate(2 * length + (mode == MODE_ETHEREUM ? 1 : 0));
        signature.put(BigIntegers.asUnsignedByteArray(length, r)).put(BigIntegers.asUnsignedByteArray(length, s));
        if (mode == MODE_ETHEREUM) {
            signature.put((byte) recoveryId(domain, domain.getG().multiply(d).normalize(), hash, r, s));
        }
        return signature.array();
    }

    /** The recovery id v of (r, s): the R = (r + (v/2)n, y of parity v%2) that gives back the key. */
    private static int recoveryId(ECDomainParameters domain, ECPoint q, byte[] hash, BigInteger r, BigInteger s)
            throws HsmError {
        BigInteger n = domain.getN();
        int fieldLength = (domain.getCurve().getFieldSize() + 7) / 8;
        BigInteger e = new BigInteger(1, hash);
        if (hash.length * 8 > n.bitLength()) {
            e = e.shiftRight(hash.length * 8 - n.bitLength());
        }
        BigInteger rInverse = r.modInverse(n);
        for (int j = 0; j <= domain.getH().intValue(); j++) {
            BigInteger x = r.add(n.multiply(BigInteger.valueOf(j)));
            for (int parity = 0; parity < 2; parity++) {
                ECPoint point;
                try {
                    byte[] encoded = new byte[1 + fieldLength];
                    encoded[0] = (byte) (2 + parity);
                    System.arraycopy(BigIntegers.asUnsignedByteArray(fieldLength, x), 0, encoded, 1, fieldLength);
                    point = domain.getCurve().decodePoint(encoded);
                } catch (IllegalArgumentException ex) {
                    continue;
                }
                ECPoint candidate = point.multiply(s).subtract(domain.getG().multiply(e)).multiply(rInverse).normalize();
                if (candidate.equals(q)) {
                    return 2 * j + parity;
                }
            }
        }
        throw new HsmError(HsmError.SDR_UNKNOWERR, "no recovery id for the signature");
    }

    /** Verifies a BC ECDSA signature of the mode (v of an Ethereum signature is not needed). */
    static boolean verify(ECDomainParameters domain, ECPoint q, byte[] hash, byte[] signature, int mode)
            throws HsmError {
        checkMode(mode);
        int length = (domain.getN().bitLength() + 7) / 8;
        if (signature.length != 2 * length + (mode == MODE_ETHEREUM ? 1 : 0)) {
            throw new HsmError(HsmError.SDR_INARGERR, "BC ECDSA signature length " + signature.length);
        }
        ECDSASigner verifier = new ECDSASigner();
        verifier.init(false, new ECPublicKeyParameters(q, domain));
        return verifier.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(signature, 0, length)),
                new BigInteger(1, Arrays.copyOfRange(signature, length, 2 * length)));
    }

    /** The domain of an SGD_ECDSA_* curve type and key bits. */
    static ECDomainParameters domain(int curveType, int bits) throws HsmError {
        String name = null;
        switch (curveType) {
            case SGD_ECDSA_P: name = bits == 521 ? "secp521r1" : "secp" + bits + "r1"; break;
            case SGD_ECDSA_K: name = "sect" + bits + "k1"; break;
            case SGD_ECDSA_B: name = bits == 163 ? "sect163r2" : "sect" + bits + "r1"; break;
            case SGD_ECDSA_BRAINPOOL_R1: name = "brainpoolP" + bits + "r1"; break;
            case SGD_ECDSA_BRAINPOOL_T1: name = "brainpoolP" + bits + "t1"; break;
            case SGD_ECDSA_WAPIP: name = "wapip" + bits + "v1"; break;
            case SGD_ECDSA_SECPK1: name = "secp" + bits + "k1"; break;
            default: break;
        }
        X9ECParameters curve = name == null ? null : CustomNamedCurves.getByName(name);
        if (curve == null && name != null) {
            curve = ECNamedCurveTable.getByName(name);
        }
        if (curve == null) {
            throw new HsmError(HsmError.SDR_ALGNOTSUPPORT, "ECDSA curve " + curveType + " of " + bits + " bits");
        }
        return new ECDomainParameters(curve);
    }

    /** Decodes an ECDSArefPublicKey: bits, curvetype (ints LE), x[80], y[80] big-endian right-aligned. */
    static EcPublic decodePublicKey(byte[] data) throws HsmError {
        if (data.length != 8 + 2 * REF_SIZE) {
            throw new HsmError(HsmError.SDR_INARGERR, "ECDSArefPublicKey length " + data.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int bits = buffer.getInt();
        int curveType = buffer.getInt();
        ECDomainParameters domain = domain(curveType, bits);
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(data, 8, 8 + REF_SIZE));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(data, 8 + REF_SIZE, 8 + 2 * REF_SIZE));
        try {
            return new EcPublic(bits, curveType, domain, domain.getCurve().validatePoint(x, y));
        } catch (IllegalArgumentException e) {
            throw new HsmError(HsmError.SDR_KEYERR, "ECDSA public key is not on the curve");
        }
    }

    /** Encodes an ECDSArefPublicKey. */
    static byte[] encodePublicKey(int bits, int curveType, ECPoint q) {
        ByteBuffer key = ByteBuffer.allocate(8 + 2 * REF_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        key.putInt(bits).putInt(curveType);
        key.put(BigIntegers.asUnsignedByteArray(REF_SIZE, q.getAffineXCoord().toBigInteger()));
        key.put(BigIntegers.asUnsignedByteArray(REF_SIZE, q.getAffineYCoord().toBigInteger()));
        return key.array();
    }

    /** Decodes an ECDSArefPrivateKey: bits, curvetype (ints LE), D[80] big-endian right-aligned. */
    static ECPrivateKeyParameters decodePrivateKey(byte[] data) throws HsmError {
        if (data.length != 8 + REF_SIZE) {
            throw new HsmError(HsmError.SDR_INARGERR, "ECDSArefPrivateKey length " + data.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int bits = buffer.getInt();
        int curveType = buffer.getInt();
        ECDomainParameters domain = domain(curveType, bits);
        BigInteger d = new BigInteger(1, Arrays.copyOfRange(data, 8, 8 + REF_SIZE));
        if (d.signum() <= 0 || d.compareTo(domain.getN()) >= 0) {
            throw new HsmError(HsmError.SDR_KEYERR, "ECDSA private key out of range");
        }
        return new ECPrivateKeyParameters(d, domain);
    }

    /** PKCS#1 v1.5 decryption with an internal RSA key (RsaCommands keeps them in the key store). */
    private static byte[] rsaDecrypt(RSAPrivateCrtKeyParameters rsaKey, byte[] data) throws HsmError {
        PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
        rsa.init(false, rsaKey);
        try {
            return rsa.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new HsmError(HsmError.SDR_SKOPERR, "RSA decryption of the envelope key failed");
        }
    }

    private static byte[] aesEcbDecrypt(byte[] key, byte[] data) throws HsmError {
        if ((key.length != 16 && key.length != 24 && key.length != 32) || data.length == 0 || data.length % 16 != 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "AES-ECB key " + key.length + " / data " + data.length + " bytes");
        }
        BlockCipher aes = AESEngine.newInstance();
        aes.init(false, new KeyParameter(key));
        byte[] plain = new byte[data.length];
        for (int off = 0; off < data.length; off += 16) {
            aes.processBlock(data, off, plain, off);
        }
        return plain;
    }
}
