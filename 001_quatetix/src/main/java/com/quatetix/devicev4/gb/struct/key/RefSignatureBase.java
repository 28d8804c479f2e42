/*
 * Shared r and s storage for the signature structures. The constructor right-aligns each value
 * into 32 bytes via RefBytes.align, and decode and encode convert between those two values and a
 * byte array. Subclasses whose fields are wider than 32 bytes call decodeFields and encodeFields
 * with their own field length, which adds or strips leading bytes around the same 32-byte values.
 */
package com.quatetix.devicev4.gb.struct.key;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 签名值 r、s，ECCSignature、SM2refSignature 与 DSArefSignature 共用<br>
 * 结构：r[32] + s[32]，数值大端、右对齐
 *
 */
public abstract class RefSignatureBase implements IKeyPair {

    /**
     * r、s 的长度（字节）
     */
    protected static final int LEN = 32;

    /**
     * 签名值 r
     */
    private byte[] r = new byte[LEN];
    /**
     * 签名值 s
     */
    private byte[] s = new byte[LEN];

    protected RefSignatureBase() {
    }

    protected RefSignatureBase(byte[] r, byte[] s) {
        // Values longer than 32 bytes keep only their last 32 bytes, and shorter ones get leading
        // zeros.
        this.r = RefBytes.align(r, LEN);
        this.s = RefBytes.align(s, LEN);
    }

    /**
     * Returns the internal array, so changing it changes what encode writes.
     */
    public byte[] getR() {
        return r;
    }

    public byte[] getS() {
        return s;
    }

    @Override
    public void decode(byte[] signature) throws CryptoException {
        decodeFields(signature, LEN);
    }

    /**
     * 解码：r、s 各存于 fieldLen 字节内，右对齐（高位补0）
     *
     * @param signature 签名数据
     * @param fieldLen  r、s 各自的存储长度（字节）
     * @throws CryptoException 输入数据长度不符
     */
    protected void decodeFields(byte[] signature, int fieldLen) throws CryptoException {
        // The input must be exactly two fields long, and each value is read from the last LEN
        // bytes of its field. Example with fieldLen 64: a 128-byte input gives r from bytes 32 to
        // 63 and s from bytes 96 to 127, and the first 32 bytes of each half are ignored.
        if (signature == null || signature.length != fieldLen * 2) {
            throw new CryptoException("inputData length != " + getClass().getSimpleName() + " length");
        }
        System.arraycopy(signature, fieldLen - LEN, r, 0, LEN);
        System.arraycopy(signature, fieldLen * 2 - LEN, s, 0, LEN);
    }

    @Override
    public byte[] encode() throws CryptoException {
        return encodeFields(LEN);
    }

    /**
     * 编码：r、s 各存于 fieldLen 字节内，右对齐（高位补0）
     *
     * @param fieldLen r、s 各自的存储长度（字节）
     * @return 签名数据
     * @throws CryptoException 编码失败
     */
    protected byte[] encodeFields(int fieldLen) throws CryptoException {
        // fieldLen - LEN zero bytes go before each value, mirroring decodeFields, so fieldLen must
        // be at least LEN or the array size is negative. With fieldLen equal to LEN the pad is
        // empty and the result is simply r followed by s.
        byte[] pad = new byte[fieldLen - LEN];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(pad);
            buf.write(r);
            buf.write(pad);
            buf.write(s);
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
        // Always 64, whatever fieldLen is passed to the field methods.
        return LEN * 2;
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
