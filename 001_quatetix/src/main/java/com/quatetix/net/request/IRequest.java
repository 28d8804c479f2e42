package com.quatetix.net.request;

import java.util.logging.Logger;

/**
 * A request message sent to the device.
 */
public interface IRequest {
	int getTotalLength();

	int getCommand();

	int getTaskSN();

	/** Builds the request message that {@link #getRequestMsg()} returns. */
	void encode();

	/**
	 * Holds the bytes built by encode(), so encode() has to run before this is read.
	 */
	byte[] getRequestMsg();

	void recordLog(Logger logger);
}
