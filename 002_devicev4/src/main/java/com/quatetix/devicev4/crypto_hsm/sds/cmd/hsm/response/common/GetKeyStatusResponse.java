/*
 * Decodes a key-status reply: three header integers, then a body sized by the declared total
 * length, read in full into the response data.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.common;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.Response;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetKeyStatusResponse extends Response {

	public GetKeyStatusResponse(int nCmd) {
		super(nCmd);
	}

	public void decode(InputStream in) throws IOException {
		nTotalLength  = readInt(in);
		nTaskSN = readInt(in);
		nResponseCode = readInt(in);

		// The body size is the total length minus 12; for example, a total of 40 leaves 28 body
		// bytes.
		responseData = new byte[nTotalLength-12];
		new DataInputStream(in).readFully(responseData);
	}
}
