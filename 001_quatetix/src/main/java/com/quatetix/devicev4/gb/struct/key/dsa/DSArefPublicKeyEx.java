package com.quatetix.devicev4.gb.struct.key.dsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * DSA公钥（模长不超过4096位）<br>
 * 结构：bits(4) + p[512] + q[32] + g[512] + y[512]，数值大端、右对齐
 *
 */
public class DSArefPublicKeyEx implements IDSArefPublicKey {

    /**
     * 素数 p 的最大长度（字节）
     */
    private static final int LEN = 512;
    /**
     * 素数 q 的最大长度（字节）
     */
    private static final int QLEN = 32;

    /**
     * 模长（位）
     */
    private int bits;
    /**
     * 素数 p
     */
    private byte[] p = new byte[LEN];
    /**
     * 素数 q
     */
    private byte[] q = new byte[QLEN];
    /**
     * 生成元 g
     */
    private byte[] g = new byte[LEN];
    /**
     * 公钥 y
     */
    private byte[] y = new byte[LEN];

    public DSArefPublicKeyEx() {
    }

    /**
     * 构造函数
     *
     * @param bits 模长（位）
     * @param p    素数 p
     * @param q    素数 q
     * @param g    生成元 g
     * @param y    公钥 y
     */
    public DSArefPublicKeyEx(int bits, byte[] p, byte[] q, byte[] g, byte[] y) {
        this.bits = bits;
        this.p = align(p, LEN);
        this.q = align(q, QLEN);
        this.g = align(g, LEN);
        this.y = align(y, LEN);
    }

    @Override
    public int getBits() {
        return bits;
    }

    public byte[] getP() {
        return p;
    }

    public byte[] getQ() {
        return q;
    }

    public byte[] getG() {
        return g;
    }

    public byte[] getY() {
        return y;
    }

    @Override
    public void decode(byte[] publicKey) throws CryptoException {
        if (publicKey == null || publicKey.length != sizeof()) {
            throw new CryptoException("inputData length != DSArefPublicKeyEx length");
        }
        bits = BytesUtil.bytes2int(publicKey);
        int pos = 4;
        System.arraycopy(publicKey, pos, p, 0, LEN);
        pos += LEN;
        System.arraycopy(publicKey, pos, q, 0, QLEN);
        pos += QLEN;
        System.arraycopy(publicKey, pos, g, 0, LEN);
        pos += LEN;
        System.arraycopy(publicKey, pos, y, 0, LEN);
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(p);
            buf.write(q);
            buf.write(g);
            buf.write(y);
        } catch (IOException ex) {
            throw new CryptoException("DSArefPublicKeyEx encode error.", ex);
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
        return 4 + LEN * 3 + QLEN;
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
        buf.append("bits: ").append(bits).append(nl);
        buf.append("   p: ").append(BytesUtil.bytes2hex(p)).append(nl);
        buf.append("   q: ").append(BytesUtil.bytes2hex(q)).append(nl);
        buf.append("   g: ").append(BytesUtil.bytes2hex(g)).append(nl);
        buf.append("   y: ").append(BytesUtil.bytes2hex(y)).append(nl);
        return buf.toString();
    }

}
