/*
 * Checked exception for a missing configuration file or an invalid configuration entry; every
 * constructor passes its message and cause straight to Exception.
 */
package com.quatetix.devicev4.crypto_hsm.config;

/**
 * 配置异常：配置文件缺失或配置项不合法。
 */
public class ConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigException() {
		super();
	}

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(Throwable cause) {
		super(cause);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
