/*
 * Supplies the unconnected plain TCP socket that DeviceSocketBasic configures and connects.
 */
package com.quatetix.net.pool.socket;

import com.quatetix.net.SocketException;
import com.quatetix.net.bean.DeviceInfo;

import java.net.Socket;

public class DeviceSocketPlain {

	public static Socket createSocket(DeviceInfo deviceInfo) throws SocketException {
		return new Socket();
	}

}
