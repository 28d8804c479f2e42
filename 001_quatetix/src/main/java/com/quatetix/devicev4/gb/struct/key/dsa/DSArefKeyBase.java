/*
 * Shared storage and byte layout for DSA keys: a bit count, p, q, g and one key value (y or x),
 * serialised back to back as bits(4) + p + q + g + value. The subclass sets the length of p and g,
 * the length of the value, and the label that toString prints for the value; q is 32 bytes. Both
 * constructors allocate every array at its field length, so decode can copy straight into them.
 * size() gives the exact length that decode requires.
 */
package com.quatetix.devicev4.gb.struct.key.dsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.gb.struct.key.RefBytes;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * DSA公钥、私钥共用的结构<br>
 * 结构：bits(4) + p[len] + q[32] + g[len] + 公钥 y[len] 或私钥 x[32]，数值大端、右对齐，len 由子类给出
 *
 */
public abstract class DSArefKeyBase implements IKeyPair {

    /**
     * 素数 q 的最大长度（字节）
     */
    protected static final int QLEN = 32;

    /**
     * 素数 p 的最大长度（字节）
     */
    private final int len;
    /**
     * 密钥值（公钥 y 或私钥 x）的长度（字节）
     */
    private final int valueLen;
    /**
     * 密钥值的名称（y 或 x）
     */
    private final String valueName;

    /**
     * 模长（位）
     */
    private int bits;
    /**
     * 素数 p
     */
    private byte[] p;
    /**
     * 素数 q
     */
    private byte[] q;
    /**
     * 生成元 g
     */
    private byte[] g;
    /**
     * 公钥 y 或私钥 x
     */
    private byte[] value;

    /**
     * Allocates each buffer at its fixed length; decode copies into these buffers and never
     * reallocates them, so these lengths define the layout.
     */
    DSArefKeyBase(int len, int valueLen, String valueName) {
        this.len = len;
        this.valueLen = valueLen;
        this.valueName = valueName;
        this.p = new byte[len];
        this.q = new byte[QLEN];
        this.g = new byte[len];
        this.value = new byte[valueLen];
    }

    /**
     * Uses the first constructor for the lengths, then replaces each zeroed buffer with the input
     * passed through RefBytes.align for that field's length.
     */
    DSArefKeyBase(int len, int valueLen, String valueName, int bits, byte[] p, byte[] q, byte[] g, byte[] value) {
        this(len, valueLen, valueName);
        this.bits = bits;
        this.p = RefBytes.align(p, len);
        this.q = RefBytes.align(q, QLEN);
        this.g = RefBytes.align(g, len);
        this.value = RefBytes.align(value, valueLen);
    }

    public int getBits() {
        return bits;
    }

    public byte[] getP() {
        return p;
    }

    byte[] getValue() {
        return value;
    }

    @Override
    public void decode(byte[] key) throws CryptoException {
        // Length must equal size(); with len 256 and a 32-byte value that is 4 + 512 + 32 + 32 =
        // 580.
        if (key == null || key.length != size()) {
            throw new CryptoException("inputData length != " + getClass().getSimpleName() + " length");
        }
        // bits comes from the first four bytes; the remaining fields follow with no gaps, starting
        // at offset 4.
        bits = BytesUtil.bytes2int(key);
        int pos = 4;
        System.arraycopy(key, pos, p, 0, len);
        pos += len;
        System.arraycopy(key, pos, q, 0, QLEN);
        pos += QLEN;
        System.arraycopy(key, pos, g, 0, len);
        pos += len;
        // Because the length check matched size(), the value field ends exactly at the last input
        // byte.
        System.arraycopy(key, pos, value, 0, valueLen);
    }

    @Override
    public byte[] encode() throws CryptoException {
        // Fields are written in the same order decode reads them, so decode can read back the
        // output of encode.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(p);
            buf.write(q);
            buf.write(g);
            buf.write(value);
        } catch (IOException ex) {
            throw new CryptoException(getClass().getSimpleName() + " encode error.", ex);
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        // For a public key with len 512, the value is also 512 bytes: 4 + 1024 + 32 + 512 = 1572.
        return 4 + len * 2 + QLEN + valueLen;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append("bits: ").append(bits).append(nl);
        buf.append("   p: ").append(BytesUtil.bytes2hex(p)).append(nl);
        buf.append("   q: ").append(BytesUtil.bytes2hex(q)).append(nl);
        buf.append("   g: ").append(BytesUtil.bytes2hex(g)).append(nl);
        buf.append("   ").append(valueName).append(": ").append(BytesUtil.bytes2hex(value)).append(nl);
        return buf.toString();
    }

}
