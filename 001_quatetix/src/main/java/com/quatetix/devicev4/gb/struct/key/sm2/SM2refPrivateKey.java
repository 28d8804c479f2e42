/*
 * Holds an SM2 private key as a bit count and a 32-byte value D, encoded as a 4-byte bits field
 * followed by D. With gm0018 the D field is 64 bytes, with D in its low half after 32 zero bytes.
 * decode, encode and size must all be given the same flag. The constructor that takes D fixes bits
 * at 256, while decode takes bits from the data as it stands.
 */
package com.quatetix.devicev4.gb.struct.key.sm2;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.gb.struct.key.RefBytes;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * SM2私钥<br>
 * 结构：bits(4) + D[32]；
 * GM/T 0018 格式（gm0018）：bits(4) + K[64]，私钥在64字节内右对齐（高位补0）
 *
 */
public class SM2refPrivateKey implements IKeyPair {

    /**
     * 私钥长度（字节）
     */
    private static final int LEN = 32;
    /**
     * GM/T 0018 中私钥的存储长度（字节）
     */
    private static final int GM_LEN = 64;

    /**
     * 长度
     */
    private int bits;
    /**
     * 私钥值D
     */
    private byte[] D = new byte[LEN];

    public SM2refPrivateKey() {
    }

    public SM2refPrivateKey(byte[] D) {
        // bits is set to 256 whatever length the given D had.
        this.bits = 256;
        this.D = RefBytes.align(D, LEN);
    }

    public int getBits() {
        return bits;
    }

    public byte[] getD() {
        return D;
    }

    @Override
    public void decode(byte[] privateKey) throws CryptoException {
        decode(privateKey, false);
    }

    /**
     * 解码
     *
     * @param privateKey 私钥数据
     * @param gm0018     是否为 GM/T 0018 格式
     * @throws CryptoException 输入数据长度不符
     */
    public void decode(byte[] privateKey, boolean gm0018) throws CryptoException {
        // Accepted lengths are 36 bytes plain and 68 with gm0018. Any other length, or null,
        // throws before any field changes.
        if (privateKey == null || privateKey.length != size(gm0018)) {
            throw new CryptoException("inputData length != SM2refPrivateKey length");
        }
        int fieldLen = gm0018 ? GM_LEN : LEN;
        // bits is read with bytes2int from the start of the data, and its value is not compared
        // with 256.
        bits = BytesUtil.bytes2int(privateKey);
        // Offset 4 + fieldLen - 32 is 4 in the plain layout and 36 with gm0018, so the zero pad is
        // skipped.
        System.arraycopy(privateKey, 4 + fieldLen - LEN, D, 0, LEN);
    }

    @Override
    public byte[] encode() throws CryptoException {
        return encode(false);
    }

    /**
     * 编码
     *
     * @param gm0018 是否为 GM/T 0018 格式
     * @return 私钥数据
     * @throws CryptoException 编码失败
     */
    public byte[] encode(boolean gm0018) throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            // The 32 zero bytes are written only for gm0018, which leaves D right-aligned in a
            // 64-byte field.
            buf.write(new byte[gm0018 ? GM_LEN - LEN : 0]);
            buf.write(D);
        } catch (IOException e) {
            throw new CryptoException("SM2refPrivateKey encode error.", e);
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
        return gm0018 ? 4 + GM_LEN : sizeof();
    }

    /**
     * @return 编码后的字节长度
     */
    public static int sizeof() {
        return 4 + LEN;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append("bits: ").append(bits).append(nl);
        buf.append("   D: ").append(BytesUtil.bytes2hex(D)).append(nl);
        return buf.toString();
    }

}
