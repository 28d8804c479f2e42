/*
 * Decodes a decrypt reply by reading three header ints and, when the total length exceeds 12, a
 * fixed 4-byte field followed by a trailing field read through readBytes.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.symm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.Response;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecryptAdditionalResponse extends Response {

	public DecryptAdditionalResponse(int nAPIVersion) {
		super(nAPIVersion);
	}

	@Override
	public void decode(InputStream inputStream) throws IOException {
		nTotalLength = readInt(inputStream);
		nTaskSN = readInt(inputStream);
		nResponseCode = readInt(inputStream);
		if (nTotalLength > 12) {
			responseData = new byte[4];
			// readFully throws EOFException if the stream ends before all four bytes arrive.
			new DataInputStream(inputStream).readFully(responseData);
			responseData2 = readBytes(inputStream);
		}
	}

}
