/*
 * Holds an encrypted result as a mode, two 80-byte coordinates, a 64-byte M and a variable-length
 * C, and converts it to and from a byte layout. decode parses into the existing x, y and M arrays
 * and allocates C from the length field. encode writes the same fields in the same order, with
 * cLength ahead of C. size reports the encoded length from the current cLength.
 */
package com.quatetix.devicev4.gb.struct.key.ecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * ECC加密密文结构
 */

public class ECIESrefCipher implements IKeyPair {

	private int mode = 0;

	private byte[] x = new byte[80];

	private byte[] y = new byte[80];

	private byte[] M = new byte[64];

	/**
	 * The defaults keep C one byte long, so a new instance reports size() 233 until decode or the
	 * full constructor replaces it.
	 */
	private int cLength = 1;

	private byte[] C = new byte[cLength];

	public ECIESrefCipher() {
		super();
	}

	public ECIESrefCipher(int mode, byte[] x, byte[] y, byte[] c, byte[] m) {
		this.mode = mode;
		cLength = c.length;
		// x, y and m are kept as the caller's arrays while c is copied. decode copies 80, 80 and
		// 64 bytes into these arrays and advances by their lengths, so other lengths shift or
		// break parsing.
		this.x = x;
		this.y = y;
		this.M = m;
		this.C = new byte[cLength];
		System.arraycopy(c, 0, this.C, 0, c.length);
	}

	public int getMode() {
		return mode;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	public byte[] getC() {
		return C;
	}

	public byte[] getM() {
		return M;
	}

	public int getCLength() {
		return cLength;
	}

	/**
	 * 解码
	 * 
	 * @param cipher
	 *            输入密文数据
	 * @throws CryptoException
	 *             输入数据长度不符
	 */
	@Override
	public void decode(byte[] cipher) throws CryptoException {
		int pos = 0;
		mode = BytesUtil.bytes2int(cipher);
		pos += 4;
		System.arraycopy(cipher, pos, x, 0, 80);
		pos += x.length;
		System.arraycopy(cipher, pos, y, 0, 80);
		pos += y.length;
		System.arraycopy(cipher, pos, M, 0, 64);
		pos += M.length;
		// The length field sits at offset 4 + 80 + 80 + 64 = 228 and C starts at 232, so a
		// 260-byte input needs cLength 28.
		cLength = BytesUtil.bytes2int(cipher, pos);
		pos += 4;
		// Checked before allocation, so a negative or oversized length raises CryptoException
		// instead of creating a huge array or failing in the copy.
		if (cLength < 0 || cLength > cipher.length - pos) {
			throw new CryptoException("inputData length != "
					+ ECIESrefCipher.class.getSimpleName() + " length");
		}
		C = new byte[cLength];
		System.arraycopy(cipher, pos, C, 0, cLength);
		pos += C.length;
		// Rejects any bytes left over after C.
		if (pos != cipher.length) {
			throw new CryptoException("inputData length != "
					+ ECIESrefCipher.class.getSimpleName() + " length");
		}
	}

	/**
	 * 编码
	 * 
	 * @return 密文数据
	 * @throws CryptoException
	 *             编码失败
	 */
	@Override
	public byte[] encode() throws CryptoException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			buf.write(BytesUtil.int2bytes(mode));
			buf.write(x);
			buf.write(y);
			buf.write(M);
			buf.write(BytesUtil.int2bytes(cLength));
			buf.write(C);
		} catch (IOException e) {
			throw new CryptoException(
					ECIESrefCipher.class.getSimpleName() + " encode error.", e);
		}
		return buf.toByteArray();
	}

	@Override
	public int size() {
		return (4 + 80 + 80 + 64 + 4 + cLength);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String nl = System.getProperty("line.separator");
		buf.append(nl);
		buf.append("   mode: ").append(mode).append(nl);
		// BigInteger with signum 1 prints each array as an unsigned value, so leading zero bytes
		// do not appear in the hex.
		buf.append("      x: ").append(new BigInteger(1, x).toString(16))
				.append(nl);
		buf.append("      y: ").append(new BigInteger(1, y).toString(16))
				.append(nl);
		buf.append("      M: ").append(new BigInteger(1, M).toString(16))
				.append(nl);
		buf.append("cLength: ").append(cLength).append(nl);
		buf.append("      C: ").append(new BigInteger(1, C).toString(16))
				.append(nl);
		return buf.toString();
	}
}
