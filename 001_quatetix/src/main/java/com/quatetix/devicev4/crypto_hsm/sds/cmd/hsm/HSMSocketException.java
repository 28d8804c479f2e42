/*
 * Socket failure while connecting, logging in or exchanging messages with the HSM, carried as the
 * project's SocketException with a message and optional cause.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm;

import com.quatetix.net.SocketException;

/**
 * 密码机Socket异常：连接、登录或收发报文失败。
 */
public class HSMSocketException extends SocketException {
	private static final long serialVersionUID = 1L;

	public HSMSocketException(String message) {
		super(message);
	}

	public HSMSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
