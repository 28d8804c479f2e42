package com.quatetix.devicev4.crypto_hsm.config;

import java.io.File;

/**
 *  配置项默认值
 *
 */
public class ConfigConst {

    /**
     * 默认配置文件名称
     */
    public final static String DEFAULT_INI_FILE = "swsds.ini";
    /**
     * 最大HSM个数
     */
    public final static int MAX_HSM_COUNT = 20;
    /**
     * 默认设备名称
     */
    public final static String DEFAULT_DEV_NAME = "CMD";
    /**
     * 默认日志级别
     */
    public final static int DEFAULT_LOG_LEVEL = 1;
    /**
     * 默认日志文件路径
     */
    public final static String DEFAULT_LOG_PATH = File.separatorChar + "CryptoLog" + File.separatorChar + "swsds.log";
    /**
     * 默认日志文件大小
     */
    public final static int DEFAULT_LOG_SIZE = 100;
    /**
     * 默认日志文件命名序号
     */
    public final static int DEFAULT_LOG_COUNT = 10;
    /**
     * 默认连接端口
     */
    public final static int DEFAULT_CONN_PORT = 8008;
    /**
     * 默认连接超时参数(秒)
     */
    public final static int DEFAULT_CONNECT_TIMEOUT = 10;

    /**
     * 默认服务超时参数（秒）
     */
    public final static int DEFAULT_SERVICE_TIMEOUT = 30;

    /**
     * 默认连接池参数
     */
    public final static int DEFAULT_CONNECT_POOLSIZE = 10;
    /**
     * 默认SSL参数
     */
    public final static boolean DEFAULT_IS_SSL = false;
    /**
     * 默认SSL日志参数
     */
    public final static boolean DEFAULT_SSL_LOG = false;
}
