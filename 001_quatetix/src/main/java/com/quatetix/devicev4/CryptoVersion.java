/*
 * Holds the text logged as the library version: a multi-line banner followed by a single release
 * line.
 */
package com.quatetix.devicev4;

public class CryptoVersion {
	public static final String IMG = "\n" +
			"  ____    _    _   _ ____  _____ ____    ____                  _                   \n" +
			" / ___|  / \\  | \\ | / ___|| ____/ ___|  / ___|_ __ _   _ _ __ | |_ ___           \n" +
			" \\___ \\ / _ \\ |  \\| \\___ \\|  _|| |     | |   | '__| | | | '_ \\| __/ _ \\    \n" +
			"  ___) / ___ \\| |\\  |___) | |__| |___  | |___| |  | |_| | |_) | || (_) |         \n" +
			" |____/_/   \\_|_| \\_|____/|_____\\____|  \\____|_|   \\__, | .__/ \\__\\___/     \n" +
			"                                                   |___/|_|                        \n";
	
	/**
	 * Built only from string literals, so VERSION is a compile-time constant and may be inlined
	 * into classes that read it, such as SDSCryptoFactory.
	 */
	public static final String VERSION = IMG +
			" Version:        <v5.3.3.RELEASE>  Release-5.3.3.19\n";

}
