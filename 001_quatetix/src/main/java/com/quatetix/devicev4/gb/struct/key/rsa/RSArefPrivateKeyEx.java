package com.quatetix.devicev4.gb.struct.key.rsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * RSA私钥（模长不超过4096位）<br>
 * 结构：bits(4) + m[512] + e[512] + d[512] + prime[2][256] + pexp[2][256] + coef[256]，数值大端、右对齐
 *
 */
public class RSArefPrivateKeyEx implements IRSArefPrivateKey {

    /**
     * 模数的最大长度（字节）
     */
    private static final int LEN = 512;
    /**
     * 素因子的最大长度（字节）
     */
    private static final int PLEN = LEN / 2;

    /**
     * 模长（位）
     */
    private int bits;
    /**
     * 模数 n
     */
    private byte[] m = new byte[LEN];
    /**
     * 公钥指数 e
     */
    private byte[] e = new byte[LEN];
    /**
     * 私钥指数 d
     */
    private byte[] d = new byte[LEN];
    /**
     * 素数 p、q
     */
    private byte[][] prime = new byte[2][PLEN];
    /**
     * d mod (p-1)、d mod (q-1)
     */
    private byte[][] pexp = new byte[2][PLEN];
    /**
     * q^-1 mod p
     */
    private byte[] coef = new byte[PLEN];

    public RSArefPrivateKeyEx() {
    }

    /**
     * 构造函数
     *
     * @param bits  模长（位）
     * @param m     模数
     * @param e     公钥指数
     * @param d     私钥指数
     * @param prime 素数 p、q
     * @param pexp  d mod (p-1)、d mod (q-1)
     * @param coef  q^-1 mod p
     */
    public RSArefPrivateKeyEx(int bits, byte[] m, byte[] e, byte[] d, byte[][] prime, byte[][] pexp, byte[] coef) {
        this.bits = bits;
        this.m = align(m, LEN);
        this.e = align(e, LEN);
        this.d = align(d, LEN);
        this.prime[0] = align(prime[0], PLEN);
        this.prime[1] = align(prime[1], PLEN);
        this.pexp[0] = align(pexp[0], PLEN);
        this.pexp[1] = align(pexp[1], PLEN);
        this.coef = align(coef, PLEN);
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

    public byte[][] getPrime() {
        return prime;
    }

    public byte[][] getPexp() {
        return pexp;
    }

    public byte[] getCoef() {
        return coef;
    }

    @Override
    public void decode(byte[] privateKey) throws CryptoException {
        if (privateKey == null || privateKey.length != sizeof()) {
            throw new CryptoException("inputData length != RSArefPrivateKeyEx length");
        }
        bits = BytesUtil.bytes2int(privateKey);
        int pos = 4;
        System.arraycopy(privateKey, pos, m, 0, LEN);
        pos += LEN;
        System.arraycopy(privateKey, pos, e, 0, LEN);
        pos += LEN;
        System.arraycopy(privateKey, pos, d, 0, LEN);
        pos += LEN;
        System.arraycopy(privateKey, pos, prime[0], 0, PLEN);
        pos += PLEN;
        System.arraycopy(privateKey, pos, prime[1], 0, PLEN);
        pos += PLEN;
        System.arraycopy(privateKey, pos, pexp[0], 0, PLEN);
        pos += PLEN;
        System.arraycopy(privateKey, pos, pexp[1], 0, PLEN);
        pos += PLEN;
        System.arraycopy(privateKey, pos, coef, 0, PLEN);
    }

    @Override
    public byte[] encode() throws CryptoException {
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
            throw new CryptoException("RSArefPrivateKeyEx encode error.", ex);
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        return sizeof();
    }

    /**
     * @return 编码后的字节长度
     */
    public static int sizeof() {
        return 4 + LEN * 3 + PLEN * 5;
    }

    /**
     * 数值右对齐到定长数组：较长时保留低位字节，较短时高位补0
     */
    private static byte[] align(byte[] value, int len) {
        byte[] out = new byte[len];
        if (value.length > len) {
            System.arraycopy(value, value.length - len, out, 0, len);
        } else {
            System.arraycopy(value, 0, out, len - value.length, value.length);
        }
        return out;
    }

    @Override
    public String toString() {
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
