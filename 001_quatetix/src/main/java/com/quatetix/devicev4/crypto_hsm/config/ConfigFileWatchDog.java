/*
 * Polls the INI file's modification time on a daemon Timer and, when the file gets newer, rebuilds
 * a Config through ConfigFactory with the same passwords. The new Config is compared with the one
 * the running ISDSCrypto holds, and only the differences are pushed: logging settings through
 * setLog, and HSM slots through setHsm/delHsm for CMDCrypto. startWatch and releaseWatch start and
 * stop polling and may be called again. A reload that fails is logged and skipped, and the running
 * configuration stays as it is.
 */
package com.quatetix.devicev4.crypto_hsm.config;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.crypto_hsm.sds.CMDCrypto;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.log.CryptoLogger;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 配置文件定时器监控类。
 *
 */
public class ConfigFileWatchDog extends TimerTask {
    /**
     * 日志对象
     */
    private Logger logger = CryptoLogger.logger;

    /**
     * 定时器线程
     */
    private Timer timer;

    /**
     * swsds.ini文件路径 ,重新读取配置文件时使用
     */
    private String configFilePath;

    /**
     * 使用该配置的密码设备接口对象
     */
    private ISDSCrypto crypto;

    /**
     * 定时器执行延迟时间
     */
    private long delay;

    /**
     * 定时器执行周期
     */
    private long period;

    /**
     * 配置文件操作类
     */
    private File file;

    /**
     * 标志当前配置文件最后一次修改时间
     */
    long lastModify = 0;

    /**
     * 登录密码
     */
    private String loginPass;

    /**
     * 用户信息保护密码
     */
    private String keyStorePass;

    /**
     * 服务端验证密码
     */
    private String trustStorePass;

    /**
     * 构造函数<br>
     *
     * @param crypto         加密对象
     * @param configFilePath 配置文件路径
     * @param delay          延迟执行的时间（毫秒）
     * @param period         执行周期时长（毫秒）
     * @param loginPass      登录密码
     * @param keyStorePass   用户信息保护密码
     * @param trustStorePass 服务端验证密码
     */
    public ConfigFileWatchDog(ISDSCrypto crypto, String configFilePath, long delay, long period,
                              String loginPass, String keyStorePass, String trustStorePass) {
        // The file must exist, be a regular file and be readable when the watchdog is constructed,
        // otherwise construction fails with IllegalArgumentException.
        this.configFilePath = configFilePath;
        file = new File(configFilePath);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new IllegalArgumentException("Read file error : " + configFilePath);
        }
        this.delay = delay;
        this.period = period;
        this.crypto = crypto;
        this.loginPass = loginPass;
        this.keyStorePass = keyStorePass;
        this.trustStorePass = trustStorePass;
        // Taking the current modification time as the baseline means only later edits trigger a
        // reload.
        this.lastModify = file.lastModified();
    }

    /**
     * 启动定时器监控配置文件变化。
     */
    public void startWatch() {
        logger.info("-> startWatch()...");
        // A second startWatch while one is running does nothing.
        if (timer != null) {
            return;
        }
        timer = new Timer("ConfigFileWatchDog", true);
        if (file == null) {
            file = new File(configFilePath);
        }
        // A fresh anonymous wrapper is scheduled instead of this object because a TimerTask can be
        // scheduled only once. This lets startWatch work again after releaseWatch.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ConfigFileWatchDog.this.run();
            }
        }, delay, period);
    }

    /**
     * 取消对配置文件的监控。
     */
    public void releaseWatch() {
        logger.info("-> releaseWatch()...");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 重写TimerTask类中的run方法。
     */
    @Override
    public void run() {
        long l = file.lastModified();
        // Only a strictly newer time triggers a reload; a file restored to an older timestamp is
        // ignored.
        if (l > this.lastModify) {
            // The baseline advances before the reload, so a file that fails to load is not retried
            // until it is modified again.
            this.lastModify = l;
            doOnChange();
        }
    }

    /**
     * 当配置文件变更时调用此方法。
     */
    private void doOnChange() {
        logger.info("-> doOnChange()...");
        Config config;
        try {
            config = ConfigFactory.getConfig(configFilePath, loginPass, keyStorePass, trustStorePass);
        } catch (ConfigException e) {
            logger.log(Level.SEVERE, "Fail to get Config", e);
            return;
        }

        // The running Config is compared with the new one but never replaced here; the crypto
        // object applies the changes itself.
        Config usingConfig = crypto.getConfig();

        //change log
        changeLog(usingConfig, config);

        //change hsm
        changeHsmPool(usingConfig, config);

    }

    /**
     * 重新设置日志。
     */
    private void changeLog(Config usingConfig, Config config) {
        // setLog is called only when level, log file, max size or count differs. setLog failures
        // are logged, not rethrown.
        if (usingConfig.getLevel() != config.getLevel()
                || !usingConfig.getLogFile().equals(config.getLogFile())
                || usingConfig.getMaxSize() != config.getMaxSize()
                || usingConfig.getCount() != config.getCount()) {
            try {
                crypto.setLog(config.getLevel(), config.getLogFile()
                        , config.getMaxSize(), config.getCount());
            } catch (CryptoException e) {
                logger.log(Level.SEVERE, "Fail to set Log  ", e);
            }
        }
    }

    /**
     * 重新设置HSM连接池。
     */
    private void changeHsmPool(Config usingConfig, Config config) {

        // Other ISDSCrypto implementations receive only the logging changes.
        if (!(crypto instanceof CMDCrypto)) {
            return;
        }

        // cloud vsm
        if (usingConfig.isCloudVSM()) {
            ((CMDCrypto) crypto).setPoolSize(config.getPoolSize());
            return;
        }

        //hsmInfoList
        List<HSMInfo> hsmInfoList = config.getHsmInfoList();
        List<HSMInfo> usingHsmInfoList = usingConfig.getHsmInfoList();

        // Index 0 is skipped because HSM sections are numbered from 1, matching ConfigFactory.
        for (int index = 1; index < hsmInfoList.size(); index++) {
            HSMInfo hsmInfo = hsmInfoList.get(index);

            if (hsmInfo != null) {
                // A slot is reapplied only when it is new or its ip changed; other field changes
                // in an existing slot are not pushed.
                if (usingHsmInfoList.get(index) == null
                        || !hsmInfo.getIp().equals(usingHsmInfoList.get(index).getIp())) {
                    try {
                        crypto.setHsm(hsmInfo);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Fail to set HSM  ", e);
                    }
                }
            } else {
                if (usingHsmInfoList.get(index) != null) {
                    try {
                        // A slot that now has no ip in the file is removed by its section number.
                        crypto.delHsm(index);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Fail to delete HSM  ", e);
                    }
                }
            }

        }
    }

}
