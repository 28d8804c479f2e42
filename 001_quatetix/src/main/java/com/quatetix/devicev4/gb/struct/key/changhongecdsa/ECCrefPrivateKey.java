/*
 * Represents a private key as a bit count plus a 32-byte value D. It is serialized as a 4-byte
 * bits field followed by D, for a total of 36 bytes. decode and encode convert between this layout
 * and the fields, and size and the static sizeof both report 36.
 */
package com.quatetix.devicev4.gb.struct.key.changhongecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ECC私钥
 *
 */
public class ECCrefPrivateKey implements IKeyPair {

    /**
     * 长度
     */
    private int bits;
    /**
     * 私钥值D
     */
    private byte[] D = new byte[32];

    public ECCrefPrivateKey() {
    }

    /**
     * Sets bits to 256 and keeps the caller's array itself, not a copy, so later changes to that
     * array alter this key.
     */
    public ECCrefPrivateKey(byte[] D) {
        this.bits = 256;
        this.D = D;
    }

    public int getBits() {
        return bits;
    }

    public byte[] getD() {
        return D;
    }

    /**
     * Requires exactly 4 + 32 = 36 bytes. Shorter input fails in System.arraycopy, and longer
     * input fails the length check with CryptoException.
     */
    @Override
    public void decode(byte[] privateKey) throws CryptoException {
        // bits
        bits = BytesUtil.bytes2int(privateKey);
        int pos = 4;

        // D
        System.arraycopy(privateKey, pos, D, 0, 32);
        pos += D.length;

        if (pos != privateKey.length) {
            throw new CryptoException("inputData length != SM2PrivateKey length");
        }
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(bits));
            buf.write(D);
        } catch (IOException e) {
            throw new CryptoException("SM2refPrivateKey encode error.", e);
        }
        return buf.toByteArray();
    }

    /**
     * sizeof
     *
     * @return size
     */
    @Override
    public int size() {
        return 36;
    }

    /**
     * @return 编码后的字节长度
     */
    public static int sizeof() {
        return 36;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append("bits: ").append(bits).append(nl);
        buf.append("   D: ").append(BytesUtil.bytes2hex(D)).append(nl);
        return buf.toString();
    }

}
