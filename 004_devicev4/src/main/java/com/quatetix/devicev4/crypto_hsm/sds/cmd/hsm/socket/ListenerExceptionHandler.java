/*
 * Logs at SEVERE, with a ListenerTask prefix, any throwable that ends a thread it is set on;
 * ListenerTast installs it on its own thread.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket;

import com.quatetix.devicev4.log.CryptoLogger;

import java.util.logging.Logger;

/**
 * @Description: 异常处理类
 *
 */
public class ListenerExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Logger logger  = CryptoLogger.logger;
	/* (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String msg = String.format("ListenerTask exception in thread. %s",e);
		logger.severe(msg);
	}

}
