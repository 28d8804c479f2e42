package com.quatetix.net.bean;

/**
 * 设备运行状态
 */
public class DeviceStatus {

    /**
     * 设备运行正常状态
     */
    public final static int STATUS_OK = 0;

    /**
     * 设备需要重新打开
     */
    public final static int STATUS_REOPEN = 1;

    /**
     * 设备被逻辑删除
     */
    public final static int STATUS_DEL = 2;

    /**
     * 设备正在维护中
     */
    public static final int STATUS_MAINTENANCE = 3;
}
