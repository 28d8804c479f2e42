/*
 * Appends PKCS#5-style padding of N bytes, each with value N, to reach a block multiple; unpadding
 * reads the last byte back to know how many to drop.
 */
package com.quatetix.devicev4.padding;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class PKCS5Padding {

	private int blockSize;

	public PKCS5Padding(int blockSize) {
		this.blockSize = blockSize;
	}

	public byte[] padding(byte[] input) throws IllegalBlockSizeException {
		int inputLen = input.length;
		// With blockSize 8, 13 bytes get (1+1)*8-13 = 3 padding bytes, while 16 bytes get 8, so
		// aligned input always gains a whole block.
		int padData = (inputLen / blockSize + 1) * blockSize - inputLen;
		byte[] outputData = new byte[inputLen + padData];
		for (int i = inputLen; i < outputData.length; i++)
			outputData[i] = (byte) padData;
		System.arraycopy(input, 0, outputData, 0, inputLen);
		return outputData;
	}

	public byte[] unpadding(byte[] input) throws BadPaddingException, IllegalBlockSizeException {
		int inputLen = input.length;
		if (inputLen % blockSize != 0)
			throw new IllegalBlockSizeException("Data length[" + inputLen + "]Block length[" + blockSize + "]");
		// the last byte holds the number of padding bytes
		int padData = input[inputLen - 1];
		// The byte is read as signed, so values above 127 come out negative and are rejected; zero
		// passes and leaves the length unchanged.
		if (padData > blockSize || padData < 0)
			throw new BadPaddingException(
					"Wrong padding format, the last one [" + padData + "]" + "Block length[" + blockSize + "]");
		byte output[] = new byte[inputLen - padData];
		System.arraycopy(input, 0, output, 0, output.length);
		return output;

	}

}
