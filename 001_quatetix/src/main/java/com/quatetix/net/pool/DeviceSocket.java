package com.quatetix.net.pool;

import com.quatetix.net.SocketException;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.response.IResponse;

/**
 * 一个设备的Socket
 */
public interface DeviceSocket {
    /**
     * 取得设备
     *
     * @return
     */
    DeviceInfo getDeviceInfo();

    /**
     * 返回设备Socket状态
     *
     * @return
     */
    int getStatus();

    /**
     * 设置设备Socket状态
     * @param status
     */
    void setStatus(int status);

    /**
     * 判断 设备Socket使用状态
     *
     * @return
     */
    boolean isInusing();

    /**
     * 设置设备Socket使用状态，true 为使用 false 为未使用
     *
     * @param inusing
     */
    void setInusing(boolean inusing);

    /**
     * 登录到加密设备，并初始化加密设备类型
     *
     * @throws SocketException
     */
    void login() throws SocketException;

    /**
     * 关闭socket
     */
    void closeSocket();

    /**
     * 检测网络包，并重建Socket
     *
     * @throws SocketException
     */
    void repairSocket() throws SocketException;

    /**
     * 发送请求并获得应答
     *
     * @param request
     * @param response
     * @throws SocketException
     */
    void sendAndReceive(IRequest request, IResponse response) throws SocketException;

    /**
     * 心跳
     */
    void heartbeat(long packageId);

}
