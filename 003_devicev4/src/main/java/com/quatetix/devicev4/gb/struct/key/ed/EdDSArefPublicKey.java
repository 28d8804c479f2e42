/*
 * Mirrors an 88-byte native EdDSA public key record for JNA: a four-byte bits field, a four-byte
 * curve type and an 80-byte point A. decode fills the fields from a byte array of exactly 88
 * bytes, and encode writes them back in that order, so the two round-trip. size() and the static
 * sizeof() give the same fixed length.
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

public class EdDSArefPublicKey extends Structure implements IKeyPair {
    public int bits;
    public int curvetype;
    public byte[] A = new byte[80];

    public int getBits() {
        return this.bits;
    }

    public int getCurvetype() {
        return this.curvetype;
    }

    public void setCurvetype(int curvetype) {
        this.curvetype = curvetype;
    }

    public byte[] getA() {
        return this.A != null ? this.A.clone() : null;
    }

    public EdDSArefPublicKey() {
    }

    /**
     * A must be non-null. For example, a 32-byte point fills A[48..79] with zeros before it, while
     * a 96-byte input keeps bytes 16..95.
     */
    public EdDSArefPublicKey(int bits, int curvetype, byte[] A) {
        this.bits = bits;
        this.curvetype = curvetype;
        // keep the low-order 80 bytes, or right-align shorter keys
        if (A.length > 80) {
            System.arraycopy(A, A.length - 80, this.A, 0, this.A.length);
        } else {
            System.arraycopy(A, 0, this.A, this.A.length - A.length, A.length);
        }

    }

    public int size() {
        return 88;
    }

    /**
     * Static form of size() for callers that need the record length without an instance.
     */
    public static int sizeof() {
        return 88;
    }

    /**
     * bits is read from offsets 0..3 and curvetype from a temporary copy of 4..7. Any input that
     * is not 88 bytes throws: a shorter one inside System.arraycopy, a longer one at the final
     * check, after the fields are already overwritten.
     */
    public void decode(byte[] publicKey) throws CryptoException {
        this.bits = BytesUtil.bytes2int(publicKey);
        int pos = 4;
        byte[] tmpBuffer = new byte[4];
        System.arraycopy(publicKey, pos, tmpBuffer, 0, tmpBuffer.length);
        this.curvetype = BytesUtil.bytes2int(tmpBuffer);
        pos += tmpBuffer.length;
        System.arraycopy(publicKey, pos, this.A, 0, 80);
        pos += this.A.length;
        if (pos != publicKey.length) {
            throw new CryptoException("inputData length != EdDSArefPublicKey length");
        }
    }

    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        try {
            buf.write(BytesUtil.int2bytes(this.bits));
            buf.write(BytesUtil.int2bytes(this.curvetype));
            buf.write(this.A);
        } catch (IOException e) {
            throw new CryptoException("EdDSArefPublicKey encode error.", e);
        }

        return buf.toByteArray();
    }

    /**
     * The A bytes are printed under the label X.
     */
    public String toString() {
        return "EdDSArefPublicKey{bits=" + this.bits + ", curvetype=" + Integer.toHexString(this.curvetype) + ", X=" + BytesUtil.bytes2hex(this.A) + '}';
    }

    /**
     * Marker subclasses that tell JNA to pass the key by value or as a pointer.
     */
    public static class ByValue extends EdDSArefPublicKey implements com.sun.jna.Structure.ByValue {
    }

    public static class ByReference extends EdDSArefPublicKey implements com.sun.jna.Structure.ByReference {
    }

    /**
     * Sets the native memory order, which matches the byte order of encode and decode.
     */
    protected List getFieldOrder() {
        return Arrays.asList("bits", "curvetype", "A");
    }
}
