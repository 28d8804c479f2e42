package com.quatetix.devicev4.crypto_hsm.config;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.log.CryptoLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class stores common configuration information which can be set in a
 * configuration file by a user.
 */
public class Config extends ConfigConst {
    //This class store the config per instance
    private Logger logger = CryptoLogger.logger;
    
    //--------Common parameters
    private String configFilePath;
    /**
     * Device 1 makes the factory build CMDCrypto.
     */
    private int device = 1;
    private int packageSize = 1;
    private boolean gm0018=false;

    //--------Log parameters
    private int level = 1;
    private int maxSize = 100;
    private int count = 10;
    private String logFile = Config.DEFAULT_LOG_PATH;


    private boolean cloudVSM = false;

    //--------Hsm pool parameters
    private ArrayList<HSMInfo> hsmInfoList = new ArrayList<>(101);
    private int poolSize = 0;

    //--------Extra parameters from Config Instance API
    private String loginPassFromApi;
    private String keyStorePassFromApi;
    private String trustStorePassFromApi;

    /**
     * The list starts empty and 101 is only its capacity. Filling 101 null slots lets get and set
     * use indexes 0-100 without growing it. Entries use slots 1-100.
     */
    public Config() {
        for( int i=0; i <= 100; i++ )
            hsmInfoList.add( null );
    }

    /**
     * Passwords given through the API are kept in their own fields.
     */
    public Config(String loginPass, String keyStorePass, String trustStorePass) {
        this();
        this.loginPassFromApi = loginPass;
        this.keyStorePassFromApi = keyStorePass;
        this.trustStorePassFromApi = trustStorePass;
    }

