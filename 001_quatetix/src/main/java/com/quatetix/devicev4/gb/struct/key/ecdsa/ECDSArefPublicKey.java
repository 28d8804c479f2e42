/*
 * Holds an ECDSA public key as bits, a curve type and two 80-byte coordinates, laid out as bits(4)
 * + curvetype(4) + x + y for 168 bytes. decode reads that fixed layout. encode(int) can replace
 * one of the header integers with a value mapped by V3V4HSMECDSAConstant for older device
 * versions, leaving the coordinates unchanged. Every encode path ends in the private two-argument
 * encode. The x and y arrays keep their 80-byte length because the constructor and decode copy
 * into them rather than replace them.
 */
package com.quatetix.devicev4.gb.struct.key.ecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ECDSA公钥存储结构<br>
 * 结构：bits(4) + curvetype(4) + x[80] + y[80]，坐标大端、右对齐
 */
public class ECDSArefPublicKey implements IKeyPair {

	/**
	 * 坐标的最大长度（字节）
	 */
	private static final int SIZE = 80;

	private int bits;

	private int curvetype;

	private byte[] x = new byte[SIZE];

	private byte[] y = new byte[SIZE];

	public ECDSArefPublicKey() {
	}

	public ECDSArefPublicKey(int bits, int curvetype, byte[] x, byte[] y) {
		this.bits = bits;
		this.curvetype = curvetype;
		// Longer input keeps only its last 80 bytes, and shorter input is right-aligned after
		// leading zeros; a 32-byte x fills x[48..79].
		if (x.length > SIZE) {
			System.arraycopy(x, x.length - SIZE, this.x, 0, this.x.length);
		} else {
			System.arraycopy(x, 0, this.x, this.x.length - x.length, x.length);
		}

		// y is fitted by the same rule as x, independently, so the two inputs may differ in
		// length.
		if (y.length > SIZE) {
			System.arraycopy(y, y.length - SIZE, this.y, 0, this.y.length);
		} else {
			System.arraycopy(y, 0, this.y, this.y.length - y.length, y.length);
		}
	}

	public int getBits() {
		return bits;
	}

	public int getCurvetype() {
		return curvetype;
	}

	public void setCurvetype(int curvetype) {
		this.curvetype = curvetype;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	@Override
	public int size() {
		return 4 * 2 + SIZE * 2;
	}

	public static int sizeof() {
		return 4 * 2 + SIZE * 2;
	}

	@Override
	public void decode(byte[] publicKey) throws CryptoException {
		// Only the exact 168-byte layout is accepted.
		if (publicKey == null || publicKey.length != sizeof()) {
			throw new CryptoException("inputData length != ECDSArefPublicKey length");
		}
		int pos = 0;
		bits = BytesUtil.bytes2int(publicKey, pos);
		pos += 4;
		curvetype = BytesUtil.bytes2int(publicKey, pos);
		pos += 4;
		System.arraycopy(publicKey, pos, x, 0, SIZE);
		// x.length is 80 here because the array is never reassigned, so y starts at offset 88.
		pos += x.length;
		System.arraycopy(publicKey, pos, y, 0, SIZE);
	}

	@Override
	public byte[] encode() throws CryptoException {
		return encode(bits, curvetype);
	}

	/**
	 * 按密码机ECDSA版本编码：V3 设备的 bits 字段为 V3 曲线编号，V4 设备的 curvetype 为 V4 曲线编号，
	 * 其余版本同 {@link #encode()}
	 *
	 * @param version 密码机ECDSA版本（3、4、5）
	 * @return 公钥数据
	 * @throws CryptoException 曲线不被该版本支持或编码失败
	 */
	public byte[] encode(int version) throws CryptoException {
		try {
			if (version == 3) {
				// Version 3 writes the result of v5ToV3Bits in place of bits and writes curvetype
				// unchanged.
				return encode(V3V4HSMECDSAConstant.v5ToV3Bits(bits, curvetype), curvetype);
			}
			if (version == 4) {
				// Version 4 keeps bits and writes only the mapped curve type; the stored fields
				// stay as they are.
				return encode(bits, V3V4HSMECDSAConstant.v5ToV4CurveType(curvetype));
			}
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from either mapping becomes a CryptoException carrying
			// the same message.
			throw new CryptoException("ECDSArefPublicKey encode error: " + e.getMessage(), e);
		}
		// Any version other than 3 or 4 writes the stored values directly.
		return encode();
	}

	private byte[] encode(int bitsValue, int curvetypeValue) throws CryptoException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			buf.write(BytesUtil.int2bytes(bitsValue));
			buf.write(BytesUtil.int2bytes(curvetypeValue));
			buf.write(x);
			buf.write(y);
		} catch (IOException e) {
			throw new CryptoException("ECDSArefPublicKey encode error.", e);
		}
		return buf.toByteArray();
	}

	@Override
	public String toString() {
		return "ECDSArefPublicKey{" +
				"bits=" + bits +
				", curvetype=" + Integer.toHexString(curvetype) +
				", X=" + BytesUtil.bytes2hex(x) +
				", Y=" + BytesUtil.bytes2hex(y) +
				'}';
	}
}
