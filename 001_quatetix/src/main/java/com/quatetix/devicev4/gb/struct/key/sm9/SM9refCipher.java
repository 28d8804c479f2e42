/*
 * Holds a ciphertext as two 32-byte coordinates, a 32-byte hash and up to 1024 payload bytes, of
 * which l are in use, and serializes it in two layouts. decode and encode use a fixed 1124-byte
 * block with a four-byte length at offset 96 and the payload padded to 1024 bytes.
 * decodeFromServer and encodeToServer use a variable block of the 96 header bytes followed by
 * exactly l payload bytes, with no length field.
 */
package com.quatetix.devicev4.gb.struct.key.sm9;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SM9refCipher implements IKeyPair {
    /*! C1 x坐标*/
    private byte[] x = new byte[32];
    /*! C1 y坐标*/
    private byte[] y = new byte[32];
    /*! C3哈希值*/
    private byte[] h = new byte[32];
    /*! c 密文长度*/
    private int l;
    /*! 密文*/
    private byte[] c = new byte[1024];

    public SM9refCipher() {
    }

    /**
     * x, y and h are stored by reference while c is copied. l must lie within 0..1024 and within
     * the source array, or arraycopy throws.
     */
    public SM9refCipher(byte[] x, byte[] y, byte[] h, int l, byte[] c) {
        this.x = x;
        this.y = y;
        this.h = h;
        this.l = l;
        System.arraycopy(c, 0, this.c, 0, l);
    }

    public byte[] getX() {
        return x;
    }

    public byte[] getY() {
        return y;
    }

    public byte[] getH() {
        return h;
    }

    public int getL() {
        return l;
    }

    public byte[] getC() {
        return c;
    }

    /**
     * Returns a copy of only the l used bytes, whereas getC returns the whole internal 1024-byte
     * buffer.
     */
    public byte[] getRealC() {
        return Arrays.copyOfRange(this.c, 0, this.l);
    }

    @Override
    public void decode(byte[] cipher) throws CryptoException {
        if (cipher.length != size()) {
            throw new CryptoException("cipher data length error");
        }
        // The length at bytes 96..99 is read and bounded before any field changes, so a bad length
        // throws and leaves the previous contents intact.
        int len = BytesUtil.bytes2int(cipher, 96);
        if (len < 0 || len > this.c.length) {
            throw new CryptoException("cipher data length error");
        }
        int off = 0;
        System.arraycopy(cipher, off, this.x, 0, 32);
        off += 32;
        System.arraycopy(cipher, off, this.y, 0, 32);
        off += 32;
        System.arraycopy(cipher, off, this.h, 0, 32);
        off += 32;
        this.l = len;
        // Skips the length field already parsed, so the payload starts at offset 100.
        off += 4;
        System.arraycopy(cipher, off, this.c, 0, this.l);
    }

    public void decodeFromServer(byte[] cipher) throws CryptoException {
        // Accepts 97 to 1120 bytes: at least one payload byte after the 96-byte header and at most
        // 1024. Example: a 196-byte block gives l = 100.
        if (cipher.length <= 96 || cipher.length - 96 > this.c.length) {
            throw new CryptoException("cipher data length error");
        }
        int off = 0;
        System.arraycopy(cipher, off, this.x, 0, 32);
        off += 32;
        System.arraycopy(cipher, off, this.y, 0, 32);
        off += 32;
        System.arraycopy(cipher, off, this.h, 0, 32);
        off += 32;
        // 服务端格式不含长度字段，剩余部分即为密文
        this.l = cipher.length - 96;
        // Bytes of c past l keep whatever they held before this call.
        System.arraycopy(cipher, off, this.c, 0, this.l);
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(this.x);
            buf.write(this.y);
            buf.write(this.h);
            buf.write(BytesUtil.int2bytes(this.l));
            // Writes all 1024 bytes of c, not just the first l, so the output is 1124 bytes and
            // matches size().
            buf.write(this.c);
        } catch (IOException e) {
            throw new CryptoException("SM9refSignature encode error.", e);
        }
        return buf.toByteArray();
    }

    public byte[] encodeToServer() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(this.x);
            buf.write(this.y);
            buf.write(this.h);
            buf.write(this.getRealC());
        } catch (IOException e) {
            throw new CryptoException("SM9refSignature encode error.", e);
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        return 1124;
    }

    @Override
    public String toString() {
        return "SM9refCipher{" +
                "x=" + Arrays.toString(x) +
                ", y=" + Arrays.toString(y) +
                ", h=" + Arrays.toString(h) +
                ", l=" + l +
                ", c=" + Arrays.toString(c) +
                '}';
    }
}
