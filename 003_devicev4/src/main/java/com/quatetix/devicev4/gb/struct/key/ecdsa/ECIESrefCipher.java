/*
 * Mirrors a native ECIES ciphertext record for JNA and converts it to and from a flat byte array.
 * In getFieldOrder order the fields are a four-byte mode, two 80-byte coordinates x and y, a
 * 64-byte M, a four-byte length, and the variable-length C buffer. decode fills the fields from
 * bytes and rejects input with bytes left over, encode writes them back in the same order, and
 * size() gives the expected total. Getters return copies, so changes to a returned array do not
 * reach the stored one.
 */
package com.quatetix.devicev4.gb.struct.key.ecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;
import com.sun.jna.Structure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ECIESrefCipher extends Structure implements IKeyPair {
    public int mode = 0;
    public byte[] x = new byte[80];
    public byte[] y = new byte[80];
    public byte[] M = new byte[64];
    /**
     * cLength goes into the native record and the encode output, so the constructor and decode set
     * it to C.length whenever they replace C.
     */
    public int cLength = 1;
    public byte[] C = new byte[1];

    public ECIESrefCipher() {
    }

    /**
     * c must be non-null because its length is read first. A null x, y or m leaves the zero-filled
     * default array in place, and a non-null one is cloned so later changes by the caller are not
     * seen here.
     */
    public ECIESrefCipher(int mode, byte[] x, byte[] y, byte[] c, byte[] m) {
        this.mode = mode;
        this.cLength = c.length;
        if (x != null) {
            this.x = x.clone();
        }

        if (y != null) {
            this.y = y.clone();
        }

        if (m != null) {
            this.M = m.clone();
        }

        this.C = new byte[this.cLength];
        System.arraycopy(c, 0, this.C, 0, c.length);
    }

    public int getMode() {
        return this.mode;
    }

    public byte[] getX() {
        return this.x != null ? this.x.clone() : null;
    }

    public byte[] getY() {
        return this.y != null ? this.y.clone() : null;
    }

    public byte[] getC() {
        return this.C != null ? (byte[])this.C.clone() : null;
    }

    public byte[] getM() {
        return this.M != null ? this.M.clone() : null;
    }

    public int getCLength() {
        return this.cLength;
    }

    /**
     * Offsets read are mode at 0, x at 4, y at 84, M at 164, cLength at 228 and C from 232. For
     * example, a cLength of 16 requires exactly 248 bytes. A longer input throws CryptoException,
     * but only after every field has been overwritten. A shorter one fails inside
     * System.arraycopy.
     */
    public void decode(byte[] cipher) throws CryptoException {
        int pos = 0;
        this.mode = BytesUtil.bytes2int(cipher);
        pos += 4;
        System.arraycopy(cipher, pos, this.x, 0, 80);
        pos += this.x.length;
        System.arraycopy(cipher, pos, this.y, 0, 80);
        pos += this.y.length;
        System.arraycopy(cipher, pos, this.M, 0, 64);
        pos += this.M.length;
        this.cLength = BytesUtil.bytes2int(cipher, pos);
        pos += 4;
        this.C = new byte[this.cLength];
        System.arraycopy(cipher, pos, this.C, 0, this.cLength);
        pos += this.C.length;
        if (pos != cipher.length) {
            throw new CryptoException("inputData length != ECIESrefCipher length");
        }
    }

    /**
     * Writes the fields in the order decode reads them, so decoding the result gives back the same
     * values. The catch exists because OutputStream.write(byte[]) declares IOException.
     */
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        try {
            buf.write(BytesUtil.int2bytes(this.mode));
            buf.write(this.x);
            buf.write(this.y);
            buf.write(this.M);
            buf.write(BytesUtil.int2bytes(this.cLength));
            buf.write(this.C);
        } catch (IOException e) {
            throw new CryptoException("ECIESrefCipher encode error.", e);
        }

        return buf.toByteArray();
    }

    // mode(4) + x(80) + y(80) + M(64) + cLength(4), followed by the cipher bytes
    public int size() {
        return 232 + this.cLength;
    }

    /**
     * BigInteger with signum 1 reads each array as an unsigned number, so the hex drops leading
     * zero bytes and never shows a minus sign.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append(nl);
        buf.append("   mode: ").append(this.mode).append(nl);
        buf.append("      x: ").append((new BigInteger(1, this.x)).toString(16)).append(nl);
        buf.append("      y: ").append((new BigInteger(1, this.y)).toString(16)).append(nl);
        buf.append("      M: ").append((new BigInteger(1, this.M)).toString(16)).append(nl);
        buf.append("cLength: ").append(this.cLength).append(nl);
        buf.append("      C: ").append((new BigInteger(1, this.C)).toString(16)).append(nl);
        return buf.toString();
    }

    /**
     * Marker subclasses that tell JNA to pass the structure by value or as a pointer in native
     * calls.
     */
    public static class ByValue extends ECIESrefCipher implements com.sun.jna.Structure.ByValue {
    }

    public static class ByReference extends ECIESrefCipher implements com.sun.jna.Structure.ByReference {
    }

    /**
     * JNA lays out native memory in this field order, which matches the byte order used by encode
     * and decode.
     */
    protected List getFieldOrder() {
        return Arrays.asList("mode", "x", "y", "M", "cLength", "C");
    }
}
