/*
 * Holds a public key as two int fields and three fixed 1024-byte arrays, and converts it to and
 * from a flat byte layout. The constructor fits the caller's arrays into the fixed arrays. decode
 * fills the fields from a buffer that must be exactly size() bytes. encode writes the fields back
 * in the same order, so its output has the layout decode expects.
 */
package com.quatetix.devicev4.gb.struct.key.ecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ECC公钥存储结构
 */
public class ECDSArefPublicKey_Bip extends ECDSArefPublicKey {

	/**
	 * Length of each of x, y and ext, so the serialized form is 4 + 4 + 3 * 1024 = 3080 bytes.
	 */
	private static final int SIZE = 1024;

	private int bits;

	private int curvetype;

	private byte[] x = new byte[SIZE];

	private byte[] y = new byte[SIZE];

	private byte[] ext = new byte[SIZE];

	@Override
	public int getBits() {
		return bits;
	}

	@Override
	public int getCurvetype() {
		return curvetype;
	}

	@Override
	public void setCurvetype(int curvetype) {
		this.curvetype = curvetype;
	}

	@Override
	public byte[] getX() {
		// Returns the internal array itself, so writes by the caller change this key and its
		// encoded form.
		return x;
	}

	@Override
	public byte[] getY() {
		return y;
	}

	public ECDSArefPublicKey_Bip() {
	}

	public ECDSArefPublicKey_Bip(int bits,int curvetype, byte[] x, byte[] y, byte[] ext) {
		this.bits = bits;
		this.curvetype = curvetype;
		// A longer input keeps only its last 1024 bytes. A shorter input is right-aligned after
		// leading zeros, so a 32-byte x lands at offsets 992 to 1023.
		if (x.length > SIZE) {
			System.arraycopy(x, x.length - SIZE, this.x, 0, this.x.length);
		} else {
			System.arraycopy(x, 0, this.x, this.x.length - x.length, x.length);
		}

		if (y.length > SIZE) {
			System.arraycopy(y, y.length - SIZE, this.y, 0, this.y.length);
		} else {
			System.arraycopy(y, 0, this.y, this.y.length - y.length, y.length);
		}
		if (ext.length > SIZE) {
			System.arraycopy(ext, ext.length - SIZE, this.ext, 0, this.ext.length);
		} else {
			System.arraycopy(ext, 0, this.ext, this.ext.length - ext.length, ext.length);
		}
	}

	@Override
	public int size() {
		return 4 * 2 + SIZE * 3;
	}

	public static int sizeof() {
		return 4 * 2 + SIZE * 3;
	}

	@Override
	public void decode(byte[] publicKey) throws CryptoException {
		int pos = 0;
		byte[] tmpBuffer = new byte[4];

		// The layout treats bytes 0-3 as bits and bytes 4-7 as curvetype, with x, y and ext
		// following at offsets 8, 1032 and 2056.
		bits = BytesUtil.bytes2int(publicKey);

		pos += 4;
		System.arraycopy(publicKey, pos, tmpBuffer, 0, tmpBuffer.length);
		curvetype = BytesUtil.bytes2int(tmpBuffer);

		pos += tmpBuffer.length;
		System.arraycopy(publicKey, pos, x, 0, SIZE);
		pos += x.length;
		System.arraycopy(publicKey, pos, y, 0, SIZE);
		pos += y.length;
		System.arraycopy(publicKey, pos, ext, 0, SIZE);
		pos += ext.length;
		// A buffer shorter than 3080 bytes fails earlier in System.arraycopy with
		// IndexOutOfBoundsException, so only a longer one reaches this check.
		if (pos != publicKey.length) {

			throw new CryptoException("inputData length != ECDSArefPublicKey length");
		}
	}

	@Override
	public byte[] encode() throws CryptoException {

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			buf.write(BytesUtil.int2bytes(bits));
			buf.write(BytesUtil.int2bytes(curvetype));
			buf.write(x);
			buf.write(y);
			buf.write(ext);
		} catch (IOException e) {
			throw new CryptoException("ECDSArefPublicKey encode error.", e);
		}
		return buf.toByteArray();
	}
	
	@Override
	public String toString() {
		return "ECDSArefPublicKey_Bip{" +
				"bits=" + bits +
				", curvetype=" + Integer.toHexString(curvetype) +
				", X=" + BytesUtil.bytes2hex(x) +
				", Y=" + BytesUtil.bytes2hex(y) +
				", ext=" + BytesUtil.bytes2hex(ext) +
				'}';
	}
}
