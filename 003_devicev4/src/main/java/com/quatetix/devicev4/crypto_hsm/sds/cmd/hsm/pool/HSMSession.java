package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool;

import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.api.HSMStatus;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;

import java.util.Map;

/**
 * 密码机会话：持有每台密码机的Socket
 */
public interface HSMSession {
    /**
     * 设置密码机状态监听器
     *
     * @param hsmStateListener  监听器
     * @param listenerSleepTime 大于0时才通知监听器
     */
    void setHsmStateListener(HSMStateListener hsmStateListener, int listenerSleepTime);

    /**
     * 获取占用最少的密码机Socket
     */
    HSMSocket getSocket();

    /**
     * 获取指定IP密码机的Socket
     */
    HSMSocket getSocket(String ip);

    /**
     * 获得每台密码机的运行状态
     */
    Map<String, HSMStatus> getHSMStatus();

    /**
     * 归还Socket
     */
    void releaseSocket(HSMSocket socket);

    /**
     * 会话持有的密码机个数
     */
    int getSocketSize();

    /**
     * 添加密码机
     */
    void addHsm(HSMInfo hsmInfo);

    /**
     * 删除密码机
     *
     * @param index 密码机索引
     */
    void delHsm(int index);

    /**
     * 修改密码机信息
     */
    void editHsm(HSMInfo hsmInfo);

    /**
     * 关闭会话
     */
    void closeSession();
}
