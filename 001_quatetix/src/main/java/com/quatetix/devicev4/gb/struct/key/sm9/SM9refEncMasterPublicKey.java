/*
 * Holds two 32-byte coordinates x and y plus a bit-length field, and converts them to and from a
 * 68-byte block laid out as bits, x, y. encode and decode follow that one order, with the
 * four-byte int handled by BytesUtil. decode copies into the existing arrays rather than replacing
 * them.
 */
package com.quatetix.devicev4.gb.struct.key.sm9;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SM9refEncMasterPublicKey implements IKeyPair {
    private int bits;
    private byte[] x=new byte[32];
    private byte[] y=new byte[32];

    public SM9refEncMasterPublicKey() {
    }

    /**
     * Sets bits to 256 and stores both arrays by reference without length checks. The encoded
     * output is 68 bytes only when each array is 32 bytes.
     */
    public SM9refEncMasterPublicKey(byte[] x, byte[] y) {
        this.bits = 256;
        this.x = x;
        this.y = y;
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
        // Rejects any input that is not 68 bytes, before changing any state.
        if (publicKey.length != size()) {
            throw new CryptoException("Key data length error");
        }
        int off = 0;
        this.bits = BytesUtil.bytes2int(publicKey);
        off += 4;
        // x occupies bytes 4..35 and y bytes 36..67. Because the arrays are filled in place,
        // arrays handed to the constructor or obtained from getX and getY see the new values.
        System.arraycopy(publicKey, off, this.x, 0, 32);
        off += 32;
        System.arraycopy(publicKey, off, this.y, 0, 32);
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(x);
            buf.write(y);
        } catch (IOException e) {
            throw new CryptoException("SM9refEncMasterPublicKey encode error.", e);
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        return 4 + 32 + 32;
    }

    @Override
    public String toString() {
        return "SM9refEncMasterPublicKey{" +
                "bits=" + bits +
                ", x=" + Arrays.toString(x) +
                ", y=" + Arrays.toString(y) +
                '}';
    }
}
