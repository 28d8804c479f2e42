package com.quatetix.devicev4.gb.struct.key.ecdsa;

import com.quatetix.devicev4.util.BytesUtil;

/**
 * ECDSA私钥存储结构<br>
 * 结构：bits(4) + curvetype(4) + D[80]，私钥大端、右对齐
 */
public class ECDSArefPrivateKey extends ECDSArefKeyBase {

	public ECDSArefPrivateKey() {
		super(1);
	}

	public ECDSArefPrivateKey(int bits, int curvetype, byte[] d) {
		super(bits, curvetype, d);
	}

	public byte[] getD() {
		return value(0);
	}

	public static int sizeof() {
		return 4 * 2 + SIZE;
	}

	@Override
	public String toString() {
		return toString(", D=" + BytesUtil.bytes2hex(getD()));
	}
}
