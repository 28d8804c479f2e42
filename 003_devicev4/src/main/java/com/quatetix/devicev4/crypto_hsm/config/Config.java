/*
 * Holds the settings for one crypto backend: device type, package size, log settings, pool size,
 * passwords passed through the API, and a fixed table of up to 100 HSMInfo entries addressed by
 * index. Setters check their ranges and throw IllegalArgumentException, while conflicts in the
 * table raise ConfigException. ConfigFactory fills it either from an ini file or from HSMInfo
 * objects, and SDSCryptoFactory reads getDevice to choose the backend class.
 */
package com.quatetix.devicev4.crypto_hsm.config;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.log.CryptoLogger;

import java.util.ArrayList;
import java.util.logging.Logger;

public class Config extends ConfigConst
{
  private Logger logger = CryptoLogger.logger;
  
  private String configFilePath;
  
  /**
   * setDevice accepts only 1 and 2; SDSCryptoFactory creates CMDCrypto for 1 and LIBCrypto for 2.
   */
  private int device = 1;
  
  private int packageSize = 1;
  
  /**
   * The defaults for level, maxSize and count equal DEFAULT_LOG_LEVEL, DEFAULT_LOG_SIZE and
   * DEFAULT_LOG_COUNT in ConfigConst.
   */
  private int level = 1;
  
  private String logFile = DEFAULT_LOG_PATH;
  
  private int maxSize = 100;
  
  private int count = 10;
  
  // slot 0 stays unused; devices live in slots 1-100
  private ArrayList<HSMInfo> hsmInfoList = new ArrayList(101);
    
  /**
   * When non-null, each of these three passwords replaces the matching value read from the ini
   * file in ConfigFactory.initHSM.
   */
  private String loginPassFromApi;
  
  private String keyStorePassFromApi;
  
  private String trustStorePassFromApi;
  
  /**
   * Stays 0 until setPoolSize is called with a value in 0-128.
   */
  private int poolSize = 0;
  
  public Config()
  {
	  // Fills positions 0-100 with null because ArrayList.set only works on existing positions;
	  // without this, every set(index, ...) in this class would throw IndexOutOfBoundsException.
	  for (int i = 0; i <= 100; i++) {
      this.hsmInfoList.add(null);
    }
  }
  
  public Config(String loginPass, String keyStorePass, String trustStorePass)
  {
	  this();
    this.loginPassFromApi = loginPass;
    this.keyStorePassFromApi = keyStorePass;
    this.trustStorePassFromApi = trustStorePass;
  }
  
  public String getConfigFilePath()
  {
    return this.configFilePath;
  }
  
  public void setConfigFilePath(String path)
  {
    this.configFilePath = path;
  }
  
  public int getDevice()
  {
    return this.device;
  }
  
  public void setDevice(int device)
  {
    // Any value other than 1 or 2 is rejected before the field changes, so device only ever holds
    // one of the two supported codes.
    if ((1 != device) && (2 != device)) {
      throw new IllegalArgumentException("Unsupported device type : " + device);
    }
    this.device = device;
  }
  
  public int getPackageSize()
  {
    return this.packageSize;
  }
  
  public void setPackageSize(int packageSize)
  {
    this.packageSize = packageSize;
  }
  
  public int getLevel()
  {
    return this.level;
  }
  
  public String getLogFile()
  {
    return this.logFile;
  }
  
  public int getMaxSize()
  {
    return this.maxSize;
  }
  
  public int getCount()
  {
    return this.count;
  }
  
  /**
   * Returns the live list, not a copy; ConfigFactory.initHSM writes slots through it directly.
   */
  public ArrayList<HSMInfo> getHsmInfoList()
  {
    return this.hsmInfoList;
  }
  
  public int getPoolSize()
  {
    return this.poolSize;
  }
  
  public String getLoginPassFromApi()
  {
    return this.loginPassFromApi;
  }
  
  public String getKeyStorePassFromApi()
  {
    return this.keyStorePassFromApi;
  }
  
  public String getTrustStorePassFromApi()
  {
    return this.trustStorePassFromApi;
  }
  
