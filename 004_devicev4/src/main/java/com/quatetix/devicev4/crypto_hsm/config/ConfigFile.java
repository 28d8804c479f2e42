/*
 * Holds one process-wide set of settings for talking to HSM servers, read from an INI file: the
 * device kind, up to twenty HSM entries, timeouts, pool size, logging and SSL keystore options.
 * loadConfig(String) reads every key straight from the file through getValue. It rebuilds the
 * logger first, loads the HSM settings only for the CMD device, and then starts a daemon watchdog
 * that polls the file and feeds log-level and HSM-list edits into the running HSMPool.
 * loadConfig(InputStream) reads the same sections once through JIniFile and starts no watchdog.
 * Callers are expected to get the singleton through getInstance and load it before reading any
 * getter.
 */
package com.quatetix.devicev4.crypto_hsm.config;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.HSMPool;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.HSMSession;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.HSMSocket;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.HSMInfo;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.log.LogFormatter;
import com.quatetix.devicev4.util.JIniFile;
import com.quatetix.devicev4.util.JarUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class ConfigFile
{
  /**
   * Shared logger whose handlers both loaders strip and rebuild, so log output from every class
   * using CryptoLogger.logger follows the last loaded configuration.
   */
  private Logger logger = CryptoLogger.logger;
  /**
   * Static and only ever set to true in this class, so once a watchdog thread is looping, every
   * later watchdog's run returns at once, even after releaseInstance.
   */
  private static boolean watchFlag = false;

  /**
   * Set at the start of loadConfig(String); loadHSMConfig, getHsmInfo and doOnChanges read the
   * file again through this path.
   */
  private String configPath = null;
  /**
   * Filled in index order from sections HSM1..HSM20 that have an ip. Loaders append to whatever is
   * already here, and the watchdog adds and removes entries at runtime.
   */
  private ArrayList<HSMInfo> server = new ArrayList();
  /**
   * 1 stands for CMD, 2 for LIB and 0 for SOF, matching the mapping in both loaders; the initial 1
   * is the CMD default.
   */
  private int deviceType = 1;

  private int iLogLevel = 1;
  private int connectTimeout = 0;
  private int serviceTimeout = 0;

  private int poolsize = 0;

  /**
   * Neither loader reads this from the INI file, so it changes only through setCardType.
   */
  private int cardType = 1;

  private String swLibFile = null;
  private String jniLibFile = null;

  private boolean ssl = false;

  private boolean sslLog = false;
  private String protocol = null;
  private String keyStore = null;
  private String keyStorePassword = null;
  private String keyStoreType = null;
  private String trustKeyStore = null;
  private String trustKeyStorePassword = null;
  private String trustKeyStoreType = null;
  private String includeCipherSuiteFilter = null;
  private String excludeCipherSuiteFilter = null;

  /**
   * Lazily created singleton; releaseInstance clears it so the next getInstance builds a fresh,
   * unloaded object.
   */
  private static ConfigFile configFile = null;

  private ConfigFile() {
  }

  /**
   * Synchronized so that two first callers cannot each create an instance.
   */
  public static synchronized ConfigFile getInstance()
  {
    if (configFile == null) {
      configFile = new ConfigFile();
    }

    return configFile;
  }

  /**
   * Only drops the static reference; a running watchdog thread still holds the old instance
   * through its inner-class link and keeps acting on it.
   */
  public static void releaseInstance() {
    configFile = null;
  }

  public int getDeviceType() {
    return this.deviceType;
  }

  /**
   * Returns the live list itself, so callers see entries the watchdog adds or removes later.
   */
  public List<HSMInfo> getServer() {
    return this.server;
  }

  public int getiLogLevel()
  {
    return this.iLogLevel;
  }

  public int getConnectTimeout() {
    return this.connectTimeout;
  }

  public int getServiceTimeout() {
    return this.serviceTimeout;
  }

  public int getPoolsize() {
    return this.poolsize;
  }

  public int getCardType() {
    return this.cardType;
  }

  public void setCardType(int cardType) {
    this.cardType = cardType;
  }

  public String getSwLibFile() {
    return this.swLibFile;
  }

  public void setSwLibFile(String swLibFile) {
    this.swLibFile = swLibFile;
  }

  public String getJniLibFile() {
    return this.jniLibFile;
  }

  public void setJniLibFile(String jniLibFile) {
    this.jniLibFile = jniLibFile;
  }

  public boolean isSsl() {
    return this.ssl;
  }
  public void setSsl(boolean ssl) {
    this.ssl = ssl;
  }

  public boolean isSslLog() {
    return this.sslLog;
  }
  public void setSslLog(boolean sslLog) {
    this.sslLog = sslLog;
  }

  public String getProtocol() {
    return this.protocol;
  }
  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getKeyStore() {
    return this.keyStore;
  }
  public void setKeyStore(String keyStore) {
    this.keyStore = keyStore;
  }

  public String getKeyStorePassword() {
    return this.keyStorePassword;
  }
  public void setKeyStorePassword(String keyStorePassword) {
    this.keyStorePassword = keyStorePassword;
  }

  public String getKeyStoreType() {
    return this.keyStoreType;
  }
  public void setKeyStoreType(String keyStoreType) {
    this.keyStoreType = keyStoreType;
  }

  public String getTrustKeyStore() {
    return this.trustKeyStore;
  }

  public void setTrustKeyStore(String trustKeyStore) {
    this.trustKeyStore = trustKeyStore;
  }

  public String getTrustKeyStorePassword() {
    return this.trustKeyStorePassword;
  }
  public void setTrustKeyStorePassword(String trustKeyStorePassword) {
    this.trustKeyStorePassword = trustKeyStorePassword;
  }

  public String getTrustKeyStoreType() {
    return this.trustKeyStoreType;
  }
  public void setTrustKeyStoreType(String trustKeyStoreType) {
    this.trustKeyStoreType = trustKeyStoreType;
  }

  public String getIncludeCipherSuiteFilter() {
    return this.includeCipherSuiteFilter;
  }
  public void setIncludeCipherSuiteFilter(String includeCipherSuiteFilter) {
    this.includeCipherSuiteFilter = includeCipherSuiteFilter;
  }

  public String getExcludeCipherSuiteFilter() {
    return this.excludeCipherSuiteFilter;
  }
  public void setExcludeCipherSuiteFilter(String excludeCipherSuiteFilter) {
    this.excludeCipherSuiteFilter = excludeCipherSuiteFilter;
  }

  /**
   * Tries swsds.ini next to the path JarUtil reports for JarUtil's jar, then ./swsds.ini. The
   * second path is returned even when that file is missing, so callers may get a path that does
   * not exist.
   */
  public static String findCoinfigFilePath()
  {
    String path = null;

    JarUtil util = new JarUtil(JarUtil.class);
    path = util.getJarPath() + File.separatorChar + "swsds.ini";
    if (new File(path).exists()) {
      return path;
    }

    path = "." + File.separatorChar + "swsds.ini";
    if (new File(path).exists()) {
      return path;
    }

    return path;
  }

  public void loadConfig(String filePath) throws ConfigFileException
  {
    // Must be assigned before loadHSMConfig runs, because that method and getHsmInfo read the file
    // through this field rather than through the parameter.
    this.configPath = filePath;

    // The logger is rebuilt before anything else, so the device and HSM messages below go to the
    // configured log file.
    initLogger(filePath);

    // A missing or blank device key falls back to CMD; any other unknown word, such as "ABC",
    // throws ConfigFileException.
    String value = getValue(filePath, "Device", "device");

    if ((value == null) || (value.trim().length() == 0)) {
      value = "CMD";
      this.logger.severe("Get <device> value error,use DEFAULT_DEV_NAME:CMD");
    }

    if ("CMD".equalsIgnoreCase(value)) {
      this.deviceType = 1;
    } else if ("LIB".equalsIgnoreCase(value)) {
      this.deviceType = 2;
    } else if ("SOF".equalsIgnoreCase(value)) {
      this.deviceType = 0;
    } else {
      this.logger.severe("[Device] : device = " + value + " not support");
      throw new ConfigFileException("[Device] : device = " + value + " not support");
    }

    this.logger.info("[Device] : device = " + value);

    // Only CMD (1) loads timeouts, HSM entries, pool size and SSL settings; LIB and SOF leave
    // those fields at their initial values.
    switch (this.deviceType)
    {
    case 1:
      loadHSMConfig();
    }

    try
    {
      // The watchdog constructor records the file's current timestamp and checks once, so no
      // reload happens until the file is modified later. Any failure starting the thread is
      // printed and not rethrown.
      MyFileWatchDog rt = new MyFileWatchDog(filePath);
      Thread t1 = new Thread(rt);
      t1.setDaemon(true);
      t1.setName("MyFileWatchDog");
      t1.start();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads HSM entries, timeouts, pool size and SSL options. A missing number uses its default, but
   * a present and non-numeric one throws; "connect=" yields an empty string, not null, so it also
   * throws.
   */
  private void loadHSMConfig() throws ConfigFileException
  {
    this.logger.info("-> ConfigFile.loadHSMConfig()...");

    // Slots are probed one by one, so gaps are allowed: HSM1 and HSM3 load even without HSM2. A
    // bad port in any slot aborts the whole load.
    for (int i = 1; i <= 20; i++) {
      HSMInfo info = getHsmInfo(i);
      if (info != null) {
        this.server.add(info);
      }
    }

    String value = getValue(this.configPath, "Timeout", "connect");
    if (value == null) {
      this.connectTimeout = 10;
      this.logger.severe("Get <connect> value error,use DEFAULT_CONNECT_TIMEOUT:10");
    }
    else {
      try
      {
        this.connectTimeout = Integer.parseInt(value);
      } catch (Exception e) {
        this.logger.severe("[Timeout] : <connect> isn't number");
        throw new ConfigFileException("[Timeout] : <connect> isn't number");
      }
    }
    this.logger.fine("[Timeout] : connect = " + this.connectTimeout);

    value = getValue(this.configPath, "Timeout", "service");
    if (value == null) {
      this.serviceTimeout = 30;
      this.logger.severe("Get <service> value error,use DEFAULT_SERVICE_TIMEOUT:30");
    }
    else {
      try
      {
        this.serviceTimeout = Integer.parseInt(value);
      } catch (Exception e) {
        this.logger.severe("[Timeout] : <service> isn't number");
        throw new ConfigFileException("[Timeout] : <service> isn't number");
      }
    }
    this.logger.fine("[Timeout] : service = " + this.serviceTimeout);

    value = getValue(this.configPath, "ConnectionPool", "poolsize");
    if (value == null) {
      this.poolsize = 10;
      this.logger.severe("Get <poolsize> value error,use DEFAULT_CONNECT_POOLSIZE:10");
    }
    else {
      try
      {
        this.poolsize = Integer.parseInt(value);
      } catch (Exception e) {
        this.logger.severe("[ConnectionPool] : poolsize isn't number");
        throw new ConfigFileException("[ConnectionPool] : poolsize isn't number");
      }
    }
    this.logger.fine("[ConnectionPool] : poolsize = " + this.poolsize);

    // The four words yes, on, true and 1 mean true in any case; anything else, for example "Y" or
    // "enabled", gives false.
    value = getValue(this.configPath, "SSL", "ssl");
    if ((value == null) || (value.trim().length() == 0)) {
      value = "false";
    }
    try
    {
      if ((value.equalsIgnoreCase("yes")) || 
        (value.equalsIgnoreCase("on")) || 
        (value.equalsIgnoreCase("true")) || 
        (value.equalsIgnoreCase("1")))
      {
        this.ssl = true;
      }
      else
        this.ssl = false; 
    }
    catch (Exception e) {
      this.logger.severe("[SSL] : ssl isn't boolean");
      throw new ConfigFileException("[SSL] : ssl isn't boolean");
    }
    this.logger.fine("[SSL] : ssl = " + this.ssl);

    // SSL sub-keys are read only when ssl is on, so with SSL off the protocol, keystore and filter
    // fields stay null.
    if (this.ssl) {
      value = getValue(this.configPath, "SSL", "ssllog");
      if ((value == null) || (value.trim().length() == 0)) {
        value = "false";
      }
      try
      {
        if ((value.equalsIgnoreCase("yes")) || 
          (value.equalsIgnoreCase("on")) || 
          (value.equalsIgnoreCase("true")) || 
          (value.equalsIgnoreCase("1")))
        {
          this.sslLog = true;
        }
        else
          this.sslLog = false; 
      }
      catch (Exception e) {
        this.sslLog = false;
        this.logger.severe("[SSL] : sslLog isn't boolean,,use DEFAULT_SSL_LOG:false");
      }
      this.logger.fine("[SSL] : ssllog = " + this.sslLog);
      if (this.sslLog) {
        // Sets a JVM-wide system property, so the SSL debug tracing it requests is not limited to
        // this library's connections.
        System.setProperty("javax.net.debug", "ssl,handshake,trustmanager");
      }

      value = getValue(this.configPath, "SSL", "protocol");
      if ((value == null) || (value.trim().length() == 0)) {
        value = "TLSV1.2";
      }
      this.protocol = value;
      this.logger.fine("[SSL] : protocol = " + this.protocol);

      value = getValue(this.configPath, "SSL", "keystore");
      if ((value == null) || (value.trim().length() == 0)) {
        value = "";
      }
      // A value containing "$" is rewritten by CryptoLogger.getEnvPath relative to the config
      // file; any other value, including the empty default, is kept as written.
      if (value.contains("$")) {
        value = CryptoLogger.getEnvPath(value, this.configPath);
        this.keyStore = value;
      } else {
        this.keyStore = value;
      }
      this.logger.fine("[SSL] : keystore = " + this.keyStore);

      value = getValue(this.configPath, "SSL", "keystorepassword");
      if ((value == null) || (value.trim().length() == 0)) {
        value = "";
      }
      this.keyStorePassword = value;

      value = getValue(this.configPath, "SSL", "keystoretype");
      if ((value == null) || (value.trim().length() == 0)) {
        value = "JKS";
      }
      this.keyStoreType = value;
      this.logger.fine("[SSL] : keystoretype = " + this.keyStoreType);

      value = getValue(this.configPath, "SSL", "trustkeystore");
      if ((value == null) || (value.trim().length() == 0)) {
        value = "";
      }
      if (value.contains("$")) {
        value = CryptoLogger.getEnvPath(value, this.configPath);
        this.trustKeyStore = value;
      } else {
        this.trustKeyStore = value;
      }
      this.logger.fine("[SSL] : trustkeystore = " + this.trustKeyStore);

      value = getValue(this.configPath, "SSL", "trustkeystorepassword");
      if ((value == null) || (value.trim().length() == 0)) {
        value = "";
      }
      this.trustKeyStorePassword = value;

      value = getValue(this.configPath, "SSL", "trustkeystoretype");
      if ((value == null) || (value.trim().length() == 0)) {
        value = "JKS";
      }
      this.trustKeyStoreType = value;
      this.logger.fine("[SSL] : trustkeystoretype = " + this.trustKeyStoreType);

      // "*" wildcards in the filters become regex "\w*"
      value = getValue(this.configPath, "SSL", "includeciphersuitefilter");
      if ((value == null) || (value.trim().length() == 0)) {
        value = "";
      }
      this.includeCipherSuiteFilter = value;
      // For example, "TLS_ECDHE_*_GCM_*" becomes "TLS_ECDHE_\w*_GCM_\w*"; other regex characters
      // in the filter are passed through unchanged.
      this.includeCipherSuiteFilter = this.includeCipherSuiteFilter.replaceAll("\\*", "\\\\w*");
      this.logger.fine("[SSL] : includeciphersuitefilter = " + this.includeCipherSuiteFilter);

      value = getValue(this.configPath, "SSL", "excludeciphersuitefilter");
      if ((value == null) || (value.trim().length() == 0)) {
        value = "";
      }
      this.excludeCipherSuiteFilter = value;
      this.excludeCipherSuiteFilter = this.excludeCipherSuiteFilter.replaceAll("\\*", "\\\\w*");
      this.logger.fine("[SSL] : excludeciphersuitefilter = " + this.excludeCipherSuiteFilter);
    }

    this.logger.info("-> ConfigFile.loadHSMConfig() end");
  }

  /**
   * Reads the whole INI stream once through JIniFile, with defaults passed into each read. Unlike
   * the path variant, it loads HSM and timeout settings for every device type, requires an
   * absolute log path, defaults the log count to 3 and starts no watchdog.
   */
  public void loadConfig(InputStream iniInputStream) throws ConfigFileException {
    this.logger.info("-> ConfigFile.loadHSMConfig(iniInputStream)...");

    JIniFile jIniFile = new JIniFile(iniInputStream);

    String iniDevice = jIniFile.ReadString("Device", "device", null);
    if ((iniDevice == null) || (iniDevice.trim().length() == 0)) {
      iniDevice = "CMD";
      this.logger.severe("Get <device> value error,use DEFAULT_DEV_NAME:CMD");
    }
    if ("CMD".equalsIgnoreCase(iniDevice)) {
      this.deviceType = 1;
    } else if ("LIB".equalsIgnoreCase(iniDevice)) {
      this.deviceType = 2;
    } else if ("SOF".equalsIgnoreCase(iniDevice)) {
      this.deviceType = 0;
    } else {
      this.logger.severe("[Device] : device = " + iniDevice + " not support");
      throw new ConfigFileException("[Device] : device = " + iniDevice + " not support");
    }
    this.logger.info("[Device] : device = " + iniDevice);

    // The old FileHandler is closed so its log file is released before a new handler opens. Every
    // handler is removed and parent handlers are turned off, so records are written only by the
    // two handlers added below.
    Handler[] handlers = this.logger.getHandlers();
    for (Handler handler : handlers) {
      if ((handler instanceof FileHandler)) {
        handler.close();
      }
      this.logger.removeHandler(handler);
    }
    this.logger.setUseParentHandlers(false);

    String logPath = jIniFile.ReadString("ErrorLog", "logfile", null);
    // The log path is checked as given here; "$" or relative paths are not resolved as they are in
    // initLogger, so they fail this check.
    if (!CryptoLogger.isFullPath(logPath)) {
      throw new ConfigFileException("The log file should be FullPath.");
    }

    int iniLevel = jIniFile.ReadInteger("ErrorLog", "level", 1);
    this.iLogLevel = iniLevel;

    int iLogSize = jIniFile.ReadInteger("ErrorLog", "maxsize", 100);
    int iLogCount = jIniFile.ReadInteger("ErrorLog", "count", 3);

    ConsoleHandler consoleHandler = new ConsoleHandler();
    consoleHandler.setLevel(CryptoLogger.toLevel(this.iLogLevel));
    consoleHandler.setFormatter(new LogFormatter());
    this.logger.addHandler(consoleHandler);

    File logFile = new File(logPath);
    File logParentFile = logFile.getParentFile();
    // Creates the missing parent directories before FileHandler tries to open the file inside
    // them.
    if ((logParentFile.isFile()) || (!logParentFile.exists())) {
      logParentFile.mkdirs();
    }

    FileHandler fileHandler = null;
    try {
      // The size is taken in megabytes, so the default 100 gives a 104857600-byte limit per file,
      // rotated over iLogCount files in append mode. If FileHandler fails, logging continues on
      // the console only.
      fileHandler = new FileHandler(logPath, iLogSize * 1024 * 1024, iLogCount, true);
    } catch (Exception e) {
      this.logger.severe("FileHandler error.");
      e.printStackTrace();
    }
    if (fileHandler != null) {
      fileHandler.setLevel(CryptoLogger.toLevel(this.iLogLevel));
      fileHandler.setFormatter(new LogFormatter());
      this.logger.addHandler(fileHandler);
    }

    this.logger.setLevel(CryptoLogger.toLevel(this.iLogLevel));

    this.logger.fine("[ErrorLog] : log = " + logPath);
    this.logger.fine("[ErrorLog] : level = " + CryptoLogger.toLevel(this.iLogLevel));

    this.logger.info("-> ConfigFile.initLogger() end");

    // Unlike getHsmInfo, a slot needs only an ip here; a missing port becomes 8008, and the
    // password may be null.
    for (int i = 1; i <= 20; i++) {
      String ip = jIniFile.ReadString("HSM" + i, "ip", null);
      int port = jIniFile.ReadInteger("HSM" + i, "port", 8008);
      String passwd = jIniFile.ReadString("HSM" + i, "passwd", null);
      if (ip != null)
      {
        HSMInfo info = new HSMInfo("HSM" + i, ip, port, passwd);
        this.server.add(info);
      }
    }

    this.connectTimeout = jIniFile.ReadInteger("Timeout", "connect", 10);
    this.logger.fine("[Timeout] : connect = " + this.connectTimeout);

    this.serviceTimeout = jIniFile.ReadInteger("Timeout", "service", 30);
    this.logger.fine("[Timeout] : service = " + this.serviceTimeout);

    this.poolsize = jIniFile.ReadInteger("ConnectionPool", "poolsize", 10);
    this.logger.fine("[ConnectionPool] : poolsize = " + this.poolsize);

    // Uses the same word list as the path variant; the default "false" means an absent key turns
    // SSL off.
    String inissl = jIniFile.ReadString("SSL", "ssl", "false");
    try
    {
      if ((inissl.equalsIgnoreCase("yes")) || 
        (inissl.equalsIgnoreCase("on")) || 
        (inissl.equalsIgnoreCase("true")) || 
        (inissl.equalsIgnoreCase("1")))
      {
        this.ssl = true;
      }
      else
        this.ssl = false; 
    }
    catch (Exception e) {
      this.logger.severe("[SSL] : ssl isn't boolean");
      throw new ConfigFileException("[SSL] : ssl isn't boolean");
    }
    this.logger.fine("[SSL] : ssl = " + this.ssl);

    if (this.ssl) {
      String iniSSLLog = jIniFile.ReadString("SSL", "ssllog", "false");
      try
      {
        if ((iniSSLLog.equalsIgnoreCase("yes")) || 
          (iniSSLLog.equalsIgnoreCase("on")) || 
          (iniSSLLog.equalsIgnoreCase("true")) || 
          (iniSSLLog.equalsIgnoreCase("1")))
        {
          this.sslLog = true;
        }
        else
          this.sslLog = false; 
      }
      catch (Exception e) {
        this.sslLog = false;
        this.logger.severe("[SSL] : sslLog isn't boolean,,use DEFAULT_SSL_LOG:false");
      }
      this.logger.fine("[SSL] : ssllog = " + this.sslLog);
      if (this.sslLog) {
        System.setProperty("javax.net.debug", "ssl,handshake,trustmanager");
      }
      this.protocol = jIniFile.ReadString("SSL", "protocol", "TLSV1.2");
      this.logger.fine("[SSL] : protocol = " + this.protocol);
      // Keystore paths are stored exactly as read, with no "$" expansion.
      this.keyStore = jIniFile.ReadString("SSL", "keystore", "");
      this.logger.fine("[SSL] : keystore = " + this.keyStore);
      this.keyStorePassword = jIniFile.ReadString("SSL", "keystorepassword", "");
      this.keyStoreType = jIniFile.ReadString("SSL", "keystoretype", "JKS");
      this.logger.fine("[SSL] : keystoretype = " + this.keyStoreType);
      this.trustKeyStore = jIniFile.ReadString("SSL", "trustkeystore", "");
      this.logger.fine("[SSL] : trustkeystore = " + this.trustKeyStore);
      this.trustKeyStorePassword = jIniFile.ReadString("SSL", "trustkeystorepassword", "");
      this.trustKeyStoreType = jIniFile.ReadString("SSL", "trustkeystoretype", "JKS");
      this.logger.fine("[SSL] : trustkeystoretype = " + this.trustKeyStoreType);
      this.includeCipherSuiteFilter = jIniFile.ReadString("SSL", "includeciphersuitefilter", "");
      this.includeCipherSuiteFilter = this.includeCipherSuiteFilter.replaceAll("\\*", "\\\\w*");
      this.logger.fine("[SSL] : includeciphersuitefilter = " + this.includeCipherSuiteFilter);
      this.excludeCipherSuiteFilter = jIniFile.ReadString("SSL", "excludeciphersuitefilter", "");
      this.excludeCipherSuiteFilter = this.excludeCipherSuiteFilter.replaceAll("\\*", "\\\\w*");
      this.logger.fine("[SSL] : excludeciphersuitefilter = " + this.excludeCipherSuiteFilter);
    }

    this.logger.info("-> ConfigFile.loadHSMConfig(iniInputStream) end");
  }

  // Simple ini lookup: finds the [item] section, then the first line whose name before "=" equals key
  private String getValue(String filePath, String item, String key)
  {
    String str = null;
    item = "[" + item + "]";
    try {
      // The file is opened again for every lookup, so one load reads it once per key, and the
      // watchdog sees the current contents.
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));

      String line = null;
      boolean findItem = false;
      while ((line = br.readLine()) != null) {
        // Blank lines and lines whose first character is '#' are skipped; a '#' after leading
        // spaces is not treated as a comment.
        if ((line.trim().equals("")) || (line.charAt(0) == '#')) {
          continue;
        }
        String tmpLine = line.toLowerCase();
        // Matching is by substring and ignores case, so "[hsm1]" matches a "[HSM1]" header but not
        // "[HSM10]", where the closing bracket differs.
        if (tmpLine.contains(item.toLowerCase()))
        {
          findItem = true;
        }
        else if ((findItem) && (tmpLine.contains("=")) && (tmpLine.substring(0, tmpLine.indexOf("=")).trim().equals(key.toLowerCase())))
        {
          str = line.substring(line.indexOf("=") + 1);
          str = str.trim();
          break;
        }
        else if ((findItem) && (tmpLine.contains("["))) {
          break;
        }
      }

      br.close();
      return str;
    } catch (FileNotFoundException e) {
      return null;
    } catch (IOException e) {
    }
    return null;
  }

  /**
   * Builds the console and rotating file handlers from [ErrorLog] in the file. Bad numbers fall
   * back to defaults with a printed stack trace instead of failing the load.
   */
  private void initLogger(String filePath)
  {
    // Logged before the handler swap, so it goes to whatever handlers the logger had before.
    this.logger.info("-> ConfigFile.initLogger()...");

    Handler[] handlers = this.logger.getHandlers();
    for (Handler handler : handlers) {
      if ((handler instanceof FileHandler)) {
        handler.close();
      }
      this.logger.removeHandler(handler);
    }
    this.logger.setUseParentHandlers(false);

    String logLevel = getValue(filePath, "ErrorLog", "level");
    int iLogLevel = 0;
    if (logLevel == null) {
      iLogLevel = 1;
    } else {
      try {
        iLogLevel = Integer.parseInt(logLevel);
      } catch (Exception e) {
        e.printStackTrace();
        iLogLevel = 1;
      }
    }
    // Stored on the instance so doOnChanges can later compare the file's level against it.
    this.iLogLevel = iLogLevel;

    String logsize = getValue(filePath, "ErrorLog", "maxsize");
    int iLogSize = 0;
    if (logsize == null) {
      iLogSize = 100;
    } else {
      try {
        iLogSize = Integer.parseInt(logsize);
      } catch (Exception e) {
        e.printStackTrace();
        iLogSize = 100;
      }
    }

    // Defaults to 10 rotated files here, while the stream loader defaults to 3.
    String logcount = getValue(filePath, "ErrorLog", "count");
    int iLogCount = 0;
    if (logcount == null) {
      iLogCount = 10;
    } else {
      try {
        iLogCount = Integer.parseInt(logcount);
      } catch (Exception e) {
        e.printStackTrace();
        iLogCount = 10;
      }
    }

    ConsoleHandler consoleHandler = new ConsoleHandler();
    consoleHandler.setLevel(CryptoLogger.toLevel(iLogLevel));
    consoleHandler.setFormatter(new LogFormatter());
    this.logger.addHandler(consoleHandler);

    // Without a logfile key, the log goes to ConfigConst.DEFAULT_LOG_PATH appended to the config
    // file's parent path.
    String logPath = getValue(filePath, "ErrorLog", "logfile");
    if (logPath == null) {
      logPath = CryptoLogger.getParentPath(filePath) + ConfigConst.DEFAULT_LOG_PATH;
    }

    // A relative path containing "$" is expanded through getEnvPath; any other relative path is
    // joined to the config file's directory, so "logs/sds.log" is placed beside swsds.ini.
    if (!CryptoLogger.isFullPath(logPath)) {
      if (logPath.contains("$"))
        logPath = CryptoLogger.getEnvPath(logPath, filePath);
      else {
        logPath = CryptoLogger.getParentPath(filePath) + File.separatorChar + logPath;
      }
    }

    File logFile = new File(logPath);
    File logParentFile = logFile.getParentFile();
    if ((logParentFile.isFile()) || (!logParentFile.exists())) {
      logParentFile.mkdirs();
    }

    FileHandler fileHandler = null;
    try {
      // The megabyte count times 1048576 is computed in int, so a maxsize of 2048 or more wraps to
      // a negative limit. FileHandler rejects a negative limit, and the catch below handles it.
      fileHandler = new FileHandler(logPath, iLogSize * 1024 * 1024, iLogCount, true);
    } catch (Exception e) {
      this.logger.severe("swsds.ini path is " + filePath);
      e.printStackTrace();
      // Returning here leaves the console handler in place and skips the logger's setLevel, so the
      // logger keeps its previous level.
      return;
    }
    fileHandler.setLevel(CryptoLogger.toLevel(iLogLevel));
    fileHandler.setFormatter(new LogFormatter());
    this.logger.addHandler(fileHandler);

    this.logger.setLevel(CryptoLogger.toLevel(iLogLevel));

    this.logger.fine("Configfile(swsds.ini) path = " + filePath);
    this.logger.fine("[ErrorLog] : log = " + logPath);
    this.logger.fine("[ErrorLog] : level = " + CryptoLogger.toLevel(iLogLevel));

    this.logger.info("-> ConfigFile.initLogger() end");
  }

  /**
   * Returns null when the section has no ip, which callers read as an empty slot. A missing port
   * defaults to 8008, while a non-numeric port throws.
   */
  private HSMInfo getHsmInfo(int index) throws ConfigFileException {
    String item = "HSM" + index;
    String ip = getValue(this.configPath, item, "ip");
    if (ip == null) {
      return null;
    }
    this.logger.fine("[" + item + "] : ip = " + ip);

    String passwd = getValue(this.configPath, item, "passwd");

    int port = 8008;

    String value = getValue(this.configPath, item, "port");
    if (value == null) {
      this.logger.severe(new StringBuilder().append("[").append(item).append("] :Get <port> value error,use DEFAULT_CONN_PORT:")
        .append(8008).toString());
    } else {
      try
      {
        port = Integer.parseInt(value);
      } catch (Exception e) {
        this.logger.severe("[" + item + "] : port isn't number");
        throw new ConfigFileException("[" + item + "] : port isn't number");
      }
    }
    this.logger.fine("[" + item + "] : port = " + port);

    HSMInfo info = new HSMInfo(item, ip, port, passwd);
    this.logger.info("[" + item + "] : load success,continue.");
    return info;
  }

  /**
   * Runs on the watchdog thread after the file changes and reconciles the live state with the
   * file. It updates handler levels and adds new HSMs to the pool or marks removed ones for
   * deletion, touching server and iLogLevel that the loading thread also set.
   */
  private void doOnChanges()
  {
    String logLevel = getValue(this.configPath, "ErrorLog", "level");
    int iLogLevel = 0;
    if (logLevel == null) {
      iLogLevel = 1;
    } else {
      try {
        iLogLevel = Integer.parseInt(logLevel);
      } catch (Exception e) {
        this.logger.severe("logLevel is not digit.");
        iLogLevel = 1;
      }
    }
    // Only the handlers' levels change; the logger's own level, set at load time, is left as it
    // was.
    if (this.iLogLevel != iLogLevel) {
      this.iLogLevel = iLogLevel;
      Handler[] handlers = this.logger.getHandlers();
      for (Handler handler : handlers) {
        handler.setLevel(CryptoLogger.toLevel(this.iLogLevel));
        this.logger.info("change logLevel to:" + this.iLogLevel);
      }
    }
    ArrayList<HSMInfo> newServerList = new ArrayList();
    // Rebuilt from scratch so it can be compared with the current list; a slot whose port is bad
    // is skipped instead of stopping the reload.
    for (int i = 1; i <= 20; i++) {
      HSMInfo info = null;
      try {
        info = getHsmInfo(i);
      } catch (ConfigFileException e) {
        e.printStackTrace();
        continue;
      }
      if (info != null) {
        newServerList.add(info);
      }
    }

    int oldCount = this.server.size();
    int newCount = newServerList.size();
    // Work happens only when the number of entries changes; editing an entry's ip or port while
    // keeping the count leaves server and the pool untouched.
    if (oldCount != newCount)
    {
      if (oldCount < newCount) {
        // New entries are recognized by ip, so an entry whose ip is already listed is skipped even
        // if its section name differs.
        for (int i = 0; i < newCount; i++) {
          HSMInfo info = newServerList.get(i);
          if (alreadyExist(info)) {
            this.logger.fine(info.getIp() + " alreay in list");
          } else {
            this.server.add(info);
            HSMPool pool = HSMPool.getPool();
            if (pool == null) {
              this.logger.severe("HSM pool is not initialized");
              return;
            }
            this.logger.fine(info.getIp() + " add to list");
            // oldCount is the index the entry just took in server. With two existing entries and
            // HSM3 added, the call gets i=2 and oldCount=2, and the next addition would get 3.
            pool.addHsm(configFile, i, oldCount);
            oldCount++;
          }
        }
      }
      else
      {
        // Removed entries are found by section name, not by ip, so renumbering sections counts as
        // removing the old names.
        ArrayList<HSMInfo> delList = getDelHsm(this.server, newServerList);

        // Mark every socket of a removed HSM for deletion in all sessions
        HSMPool pool = HSMPool.getPool();
        List allSessions = pool.getAllSessions();
        for (HSMInfo hsmInfo : delList) {
          String delIP = hsmInfo.getIp();
          for (int x = 0; x < allSessions.size(); x++) {
            HSMSession session = (HSMSession)allSessions.get(x);
            int size = session.getSize();
            // Calls getEverySocket once per slot reported by getSize, and marks each socket whose
            // ip matches the removed HSM through changeDelState with that socket's own index in
            // the session.
            for (int y = 0; y < size; y++) {
              HSMSocket hsmSocket = session.getEverySocket();
              if ((hsmSocket != null) && (hsmSocket.getIp().equals(delIP))) {
                int index = hsmSocket.getIndexOfSession();
                session.changeDelState(index);
              }
            }
          }
          // The entry leaves server only after its sockets in every session have been marked.
          this.server.remove(hsmInfo);
        }
      }
    }
  }

  /**
   * Returns the old entries whose name has no match in the new list; old [HSM1, HSM2, HSM3]
   * against new [HSM1, HSM3] gives [HSM2].
   */
  private ArrayList<HSMInfo> getDelHsm(ArrayList<HSMInfo> oldList, ArrayList<HSMInfo> newList)
  {
    ArrayList delList = new ArrayList();
    for (HSMInfo oldInfo : oldList) {
      int flag = 0;
      for (HSMInfo newInfo : newList) {
        if (oldInfo.getName().equals(newInfo.getName()))
          flag = 1;
      }
      if (flag == 0)
        delList.add(oldInfo);
    }
    return delList;
  }

  /**
   * Compares by ip only, against the current server list.
   */
  private boolean alreadyExist(HSMInfo info) {
    for (HSMInfo tmp : this.server) {
      if (tmp.getIp().equals(info.getIp())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Polls one file's modification time in a loop and calls doOnChanges on the outer instance when
   * the file gets newer. The loop ends only through its interrupted flag.
   */
  private class MyFileWatchDog
    implements Runnable
  {
    /**
     * 300000 milliseconds, so edits are picked up within about five minutes.
     */
    public static final long DEFAULT_DELAY = 300000L;
    protected String filename;
    protected long delay = 300000L;

    File file = null;
    long lastModif = 0L;
    boolean warnedAlready = false;
    boolean interrupted = false;

    protected MyFileWatchDog(String filename) {
      this.filename = filename;
      this.file = new File(filename);

      // The baseline is taken before the first check, so that check finds nothing newer and does
      // not reload at startup.
      this.lastModif = this.file.lastModified();
      checkAndConfigure();
    }

    protected void doOnChange() {
      ConfigFile.this.doOnChanges();
    }

    public void setDelay(long delay)
    {
      this.delay = delay;
    }

    /**
     * Sets interrupted when a SecurityException blocks the existence check, which ends the run
     * loop after the current pass.
     */
    protected void checkAndConfigure()
    {
      boolean fileExists;
      try
      {
        fileExists = this.file.exists();
      } catch (SecurityException e) {
        ConfigFile.this.logger.severe("Was not allowed to read check file existance, file:[" + this.filename + "].");
        this.interrupted = true;
        return;
      }
      if (fileExists) {
        long l = this.file.lastModified();
        // Only a strictly newer timestamp counts. Rewriting the file with the same or an older
        // time, such as a restored backup, triggers nothing.
        if (l > this.lastModif) {
          this.lastModif = l;
          doOnChange();
          this.warnedAlready = false;
        }
      } else if (!this.warnedAlready) {
        ConfigFile.this.logger.info("[" + this.filename + "] does not exist.");
        this.warnedAlready = true;
      }
    }

    @Override
    public void run()
    {
      // The first watchdog to reach this check loops; later ones return at once because watchFlag
      // is never cleared.
      if (ConfigFile.watchFlag) {
        return;
      }
      ConfigFile.watchFlag = true;
      while (!this.interrupted)
      {
        try
        {
          // An interrupt only cuts the current sleep short; the loop continues, since only the
          // interrupted field stops it, and a setDelay value applies from the next sleep.
          Thread.sleep(this.delay);
        }
        catch (InterruptedException e)
        {
        }
        checkAndConfigure();
      }
    }
  }
}
