package com.quatetix.net.pool;

import com.quatetix.net.DeviceSocketFactory;
import com.quatetix.net.DeviceStateListener;
import com.quatetix.net.NetException;
import com.quatetix.net.bean.DeviceInfo;

import java.util.List;
import java.util.Map;

/**
 * 设备池
 */
public interface DevicePool {
    /**
     * 打开所有设备
     *
     * @param deviceInfoList 设备信息
     */
    void openPool(List<DeviceInfo> deviceInfoList, DeviceSocketFactory socketFactory) throws NetException;

    /**
     * 设备池是否被关闭了
     */
    boolean hasClosed();

    /**
     * 为所有的设备添加监听器
     */
    void addStateListener(DeviceStateListener listener);

    /**
     * 获得每个设备的运行状态
     */
    Map<String, Integer> getDeviceRunStatus();

    /**
     * 添加设备到设备池
     */
    void addDevice(DeviceInfo deviceInfo);

    /**
     * 在设备池删除设备
     *
     * @param index 设备索引
     */
    void delDevice(int index);

    /**
     * 在设备池编辑设备信息
     *
     * @param deviceInfo 新设备信息
     */
    void editDevice(DeviceInfo deviceInfo);

    /**
     * 修改设备状态信息
     */
    void editDeviceStatus(int devideIndex, int status);

    /**
     * 获取一个设备会话
     */
    DeviceSession getSession();

    /**
     * 获取一个指定用户的设备会话
     */
    DeviceSession getSession(String user);

    /**
     * 释放一个设备会话
     */
    void releaseSession(DeviceSession session);

    /**
     * 关闭设备池
     */
    void closePool();

    /**
     * 当前设备个数
     */
    int getSessionSize();

}
