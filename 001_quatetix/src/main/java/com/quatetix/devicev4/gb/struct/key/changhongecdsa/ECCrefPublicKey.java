/*
 * Holds an ECC public key as a bit count and two 32-byte coordinates, and converts it to and from
 * the flat layout bits(4) + x + y. decode and encode each call a protected helper that takes the
 * width of each coordinate field; at the default width of 32 the layout is 68 bytes. With a wider
 * field, each coordinate sits right-aligned inside it. encode writes leading zero padding before
 * it, and decode skips that padding. The x and y arrays are allocated once at 32 bytes and
 * overwritten in place by decode.
 */
package com.quatetix.devicev4.gb.struct.key.changhongecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.gb.struct.key.RefBytes;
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
     * 坐标长度（字节）
     */
    protected static final int LEN = 32;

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

    public ECCrefPublicKey() {
    }

    /**
     * bits is set to 256 whatever the length of the supplied coordinates.
     */
    public ECCrefPublicKey(byte[] x, byte[] y) {
        this.bits = 256;
        this.x = RefBytes.align(x, LEN);
        this.y = RefBytes.align(y, LEN);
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
        decodeFields(publicKey, LEN);
    }

    /**
     * 解码：x、y 各存于 fieldLen 字节内，右对齐（高位补0）
     *
     * @param publicKey 公钥数据
     * @param fieldLen  x、y 各自的存储长度（字节）
     * @throws CryptoException 输入数据长度不符
     */
    protected void decodeFields(byte[] publicKey, int fieldLen) throws CryptoException {
        // Input must be exactly 4 + 2 * fieldLen bytes, which is 68 when fieldLen is 32; null or
        // any other length throws.
        if (publicKey == null || publicKey.length != 4 + fieldLen * 2) {
            throw new CryptoException("inputData length != " + getClass().getSimpleName() + " length");
        }
        // bits is read from the first four bytes, and the x field starts at offset 4.
        bits = BytesUtil.bytes2int(publicKey);
        int pos = 4;
        // Only the last 32 bytes of each field are kept. With fieldLen 64, x is copied from offset
        // 4 + 64 - 32 = 36, so the 32 pad bytes before it are skipped.
        System.arraycopy(publicKey, pos + fieldLen - LEN, x, 0, LEN);
        pos += fieldLen;
        // y follows the same rule inside its own field, which starts right after the x field.
        System.arraycopy(publicKey, pos + fieldLen - LEN, y, 0, LEN);
    }

    @Override
    public byte[] encode() throws CryptoException {
        return encodeFields(LEN);
    }

    /**
     * 编码：x、y 各存于 fieldLen 字节内，右对齐（高位补0）
     *
     * @param fieldLen x、y 各自的存储长度（字节）
     * @return 公钥数据
     * @throws CryptoException 编码失败
     */
    protected byte[] encodeFields(int fieldLen) throws CryptoException {
        // fieldLen - 32 zero bytes are written before each coordinate to right-align it. The
        // padding is empty when fieldLen is 32, and a fieldLen below 32 gives a negative array
        // size and throws.
        byte[] pad = new byte[fieldLen - LEN];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(pad);
            buf.write(x);
            buf.write(pad);
            buf.write(y);
        } catch (IOException e) {
            throw new CryptoException(getClass().getSimpleName() + " encode error.", e);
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
        // Gives the size at the default width, 4 + 32 * 2 = 68, even though encodeFields with a
        // wider field produces more bytes.
        return 4 + LEN * 2;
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
