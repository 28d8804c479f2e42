/*
 * Holds two 32-byte values x and y and converts them to and from a 64-byte block of x followed by
 * y, with no bit-length prefix, unlike the neighbouring key classes. Construction keeps the
 * caller's arrays, and decode overwrites the current arrays in place.
 */
package com.quatetix.devicev4.gb.struct.key.sm9;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SM9refKeyPackage implements IKeyPair {
    private byte[] x = new byte[32];
    private byte[] y = new byte[32];

    public SM9refKeyPackage() {
    }

    public SM9refKeyPackage(byte[] x, byte[] y) {
        this.x = x;
        this.y = y;
    }

    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }

    @Override
    public void decode(byte[] keyPackage) throws CryptoException {
        // Only exactly 64 bytes are accepted, checked before any copy.
        if (keyPackage.length != size()) {
            throw new CryptoException("keyPackage data length error");
        }
        int off = 0;
        // x takes bytes 0..31 and y bytes 32..63. A constructor-supplied array shorter than 32
        // makes these copies throw.
        System.arraycopy(keyPackage, off, this.x, 0, 32);
        off += 32;
        System.arraycopy(keyPackage, off, this.y, 0, 32);
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // Arrays are written as they are, so the result is 64 bytes only if both are 32 bytes
            // long.
            buf.write(this.x);
            buf.write(this.y);
        } catch (IOException e) {
            throw new CryptoException("SM9refKeyPackage encode error.", e);
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        return 32 + 32;
    }

    @Override
    public String toString() {
        return "SM9refKeyPackage{" +
                "x=" + Arrays.toString(x) +
                ", y=" + Arrays.toString(y) +
                '}';
    }
}
