/*
 * Keeps the primary-standby selection of DevicePoolStandby but makes each device session a
 * ShortDeviceSession. As a result, every request opens and closes its own connection.
 */
package com.quatetix.net.pool.spool;

import com.quatetix.net.DeviceSocketFactory;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.pool.DeviceSession;
import com.quatetix.net.pool.basic.DevicePoolStandby;

/**
 * 对多机集群中，以主-备模式工作，每次请求使用一条新建的短连接
 *
 */
public class ShortDevicePoolStandby extends DevicePoolStandby {
	@Override
	public DeviceSession createDeviceSession(DeviceInfo deviceInfo, DeviceSocketFactory _deviceSocketFactory) {
		return new ShortDeviceSession(deviceInfo, _deviceSocketFactory);
	}
}
