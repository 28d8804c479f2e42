/*
 * Builds a device socket from one device's info; NetPool hands it to the pool.
 */
package com.quatetix.net;

import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.pool.socket.DeviceSocketBasic;

public interface DeviceSocketFactory {
    DeviceSocketBasic createDeviceSocket(DeviceInfo hsmInfo);
}
