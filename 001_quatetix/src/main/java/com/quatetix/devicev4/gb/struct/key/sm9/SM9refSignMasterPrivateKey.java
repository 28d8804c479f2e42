/*
 * Holds a 32-byte signing master value s with a bit-length field, serialized as 36 bytes: a
 * four-byte bits value from BytesUtil, then s. The layout matches the encryption master private
 * key byte for byte. decode fills the existing s array instead of allocating a new one.
 */
package com.quatetix.devicev4.gb.struct.key.sm9;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SM9refSignMasterPrivateKey implements IKeyPair {
    private int bits;
    private byte[] s = new byte[32];

    /**
     * bits stays 0 and s is 32 zero bytes until decode runs.
     */
    public SM9refSignMasterPrivateKey() {
    }

    /**
     * bits becomes 256, and s is stored by reference with no length check.
     */
    public SM9refSignMasterPrivateKey(byte[] s) {
        this.bits = 256;
        this.s = s;
    }

    public int getBits() {
        return bits;
    }

    public byte[] getS() {
        return s;
    }

    @Override
    public void decode(byte[] privateKey) throws CryptoException {
        // Throws unless the input is 36 bytes, before any field is touched.
        if(privateKey.length != size()){
            throw new CryptoException("Key data length error");
        }
        int off = 0;
        this.bits = BytesUtil.bytes2int(privateKey);
        off += 4;
        // Bytes 4..35 go into the current s array, so callers holding that array see the change.
        // An array shorter than 32 makes this copy throw.
        System.arraycopy(privateKey, off, this.s, 0, 32);
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(s);
        } catch (IOException e) {
            throw new CryptoException("SM9refSignMasterPrivateKey encode error.", e);
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        return 4 + 32;
    }

    @Override
    public String toString() {
        return "SM9refSignMasterPrivateKey{" +
                "bits=" + bits +
                ", s=" + Arrays.toString(s) +
                '}';
    }
}
