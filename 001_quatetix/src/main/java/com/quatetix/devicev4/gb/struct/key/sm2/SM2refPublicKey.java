package com.quatetix.devicev4.gb.struct.key.sm2;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * SM2公钥<br>
 * 结构：bits(4) + x[32] + y[32]；
 * GM/T 0018 格式（gm0018）：bits(4) + x[64] + y[64]，坐标在64字节内右对齐（高位补0）
 *
 */
public class SM2refPublicKey implements IKeyPair {

    /**
     * 坐标长度（字节）
     */
    private static final int LEN = 32;
    /**
     * GM/T 0018 中坐标的存储长度（字节）
     */
    private static final int GM_LEN = 64;

    /**
     * 长度
     */
    private int bits;
    /**
     * 公钥x坐标
     */
    private byte[] x = new byte[LEN];
    /**
     * 公钥y坐标
     */
    private byte[] y = new byte[LEN];

    public SM2refPublicKey() {
    }

    public SM2refPublicKey(byte[] x, byte[] y) {
        this.bits = 256;
        this.x = align(x, LEN);
        this.y = align(y, LEN);
    }

    public int getBits() {
        return bits;
    }

    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }

    @Override
    public void decode(byte[] publicKey) throws CryptoException {
        decode(publicKey, false);
    }

    /**
     * 解码
     *
     * @param publicKey 公钥数据
     * @param gm0018    是否为 GM/T 0018 格式
     * @throws CryptoException 输入数据长度不符
     */
    public void decode(byte[] publicKey, boolean gm0018) throws CryptoException {
        if (publicKey == null || publicKey.length != size(gm0018)) {
            throw new CryptoException("inputData length != SM2refPublicKey length");
        }
        int fieldLen = gm0018 ? GM_LEN : LEN;
        bits = BytesUtil.bytes2int(publicKey);
        int pos = 4;
        System.arraycopy(publicKey, pos + fieldLen - LEN, x, 0, LEN);
        pos += fieldLen;
        System.arraycopy(publicKey, pos + fieldLen - LEN, y, 0, LEN);
    }

    @Override
    public byte[] encode() throws CryptoException {
        return encode(false);
    }

    /**
     * 编码
     *
     * @param gm0018 是否为 GM/T 0018 格式
     * @return 公钥数据
     * @throws CryptoException 编码失败
     */
    public byte[] encode(boolean gm0018) throws CryptoException {
        byte[] pad = new byte[gm0018 ? GM_LEN - LEN : 0];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(pad);
            buf.write(x);
            buf.write(pad);
            buf.write(y);
        } catch (IOException e) {
            throw new CryptoException("SM2refPublicKey encode error.", e);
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
        return gm0018 ? 4 + GM_LEN * 2 : sizeof();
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
        buf.append("   x: ").append(BytesUtil.bytes2hex(x)).append(nl);
        buf.append("   y: ").append(BytesUtil.bytes2hex(y)).append(nl);
        return buf.toString();
    }

}
