/*
 * Mirrors a native EdDSA signature record for JNA that holds two byte arrays, r and s, each 80
 * bytes by default. decode splits an input into r and s, and encode joins them back, so decoding
 * the output of encode restores the same halves. size() follows the current array lengths rather
 * than a fixed number.
 */
package com.quatetix.devicev4.gb.struct.key.ed;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;
import com.sun.jna.Structure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class EdDSArefSignature extends Structure implements IKeyPair {
    public byte[] r = new byte[80];
    public byte[] s = new byte[80];

    public EdDSArefSignature() {
    }

    /**
     * A null r or s keeps the zero-filled 80-byte default. A non-null one is cloned and keeps its
     * own length.
     */
    public EdDSArefSignature(byte[] r, byte[] s) {
        if (r != null) {
            this.r = r.clone();
        }

        if (s != null) {
            this.s = s.clone();
        }

    }

    public byte[] getR() {
        return this.r != null ? this.r.clone() : null;
    }

    public byte[] getS() {
        return this.s != null ? this.s.clone() : null;
    }

    // the input holds r and s as two halves of equal length
    public void decode(byte[] signature) throws CryptoException {
        int pos = 0;
        // For example, a 128-byte input gives 64-byte r and s. A 129-byte input also gives 64-byte
        // halves, leaves pos at 128 and throws. The arrays are replaced, so r and s lose their
        // 80-byte default length.
        int len = signature.length / 2;
        this.r = new byte[len];
        System.arraycopy(signature, pos, this.r, 0, len);
        pos += len;
        this.s = new byte[len];
        System.arraycopy(signature, pos, this.s, 0, len);
        pos += len;
        if (pos != signature.length) {
            throw new CryptoException("inputData length != EdDSArefSignature length");
        }
    }

    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        try {
            buf.write(this.r);
            buf.write(this.s);
        } catch (IOException e) {
            throw new CryptoException("EdDSArefSignature encode error.", e);
        }

        return buf.toByteArray();
    }

    /**
     * After decoding a 128-byte input this returns 128, not 160.
     */
    public int size() {
        return this.r.length + this.s.length;
    }

    public String toString() {
        return "EdDSArefSignature{r=" + BytesUtil.bytes2hex(this.r) + ", s=" + BytesUtil.bytes2hex(this.s) + '}';
    }

    public static class ByValue extends EdDSArefSignature implements com.sun.jna.Structure.ByValue {
    }

    public static class ByReference extends EdDSArefSignature implements com.sun.jna.Structure.ByReference {
    }

    /**
     * Sets the native memory order: r first, then s.
     */
    protected List getFieldOrder() {
        return Arrays.asList("r", "s");
    }
}