  /**
   * All four values are checked before any field is assigned, so a rejected call keeps the
   * previous log settings. For example, a maxSize of 0 or 101 fails, while 1 and 100 pass.
   */
  public void setLogInfo(int level, String logFile, int maxSize, int count)
  {
    if (level < 0) {
      throw new IllegalArgumentException("Illegal level : " + level);
    }
    if ((logFile == null) || (logFile.length() == 0)) {
      throw new IllegalArgumentException("Illegal logFile : null");
    }
    if ((maxSize < 1) || (maxSize > 100)) {
      throw new IllegalArgumentException("Illegal maxSize : " + maxSize + ", should be 1-100");
    }
    if ((count < 1) || (count > 100)) {
      throw new IllegalArgumentException("Illegal count : " + count + ", should be 1-100");
    }
    this.level = level;
    this.logFile = logFile;
    this.maxSize = maxSize;
    this.count = count;
  }
  
  public void setPoolSize(int poolSize)
  {
    if ((poolSize < 0) || (poolSize > 128)) {
      throw new IllegalArgumentException("Illegal poolSize : " + poolSize + ", should be 0-128");
    }
    this.poolSize = poolSize;
  }
  
  public void addHsmInfo(HSMInfo hsmInfo)
    throws ConfigException
  {
    if (hsmInfo == null) {
      throw new IllegalArgumentException("HSMInfo should not be null");
    }
    // Declared outside the loop so that its final value shows whether a free slot was found.
    int i = 1;
    for (i = 1; i <= 100; i++)
    {
      HSMInfo tmp = (HSMInfo)this.hsmInfoList.get(i);
      if (tmp == null)
      {
        this.hsmInfoList.set(i, hsmInfo);
        hsmInfo.setIndex(i);
        break;
      }
    }
    // The loop only runs to its end when slots 1-100 are all taken, which leaves i at 101, the
    // list size. With slots 1 and 2 taken, a new entry gets index 3 and the loop breaks with i =
    // 3.
    if (i == this.hsmInfoList.size()) {
      throw new ConfigException("The number of devices reaches the maximum[" + MAX_HSM_COUNT + "] limit ");
    }
  }
  
  public void setHsmInfo(HSMInfo hsmInfo)
    throws ConfigException
  {
    if (hsmInfo == null) {
      throw new IllegalArgumentException("HSMInfo should not be null");
    }
    Integer index = hsmInfo.getIndex();
    if (index == null) {
      throw new IllegalArgumentException("HSMInfo's index should be set");
    }
    if (index.intValue() > MAX_HSM_COUNT) {
      throw new IllegalArgumentException("HSMInfo's index should be 1-" + MAX_HSM_COUNT);
    }
    // An equal entry already in the slot is rejected with a ConfigException, while a different
    // entry is replaced after a warning.
    if (this.hsmInfoList.get(index.intValue()) != null) {
      if (((HSMInfo)this.hsmInfoList.get(index.intValue())).equals(hsmInfo)) {
        throw new ConfigException("HSM" + index + " is equal the set one");
      }
      this.logger.warning("HSM" + index + " is already exist, setHsmInfo function will override it");
    }
    this.hsmInfoList.set(index.intValue(), hsmInfo);
  }
  
  public void delHsmInfo(int index)
    throws ConfigException
  {
    if ((index < 1) || (index > 100)) {
      throw new IllegalArgumentException("index should be 1 - 100, but is " + index);
    }
    // Clearing a slot that is already empty is reported as a ConfigException instead of being
    // ignored.
    HSMInfo tmp = (HSMInfo)this.hsmInfoList.get(index);
    if (tmp == null) {
      throw new ConfigException("HSM" + index + "is null");
    }
    this.hsmInfoList.set(index, null);
  }
  
  public String toString()
  {
    // The three API passwords and packageSize are left out of this text.
    return "Config{configFilePath='" + this.configFilePath + '\'' + ", device=" + this.device + ", level=" + this.level + ", logFile='" + this.logFile + '\'' + ", maxSize=" + this.maxSize + ", count=" + this.count + ", hsmInfoList=" + this.hsmInfoList + ", poolSize=" + this.poolSize + '}';
  }
}
