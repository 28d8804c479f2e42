/*
 * Holds elliptic-curve parameters p, a, b, gx, gy, n and a key length, and converts them to and
 * from a flat byte layout. decode copies six 32-byte fields in that order, followed by a 4-byte
 * length. encode writes the same sequence back, and size reports the resulting 196 bytes. The
 * getters hand out the internal arrays, so changes made through them show up in later encode and
 * toString calls.
 */
package com.quatetix.devicev4.gb.struct.key.changhongecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ECCref曲线参数
 *
 */
public class ECCrefCurveParam implements IKeyPair {

    /**
     * 曲线p参数
     */
    private byte[] p = new byte[32];

    /**
     * 曲线a参数
     */
    private byte[] a = new byte[32];

    /**
     * 曲线b参数
     */
    private byte[] b = new byte[32];

    /**
     * 曲线gx参数
     */
    private byte[] gx = new byte[32];

    /**
     * 曲线gy参数
     */
    private byte[] gy = new byte[32];

    /**
     * 曲线n参数
     */
    private byte[] n = new byte[32];

    /**
     * 长度
     */
    private int len;

    public ECCrefCurveParam() {
    }

    /**
     * 构造函数
     *
     * @param p   曲线参数
     * @param a   曲线参数
     * @param b   曲线参数
     * @param gx  曲线参数
     * @param gy  曲线参数
     * @param n   曲线参数
     * @param len 密钥长度
     */
    public ECCrefCurveParam(byte[] p, byte[] a, byte[] b, byte[] gx, byte[] gy, byte[] n, int len) {
        // Each array is cloned, so later changes to the caller's arrays do not reach this object.
        // No length is checked here, and encode writes whatever lengths were passed.
        this.p = p.clone();
        this.a = a.clone();
        this.b = b.clone();
        this.gx = gx.clone();
        this.gy = gy.clone();
        this.n = n.clone();
        this.len = len;
    }

    public byte[] getP() {
        return p;
    }

    public byte[] getA() {
        return a;
    }

    public byte[] getB() {
        return b;
    }

    public byte[] getGx() {
        return gx;
    }

    public byte[] getGy() {
        return gy;
    }

    public byte[] getN() {
        return n;
    }

    public int getLen() {
        return len;
    }

    /**
     * Input must be exactly 6 * 32 + 4 = 196 bytes. A shorter array makes System.arraycopy throw
     * IndexOutOfBoundsException, and a longer one reaches the final check and raises
     * CryptoException. Each copy targets the existing field array, which must hold at least 32
     * bytes.
     */
    @Override
    public void decode(byte[] bytes) throws CryptoException {
        // p
        int pos = 0;
        System.arraycopy(bytes, pos, p, 0, 32);
        pos += p.length;
        // a
        System.arraycopy(bytes, pos, a, 0, 32);
        pos += a.length;
        // b
        System.arraycopy(bytes, pos, b, 0, 32);
        pos += b.length;
        // gx
        System.arraycopy(bytes, pos, gx, 0, 32);
        pos += gx.length;
        // gy
        System.arraycopy(bytes, pos, gy, 0, 32);
        pos += gy.length;
        // n
        System.arraycopy(bytes, pos, n, 0, 32);
        pos += n.length;
        // len 密钥长度
        byte[] lenByte = new byte[4];
        System.arraycopy(bytes, pos, lenByte, 0, 4);
        pos += 4;
        len = BytesUtil.bytes2int(lenByte);
        if (pos != bytes.length) {
            throw new CryptoException("inputData length != ECCrefCurveParam length");
        }
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(p);
            buf.write(a);
            buf.write(b);
            buf.write(gx);
            buf.write(gy);
            buf.write(n);
            // The length is written last through BytesUtil.int2bytes, in the same position as the
            // 4-byte field that decode reads after n.
            buf.write(BytesUtil.int2bytes(len));
        } catch (IOException e) {
            throw new CryptoException("ECCrefCurveParam encode error.", e);
        }
        return buf.toByteArray();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append("p: ").append(BytesUtil.bytes2hex(p)).append(nl);
        buf.append("a: ").append(BytesUtil.bytes2hex(a)).append(nl);
        buf.append("b: ").append(BytesUtil.bytes2hex(b)).append(nl);
        buf.append("gx: ").append(BytesUtil.bytes2hex(gx)).append(nl);
        buf.append("gy: ").append(BytesUtil.bytes2hex(gy)).append(nl);
        buf.append("n: ").append(BytesUtil.bytes2hex(n)).append(nl);
        buf.append("len: ").append(len).append(nl);
        return buf.toString();
    }

    /**
     * Fixed at 196. This matches the length decode requires, and matches encode's output when all
     * six arrays are 32 bytes long.
     */
    @Override
    public int size() {
        return 196;
    }

}
