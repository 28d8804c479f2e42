/*
 * Wraps one DevicePool and routes requests to it through NetCommunication. balance picks a Balance
 * or Standby pool, and the first DeviceInfo's pool size picks a long pool when positive or a short
 * one otherwise. The pool is opened in the constructor.
 */
package com.quatetix.net;

import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.pool.DevicePool;
import com.quatetix.net.pool.lpool.LongDevicePoolBalance;
import com.quatetix.net.pool.lpool.LongDevicePoolStandby;
import com.quatetix.net.pool.spool.ShortDevicePoolBalance;
import com.quatetix.net.pool.spool.ShortDevicePoolStandby;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.response.IResponse;

import java.util.List;

/**
 * Device Pool
 * 
 */
public class NetPool {
    public static final int max = 100;

    private DevicePool devicePool;

    public NetPool(boolean balance,
                   List<DeviceInfo> deviceInfoList,
                   DeviceSocketFactory deviceSocketFactory) throws NetException {

        // An empty list or null factory throws the unchecked IllegalArgumentException, not
        // NetException; only the first entry's pool size is read, so balance true with size 0
        // gives ShortDevicePoolBalance.
        if (deviceInfoList.isEmpty() || deviceSocketFactory == null) {
            throw new IllegalArgumentException("Invalid parameter");
        }
        int poolSize = deviceInfoList.get(0).getPoolSize();
        if (balance) {
            if (poolSize > 0) {
                devicePool = new LongDevicePoolBalance();
            } else {
                devicePool = new ShortDevicePoolBalance();
            }
        } else {
            if (poolSize > 0) {
                devicePool = new LongDevicePoolStandby();
            } else {
                devicePool = new ShortDevicePoolStandby();
            }
        }

        devicePool.openPool(deviceInfoList, deviceSocketFactory);
    }

    public void doCommunication(IRequest request, IResponse response,
                                String deviceIp) throws NetException {
        // A null IP lets NetCommunication fail over across sessions; any other value targets just
        // that device.
        if (deviceIp == null) {
            NetCommunication.socketCommunication(devicePool, request, response);
        } else {
            NetCommunication.socketCommunication(devicePool, request, response,
                    deviceIp);
        }
    }

    public DevicePool getDevicePool() {
        return devicePool;
    }
}
