package com.quatetix.devicev4.gb.struct.key.sm2;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * SM2签名值<br>
 * 结构：r[32] + s[32]；
 * GM/T 0018 格式（gm0018）：r[64] + s[64]，数值在64字节内右对齐（高位补0）
 *
 */
public class SM2refSignature implements IKeyPair {

    /**
     * r、s 的长度（字节）
     */
    private static final int LEN = 32;
    /**
     * GM/T 0018 中 r、s 的存储长度（字节）
     */
    private static final int GM_LEN = 64;

    /**
     * 签名值 r
     */
    private byte[] r = new byte[LEN];
    /**
     * 签名值 s
     */
    private byte[] s = new byte[LEN];

    public SM2refSignature() {
    }

    public SM2refSignature(byte[] r, byte[] s) {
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
        decode(signature, false);
    }

    /**
     * 解码
     *
     * @param signature 签名数据
     * @param gm0018    是否为 GM/T 0018 格式
     * @throws CryptoException 输入数据长度不符
     */
    public void decode(byte[] signature, boolean gm0018) throws CryptoException {
        if (signature == null || signature.length != size(gm0018)) {
            throw new CryptoException("inputData length != SM2refSignature length");
        }
        int fieldLen = gm0018 ? GM_LEN : LEN;
        System.arraycopy(signature, fieldLen - LEN, r, 0, LEN);
        System.arraycopy(signature, fieldLen * 2 - LEN, s, 0, LEN);
    }

    @Override
    public byte[] encode() throws CryptoException {
        return encode(false);
    }

    /**
     * 编码
     *
     * @param gm0018 是否为 GM/T 0018 格式
     * @return 签名数据
     * @throws CryptoException 编码失败
     */
    public byte[] encode(boolean gm0018) throws CryptoException {
        byte[] pad = new byte[gm0018 ? GM_LEN - LEN : 0];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(pad);
            buf.write(r);
            buf.write(pad);
            buf.write(s);
        } catch (IOException e) {
            throw new CryptoException("SM2refSignature encode error.", e);
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        return size(false);
    }

    /**
     * @param gm0018 是否为 GM/T 0018 格式
     * @return 编码后的字节长度
     */
    public int size(boolean gm0018) {
        return gm0018 ? GM_LEN * 2 : sizeof();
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
