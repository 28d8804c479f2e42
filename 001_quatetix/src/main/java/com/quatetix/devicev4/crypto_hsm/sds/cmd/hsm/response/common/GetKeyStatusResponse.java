/*
 * Decodes a key-status reply by reading three header ints and then, when the total length exceeds
 * 12, reading the remaining bytes into responseData in bounded chunks.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.common;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetKeyStatusResponse extends Response {

	public GetKeyStatusResponse(int nAPIVersion) {
		super(nAPIVersion);
	}
	@Override
	public void decode(InputStream inputStream) throws IOException{
		nTotalLength = readInt(inputStream);
		nTaskSN = readInt(inputStream);
		nResponseCode = readInt(inputStream);
		if(nTotalLength > 12){
			responseData = readPayload(inputStream, nTotalLength - 12);
		}
	}

	private static byte[] readPayload(InputStream inputStream, int length) throws IOException {
		// The buffer is never larger than needed and never exceeds 8192, so a 10000-byte payload
		// takes at least two reads, such as 8192 and then 1808.
		int chunk = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			int n = inputStream.read(buf, 0, Math.min(buf.length, remaining));
			// If the stream ends early, the loop stops and the shorter array is returned instead
			// of an exception being thrown.
			if (n < 0) {
				break;
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
