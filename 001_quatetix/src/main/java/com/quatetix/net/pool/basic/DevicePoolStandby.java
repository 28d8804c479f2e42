/*
 * Active-standby selection: getHsmIndex returns the lowest-index session with status 0, so a later
 * healthy device takes over when an earlier one is not usable. It throws when no device is usable.
 */
package com.quatetix.net.pool.basic;

import com.quatetix.net.NetRuntimeException;
import com.quatetix.net.pool.DeviceSession;

/**
 * 对多机集群中，以主-备模式工作
 *
 */
public abstract class DevicePoolStandby extends DevicePoolBasic {

	@Override
	public int getHsmIndex() {
		// 取第一台可用的密码机做为主机
		for (int i = 1; i < sessions.length; i++) {
			DeviceSession session = sessions[i];
			if (session != null && session.getDeviceStatus() == 0) {
				return i;
			}
		}
		throw new NetRuntimeException("No fine HSM");
	}

}