    public String getConfigFilePath() {
        return this.configFilePath;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    public int getDevice() {
        return this.device;
    }

    /**
     * Set the device type
     * @param device the device type, 1 or 2
     */
    public void setDevice(int device) {
        // Only 1 and 2 are accepted, matching the two implementations the factory can build.
        if ((1 != device) && (2 != device)) {
            throw new IllegalArgumentException("Unsupported device type : " + device);
        }

        this.device = device;
    }

    public int getPackageSize() {
        return this.packageSize;
    }

    /**
     * Set the package size
     * @param packageSize the package size
     */
    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

    public int getLevel() {
        return this.level;
    }

    public String getLogFile() {
        return this.logFile;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getCount() {
        return count;
    }

    public boolean isGm0018() {
        return gm0018;
    }

    public void setGm0018(boolean gm0018) {
        this.gm0018 = gm0018;
    }

    public ArrayList<HSMInfo> getHsmInfoList() {
        return this.hsmInfoList;
    }

    public int getPoolSize() {
        return this.poolSize;
    }

    public String getLoginPassFromApi() {
        return this.loginPassFromApi;
    }

    public String getKeyStorePassFromApi() {
        return this.keyStorePassFromApi;
    }

    public String getTrustStorePassFromApi() {
        return this.trustStorePassFromApi;
    }

    public boolean isCloudVSM() {
        return cloudVSM;
    }

    public void setCloudVSM(boolean cloudVSM) {
        this.cloudVSM = cloudVSM;
    }

    //------------------------------- Set method for Interface Class Configuration -------------------------------//

    /**
     * Set the log info, include the level,logFile,maxSize,count
     * @param level the level
     * @param logFile the path of log file
     * @param maxSize the size of one log file
     * @param count the number of log files
     */
    public void setLogInfo(int level, String logFile, int maxSize, int count) {
        if (level < 0) {
            throw new IllegalArgumentException("Illegal level : " + level);
        }

        if ((logFile == null) || (logFile.length() == 0)) {
            throw new IllegalArgumentException("Illegal logFile : " + "null");
        }

        // maxSize and count are both limited to 1-100. No field changes unless all four values
        // pass.
        if ((maxSize < 1) || (maxSize > 100)) {
            throw new IllegalArgumentException("Illegal maxSize : " + maxSize +
                ", should be 1-100");
        }

        if ((count < 1) || (count > 100)) {
            throw new IllegalArgumentException("Illegal count : " + count +
                ", should be 1-100");
        }

        this.level = level;
        this.logFile = logFile;
        this.maxSize = maxSize;
        this.count = count;
    }

    /**
     * Set the path of the log file
     * @param logFile the path of log file
     */
    public void setLogInfo(String logFile) {
        if ((logFile == null) || (logFile.length() == 0)) {
            throw new IllegalArgumentException("Illegal logFile : null");
        }
        this.logFile = logFile;
    }

    public void setPoolSize(int poolSize) {
        // 0-128 inclusive. The cloud manager subtracts the pool sizes of status-0 entries from
        // this to find how many connections to request.
        if ((poolSize < 0) || (poolSize > 128)) {
            throw new IllegalArgumentException("Illegal poolSize : " + poolSize +
                ", should be 0-128");
        }
        this.poolSize = poolSize;
    }


    //------------------------------- Interface Class HSM Configuration -------------------------------//
    /**
     * 添加不重复Vsm
     * @return boolean true : 添加成功；false ：添加失败（vsm已存在）
     */
    public boolean addHsmInfo(HSMInfo hsmInfo) throws ConfigException {
        // Scans slots 1-100 in order and takes the first empty one, so indexes freed by delHsmInfo
        // are reused. A case-insensitive IP match before that slot returns false. Entries after
        // the first empty slot are not compared.
        if (hsmInfo == null)
            throw new IllegalArgumentException("HSMInfo should not be null");
        //for unduplicated and useful index
        int i = 1;
        for (; i <= 100; i++) {
            HSMInfo tmp = this.hsmInfoList.get(i);
            if (tmp == null) {
                this.hsmInfoList.set(i, hsmInfo);
                hsmInfo.setIndex(i);
                break;
            }
            else if (tmp.getIp().equalsIgnoreCase(hsmInfo.getIp())){
                return false;
            }
        }
        // After a full scan with no empty slot, i is 101, the list size, which means all 100 slots
        // are taken.
        if (i == this.hsmInfoList.size()) {
            throw new ConfigException("The number of devices reaches the maximum[100] limit ");
        }
        return true;
    }


    /**
     * 重新设置vsm连接信息
     * @return boolean true : 设置成功；false ：设置失败（vsm已存在）
     */
    public boolean setHsmInfo(HSMInfo hsmInfo) throws ConfigException {
        if (hsmInfo == null)
            throw new IllegalArgumentException("HSMInfo should not be null");

        // The index must already be set, and that slot is replaced even if it is empty. Only
        // indexes above 100 are rejected here; a negative one reaches ArrayList.set, which throws
        // IndexOutOfBoundsException.
        Integer index = hsmInfo.getIndex();
        if (index == null)
            throw new IllegalArgumentException("HSMInfo's index should be set");
        if (index > 100)
            throw new IllegalArgumentException("HSMInfo's index should be 1-100");

        // Another slot with the same IP (case-insensitive) blocks the update. The entry's own slot
        // is skipped so it can be re-set with the same IP.
        for (int i = 1; i <= 100; i++) {
            HSMInfo tmp = this.hsmInfoList.get(i);
            if((i != index && tmp != null && tmp.getIp().equalsIgnoreCase(hsmInfo.getIp())))
                return false;
        }
        this.hsmInfoList.set(index, hsmInfo);
        return true;
    }


    /**
     * Delete the HSMInfo specified by index.
     * @param index the index of the Vsm,the range of the index is 1-100
     * @throws ConfigException if no HSMInfo is set at the index
     */
    public void delHsmInfo(int index) throws ConfigException {
        // Freeing a slot lets addHsmInfo reuse its index.
        if ((index < 1) || (index > 100)) {
            throw new IllegalArgumentException("index should be 1 - 100, but is " + index);
        }

        HSMInfo tmp = this.hsmInfoList.get(index);
        if (tmp == null) {
            throw new ConfigException("HSM" + index + "is null");
        }

        this.hsmInfoList.set(index, null);
    }


    /**
     * Skips status 2 and 3. All other statuses, including 0, are returned in index order.
     */
    public List<HSMInfo> getUsefulHsmList() {
        List<HSMInfo> list = new ArrayList<>();
        for (int i = 1; i <= 100; i++) {
            HSMInfo tmp = this.hsmInfoList.get(i);
            if( tmp == null )
                continue;
            if( tmp.getStatus() != 2 && tmp.getStatus() != 3 ) {
                list.add(tmp);
            }
        }

        return list;
    }

    @Override
    public String toString() {
        return "Config{" + "configFilePath='" + configFilePath + '\'' +
            ", device=" + device + ", level=" + level + ", logFile='" + logFile +
            '\'' + ", maxSize=" + maxSize + ", count=" + count +
            ", hsmInfoList=" + hsmInfoList + ", poolSize=" + poolSize +
            '}';
    }
}
