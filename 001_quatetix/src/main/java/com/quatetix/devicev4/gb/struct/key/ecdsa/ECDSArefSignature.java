/*
 * Holds the two halves of an ECDSA signature, r and s, and converts them to and from their
 * concatenation r followed by s. Unlike the key structures, decode sizes r and s from the input
 * instead of filling fixed 80-byte fields. size() therefore reflects the last values constructed
 * or decoded.
 */
package com.quatetix.devicev4.gb.struct.key.ecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ECDSA签名值<br>
 * 结构：r + s，两者等长（每个最长80字节），大端
 */
public class ECDSArefSignature implements IKeyPair {

	/**
	 * r、s 的最大长度（字节）
	 */
	private static final int SIZE = 80;

	private byte[] r = new byte[SIZE];

	private byte[] s = new byte[SIZE];

	public ECDSArefSignature() {
	}

	public ECDSArefSignature(byte[] r, byte[] s) {
		// Copies the caller's arrays, so later changes to them do not affect this object; the
		// lengths are not checked against each other or against 80.
		this.r = r.clone();
		this.s = s.clone();
	}

	public byte[] getR() {
		return r;
	}

	public byte[] getS() {
		return s;
	}

	/**
	 * 解码：输入由等长的 r、s 两半组成
	 *
	 * @param signature 签名数据
	 * @throws CryptoException 长度为0、为奇数或超过 r、s 的最大长度
	 */
	@Override
	public void decode(byte[] signature) throws CryptoException {
		// Accepts any even length from 2 to 160; for example, 64 bytes gives a 32-byte r and a
		// 32-byte s.
		if (signature == null || signature.length == 0 || signature.length % 2 != 0
				|| signature.length > SIZE * 2) {
			throw new CryptoException("inputData length != ECDSArefSignature length");
		}
		int len = signature.length / 2;
		r = new byte[len];
		System.arraycopy(signature, 0, r, 0, len);
		s = new byte[len];
		System.arraycopy(signature, len, s, 0, len);
	}

	@Override
	public byte[] encode() throws CryptoException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			buf.write(r);
			buf.write(s);
		} catch (IOException e) {
			throw new CryptoException("ECDSArefSignature encode error.", e);
		}
		return buf.toByteArray();
	}

	@Override
	public int size() {
		// A new object gives 160, because both default arrays are 80 bytes.
		return r.length + s.length;
	}

	@Override
	public String toString() {
		return "ECDSArefSignature{" +
				"r=" + BytesUtil.bytes2hex(r) +
				", s=" + BytesUtil.bytes2hex(s) +
				'}';
	}
}
