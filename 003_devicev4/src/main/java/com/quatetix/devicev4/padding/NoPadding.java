/*
 * Passes byte arrays through a block-size length check without changing them, so data that is
 * already aligned can use the same padding/unpadding pair as the PKCS5 class.
 */
package com.quatetix.devicev4.padding;

import javax.crypto.IllegalBlockSizeException;

public class NoPadding {

	private int blockSize;

	public NoPadding(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * 需要填充的数据的长度必须是块的长度的倍数
	 * 
	 * @throws IllegalBlockSizeException
	 */
	public byte[] padding(byte[] input) throws IllegalBlockSizeException {
		int inputLen = input.length;
		if (inputLen % blockSize != 0)
			throw new IllegalBlockSizeException("Data length [" + inputLen + "] Block length[" + blockSize + "]");
		return input;
	}

	/**
	 * This does the same check as padding, and both directions return the input array itself
	 * rather than a copy.
	 */
	public byte[] unpadding(byte[] input) throws IllegalBlockSizeException {
		int inputLen = input.length;
		if (inputLen % blockSize != 0)
			throw new IllegalBlockSizeException("Data length [" + inputLen + "] Block length[" + blockSize + "]");
		return input;
	}
}
