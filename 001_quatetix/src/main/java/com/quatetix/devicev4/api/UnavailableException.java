/*
 * Checked exception signalling that the pool has no device connection available; every constructor
 * passes its message and cause straight to Exception.
 */
package com.quatetix.devicev4.api;

/**
 * 设备不可用异常：连接池中没有可用的设备连接。
 */
public class UnavailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnavailableException() {
		super();
	}

	public UnavailableException(String message) {
		super(message);
	}

	public UnavailableException(Throwable cause) {
		super(cause);
	}

	public UnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
