package com.quatetix.net.pool;

import com.quatetix.net.DeviceStateListener;
import com.quatetix.net.NetException;
import com.quatetix.net.bean.DeviceInfo;

/**
 * 一个设备的会话
 */
public interface DeviceSession {
    /**
     * 取得设备信息
     */
    DeviceInfo getDeviceInfo();

    /**
     * 打开设备
     */
    void openDevice() throws NetException;

    /**
     * 为设备会话加监听器
     *
     * @param listener
     */
    void addStateListener(DeviceStateListener listener);

    /**
     * 获取一个设备Socket
     */
    DeviceSocket getSocket();

    /**
     * 得到设备状态
     */
    int getDeviceStatus();

    /**
     * 设置设备状态
     */
    void setDeviceStatus(int status);

    /**
     * 释放一个设备Socket
     */
    void releaseSocket(DeviceSocket socket);

    /**
     * 得到会话持有的socket个数
     */
    int getSocketSize();

    /**
     * 关闭会话
     */
    void closeSession();

}
