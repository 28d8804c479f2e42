/*
 * Builds the SDK Config either by parsing an INI file (given by path or stream, or found by
 * searching default locations) or directly from caller-supplied HSMInfo objects. A file path is
 * opened and handed to the stream loader. The stream loader parses it with JIniFile and runs
 * initLogger, initDevice and initHSM in that order. initHSM depends on the cloud VSM flag that
 * initDevice sets. Passwords given to getConfig are stored in the Config first and replace the
 * matching file values when HSM entries are built.
 */
package com.quatetix.devicev4.crypto_hsm.config;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.JIniFile;
import com.quatetix.devicev4.util.JarUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * 配置文件加载工厂类。
 */
public class ConfigFactory {
    /**
     * 日志对象
     */
    private static Logger logger = CryptoLogger.logger;

    /**
     * 在默认路径查找配置文件并加载配置。
     *
     * @param loginPass      密码机登录密码
     * @param keyStorePass   P12文件密码
     * @param trustStorePass 信任证书库密码
     * @return SDK配置
     * @throws ConfigException SDK配置异常
     */
    public static Config getConfig(String loginPass, String keyStorePass,
                                   String trustStorePass) throws ConfigException {
        // findConfigFilePath can return null; loadConfig then searches once more and throws
        // ConfigException "Not found swsds.ini" if nothing turns up.
        String configPath = findConfigFilePath();
        return getConfig(configPath, loginPass, keyStorePass, trustStorePass);
    }

    /**
     * 通过配置文件路径加载配置。
     *
     * @param configPath     配置文件路径
     * @param loginPass      密码机登录密码
     * @param keyStorePass   P12文件密码
     * @param trustStorePass 信任证书库密码
     * @return SDK配置
     * @throws ConfigException SDK配置异常
     */
    public static Config getConfig(String configPath, String loginPass,
                                   String keyStorePass, String trustStorePass) throws ConfigException {
        // Passwords go into the Config before loading so that initHSM can prefer these API values
        // over the keystore, truststore and HSM passwd entries in the file.
        Config config = new Config(loginPass, keyStorePass, trustStorePass);
        loadConfig(config, configPath);
        return config;
    }

    /**
     * 通过配置文件输入流加载配置。
     *
     * @param inputStream    配置文件输入流
     * @param loginPass      密码机登录密码
     * @param keyStorePass   P12文件密码
     * @param trustStorePass 信任证书库密码
     * @return SDK配置
     * @throws ConfigException SDK配置异常
     */
    public static Config getConfig(InputStream inputStream, String loginPass,
                                   String keyStorePass, String trustStorePass) throws ConfigException {
        // No config file path is recorded on this route, so later logging and '$' keystore
        // resolution see whatever path the fresh Config holds by default.
        Config config = new Config(loginPass, keyStorePass, trustStorePass);
        loadConfig(config, inputStream);
        return config;
    }

    /**
     * 加载配置
     *
     * @param hsmInfo  密码机信息
     * @param poolSize 连接池大小
     * @return SDK配置
     * @throws ConfigException SDK配置异常
     */
    public static Config getConfig(HSMInfo hsmInfo, int poolSize) throws ConfigException {
        // No INI file is read here: the logger is set up from the new Config, and the same pool
        // size is written to both the config and the given hsmInfo.
        Config config = new Config();
        CryptoLogger.initLogger(config);
        config.setPoolSize(poolSize);
        hsmInfo.setPoolSize(poolSize);
        config.setHsmInfo(hsmInfo);
        return config;
    }

