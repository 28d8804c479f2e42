/*
 * Checked exception with an optional message and cause, thrown by the device interface's
 * operations so that their callers must catch or declare it.
 */
package com.quatetix.devicev4.api;

/**
 * 密码运算异常：设备返回错误、参数错误或通信失败。
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException() {
		super();
	}

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
