/*
 * Holds the connection settings for one device: address, port and password, timeouts and heartbeat
 * in seconds, socket pool size, and optional SSL and keystore settings. The constructors check the
 * core values before storing any of them, and setIndex ties the numeric index to a generated name.
 * The SSL setters refuse only null. A mutable status field records the run state and uses the
 * DeviceStatus constants. Equality and hashing use only index, ip, port and passwd, so objects
 * that differ only in timeouts, SSL settings or status compare equal.
 */
package com.quatetix.net.bean;

import java.util.Objects;

/**
 * 加密设备信息
 */
public class DeviceInfo {

    /**
     * 设备名字
     */
    private String name;
    /**
     * 设备索引
     */
    private Integer index;
    /**
     * 设备ip地址
     */
    private String ip;
    /**
     * 设备端口
     */
    private Integer port;
    /**
     * 设备口令
     */
    private String passwd;
    /**
     * 建立socket超时间 (s)
     */
    private Integer connectTimeout = 5;
    /**
     * 调用超时时间 (s)
     */
    private Integer serviceTimeout = 5;
    /**
     * 心跳间隔 (s)
     */
    private Integer heartbeat = 10;
    /**
     * socket 连接池初始个数
     */
    private Integer poolSize = 1;
    /**
     * 是否打开ssl
     */
    private boolean ssl = false;
    /**
     * jsse provider
     */
    private String jsseProvider;
    /**
     * jce provider
     */
    private String jceProvider;
    /**
     * key manager type
     */
    private String keyManagerType;
    /**
     * trust manager type
     */
    private String trustManagerType;
    /**
     * 协议
     */
    private String protocol = null;
    /**
     * keyStore location
     */
    private String keyStore = null;
    /**
     * keyStore password
     */
    private String keyStorePassword = null;
    /**
     * keyStore type
     */
    private String keyStoreType = null;
    /**
     * trustKeyStore location
     */
    private String trustKeyStore = null;
    /**
     * trustKeyStore password
     */
    private String trustKeyStorePassword = null;
    /**
     * trustKeyStore type
     */
    private String trustKeyStoreType = null;
    /**
     * This format is -Dhttps.ciphersuites=TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA,SSL_RSA_EXPORT_WITH_RC4_40_MD5,....
     */
    private String includeCipherSuiteFilter = null;
    /**
     * This format is -Dhttps.excludeciphersuites=TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA,SSL_RSA_EXPORT_WITH_RC4_40_MD5,....
     */
    private String excludeCipherSuiteFilter = null;

    /**
     * 设备运行状态, {@link DeviceStatus}
     */
    private int status = 1;


    /**
     * Checks every argument before assigning any field, so a rejected call leaves nothing half
     * set. An ip or passwd that is null, empty or only whitespace is refused. port, connectTimeout
     * and serviceTimeout must each be at least 1, and port has no upper bound. This constructor
     * never sets index or name, so both stay null until setIndex is called.
     */
    public DeviceInfo(String ip, int port, String passwd, int connectTimeout, int serviceTimeout, int heartbeat) {
        if (ip == null || ip.trim().length() == 0)
            throw new IllegalArgumentException("Invalid ip");

        if (port < 1) throw new IllegalArgumentException("port should be more than 0");

        if (passwd == null || passwd.trim().length() == 0)
            throw new IllegalArgumentException("passwd should not be null");

        if (connectTimeout < 1) throw new IllegalArgumentException("connectTimeout should be more than 0");

        if (serviceTimeout < 1) throw new IllegalArgumentException("serviceTimeout should be more than 0");

        // heartbeat must be strictly greater than both timeouts. With connectTimeout 5 and
        // serviceTimeout 5, a heartbeat of 10 passes, while a heartbeat of 5 throws because 5 <=
        // 5.
        if (heartbeat <= connectTimeout || heartbeat <= serviceTimeout) {
            throw new IllegalArgumentException("heartbeat should be more than connectTimeout and serviceTimeout");
        }

        // These assignments replace the field defaults of 5, 5 and 10, so those defaults never
        // take effect for an object built through a constructor.
        this.ip = ip;
        this.port = port;
        this.passwd = passwd;
        this.connectTimeout = connectTimeout;
        this.serviceTimeout = serviceTimeout;
        this.heartbeat = heartbeat;
    }

    public DeviceInfo(int index, String ip, int port, String passwd, int connectTimeout, int serviceTimeout, int heartbeat) {
        // Runs all the checks of the other constructor first, then setIndex, which can still throw
        // for an index outside 1 to 100.
        this(ip, port, passwd, connectTimeout, serviceTimeout, heartbeat);
        setIndex(index);
    }

    public void setIndex(int index) {
        // Only 1 to 100 inclusive is accepted. An index of 0 or 101 throws and leaves name and
        // index unchanged.
        if (index < 1 || index > 100) {
            throw new IllegalArgumentException("index should be 1 - 100, but is " + index);
        }
        // name is derived from index, so index 7 yields "HSM7". This setter always updates the two
        // fields together.
        this.name = "HSM" + index;
        this.index = index;
    }

