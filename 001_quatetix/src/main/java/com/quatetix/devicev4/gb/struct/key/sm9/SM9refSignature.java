package com.quatetix.devicev4.gb.struct.key.sm9;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Holds the three parts of an SM9 signature, each 32 bytes, encoded back to back as h, x, y.
 */
public class SM9refSignature implements IKeyPair {

    private byte[] h = new byte[32];
    private byte[] x = new byte[32];
    private byte[] y = new byte[32];

    public SM9refSignature() {
    }

    /**
     * The arrays are kept as given, with no length check. encode only yields 96 bytes when each is
     * 32 long.
     */
    public SM9refSignature(byte[] h, byte[] x, byte[] y) {
        this.h = h;
        this.x = x;
        this.y = y;
    }

    /**
     * Returns the stored array itself, so changes to it show in this object.
     */
    public byte[] getH() {
        return h;
    }

    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }

    /**
     *  Decodes the SM9signatureRef data to its structure object.
     *
     * @param signature The SM9signatureRef data to be decoded.
     * @throws CryptoException If decoding fails.
     */
    @Override
    public void decode(byte[] signature) throws CryptoException {
        // Only exactly 96 bytes are accepted. h, x and y then come from offsets 0, 32 and 64.
        if (signature.length != size()) {
            throw new CryptoException("signature data length error");
        }
        int pos = 0;
        // Copies into the existing arrays in place rather than replacing them.
        System.arraycopy(signature, pos, h, 0, 32);
        pos += 32;
        System.arraycopy(signature, pos, x, 0, 32);
        pos += 32;
        System.arraycopy(signature, pos, y, 0, 32);
    }

    /**
     *  Encodes to SM9 signature ref data
     *
     * @return SM9 signature ref data
     * @throws CryptoException If encoding fails.
     */
    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(h);
            buf.write(x);
            buf.write(y);
        } catch (IOException e) {
            throw new CryptoException("SM9refSignature encode error.", e);
        }
        return buf.toByteArray();
    }

    /**
     * @return encoded length: h, x and y of 32 bytes each
     */
    @Override
    public int size() {
        return 96;
    }

    @Override
    public String toString() {
        return "SM9refSignature{" +
                "h=" + Arrays.toString(h) +
                ", x=" + Arrays.toString(x) +
                ", y=" + Arrays.toString(y) +
                '}';
    }
}
