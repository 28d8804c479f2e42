/*
 * Load-balancing pool whose slots hold LongDeviceSession instances, each keeping a set of
 * long-lived sockets to one device.
 */
package com.quatetix.net.pool.lpool;

import com.quatetix.net.DeviceSocketFactory;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.pool.DeviceSession;
import com.quatetix.net.pool.basic.DevicePoolBalance;

public class LongDevicePoolBalance extends DevicePoolBalance {
	@Override
	public DeviceSession createDeviceSession(DeviceInfo deviceInfo, DeviceSocketFactory _deviceSocketFactory) {
		return new LongDeviceSession(deviceInfo, _deviceSocketFactory);
	}
}
