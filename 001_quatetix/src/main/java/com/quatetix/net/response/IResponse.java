/*
 * A device reply: decode fills it from the stream, and the getters expose its length, task number,
 * result code, success flag, error text and three data parts.
 */
package com.quatetix.net.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * A response message read from the device.
 */
public interface IResponse {
	void decode(InputStream inputStream) throws IOException;

	int getTotalLength();

	int getTaskSN();

	int getResponseCode();

	boolean isSuccess();

	String getErrorInfo();

	byte[] getResponseData();

	byte[] getResponseData2();

	byte[] getResponseData3();

	void recordLog(Logger logger);
}
