/*
 * Unchecked exception for crypto failures that callers need not declare; each constructor forwards
 * its arguments unchanged to the matching RuntimeException constructor.
 */
package com.quatetix.devicev4.api;

public class CryptoRuntimeException extends RuntimeException {
	/**
	 * Fixed serial version keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = 3420977158440146769L;

	public CryptoRuntimeException() {
		super();
	}

	public CryptoRuntimeException(String message) {
		super(message);
	}

	public CryptoRuntimeException(Throwable cause) {
		super(cause);
	}

	public CryptoRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The flags decide whether suppressed exceptions are recorded and whether the stack trace is
	 * filled in.
	 */
	public CryptoRuntimeException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
