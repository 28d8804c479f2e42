package com.quatetix.devicev4.gb.struct.key.changhongecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ECC公钥<br>
 * 结构：bits(4) + x[32] + y[32]
 *
 */
public class ECCrefPublicKey implements IKeyPair {

    /**
     * 长度
     */
    private int bits;
    /**
     * 公钥x坐标
     */
    private byte[] x = new byte[32];
    /**
     * 公钥y坐标
     */
    private byte[] y = new byte[32];

    public ECCrefPublicKey() {
    }

    public ECCrefPublicKey(byte[] x, byte[] y) {
        this.bits = 256;
        this.x = align(x, 32);
        this.y = align(y, 32);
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
        if (publicKey == null || publicKey.length != sizeof()) {
            throw new CryptoException("inputData length != ECCrefPublicKey length");
        }
        // bits
        bits = BytesUtil.bytes2int(publicKey);
        int pos = 4;

        // x
        System.arraycopy(publicKey, pos, x, 0, 32);
        pos += x.length;

        // y
        System.arraycopy(publicKey, pos, y, 0, 32);
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(x);
            buf.write(y);
        } catch (IOException e) {
            throw new CryptoException("ECCrefPublicKey encode error.", e);
        }
        return buf.toByteArray();
    }

    /**
     * sizeof
     *
     * @return size
     */
    @Override
    public int size() {
        return 68;
    }

    /**
     * @return 编码后的字节长度
     */
    public static int sizeof() {
        return 68;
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
