/*
 * Holds shared configuration defaults: the ini file name and its search directories, the
 * 100-device limit, log settings, and connection and SSL defaults.
 */
package com.quatetix.devicev4.crypto_hsm.config;

import java.io.File;

public class ConfigConst
{
  public static final String DEFAULT_INI_FILE = "swsds.ini";
  public static final int MAX_HSM_COUNT = 100;
  public static final String WIN_DEFAULT_DIR = "c:\\windows\\system32\\drivers\\etc\\";
  public static final String UNIX_DEFAULT_DIR = "/etc/";
  public static final int DEFAULT_DEV_NAME = 1;
  public static final int DEFAULT_LOG_LEVEL = 1;
  /**
   * Built with the platform separator, so on Unix it reads ./CryptoLog/swsds.log.
   */
  public static final String DEFAULT_LOG_PATH = "." + File.separatorChar + "CryptoLog" + File.separatorChar + "swsds.log";
  public static final int DEFAULT_LOG_SIZE = 100;
  public static final int DEFAULT_LOG_COUNT = 10;
  public static final int DEFAULT_CONN_PORT = 8008;
  public static final int DEFAULT_CONNECT_TIMEOUT = 10;
  public static final int DEFAULT_SERVICE_TIMEOUT = 30;
  public static final int DEFAULT_CONNECT_POOLSIZE = 10;
  public static final boolean DEFAULT_IS_SSL = false;
  public static final boolean DEFAULT_SSL_LOG = false;
}
