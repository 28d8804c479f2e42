/*
 * Checked exception for socket communication failures; each of the four constructors passes its
 * message and cause to Exception.
 */
package com.quatetix.net;

/**
 * A socket communication exception.
 */
public class SocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public SocketException() {
		super();
	}

	public SocketException(String message) {
		super(message);
	}

	public SocketException(Throwable cause) {
		super(cause);
	}

	public SocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
