package com.quatetix.devicev4.gb.struct.key.dsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * DSA签名值<br>
 * 结构：r[32] + s[32]，数值大端、右对齐
 *
 */
public class DSArefSignature implements IKeyPair {

    /**
     * r、s 的长度（字节）
     */
    private static final int LEN = 32;

    /**
     * 签名值 r
     */
    private byte[] r = new byte[LEN];
    /**
     * 签名值 s
     */
    private byte[] s = new byte[LEN];

    public DSArefSignature() {
    }

    public DSArefSignature(byte[] r, byte[] s) {
        this.r = align(r, LEN);
        this.s = align(s, LEN);
    }

    public byte[] getR() {
        return r;
    }

    public byte[] getS() {
        return s;
    }

    @Override
    public void decode(byte[] signature) throws CryptoException {
        if (signature == null || signature.length != sizeof()) {
            throw new CryptoException("inputData length != DSArefSignature length");
        }
        System.arraycopy(signature, 0, r, 0, LEN);
        System.arraycopy(signature, LEN, s, 0, LEN);
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(r);
            buf.write(s);
        } catch (IOException e) {
            throw new CryptoException("DSArefSignature encode error.", e);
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
        return LEN * 2;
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
        buf.append("r: ").append(BytesUtil.bytes2hex(r)).append(nl);
        buf.append("s: ").append(BytesUtil.bytes2hex(s)).append(nl);
        return buf.toString();
    }

}
