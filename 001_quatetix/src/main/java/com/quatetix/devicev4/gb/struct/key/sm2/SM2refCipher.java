/*
 * Holds an SM2 ciphertext as the C1 coordinates x and y, the C3 hash M and the C2 data C with its
 * valid length cLength, and converts it to and from a fixed-length byte layout. The four-argument
 * constructor or decode fill the fields, then encode and size work from them. The gm0018 flag only
 * widens the two coordinate fields to 64 bytes with leading zeros. decode compares the whole
 * length with size(gm0018) first, so data in one layout is rejected when the other flag is passed.
 * The no-flag decode, encode and size use the 32-byte layout.
 */
package com.quatetix.devicev4.gb.struct.key.sm2;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.gb.struct.key.RefBytes;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * SM2密文<br>
 * 结构：x[32] + y[32] + M[32] + L(4) + C[136]，L 为 C 的有效长度；
 * GM/T 0018 格式（gm0018）：x[64] + y[64] + M[32] + L(4) + C[136]，坐标在64字节内右对齐（高位补0）
 *
 */
public class SM2refCipher implements IKeyPair {

    /**
     * 坐标及杂凑值长度（字节）
     */
    private static final int LEN = 32;
    /**
     * GM/T 0018 中坐标的存储长度（字节）
     */
    private static final int GM_LEN = 64;
    /**
     * 密文的最大长度（字节）
     */
    private static final int CIPHER_LEN = 136;

    /**
     * C1 x坐标
     */
    private byte[] x = new byte[LEN];
    /**
     * C1 y坐标
     */
    private byte[] y = new byte[LEN];
    /**
     * C3 杂凑值
     */
    private byte[] M = new byte[LEN];
    /**
     * C2 有效长度
     */
    private int cLength;
    /**
     * C2 密文
     */
    private byte[] C = new byte[CIPHER_LEN];

    public SM2refCipher() {
    }

    /**
     * 构造函数
     *
     * @param x C1 x坐标
     * @param y C1 y坐标
     * @param M C3 杂凑值
     * @param C C2 密文（不超过136字节）
     */
    public SM2refCipher(byte[] x, byte[] y, byte[] M, byte[] C) {
        this.x = RefBytes.align(x, LEN);
        this.y = RefBytes.align(y, LEN);
        this.M = RefBytes.align(M, LEN);
        // cLength keeps the real C2 length while the rest of the 136-byte buffer stays zero. A C
        // longer than 136 bytes makes arraycopy throw IndexOutOfBoundsException, and a null C
        // throws NullPointerException.
        this.cLength = C.length;
        System.arraycopy(C, 0, this.C, 0, C.length);
    }

    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }

    public byte[] getM() {
        return M;
    }

    /**
     * @return C2 密文存储区（136字节，前 {@link #getCLength()} 字节有效）
     */
    public byte[] getC() {
        return C;
    }

    public int getCLength() {
        return cLength;
    }

    @Override
    public void decode(byte[] cipher) throws CryptoException {
        decode(cipher, false);
    }

    /**
     * 解码
     *
     * @param cipher 密文数据
     * @param gm0018 是否为 GM/T 0018 格式
     * @throws CryptoException 输入数据长度不符
     */
    public void decode(byte[] cipher, boolean gm0018) throws CryptoException {
        // Only an exact match is accepted: 32+32+32+4+136 = 236 bytes in the plain layout,
        // 64+64+32+4+136 = 300 with gm0018.
        if (cipher == null || cipher.length != size(gm0018)) {
            throw new CryptoException("inputData length != SM2refCipher length");
        }
        int fieldLen = gm0018 ? GM_LEN : LEN;
        int pos = 0;
        // The length field follows both coordinates and M, at offset 96 in the plain layout and
        // 160 with gm0018. It is read and checked before any field is copied, so a bad length
        // leaves the object unchanged.
        int len = BytesUtil.bytes2int(cipher, fieldLen * 2 + LEN);
        if (len < 0 || len > CIPHER_LEN) {
            throw new CryptoException("SM2refCipher cLength error: " + len);
        }
        // pos + fieldLen - LEN skips the leading pad: offset 0 in the plain layout, 32 with
        // gm0018. Only the low 32 bytes of each 64-byte coordinate are kept.
        System.arraycopy(cipher, pos + fieldLen - LEN, x, 0, LEN);
        pos += fieldLen;
        System.arraycopy(cipher, pos + fieldLen - LEN, y, 0, LEN);
        pos += fieldLen;
        System.arraycopy(cipher, pos, M, 0, LEN);
        pos += LEN;
        cLength = len;
        pos += 4;
        // All 136 bytes of C are copied, including any that lie past cLength.
        System.arraycopy(cipher, pos, C, 0, CIPHER_LEN);
    }

    @Override
    public byte[] encode() throws CryptoException {
        return encode(false);
    }

    /**
     * 编码
     *
     * @param gm0018 是否为 GM/T 0018 格式
     * @return 密文数据
     * @throws CryptoException 编码失败
     */
    public byte[] encode(boolean gm0018) throws CryptoException {
        // pad is empty in the plain layout and 32 zero bytes with gm0018. It goes before each
        // coordinate to right-align it in 64 bytes, and M and C are never padded.
        byte[] pad = new byte[gm0018 ? GM_LEN - LEN : 0];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(pad);
            buf.write(x);
            buf.write(pad);
            buf.write(y);
            buf.write(M);
            // The length field holds cLength, not the array length, while C is written as the full
            // 136-byte buffer.
            buf.write(BytesUtil.int2bytes(cLength));
            buf.write(C);
        } catch (IOException e) {
            throw new CryptoException("SM2refCipher encode error.", e);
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
        return (gm0018 ? GM_LEN * 2 : LEN * 2) + LEN + 4 + CIPHER_LEN;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append("      x: ").append(BytesUtil.bytes2hex(x)).append(nl);
        buf.append("      y: ").append(BytesUtil.bytes2hex(y)).append(nl);
        buf.append("      M: ").append(BytesUtil.bytes2hex(M)).append(nl);
        buf.append("cLength: ").append(cLength).append(nl);
        // Only the first cLength bytes of C are printed.
        buf.append("      C: ").append(BytesUtil.bytes2hex(Arrays.copyOf(C, cLength))).append(nl);
        return buf.toString();
    }

}
