/*
 * Mirrors an 88-byte native EdDSA private key record for JNA: a four-byte bits field, a four-byte
 * curve type and an 80-byte k. decode fills the fields from a byte array of exactly that length,
 * and encode writes them back in the same order. size() therefore matches the encode length while
 * k holds 80 bytes.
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

public class EdDSArefPrivateKey extends Structure implements IKeyPair {
    public int bits;
    public int curvetype;
    public byte[] k = new byte[80];

    public EdDSArefPrivateKey() {
    }

    /**
     * k must be non-null. For example, a 32-byte key fills k[48..79] and leaves k[0..47] zero,
     * while a 100-byte key keeps its bytes 20..99.
     */
    public EdDSArefPrivateKey(int bits, int curvetype, byte[] k) {
        this.bits = bits;
        this.curvetype = curvetype;
        // keep the low-order 80 bytes, or right-align shorter keys
        if (k.length > 80) {
            System.arraycopy(k, k.length - 80, this.k, 0, this.k.length);
        } else {
            System.arraycopy(k, 0, this.k, this.k.length - k.length, k.length);
        }

    }

    public int getBits() {
        return this.bits;
    }

    public int getCurvetype() {
        return this.curvetype;
    }

    public void setCurvetype(int curvetype) {
        this.curvetype = curvetype;
    }

    public byte[] getK() {
        return this.k != null ? this.k.clone() : null;
    }

    /**
     * bits comes from the start of the array, and curvetype is read through a four-byte temporary
     * copy of offsets 4..7. A shorter input fails inside System.arraycopy. A longer one throws at
     * the final check, after the fields have already been overwritten.
     */
    public void decode(byte[] privateKey) throws CryptoException {
        this.bits = BytesUtil.bytes2int(privateKey);
        int pos = 4;
        byte[] tmpBuffer = new byte[4];
        System.arraycopy(privateKey, pos, tmpBuffer, 0, tmpBuffer.length);
        this.curvetype = BytesUtil.bytes2int(tmpBuffer);
        pos += tmpBuffer.length;
        System.arraycopy(privateKey, pos, this.k, 0, 80);
        pos += this.k.length;
        if (pos != privateKey.length) {
            throw new CryptoException("inputData length != EdDSAPrivateKey length");
        }
    }

    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        try {
            buf.write(BytesUtil.int2bytes(this.bits));
            buf.write(BytesUtil.int2bytes(this.curvetype));
            buf.write(this.k);
        } catch (IOException e) {
            throw new CryptoException("EdDSArefPrivateKey encode error.", e);
        }

        return buf.toByteArray();
    }

    public int size() {
        return 88;
    }

    public String toString() {
        return "EdDSArefPrivateKey{bits=" + this.bits + ", curvetype=" + Integer.toHexString(this.curvetype) + ", k=" + BytesUtil.bytes2hex(this.k) + '}';
    }

    /**
     * Marker subclasses that tell JNA to pass the key by value or as a pointer.
     */
    public static class ByValue extends EdDSArefPrivateKey implements com.sun.jna.Structure.ByValue {
    }

    public static class ByReference extends EdDSArefPrivateKey implements com.sun.jna.Structure.ByReference {
    }

    /**
     * Sets the native memory order, which matches the byte order of encode and decode.
     */
    protected List getFieldOrder() {
        return Arrays.asList("bits", "curvetype", "k");
    }
}
