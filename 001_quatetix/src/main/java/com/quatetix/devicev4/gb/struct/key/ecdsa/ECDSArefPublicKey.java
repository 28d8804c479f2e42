package com.quatetix.devicev4.gb.struct.key.ecdsa;

import com.quatetix.devicev4.util.BytesUtil;

/**
 * ECDSA公钥存储结构<br>
 * 结构：bits(4) + curvetype(4) + x[80] + y[80]，坐标大端、右对齐
 */
public class ECDSArefPublicKey extends ECDSArefKeyBase {

	public ECDSArefPublicKey() {
		super(2);
	}

	public ECDSArefPublicKey(int bits, int curvetype, byte[] x, byte[] y) {
		super(bits, curvetype, x, y);
	}

	public byte[] getX() {
		return value(0);
	}

	public byte[] getY() {
		return value(1);
	}

	public static int sizeof() {
		return 4 * 2 + SIZE * 2;
	}

	@Override
	public String toString() {
		return toString(", X=" + BytesUtil.bytes2hex(getX()) + ", Y=" + BytesUtil.bytes2hex(getY()));
	}
}
