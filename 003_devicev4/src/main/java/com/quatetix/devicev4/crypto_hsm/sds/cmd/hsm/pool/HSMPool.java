package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.api.HSMStatus;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;

import java.util.Map;

/**
 * 密码机连接池
 */
public interface HSMPool {
    /**
     * 按配置打开连接池
     *
     * @param config 配置
     */
    void openPool(Config config) throws CryptoException;

    /**
     * 连接池是否已关闭
     */
    boolean hasClosed();

    /**
     * 设置密码机状态监听器
     *
     * @param hsmStateListener  监听器
     * @param listenerSleepTime 大于0时才通知监听器
     */
    void setHsmStateListener(HSMStateListener hsmStateListener, int listenerSleepTime);

    /**
     * 获得每台密码机的运行状态
     */
    Map<String, HSMStatus> getDeviceRunStatus();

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
     * 获取一个会话
     */
    HSMSession getSession();

    /**
     * 获取指定IP密码机的会话
     */
    HSMSession getSession(String ip);

    /**
     * 归还会话
     */
    void releaseSession(HSMSession session);

    /**
     * 关闭连接池
     */
    void closePool();

    /**
     * 连接池中的会话个数
     */
    int getSessionSize();
}
