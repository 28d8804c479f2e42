/*
 * Active-standby pool built on LongDeviceSession, so each device slot holds a set of long-lived,
 * logged-in sockets.
 */
package com.quatetix.net.pool.lpool;

import com.quatetix.net.DeviceSocketFactory;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.pool.DeviceSession;
import com.quatetix.net.pool.basic.DevicePoolStandby;

/**
 * 对多机集群中，以主-备模式工作
 *
 */
public class LongDevicePoolStandby extends DevicePoolStandby {
	@Override
	public DeviceSession createDeviceSession(DeviceInfo deviceInfo, DeviceSocketFactory _deviceSocketFactory) {
		return new LongDeviceSession(deviceInfo, _deviceSocketFactory);
	}
}
