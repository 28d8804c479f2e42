package hsmstub;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * The stand-in's V2X key derivations (butterfly key expansion) on the SM2 curve, keys as the SDK's
 * SM2refPublicKey / SM2refPrivateKey structures.
 *
 * <p>No served package implements them; the stand-in follows the form of IEEE 1609.2.1's
 * expansion with SM4 in the place of AES: for the expansion key k (16 bytes) and the 128-bit
 * x = 0^32 || i || j || 0^32 (signing) or 1^32 || i || j || 0^32 (encryption),
 * f = (SM4_k(x+1) XOR (x+1)) || (SM4_k(x+2) XOR (x+2)) || (SM4_k(x+3) XOR (x+3)) mod n. The
 * derived public key is A + f*G (P + f*G), the derived private key a + f mod n (p + f mod n), so
 * the public key derived for an input is the one of the private key derived for the same input.
 * The full keys add the reconstruction values: Bij + C, and bij + c mod n.
 */
final class V2xCommands implements Family {
    static final int DERIVATIVE_PUB_SIGN = 524368;
    static final int DERIVATIVE_PUB_ENC = 524369;
    static final int DERIVATIVE_PRI_SIGN = 524370;
    static final int DERIVATIVE_PRI_ENC = 524371;
    static final int MAKE_FULL_PUB_KEY = 524372;
    static final int MAKE_FULL_PRI_KEY = 524373;

    @Override
    public void register(HsmStandIn hsm) {
        hsm.command(DERIVATIVE_PUB_SIGN, (request, session) -> derivePublic(request, false));
        hsm.command(DERIVATIVE_PUB_ENC, (request, session) -> derivePublic(request, true));
        hsm.command(DERIVATIVE_PRI_SIGN, (request, session) -> derivePrivate(request, false));
        hsm.command(DERIVATIVE_PRI_ENC, (request, session) -> derivePrivate(request, true));
        hsm.command(MAKE_FULL_PUB_KEY, (request, session) -> {
            ECPoint b = Sm2Commands.decodePublicKey(request.readBytes()).getQ();
            ECPoint c = Sm2Commands.decodePublicKey(request.readBytes()).getQ();
            return Reply.ok(Sm2Commands.encodePoint(b.add(c)));
        });
        hsm.command(MAKE_FULL_PRI_KEY, (request, session) -> {
            BigInteger b = Sm2Commands.decodePrivateKey(request.readBytes()).getD();
            BigInteger c = Sm2Commands.decodePrivateKey(request.readBytes()).getD();
            return Reply.ok(privateKey(b.add(c)));
        });
    }

    /** [seed public key][expansion key][i][j]: seed + f*G. */
    private static Reply derivePublic(Message request, boolean encryption) throws HsmError {
        ECPoint seed = Sm2Commands.decodePublicKey(request.readBytes()).getQ();
        BigInteger f = expansion(request.readBytes(), request.readInt(), request.readInt(), encryption);
        return Reply.ok(Sm2Commands.encodePoint(seed.add(Sm2Commands.DOMAIN.getG().multiply(f))));
    }

    /** [seed private key][expansion key][i][j]: seed + f mod n. */
    private static Reply derivePrivate(Message request, boolean encryption) throws HsmError {
        BigInteger seed = Sm2Commands.decodePrivateKey(request.readBytes()).getD();
        BigInteger f = expansion(request.readBytes(), request.readInt(), request.readInt(), encryption);
        return Reply.ok(privateKey(seed.add(f)));
    }

    private static byte[] privateKey(BigInteger value) throws HsmError {
        BigInteger d = value.mod(Sm2Commands.DOMAIN.getN());
        if (d.signum() == 0) {
            throw new HsmError(HsmError.SDR_KEYERR, "the derived SM2 private key is 0");
        }
        return Sm2Commands.encodeScalar(d);
    }

    /** The expansion value f of the class comment. */
    static BigInteger expansion(byte[] key, int i, int j, boolean encryption) throws HsmError {
        if (key.length != 16) {
            throw new HsmError(HsmError.SDR_INARGERR, "V2X expansion key of " + key.length + " bytes");
        }
        if (i < 0 || i > 65535 || j < 0 || j > 255) {
            throw new HsmError(HsmError.SDR_INARGERR, "V2X i=" + i + " j=" + j);
        }
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(key));
        BigInteger x = new BigInteger(1, ByteBuffer.allocate(16).putInt(encryption ? -1 : 0).putInt(i).putInt(j).putInt(0).array());
        ByteBuffer f = ByteBuffer.allocate(48);
        for (int step = 1; step <= 3; step++) {
            byte[] block = BigIntegers.asUnsignedByteArray(16, x.add(BigInteger.valueOf(step)));
            byte[] out = new byte[16];
            sm4.processBlock(block, 0, out, 0);
            for (int b = 0; b < 16; b++) {
                out[b] ^= block[b];
            }
            f.put(out);
        }
        return new BigInteger(1, f.array()).mod(Sm2Commands.DOMAIN.getN());
    }
}
