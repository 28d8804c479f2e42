/*
 * Holds an ECDSA private key as bits, a curve type and an 80-byte scalar D, laid out as bits(4) +
 * curvetype(4) + D for 88 bytes in total. decode reads that fixed layout. encode(int) can swap
 * either header integer for a value mapped by V3V4HSMECDSAConstant, while D is written unchanged.
 * Every encode path ends in the private two-argument encode, which writes whatever header values
 * it is given.
 */
package com.quatetix.devicev4.gb.struct.key.ecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ECDSA私钥存储结构<br>
 * 结构：bits(4) + curvetype(4) + D[80]，私钥大端、右对齐
 */
public class ECDSArefPrivateKey implements IKeyPair {

	/**
	 * 私钥的最大长度（字节）
	 */
	private static final int SIZE = 80;

	private int bits;

	private int curvetype;

	private byte[] D = new byte[SIZE];

	public ECDSArefPrivateKey() {
	}

	public ECDSArefPrivateKey(int bits, int curvetype, byte[] d) {
		this.bits = bits;
		this.curvetype = curvetype;
		// Longer input keeps only its last 80 bytes, and shorter input is right-aligned after
		// leading zeros; a 32-byte d lands in D[48..79].
		if (d.length > SIZE) {
			System.arraycopy(d, d.length - SIZE, this.D, 0, this.D.length);
		} else {
			System.arraycopy(d, 0, this.D, this.D.length - d.length, d.length);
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

	public byte[] getD() {
		return D;
	}

	@Override
	public int size() {
		return 4 * 2 + SIZE;
	}

	public static int sizeof() {
		return 4 * 2 + SIZE;
	}

	@Override
	public void decode(byte[] privateKey) throws CryptoException {
		// Only the exact 88-byte layout is accepted.
		if (privateKey == null || privateKey.length != sizeof()) {
			throw new CryptoException("inputData length != ECDSArefPrivateKey length");
		}
		int pos = 0;
		bits = BytesUtil.bytes2int(privateKey, pos);
		pos += 4;
		curvetype = BytesUtil.bytes2int(privateKey, pos);
		pos += 4;
		System.arraycopy(privateKey, pos, D, 0, SIZE);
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
	 * @return 私钥数据
	 * @throws CryptoException 曲线不被该版本支持或编码失败
	 */
	public byte[] encode(int version) throws CryptoException {
		try {
			if (version == 3) {
				// Version 3 writes, in place of bits, the value that v5ToV3Bits derives from bits
				// and curvetype; curvetype itself is written unchanged.
				return encode(V3V4HSMECDSAConstant.v5ToV3Bits(bits, curvetype), curvetype);
			}
			if (version == 4) {
				// Version 4 keeps bits and writes only the mapped curve type; the stored fields
				// are not modified.
				return encode(bits, V3V4HSMECDSAConstant.v5ToV4CurveType(curvetype));
			}
		} catch (IllegalArgumentException e) {
			// A mapping that rejects the curve throws IllegalArgumentException, which is rethrown
			// as CryptoException with the same message.
			throw new CryptoException("ECDSArefPrivateKey encode error: " + e.getMessage(), e);
		}
		// Any other version, 5 included, writes the stored bits and curvetype as they are.
		return encode();
	}

	private byte[] encode(int bitsValue, int curvetypeValue) throws CryptoException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			buf.write(BytesUtil.int2bytes(bitsValue));
			buf.write(BytesUtil.int2bytes(curvetypeValue));
			buf.write(D);
		} catch (IOException e) {
			throw new CryptoException("ECDSArefPrivateKey encode error.", e);
		}
		return buf.toByteArray();
	}

	@Override
	public String toString() {
		return "ECDSArefPrivateKey{" +
				"bits=" + bits +
				", curvetype=" + Integer.toHexString(curvetype) +
				", D=" + BytesUtil.bytes2hex(D) +
				'}';
	}
}
