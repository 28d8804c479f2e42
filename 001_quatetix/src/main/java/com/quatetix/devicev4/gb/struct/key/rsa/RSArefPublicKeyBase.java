/*
 * Shared storage and byte layout for RSA public keys: bits followed by m and e, each len bytes,
 * where len comes from the subclass. decode needs exactly 4 + 2 * len bytes and copies into the
 * existing m and e buffers. encode writes the same fields in the same order, so the two calls
 * mirror each other.
 */
package com.quatetix.devicev4.gb.struct.key.rsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.RefBytes;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * RSA公钥，RSArefPublicKeyLite 与 RSArefPublicKeyEx 共用<br>
 * 结构：bits(4) + m[len] + e[len]，数值大端、右对齐，len 由子类给出
 *
 */
public abstract class RSArefPublicKeyBase implements IRSArefPublicKey {

    /**
     * 模数的最大长度（字节）
     */
    private final int len;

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
     * Allocates both buffers at len bytes so that decode can fill them in place.
     */
    protected RSArefPublicKeyBase(int len) {
        this.len = len;
        this.m = new byte[len];
        this.e = new byte[len];
    }

    /**
     * 构造函数
     *
     * @param len  模数的最大长度（字节）
     * @param bits 模长（位）
     * @param m    模数
     * @param e    公钥指数
     */
    protected RSArefPublicKeyBase(int len, int bits, byte[] m, byte[] e) {
        // Does not call the length-only constructor; m and e come straight from RefBytes.align at
        // len.
        this.len = len;
        this.bits = bits;
        this.m = RefBytes.align(m, len);
        this.e = RefBytes.align(e, len);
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

    @Override
    public void decode(byte[] publicKey) throws CryptoException {
        // Length must match size() exactly, which is 516 for len 256.
        if (publicKey == null || publicKey.length != size()) {
            throw new CryptoException("inputData length != " + getClass().getSimpleName() + " length");
        }
        bits = BytesUtil.bytes2int(publicKey);
        int pos = 4;
        // m occupies bytes 4 to 4 + len, and e takes the following len bytes, ending at the last
        // input byte.
        System.arraycopy(publicKey, pos, m, 0, len);
        pos += len;
        System.arraycopy(publicKey, pos, e, 0, len);
    }

    @Override
    public byte[] encode() throws CryptoException {
        // Written in the order decode reads, so decode accepts the output of encode.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(m);
            buf.write(e);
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
        // For len 256 this is 4 + 512 = 516; for len 512 it is 1028.
        return 4 + len * 2;
    }

    @Override
    public String toString() {
        // Lists bits and then m and e in hex, one field per line, using the platform line
        // separator.
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append("bits: ").append(bits).append(nl);
        buf.append("   m: ").append(BytesUtil.bytes2hex(m)).append(nl);
        buf.append("   e: ").append(BytesUtil.bytes2hex(e)).append(nl);
        return buf.toString();
    }

}
