/*
 * Logs at SEVERE, with a RepairPool prefix, the throwable that ended any thread it is installed
 * on; nothing else is recorded.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket;

import com.quatetix.devicev4.log.CryptoLogger;

import java.util.logging.Logger;

public class RepairExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Logger logger  = CryptoLogger.logger;
	/* (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String msg = String.format("RepairPool exception in thread. %s",e);
		logger.severe(msg);
	}

}
