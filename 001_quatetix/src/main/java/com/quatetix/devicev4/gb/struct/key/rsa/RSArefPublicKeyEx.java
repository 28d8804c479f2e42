package com.quatetix.devicev4.gb.struct.key.rsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * RSA公钥（模长不超过4096位）<br>
 * 结构：bits(4) + m[512] + e[512]，数值大端、右对齐
 *
 */
public class RSArefPublicKeyEx implements IRSArefPublicKey {

    /**
     * 模数的最大长度（字节）
     */
    private static final int LEN = 512;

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

    public RSArefPublicKeyEx() {
    }

    /**
     * 构造函数
     *
     * @param bits 模长（位）
     * @param m    模数
     * @param e    公钥指数
     */
    public RSArefPublicKeyEx(int bits, byte[] m, byte[] e) {
        this.bits = bits;
        this.m = align(m, LEN);
        this.e = align(e, LEN);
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
        if (publicKey == null || publicKey.length != sizeof()) {
            throw new CryptoException("inputData length != RSArefPublicKeyEx length");
        }
        bits = BytesUtil.bytes2int(publicKey);
        int pos = 4;
        System.arraycopy(publicKey, pos, m, 0, LEN);
        pos += LEN;
        System.arraycopy(publicKey, pos, e, 0, LEN);
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(m);
            buf.write(e);
        } catch (IOException ex) {
            throw new CryptoException("RSArefPublicKeyEx encode error.", ex);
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
        return 4 + LEN * 2;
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
        buf.append("   m: ").append(BytesUtil.bytes2hex(m)).append(nl);
        buf.append("   e: ").append(BytesUtil.bytes2hex(e)).append(nl);
        return buf.toString();
    }

}
