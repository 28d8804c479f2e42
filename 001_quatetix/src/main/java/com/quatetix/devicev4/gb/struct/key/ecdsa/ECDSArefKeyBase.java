package com.quatetix.devicev4.gb.struct.key.ecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.gb.struct.key.RefBytes;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ECDSA公钥、私钥共用的存储结构<br>
 * 结构：bits(4) + curvetype(4) + 私钥 D[80] 或公钥 x[80] + y[80]，数值大端、右对齐
 */
public abstract class ECDSArefKeyBase implements IKeyPair {

	/**
	 * 私钥、坐标的最大长度（字节）
	 */
	protected static final int SIZE = 80;

	private int bits;

	private int curvetype;

	/**
	 * 私钥 D，或公钥坐标 x、y
	 */
	private final byte[][] values;

	ECDSArefKeyBase(int count) {
		this.values = new byte[count][SIZE];
	}

	ECDSArefKeyBase(int bits, int curvetype, byte[]... values) {
		this.bits = bits;
		this.curvetype = curvetype;
		this.values = new byte[values.length][];
		for (int i = 0; i < values.length; i++) {
			this.values[i] = RefBytes.align(values[i], SIZE);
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

	byte[] value(int i) {
		return values[i];
	}

	@Override
	public int size() {
		return 4 * 2 + SIZE * values.length;
	}

	@Override
	public void decode(byte[] key) throws CryptoException {
		if (key == null || key.length != size()) {
			throw new CryptoException("inputData length != " + getClass().getSimpleName() + " length");
		}
		int pos = 0;
		bits = BytesUtil.bytes2int(key, pos);
		pos += 4;
		curvetype = BytesUtil.bytes2int(key, pos);
		pos += 4;
		for (byte[] value : values) {
			System.arraycopy(key, pos, value, 0, SIZE);
			pos += SIZE;
		}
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
	 * @return 密钥数据
	 * @throws CryptoException 曲线不被该版本支持或编码失败
	 */
	public byte[] encode(int version) throws CryptoException {
		try {
			if (version == 3) {
				return encode(V3V4HSMECDSAConstant.v5ToV3Bits(bits, curvetype), curvetype);
			}
			if (version == 4) {
				return encode(bits, V3V4HSMECDSAConstant.v5ToV4CurveType(curvetype));
			}
		} catch (IllegalArgumentException e) {
			throw new CryptoException(getClass().getSimpleName() + " encode error: " + e.getMessage(), e);
		}
		return encode();
	}

	private byte[] encode(int bitsValue, int curvetypeValue) throws CryptoException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			buf.write(BytesUtil.int2bytes(bitsValue));
			buf.write(BytesUtil.int2bytes(curvetypeValue));
			for (byte[] value : values) {
				buf.write(value);
			}
		} catch (IOException e) {
			throw new CryptoException(getClass().getSimpleName() + " encode error.", e);
		}
		return buf.toByteArray();
	}

	/**
	 * @param values 私钥或坐标的描述
	 * @return 结构的描述
	 */
	String toString(String values) {
		return getClass().getSimpleName() + "{" +
				"bits=" + bits +
				", curvetype=" + Integer.toHexString(curvetype) +
				values +
				'}';
	}
}