    /**
     * 加载配置
     *
     * @param hsmInfoList 密码机列表
     * @param poolSize    连接池大小
     * @return SDK配置
     * @throws ConfigException SDK配置异常
     */
    public static Config getConfig(List<HSMInfo> hsmInfoList, int poolSize) throws ConfigException {
        // The whole list is checked for duplicates by equals before any Config exists, so a
        // repeated entry throws IllegalArgumentException and nothing is built. An empty list
        // passes and adds no HSM.
        Vector<HSMInfo> infoVector = new Vector<HSMInfo>(hsmInfoList.size());
        for (HSMInfo info : hsmInfoList) {
            if (infoVector.contains(info)) {
                throw new IllegalArgumentException("There are duplicate HSMInfos ");
            } else {
                infoVector.add(info);
            }
        }
        Config config = new Config();
        CryptoLogger.initLogger(config);
        config.setPoolSize(poolSize);
        for (HSMInfo info : hsmInfoList) {
            // Each caller-supplied HSMInfo is modified in place so its pool size matches the
            // config.
            info.setPoolSize(poolSize);
            config.setHsmInfo(info);
        }
        return config;
    }

    /**
     * 在系统默认的多个路径查找配置文件。<br>
     * 如果未能找到配置文件返回null
     * <ul>
     * <li>--Linux: /etc/swsds.ini</li>
     * <li>--Windows: c:\windows\system32\drivers\etc\swsds.ini</li>
     * </ul>
     */
    private static String findConfigFilePath() {
        String path = null;

        //1、获取jar路径
        JarUtil util = new JarUtil(JarUtil.class);
        // The search order is jar directory, then current directory, then the OS default, then the
        // system property; the first existing file wins.
        path = util.getJarPath() + File.separatorChar + "swsds.ini";
        if (new File(path).exists()) {
            return path;
        }
        //2、获取当前目录
        path = "." + File.separatorChar + "swsds.ini";
        if (new File(path).exists()) {
            return path;
        }
        //3、获取默认路径
        String osName = System.getProperty("os.name");
        // If os.name matches none of the prefixes, path still holds "./swsds.ini" from step 2.
        // That file was already found missing, so the search falls through to the property.
        String SystemOsName = osName.toLowerCase();
        if (SystemOsName.startsWith("windows")) {
            path = "c:\\windows\\system32\\drivers\\etc\\swsds.ini";
        } else if (SystemOsName.startsWith("linux") || SystemOsName.startsWith("aix")) {
            path = "/etc/swsds.ini";
        }
        if (new File(path).exists()) {
            return path;
        }
        //4、读取系统属性
        if (System.getProperty("QUATETIX.SWSDS.PATH", null) != null) {
            path = System.getProperty("QUATETIX.SWSDS.PATH", null);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    //加载并处理配置文件
    private static void loadConfig(Config config, String filePath) throws ConfigException {

        InputStream inputStream;
        // A null path, as passed by the first getConfig overload, falls back to the default
        // search.
        if (filePath == null) {
            filePath = findConfigFilePath();
        }
        if (filePath == null) {
            throw new ConfigException("Not found swsds.ini");
        }
        // The path is recorded before parsing so that initLogger can log it and initHSM can pass
        // it along when resolving keystore paths that contain '$'.
        config.setConfigFilePath(filePath);
        try {
            // A missing file surfaces as ConfigException with the original exception kept as its
            // cause.
            inputStream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            throw new ConfigException("Config file[" + filePath + "] is not found", e);
        }
        loadConfig(config, inputStream);
    }

    private static void loadConfig(Config config, InputStream iniInputStream) throws ConfigException {
        logger.info("-> ConfigFile.loadHSMConfig(iniInputStream)...");
        if (iniInputStream == null) {
            throw new ConfigException("Config input stream is null");
        }
        JIniFile jIniFile = new JIniFile(iniInputStream);
        // The logger is configured first so that the device and HSM steps log through it. The
        // device step must precede the HSM step because the pool size check there reads
        // isCloudVSM.
        initLogger(config, jIniFile);
        initDevice(config, jIniFile);
        initHSM(config, jIniFile);
        logger.info("-> ConfigFile.loadHSMConfig(iniInputStream) end");
    }

    private static void initDevice(Config config, JIniFile jIniFile) throws ConfigException {
        String iniDevice = jIniFile.ReadString("Device", "device", null);
        // A missing, empty or whitespace-only device value is rejected.
        if (iniDevice == null || iniDevice.trim().length() == 0) {
            throw new ConfigException("Please set device type in configFile");
        } else if ("CMD".equalsIgnoreCase(iniDevice) || "HSM".equalsIgnoreCase(iniDevice)) {
            config.setDevice(1);
        } else if ("LIB".equalsIgnoreCase(iniDevice) || "CARD".equalsIgnoreCase(iniDevice)) {
            config.setDevice(2);
            String gm0018 = jIniFile.ReadString("Device", "gm0018", null);
            // gm0018 is read only for LIB/CARD devices. "1" or "true" in any case enables it; any
            // other value, or none, leaves the Config unchanged.
            if ("1".equals(gm0018) || "true".equalsIgnoreCase(gm0018)) {
                config.setGm0018(true);
            }
        } else if ("SOF".equalsIgnoreCase(iniDevice)) {
            config.setDevice(0);
        } else {
            logger.severe("[Device] : device = " + iniDevice + " not support");
            throw new ConfigException("[Device] : device = " + iniDevice + " not support");
        }
        logger.info("[Device] : device = " + iniDevice);

        String cloudVSM = jIniFile.ReadString("Device", "vsm", null);
        // The same "1"/"true" rule applies to vsm; initHSM later uses this flag to constrain the
        // pool size.
        if ("1".equals(cloudVSM) || "true".equalsIgnoreCase(cloudVSM)) {
            config.setCloudVSM(true);
        }
        logger.info("[Device] : vsm = " + cloudVSM);

        int packageSize = jIniFile.ReadInteger("Device", "package", 1);
        // Values above 2 are capped, so package=5 is stored as 2. An absent key gives 1.
        if (packageSize > 2) {
            packageSize = 2;
            logger.info("Package is more than biggest, reset to 2");
        }
        config.setPackageSize(packageSize);
        logger.info("[Device] : package = " + packageSize);
    }

    /**
     * 初始化日志文件
     *
     * @param jIniFile 配置文件
     * @throws ConfigException 配置异常
     */
    private static void initLogger(Config config, JIniFile jIniFile) throws ConfigException {
        String logPath = jIniFile.ReadString("ErrorLog", "logfile", null);
        // Defaults when keys are absent: level 1, maxsize 100, count 10, and a null log file path.
        int iniLevel = jIniFile.ReadInteger("ErrorLog", "level", 1);
        int iLogSize = jIniFile.ReadInteger("ErrorLog", "maxsize", 100);
        int iLogCount = jIniFile.ReadInteger("ErrorLog", "count", 10);
        // The log settings must be stored before CryptoLogger.initLogger reads the config; the
        // fine-level lines below are emitted through the logger it sets up.
        config.setLogInfo(iniLevel, logPath, iLogSize, iLogCount);
        CryptoLogger.initLogger(config);
        logger.fine("Config path = " + config.getConfigFilePath());
        logger.fine("[ErrorLog] : log = " + logPath);
        logger.fine("[ErrorLog] : level = " + iniLevel);
    }

    private static void initHSM(Config config, JIniFile jIniFile) throws ConfigException {
        /*********************************Timeout*********************************/
        int connectTimeout = jIniFile.ReadInteger("Timeout", "connect", 10);
        logger.fine("[Timeout] : connect = " + connectTimeout);

        int serviceTimeout = jIniFile.ReadInteger("Timeout", "service", 30);
        logger.fine("[Timeout] : service = " + serviceTimeout);

        // The default heartbeat is one more than the larger timeout. With defaults of 10 and 30 it
        // becomes 31, which always passes the check below.
        int heartbeat = jIniFile.ReadInteger("Timeout", "heartbeat",
                connectTimeout > serviceTimeout ? connectTimeout + 1 : serviceTimeout + 1);
        logger.fine("[Timeout] : heartbeat = " + heartbeat);
        // An explicit heartbeat must exceed both timeouts. For example, heartbeat=30 with
        // service=30 throws.
        if (heartbeat <= connectTimeout || heartbeat <= serviceTimeout) {
            throw new ConfigException("the heatbeat time should be more than connect and service,the heatbeat is " + heartbeat);
        }

        /*****************************ConnectionPool******************************/
        int poolSize = jIniFile.ReadInteger("ConnectionPool", "poolsize", 10);
        logger.fine("[ConnectionPool] : poolsize = " + poolSize);
        // The pool size is stored before validation, so a ConfigException below leaves the
        // rejected value in the config.
        config.setPoolSize(poolSize);
        // For cloud VSM the size must be a multiple of 10 from 10 to 100: 20 passes, while 25, 0
        // and 110 throw.
        if (config.isCloudVSM() && (poolSize <= 0 || poolSize > 100 || poolSize % 10 != 0)) {
            throw new ConfigException("The poolSize must be 10 * N, and no more than 100");
        }


        /*********************************SSL************************************/

        boolean ssl = false;
        String inissl = jIniFile.ReadString("SSL", "ssl", "false");
        try {
            // Only yes, on, true or 1 (any case) switch SSL on. Anything else, including a value
            // the file cannot supply as true, keeps the default of false.
            if (inissl.equalsIgnoreCase("yes") || inissl.equalsIgnoreCase("on")
                    || inissl.equalsIgnoreCase("true") || inissl.equalsIgnoreCase("1")) {
                ssl = true;
            }
        } catch (Exception e) {
            logger.severe("[SSL] : ssl isn't boolean, use false");
        }
        logger.fine("[SSL] : ssl = " + ssl);

        boolean sslLog = false;
        String iniSSLLog = jIniFile.ReadString("SSL", "ssllog", "false");
        try {
            if (iniSSLLog.equalsIgnoreCase("yes") || iniSSLLog.equalsIgnoreCase("on")
                    || iniSSLLog.equalsIgnoreCase("true") || iniSSLLog.equalsIgnoreCase("1")) {
                sslLog = true;
            }
        } catch (Exception e) {
            logger.severe("[SSL] : sslLog isn't boolean,use DEFAULT_SSL_LOG:false");
        }
        logger.fine("[SSL] : ssllog = " + sslLog);

        // These are JVM-wide system properties, so enabling ssllog turns on JSSE debug output for
        // every SSL connection in the process, not only the HSM links.
        if (sslLog) {
            System.setProperty("javax.net.debug", "all");
            System.setProperty("quatetix.ssl.debug.all", "true");
        }

        String jsseProvider = jIniFile.ReadString("SSL", "jsseprovider", null);
        logger.fine("[SSL] : jsseProvider = " + jsseProvider);

        String jceProvider = jIniFile.ReadString("SSL", "jceprovider", null);
        logger.fine("[SSL] : jceProvider = " + jceProvider);

        String keyManagerType = jIniFile.ReadString("SSL", "keymanagertype", null);
        logger.fine("[SSL] : keyManagerType = " + keyManagerType);

        String trustManagerType = jIniFile.ReadString("SSL", "trustmanagertype", null);
        logger.fine("[SSL] : trustManagerType = " + trustManagerType);

        String protocol = jIniFile.ReadString("SSL", "protocol", "TLSV1.2");
        logger.fine("[SSL] : protocol = " + protocol);

        String keyStore = jIniFile.ReadString("SSL", "keystore", "TLSV1.2");
        // Paths containing '$' are passed together with the config file path to
        // CryptoLogger.getEnvPath for expansion; other paths are used as written.
        if (keyStore.contains("$")) {
            keyStore = CryptoLogger.getEnvPath(keyStore, config.getConfigFilePath());
        }
        logger.fine("[SSL] : keystore = " + keyStore);

        String keyStorePassword = jIniFile.ReadString("SSL", "keystorepassword", "");
        // A non-null password given through the API replaces the file value, even when the file
        // sets one.
        if (config.getKeyStorePassFromApi() != null) {
            keyStorePassword = config.getKeyStorePassFromApi();
        }

        String keyStoreType = jIniFile.ReadString("SSL", "keystoretype", "JKS");
        logger.fine("[SSL] : keystoretype = " + keyStoreType);

        String trustKeyStore = jIniFile.ReadString("SSL", "trustkeystore", "JKS");
        if (trustKeyStore.contains("$")) {
            trustKeyStore = CryptoLogger.getEnvPath(trustKeyStore, config.getConfigFilePath());
        }
        logger.fine("[SSL] : trustkeystore = " + trustKeyStore);

        String trustKeyStorePassword = jIniFile.ReadString("SSL", "trustkeystorepassword", "");
        if (config.getTrustStorePassFromApi() != null) {
            trustKeyStorePassword = config.getTrustStorePassFromApi();
        }

        String trustKeyStoreType = jIniFile.ReadString("SSL", "trustkeystoretype", "JKS");
        logger.fine("[SSL] : trustkeystoretype = " + trustKeyStoreType);

        String includeCipherSuiteFilter = jIniFile.ReadString("SSL", "includeciphersuitefilter", "");
        // Each '*' wildcard becomes the regex fragment \w*, turning the filter into a regular
        // expression. For example, "TLS_*_SM4" becomes "TLS_\w*_SM4".
        includeCipherSuiteFilter = includeCipherSuiteFilter.replaceAll("\\*", "\\\\w*");
        logger.fine("[SSL] : includeciphersuitefilter = " + includeCipherSuiteFilter);

        String excludeCipherSuiteFilter = jIniFile.ReadString("SSL", "excludeciphersuitefilter", "");
        excludeCipherSuiteFilter = excludeCipherSuiteFilter.replaceAll("\\*", "\\\\w*");
        logger.fine("[SSL] : excludeciphersuitefilter = " + excludeCipherSuiteFilter);

        /****************************Device hsm***********************************/
        for (int index = 1; index <= 100; index++) {
            String section = "HSM" + index;
            String ip = jIniFile.ReadString(section, "ip", null);
            String passwd = jIniFile.ReadString(section, "passwd", null);
            // A login password from the API replaces the passwd of every HSM section alike.
            if (config.getLoginPassFromApi() != null) {
                passwd = config.getLoginPassFromApi();
            }

            // Port defaults to 8008, and protocol takes the fixed default below when absent; the
            // protocol is logged in hex.
            int port = jIniFile.ReadInteger(section, "port", 8008);
            int loginProtocol = jIniFile.ReadInteger(section, "protocol", 16777216);
            HSMInfo info = null;
            if (ip != null) {
                String name = "[" + section + "]";
                logger.info(name + " : ip = " + ip);
                logger.info(name + " : port = " + port);
                logger.info(name + " : protocol = " + Integer.toHexString(loginProtocol));
                // The timeouts, pool size and SSL settings read once above are copied into every
                // HSM, so all configured HSMs share one TLS setup.
                info = new HSMInfo(index, ip, port, passwd, connectTimeout, serviceTimeout, heartbeat);
                info.setLoginProtocol(loginProtocol);
                info.setPoolSize(poolSize);

                info.setSsl(ssl);
                info.setJsseProvider(jsseProvider);
                info.setJceProvider(jceProvider);
                info.setKeyManagerType(keyManagerType);
                info.setTrustManagerType(trustManagerType);
                info.setProtocol(protocol);
                info.setKeyStore(keyStore);
                info.setKeyStoreType(keyStoreType);
                info.setKeyStorePassword(keyStorePassword);
                info.setTrustKeyStore(trustKeyStore);
                info.setTrustKeyStoreType(trustKeyStoreType);
                info.setTrustKeyStorePassword(trustKeyStorePassword);
                info.setIncludeCipherSuiteFilter(includeCipherSuiteFilter);
                info.setExcludeCipherSuiteFilter(excludeCipherSuiteFilter);
            }
            // Each entry, or null, is stored at the position equal to its section number. By the
            // List.set contract the list must already hold at least 101 slots, or an
            // IndexOutOfBoundsException is thrown.
            config.getHsmInfoList().set(index, info);
        }
    }
}