    public void setPoolSize(int poolSize) {
        // Only negative sizes are rejected. For example, -1 throws, while 0 is stored.
        if (poolSize < 0) {
            throw new IllegalArgumentException("poolSize should be more than -1");
        }
        this.poolSize = poolSize;
    }

    public String getName() {
        return name;
    }

    public Integer getIndex() {
        return index;
    }

    public String getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    public String getPasswd() {
        return passwd;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public Integer getServiceTimeout() {
        return serviceTimeout;
    }

    public Integer getHeartbeat() {
        return heartbeat;
    }

    public Integer getPoolSize() {
        return poolSize;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getJsseProvider() {
        return jsseProvider;
    }

    public void setJsseProvider(String jsseProvider) {
        this.jsseProvider = jsseProvider;
    }

    public String getJceProvider() {
        return jceProvider;
    }

    public void setJceProvider(String jceProvider) {
        this.jceProvider = jceProvider;
    }

    public String getKeyManagerType() {
        return keyManagerType;
    }

    public void setKeyManagerType(String keyManagerType) {
        this.keyManagerType = keyManagerType;
    }

    public String getTrustManagerType() {
        return trustManagerType;
    }

    public void setTrustManagerType(String trustManagerType) {
        this.trustManagerType = trustManagerType;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        // This setter and the other keystore and cipher setters below refuse only null. An empty
        // string is stored as given, and once a value is set there is no way to put the field back
        // to null.
        if (protocol == null) throw new IllegalArgumentException("protocol should be not empty");
        this.protocol = protocol;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        if (keyStore == null) throw new IllegalArgumentException("keyStore should be not empty");
        this.keyStore = keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        if (keyStorePassword == null) throw new IllegalArgumentException("keyStorePassword should be not empty");
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        if (keyStoreType == null) throw new IllegalArgumentException("keyStoreType should be not empty");
        this.keyStoreType = keyStoreType;
    }

    public String getTrustKeyStore() {
        return trustKeyStore;
    }

    public void setTrustKeyStore(String trustKeyStore) {
        if (trustKeyStore == null) throw new IllegalArgumentException("trustKeyStore should be not empty");
        this.trustKeyStore = trustKeyStore;
    }

    public String getTrustKeyStorePassword() {
        return trustKeyStorePassword;
    }

    public void setTrustKeyStorePassword(String trustKeyStorePassword) {
        if (trustKeyStorePassword == null)
            throw new IllegalArgumentException("trustKeyStorePassword should be not empty");
        this.trustKeyStorePassword = trustKeyStorePassword;
    }

    public String getTrustKeyStoreType() {
        return trustKeyStoreType;
    }

    public void setTrustKeyStoreType(String trustKeyStoreType) {
        if (trustKeyStoreType == null) throw new IllegalArgumentException("trustKeyStoreType should be not empty");
        this.trustKeyStoreType = trustKeyStoreType;
    }

    public String getIncludeCipherSuiteFilter() {
        return includeCipherSuiteFilter;
    }

    public void setIncludeCipherSuiteFilter(String includeCipherSuiteFilter) {
        if (includeCipherSuiteFilter == null)
            throw new IllegalArgumentException("includeCipherSuiteFilter should be not empty");
        this.includeCipherSuiteFilter = includeCipherSuiteFilter;
    }

    public String getExcludeCipherSuiteFilter() {
        return excludeCipherSuiteFilter;
    }

    public void setExcludeCipherSuiteFilter(String excludeCipherSuiteFilter) {
        if (excludeCipherSuiteFilter == null)
            throw new IllegalArgumentException("excludeCipherSuiteFilter should be not empty");
        this.excludeCipherSuiteFilter = excludeCipherSuiteFilter;
    }

    /**
     * The field starts at 1, which equals DeviceStatus.STATUS_REOPEN. setStatus stores any int
     * without checking it against the DeviceStatus constants.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because it compares exact classes rather than using instanceof, a subclass instance is
        // never equal to a plain DeviceInfo.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo hsmInfo = (DeviceInfo) o;
        // Only index, ip, port and passwd are compared. Objects built without an index both have a
        // null index, so two of them with the same address and password are equal.
        return Objects.equals(index, hsmInfo.index) &&
                Objects.equals(ip, hsmInfo.ip) &&
                Objects.equals(port, hsmInfo.port) &&
                Objects.equals(passwd, hsmInfo.passwd);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects always get equal hash
        // codes.
        return Objects.hash(index, ip, port, passwd);
    }

    @Override
    public String toString() {
        // Leaves out passwd and every keystore path, password and cipher filter, so logging this
        // string does not print them. status is read through getStatus.
        return "DeviceInfo{" + "name='" + name + '\'' + ", index=" + index + ", ip='" + ip + '\'' + ", port=" + port +
                ", connectTimeout=" + connectTimeout + ", serviceTimeout=" + serviceTimeout + ", heartbeat=" +
                heartbeat + ", poolSize=" + poolSize + ", ssl=" + ssl + ", status=" + getStatus() + '}';
    }

}
