/*
 * Shared storage and byte layout for RSA private keys: bits, the full-length values m, e and d,
 * then the half-length CRT values prime[0], prime[1], pexp[0], pexp[1] and coef. They are
 * serialised back to back in that order. The subclass sets len, and every half-length field is len
 * / 2 bytes. The constructors allocate each buffer at its field length, and decode copies into
 * those buffers in place. size() is the exact length decode requires; for len 256 it is 1412.
 */
package com.quatetix.devicev4.gb.struct.key.rsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.RefBytes;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * RSA私钥，RSArefPrivateKeyLite 与 RSArefPrivateKeyEx 共用<br>
 * 结构：bits(4) + m[len] + e[len] + d[len] + prime[2][len/2] + pexp[2][len/2] + coef[len/2]，数值大端、右对齐，len 由子类给出
 *
 */
public abstract class RSArefPrivateKeyBase implements IRSArefPrivateKey {

    /**
     * 模数的最大长度（字节）
     */
    private final int len;
    /**
     * 素因子的最大长度（字节）
     */
    private final int plen;

    /**
     * 模长（位）
     */
    private int bits;
    /**
     * 模数 n
     */
    private byte[] m;
    /**
     * 公钥指数 e
     */
    private byte[] e;
    /**
     * 私钥指数 d
     */
    private byte[] d;
    /**
     * 素数 p、q
     */
    private byte[][] prime;
    /**
     * d mod (p-1)、d mod (q-1)
     */
    private byte[][] pexp;
    /**
     * q^-1 mod p
     */
    private byte[] coef;

    protected RSArefPrivateKeyBase(int len) {
        this.len = len;
        // Integer division, so an odd len would round the prime-field length down.
        this.plen = len / 2;
        this.m = new byte[len];
        this.e = new byte[len];
        this.d = new byte[len];
        this.prime = new byte[2][plen];
        this.pexp = new byte[2][plen];
        this.coef = new byte[plen];
    }

    /**
     * 构造函数
     *
     * @param len   模数的最大长度（字节）
     * @param bits  模长（位）
     * @param m     模数
     * @param e     公钥指数
     * @param d     私钥指数
     * @param prime 素数 p、q
     * @param pexp  d mod (p-1)、d mod (q-1)
     * @param coef  q^-1 mod p
     */
    protected RSArefPrivateKeyBase(int len, int bits, byte[] m, byte[] e, byte[] d, byte[][] prime, byte[][] pexp, byte[] coef) {
        // Runs the length-only constructor first so that len, plen and the outer prime and pexp
        // arrays exist before their rows are replaced.
        this(len);
        this.bits = bits;
        this.m = RefBytes.align(m, len);
        this.e = RefBytes.align(e, len);
        this.d = RefBytes.align(d, len);
        // Each row of prime and pexp is fitted separately to plen, so both inputs must have at
        // least two rows.
        this.prime[0] = RefBytes.align(prime[0], plen);
        this.prime[1] = RefBytes.align(prime[1], plen);
        this.pexp[0] = RefBytes.align(pexp[0], plen);
        this.pexp[1] = RefBytes.align(pexp[1], plen);
        this.coef = RefBytes.align(coef, plen);
    }

    @Override
    public int getBits() {
        return bits;
    }

    public byte[] getM() {
        return m;
    }

    public byte[] getE() {
        return e;
    }

    public byte[] getD() {
        return d;
    }

    @Override
    public void decode(byte[] privateKey) throws CryptoException {
        // Input must equal size() exactly; null or any other length throws before any field
        // changes.
        if (privateKey == null || privateKey.length != size()) {
            throw new CryptoException("inputData length != " + getClass().getSimpleName() + " length");
        }
        // bits comes from the first four bytes; the fields then follow from offset 4 with no gaps.
        bits = BytesUtil.bytes2int(privateKey);
        int pos = 4;
        System.arraycopy(privateKey, pos, m, 0, len);
        pos += len;
        System.arraycopy(privateKey, pos, e, 0, len);
        pos += len;
        System.arraycopy(privateKey, pos, d, 0, len);
        pos += len;
        // The CRT fields start at offset 4 + 3 * len, which is 772 for len 256.
        System.arraycopy(privateKey, pos, prime[0], 0, plen);
        pos += plen;
        System.arraycopy(privateKey, pos, prime[1], 0, plen);
        pos += plen;
        System.arraycopy(privateKey, pos, pexp[0], 0, plen);
        pos += plen;
        System.arraycopy(privateKey, pos, pexp[1], 0, plen);
        pos += plen;
        // coef ends at the last input byte because the length was checked against size().
        System.arraycopy(privateKey, pos, coef, 0, plen);
    }

    @Override
    public byte[] encode() throws CryptoException {
        // The write order matches the read order in decode, so decode can read back the output of
        // encode.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(m);
            buf.write(e);
            buf.write(d);
            buf.write(prime[0]);
            buf.write(prime[1]);
            buf.write(pexp[0]);
            buf.write(pexp[1]);
            buf.write(coef);
        } catch (IOException ex) {
            throw new CryptoException(getClass().getSimpleName() + " encode error.", ex);
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        return sizeof(len);
    }

    /**
     * @param len 模数的最大长度（字节）
     * @return 编码后的字节长度
     */
    protected static int sizeof(int len) {
        // Three full fields plus five half fields: for len 256 that is 4 + 768 + 128 * 5 = 1412,
        // and for len 512 it is 4 + 1536 + 1280 = 2820.
        return 4 + len * 3 + len / 2 * 5;
    }

    @Override
    public String toString() {
        // Prints every field in hex, including d, the primes and the CRT values.
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append("    bits: ").append(bits).append(nl);
        buf.append("       m: ").append(BytesUtil.bytes2hex(m)).append(nl);
        buf.append("       e: ").append(BytesUtil.bytes2hex(e)).append(nl);
        buf.append("       d: ").append(BytesUtil.bytes2hex(d)).append(nl);
        buf.append("prime[0]: ").append(BytesUtil.bytes2hex(prime[0])).append(nl);
        buf.append("prime[1]: ").append(BytesUtil.bytes2hex(prime[1])).append(nl);
        buf.append(" pexp[0]: ").append(BytesUtil.bytes2hex(pexp[0])).append(nl);
        buf.append(" pexp[1]: ").append(BytesUtil.bytes2hex(pexp[1])).append(nl);
        buf.append("    coef: ").append(BytesUtil.bytes2hex(coef)).append(nl);
        return buf.toString();
    }

}
