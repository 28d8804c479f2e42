/*
 * Holds a key as four 32-byte components xa, xb, ya, yb and a bit-length field, serialized as a
 * 132-byte block. The block is four bytes of bits followed by the components in that order. encode
 * writes and decode reads the same sequence, so reordering one requires reordering the other.
 * size() gives the 132 = 4 + 4 × 32 bytes that decode demands.
 */
package com.quatetix.devicev4.gb.struct.key.sm9;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SM9refEncUserPrivateKey implements IKeyPair {
    /*! 长度，一般为256*/
    private int bits;
    private byte[] xa = new byte[32];
    private byte[] xb = new byte[32];
    private byte[] ya = new byte[32];
    private byte[] yb = new byte[32];

    /**
     * Default state is bits 0 and four zero-filled 32-byte arrays, ready for decode.
     */
    public SM9refEncUserPrivateKey() {
    }

    /**
     * Sets bits to 256 and keeps the four arrays by reference; none is copied or length-checked.
     */
    public SM9refEncUserPrivateKey(byte[] xa, byte[] xb, byte[] ya, byte[] yb) {
        this.bits = 256;
        this.xa = xa;
        this.xb = xb;
        this.ya = ya;
        this.yb = yb;
    }

    public int getBits() {
        return bits;
    }

    public byte[] getXa() {
        return xa;
    }

    public byte[] getXb() {
        return xb;
    }

    public byte[] getYa() {
        return ya;
    }

    public byte[] getYb() {
        return yb;
    }

    @Override
    public void decode(byte[] publicKey) throws CryptoException {
        if (publicKey.length != size()) {
            throw new CryptoException("Key data length error");
        }
        int off = 0;
        this.bits = BytesUtil.bytes2int(publicKey);
        off += 4;
        // Offsets are xa at 4, xb at 36, ya at 68 and yb at 100. Each copy targets the existing
        // array: it throws if that array is shorter than 32, and otherwise changes it for anyone
        // else holding it.
        System.arraycopy(publicKey, off, this.xa, 0, 32);
        off += 32;
        System.arraycopy(publicKey, off, this.xb, 0, 32);
        off += 32;
        System.arraycopy(publicKey, off, this.ya, 0, 32);
        off += 32;
        System.arraycopy(publicKey, off, this.yb, 0, 32);
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // The encoded length is 4 plus the actual lengths of the four arrays, which is 132
            // only when each is 32 bytes.
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(xa);
            buf.write(xb);
            buf.write(ya);
            buf.write(yb);
        } catch (IOException e) {
            throw new CryptoException("SM9refEncUserPrivateKey encode error.", e);
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        return 4 + 32 + 32 + 32 + 32;
    }

    @Override
    public String toString() {
        return "SM9refEncUserPrivateKey{" +
                "bits=" + bits +
                ", xa=" + Arrays.toString(xa) +
                ", xb=" + Arrays.toString(xb) +
                ", ya=" + Arrays.toString(ya) +
                ", yb=" + Arrays.toString(yb) +
                '}';
    }
}
