/*
 * Implements the crypto API on top of a pool of networked hardware security modules. A typical
 * method validates its arguments, makes one HSMCmd call and rewraps any CryptoException with a
 * message naming the operation. initCrypto must run first. It builds the NetPool from the
 * configured devices and the HSMCmd that sends commands through it, and it may add a config-file
 * watchdog and, for cloud devices, a listener that puts failing devices into maintenance.
 * destroyCrypto releases these again. Symmetric, random, session-key and hash-update calls split
 * long data into packageSize pieces, carrying the IV or hash handle from one piece to the next.
 */
package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.api.HSMStatus;
import com.quatetix.devicev4.crypto_hsm.config.CloudVsmManagement;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.config.ConfigException;
import com.quatetix.devicev4.crypto_hsm.config.ConfigFileWatchDog;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSocket;
import com.quatetix.devicev4.gb.GBKeyConst;
import com.quatetix.devicev4.gb.struct.DeviceRunStatus;
import com.quatetix.devicev4.gb.struct.key.ByteKeyPair;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.net.NetException;
import com.quatetix.net.NetPool;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.log.ConsoleLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.util.SymmetryUtil;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECIESrefCipher;
import com.quatetix.devicev4.util.ECDSAUtil;
import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.util.HashUtil;
import java.nio.charset.StandardCharsets;
import com.quatetix.devicev4.gb.struct.key.SyncInfoDataSt;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCSignature;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefCurveParam;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefKeyPair;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefSignature;
import com.quatetix.devicev4.padding.PKCS5Padding;
import com.quatetix.devicev4.util.IpUtil;
import javax.crypto.IllegalBlockSizeException;
import com.sun.jna.Pointer;
import java.util.Arrays;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignUserPrivateKey;
import java.util.Base64;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refCipher;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignature;

/**
 * The inherited checkArgument and checkState helpers are given the condition that should fail, so
 * checkArgument(x == null, ...) rejects a null x. The numeric forms take a value plus its bounds
 * or its allowed values. Key-indexed operations and key-object operations reach the same HSMCmd
 * method: the indexed form sends a null key, and the key-object form sends index 0 together with
 * the key.
 */
public class CMDCrypto extends AbstractCrypto {
    /**
     * initCrypto also hands this logger to ConsoleLogger, so pool messages and this class's
     * messages end up in one place.
     */
    public static final Logger logger = CryptoLogger.logger;

    private static final boolean RACAL_SUPPORT = false;
    /**
     * 连接池
     */
    private NetPool hsmPool;
    /**
     * 发送数据包大小,标准模式：8K ,高速模式：30K
     */
    private int packageSize = GBCMDConst_SWC.MAX_BUFFER_SIZE_8;
    /**
     * 配置文件
     */
    private Config config;
    /**
     * 加密机命令类
     */
    private HSMCmd hsmCmd;
    /**
     * 配置文件监控线程
     */
    private ConfigFileWatchDog watchDog;

    /**
     * 虚拟加密机管理类
     */
    private CloudVsmManagement cloudVsmManagement;

    /**
     * The order of steps matters. config is stored before the cloud manager is built, and that
     * manager receives this instance. The pool must exist before HSMCmd is built. The first
     * getDeviceInfo call acts as a connection test: any failure of that command propagates out of
     * initCrypto as a CryptoException.
     */
    @Override
    public void initCrypto(Config config) throws CryptoException {
        // 加密机不能为空
        checkArgument(config.getHsmInfoList().isEmpty(), "HSM list is empty");
        // Stored before anything else so that later steps, and the cloud listener registered at
        // the end, all read this same Config object.
        this.config = config;

        // 云密码机
        if (config.isCloudVSM()) {
            try {
                // Built before any pool exists. A ConfigException is turned into a CryptoException
                // and aborts initialisation before a connection is attempted.
                cloudVsmManagement = new CloudVsmManagement(this, config);
            } catch (ConfigException e) {
                throw new CryptoException(e);
            }
        }

        // 加密机池
        final List<HSMInfo> hsmInfoList = config.getHsmInfoList();
        // NetPool works with DeviceInfo, and HSMInfo is added to a DeviceInfo list, so each entry
        // is used as its supertype. The list is sized for every slot, but only non-null entries
        // are copied, so empty slots in the config never reach the pool.
        final List<DeviceInfo> list = new ArrayList<>(hsmInfoList.size());
        for (HSMInfo hsmInfo : hsmInfoList) {
            if (hsmInfo != null) list.add(hsmInfo);
        }
        try {
            // 设置日志
            ConsoleLogger.setLogger(CryptoLogger.logger);
            // The factory lambda turns the DeviceInfo the pool hands it into a fresh HSMSocket.
            // The pool decides when and how often to call it.
            hsmPool = new NetPool(true, list, deviceInfo -> {
                final HSMSocket socket = new HSMSocket(deviceInfo);
                return socket;
            });
        } catch (NetException e) {
            throw new CryptoException(e);
        }
        // All device commands in this class go through this one HSMCmd built on hsmPool. After
        // destroyCrypto sets it to null, a new initCrypto is needed before commands can be sent.
        hsmCmd = new HSMCmd(hsmPool);
        // 测试是否连通
        hsmCmd.getDeviceInfo();

        // 配置文件监控器
        final String configFilePath = config.getConfigFilePath();
        // With no config file path there is nothing to watch, so watchDog stays null and
        // destroyCrypto skips releasing it.
        if (configFilePath != null) {
            // 延迟,5秒
            final long delay = 5000L;
            // 周期,30秒
            final long period = 30000L;
            // The three passwords supplied through the API are passed to the watchdog along with
            // the path. The watchdog first runs after the 5-second delay and then every 30
            // seconds.
            String loginPass = config.getLoginPassFromApi();
            String keyStorePass = config.getKeyStorePassFromApi();
            String trustStorePass = config.getTrustStorePassFromApi();
            watchDog = new ConfigFileWatchDog(this, configFilePath, delay, period, loginPass, keyStorePass, trustStorePass);
            watchDog.startWatch();
        }

        //加密机响应速率
        if (config.getPackageSize() == 2) {
            // Only package-size type 2 switches to the larger buffer. Any other configured value
            // keeps the field's 8K default.
            packageSize = GBCMDConst_SWC.MAX_BUFFER_SIZE_30;
        }

        // 云密码机
        if (config.isCloudVSM()) {
            // For cloud devices, a state change with a non-zero flag puts the first configured HSM
            // with that IP into maintenance (status 3). A later change with flag 0 is only logged
            // and does not clear maintenance here.
            hsmPool.getDevicePool().addStateListener((IP, stateFlag, stateMsg) -> {
                logger.info("receive device status message: IP:" + IP + ", state=" + stateMsg);
                if (stateFlag != 0) { // 连接不可用
                    // 将该加密机置为维护状态
                    config.getHsmInfoList().stream()
                            .filter(x -> x != null && x.getIp().equals(IP))
                            .findFirst()
                            .ifPresent(x -> {
                                try {
                                    // The CryptoException is logged and swallowed inside the
                                    // callback, so one failed status update does not break the
                                    // listener. setHsmMaintenance checks config, so this path
                                    // fails once destroyCrypto has cleared it.
                                    setHsmMaintenance(x.getIndex(), true);
                                } catch (CryptoException e1) {
                                    logger.log(Level.SEVERE, "Fail to set Hsm status when hsm is unavailable", e1);
                                }
                            });
                }
            });
        }
    }

    /**
     * Closes the pool first, then drops the references. After this, methods guarded by checkState
     * report "Not initialize or already released". Every release here is null-guarded, so a second
     * call does nothing harmful.
     */
    @Override
    public void destroyCrypto() throws CryptoException {
        // 加密机池
        if (hsmPool != null) {
            hsmPool.getDevicePool().closePool();
        }
        config = null;
        hsmPool = null;
        hsmCmd = null;
        if (watchDog != null) {
            watchDog.releaseWatch();
            watchDog = null;
        }
        if (cloudVsmManagement != null) {
            cloudVsmManagement.release();
            cloudVsmManagement = null;
        }
    }

    /**
     * Only cloud-VSM configurations record the new pool size; otherwise the call has no effect.
     * Either way the pool that is already running is not resized by this method.
     */
    public void setPoolSize(final int poolSize) {
        if (config.isCloudVSM()) {
            config.setPoolSize(poolSize);
        }
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public List<HSMInfo> getHsmInfoList() throws CryptoException {
        // A new list holding only non-null entries that have an IP. Adding to it or removing from
        // it leaves the config list unchanged, but the HSMInfo objects are the same instances the
        // config holds.
        List<HSMInfo> list = new ArrayList<>();
        final List<HSMInfo> hsmInfoList = config.getHsmInfoList();
        for (HSMInfo hsmInfo : hsmInfoList) {
            if (hsmInfo != null && hsmInfo.getIp() != null) {
                list.add(hsmInfo);
            }
        }
        return list;
    }

    @Override
    public List<String> getHsmList() throws CryptoException {
        // Same filter as getHsmInfoList, but only the IP strings are collected, in config order.
        List<String> list = new ArrayList<>();
        final List<HSMInfo> hsmInfoList = config.getHsmInfoList();
        for (HSMInfo hsmInfo : hsmInfoList) {
            if (hsmInfo != null && hsmInfo.getIp() != null) {
                list.add(hsmInfo.getIp());
            }
        }
        return list;
    }

    @Override
    public void addHsm(HSMInfo hsmInfo) throws CryptoException {
        // The checkState call fails when config is null, which is the state before initCrypto and
        // after destroyCrypto.
        checkState(config == null, "Not initialize or already released");
        try {
            //添加加密机到池中
            if (config.addHsmInfo(hsmInfo)) {
                // The pool learns about the device only when config.addHsmInfo returns true. When
                // it returns false, the pool is left unchanged and no error is raised.
                hsmPool.getDevicePool().addDevice(hsmInfo);
            }
        } catch (ConfigException e) {
            throw new CryptoException("Fail to add HSM", e);
        }
    }

    @Override
    public void setHsm(HSMInfo hsmInfo) throws CryptoException {
        checkState(config == null, "Not initialize or already released");
        try {
            //更新池中的加密机
            if (config.setHsmInfo(hsmInfo)) {
                // The pool's copy of the device is edited only if the config accepted the change,
                // so the pool never holds settings the config refused.
                hsmPool.getDevicePool().editDevice(hsmInfo);
            }
        } catch (ConfigException e) {
            throw new CryptoException("Fail to set HSM", e);
        }
    }

    @Override
    public void delHsm(int index) throws CryptoException {
        checkState(config == null, "Not initialize or already released");
        try {
            // The config entry is removed before the pool entry. If config.delHsmInfo throws, the
            // pool still holds the device.
            config.delHsmInfo(index);
            hsmPool.getDevicePool().delDevice(index);
        } catch (ConfigException e) {
            throw new CryptoException("Fail to delete HSM", e);
        }
    }

    @Override
    public void setHsmMaintenance(final int index, final boolean maintenance) throws CryptoException {
        checkState(config == null, "Not initialize or already released");
        try {
            // Only indexes 1 to 100 pass. The same number is then used both as a position in the
            // config list and as the pool's device index, so the two numberings must agree.
            if (index < 1 || index > 100) {
                throw new IllegalArgumentException("index should be 1 - 100, but is " + index);
            }
            // List.get throws IndexOutOfBoundsException, not CryptoException, when the config list
            // is shorter than index. A null slot is reported as a ConfigException, which the catch
            // below wraps.
            HSMInfo tmp = config.getHsmInfoList().get(index);
            if (tmp == null) {
                throw new ConfigException("HSM" + index + " is null");
            }
            // 3: 维护, 1: 使用中
            int status = maintenance ? 3 : 1;

            tmp.setStatus(status);
            // Both the HSMInfo object in the config and the pool receive the new status, so
            // getHsmInfoList and the pool report the same value afterwards.
            hsmPool.getDevicePool().editDeviceStatus(index, status);
        } catch (ConfigException e) {
            throw new CryptoException("Fail to delete HSM", e);
        }
    }

    @Override
    public void setLog(final int level, final String logFile, final int maxSize, final int count) throws CryptoException {
        checkState(config == null, "Not initialize or already released");
        try {
            // The new log settings are stored in the config first, and CryptoLogger is then
            // rebuilt from that config, so the order of these two calls matters.
            config.setLogInfo(level, logFile, maxSize, count);
            CryptoLogger.initLogger(config);
        } catch (ConfigException e) {
            throw new CryptoException("Fail to set log HSM", e);
        }
    }

    @Override
    public void setPackageSize(int type) throws CryptoException {
        checkState(config == null, "Not initialize or already released");
        config.setPackageSize(type);
        // Types 1 and 2 select the two buffer sizes. packageSize is the field every chunking loop
        // and every single-call size limit in this class reads, so the change applies to the next
        // call of any of them.
        if (config.getPackageSize() == 1) {
            packageSize = GBCMDConst_SWC.MAX_BUFFER_SIZE_8;
        } else if (config.getPackageSize() == 2) {
            packageSize = GBCMDConst_SWC.MAX_BUFFER_SIZE_30;
        } else {
            throw new CryptoException("invalid argument:" + type);
        }
    }

    @Override
    public DeviceRunStatus getDeviceRunStatus() throws CryptoException {
        // No run-status command is sent to the device. The method always fails.
        throw new CryptoException("HSM not support this function!");
    }

    @Override
    public Map<String, HSMStatus> getDeviceStatus() throws CryptoException {
        checkState(config == null, "Not initialize or already released");
        HSMStatus hsmStatus;
        // The pool reports one integer per device key. Code 0 becomes STATUS_OK and any other code
        // becomes STATUS_UNAVAIABLE, so the specific error code is not passed on to callers.
        Map<String, Integer> status = hsmPool.getDevicePool().getDeviceRunStatus();
        Map<String, HSMStatus> result = new HashMap<>(status.size());
        for (String key : status.keySet()) {
            // 状态为0则设备正常
            hsmStatus = status.get(key).intValue() == 0 ?
                    HSMStatus.STATUS_OK : HSMStatus.STATUS_UNAVAIABLE;
            result.put(key, hsmStatus);
        }
        return result;
    }

    @Override
    public void setHsmStateListener(final HSMStateListener hsmStateListener, int listenerSleepTime) {
        checkState(config == null, "Not initialize or already released");
        // Adapts the pool's listener callback to HSMStateListener by forwarding IP, flag and
        // message unchanged. listenerSleepTime is not passed to the pool.
        hsmPool.getDevicePool().addStateListener((IP, stateFlag, stateMsg) -> hsmStateListener.changeState(IP, stateFlag, stateMsg));
    }

    @Override
    public byte[] generateRandom(int length) throws CryptoException {
        // Passing a null hsmIP leaves the choice of device to HSMCmd and the pool. The other
        // hsmIP-less overloads in this class work the same way.
        return generateRandom(length, null);
    }

    @Override
    public byte[] generateRandom(int length, final String hsmIP) throws CryptoException {
        // The length must be at least 1 and has no upper bound. The result is one array of exactly
        // that length, filled by one or more device requests.
        checkArgument(length, 1, (Integer) null, "Random length is too short error(%s)", length);

        int nLeftLen = length;
        byte[] output;
        byte[] bufOutput;
        output = new byte[length];
        // Full packageSize requests run while more than one package is still missing, and the
        // remainder is fetched last. With packageSize 100 and length 250, the requests are 100
        // bytes to offset 0, 100 to offset 100, then 50 to offset 200. Length 200 gives two
        // requests of 100 bytes each and never a zero-length one.
        while (nLeftLen > packageSize) {
            try {
                bufOutput = hsmCmd.generateRandom(packageSize, hsmIP);
            } catch (CryptoException ex) {
                throw new CryptoException("Random generation error: " + ex.getMessage(), ex);
            }
            // output.length - nLeftLen is the number of bytes already filled, and so the write
            // offset for this piece.
            System.arraycopy(bufOutput, 0, output, output.length - nLeftLen, packageSize);
            nLeftLen -= packageSize;
        }
        try {
            bufOutput = hsmCmd.generateRandom(nLeftLen, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Random generation error: " + ex.getMessage(), ex);
        }
        // nLeftLen is between 1 and packageSize here, because the loop stops as soon as at most
        // one package is left.
        System.arraycopy(bufOutput, 0, output, output.length - nLeftLen, nLeftLen);
        return output;
    }

    @Override
    public com.quatetix.devicev4.gb.struct.DeviceInfo getDeviceInfo() throws CryptoException {
        try {
            // The same command initCrypto uses as its connection test. Here a failure is rewrapped
            // with a "Get device info" message.
            return hsmCmd.getDeviceInfo();
        } catch (CryptoException ex) {
            throw new CryptoException("Get device info error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType) throws CryptoException {
        return getRSAPublicKey(keyIndex, keyType, null);
    }

    @Override
    public IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType, final String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        // keyType may only be 2 or 1. GBKeyConst.toKeyPairName turns it into the pair name used in
        // the error message.
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);

        // keyType 2 selects the RSA encryption usage and 1 selects the signing usage. The device
        // receives the caller's index plus this usage, not the doubled slot number that
        // generateRSAKeyPair(index, type, size) computes.
        int keyUsage = (keyType == 2 ? GBAlgorithmID_SGD.SGD_RSA_ENC : GBAlgorithmID_SGD.SGD_RSA_SIGN);
        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage, hsmIP);
            // decodeRSAPublicKey is inherited and turns the device's byte layout into the
            // public-key object.
            return decodeRSAPublicKey(pubKeyData);
        } catch (CryptoException ex) {
            throw new CryptoException("get RSA( No. " + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public RSArefKeyPair generateRSAKeyPair(int keySize) throws CryptoException {
        return generateRSAKeyPair(keySize, null);
    }

    @Override
    public RSArefKeyPair generateRSAKeyPair(int keySize, final String hsmIP) throws CryptoException {
        // keySize goes through the inherited range check with bounds 1024 and 4096 and the further
        // argument 64. Values outside the bounds, such as 512 or 8192, are rejected before any
        // request is sent.
        checkArgument(keySize, 1024, 4096, 64, "Illegal parameter,RSA  keySize (%s)", keySize);
        try {
            // Both halves come back from the device as raw bytes in a ByteKeyPair and are decoded
            // here into ref key objects for the caller.
            ByteKeyPair keypair = hsmCmd.generateExternalKeyPair(keySize, GBAlgorithmID_SGD.SGD_RSA, hsmIP);
            IRSArefPublicKey publicKey = decodeRSAPublicKey(keypair.getPubKeyData());
            IRSArefPrivateKey privateKey = decodeRSAPrivateKey(keypair.getPriKeyData());
            return new RSArefKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generation(" + keySize + ")RSA keypair error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public RSArefKeyPair generateRSAKeyPair(int keySize, int exponent) throws CryptoException {
        return generateRSAKeyPair(keySize, exponent, null);
    }

    @Override
    public RSArefKeyPair generateRSAKeyPair(int keySize, int exponent, final String hsmIP) throws CryptoException {
        checkArgument(keySize, 1024, 4096, 64, "Illegal parameter,RSA  keySize (%s)", keySize);
        // Only the public exponents 3 and 65537 pass. generateRSAKeyPairEx is the HSMCmd call that
        // carries the exponent; the two-argument generator uses generateExternalKeyPair instead.
        checkArgument(exponent, new int[]{3, 65537}, "Illegal RSA exponent (%s)", exponent);

        try {
            ByteKeyPair keypair = hsmCmd.generateRSAKeyPairEx(keySize, exponent, hsmIP);
            IRSArefPublicKey publicKey = decodeRSAPublicKey(keypair.getPubKeyData());
            IRSArefPrivateKey privateKey = decodeRSAPrivateKey(keypair.getPriKeyData());
            return new RSArefKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate ( " + keySize + "bits )RSA key pair error:" + ex.getMessage(), ex);
        }
    }

    @Override
    public void generateRSAKeyPair(int keyIndex, int keyType, int keySize) throws CryptoException {
        generateRSAKeyPair(keyIndex, keyType, keySize, null);
    }

    @Override
    public void generateRSAKeyPair(int keyIndex, int keyType, int keySize, final String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        // Same keySize bounds as the generators that return the key pair.
        checkArgument(keySize, 1024, 4096, 64, "Illegal parameter,RSA  keySize (%s)", keySize);

        // keyType为1时使用奇数索引,否则使用偶数索引
        if (keyType == 1) {
            // Example: keyIndex 3 with keyType 1 becomes slot 5, and with keyType 2 it becomes
            // slot 6, so the two key types of one index never share a slot.
            keyIndex = 2 * (keyIndex) - 1;
        } else {
            keyIndex = 2 * (keyIndex);
        }

        try {
            // The key pair stays on the device and nothing is returned. The error message below
            // reports the mapped slot number rather than the caller's index.
            hsmCmd.generateInternalKeyPair(keySize, GBAlgorithmID_SGD.SGD_RSA, keyIndex, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Generation(No." + keyIndex + " Type:" + keyType + " Size:" + keySize + ")RSA keypair error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] rsaPrivateKeyOperation(int keyIndex, int keyType, byte[] input) throws CryptoException {
        return rsaPrivateKeyOperation(keyIndex, keyType, input, null);
    }

    @Override
    public byte[] rsaPrivateKeyOperation(int keyIndex, int keyType, byte[] input, final String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        // Indexed RSA input must be a non-zero multiple of 128 bytes. For example, 256 bytes are
        // accepted and 200 bytes are rejected. No other length limit is applied.
        checkArgument(input.length % 128 != 0, "Operation data is not 128 integer times.");

        // Same usage mapping as getRSAPublicKey: the index is sent as given, and keyType picks the
        // encryption or signing usage.
        int keyUsage = (keyType == 2 ? GBAlgorithmID_SGD.SGD_RSA_ENC : GBAlgorithmID_SGD.SGD_RSA_SIGN);
        try {
            // The key argument is null because the key is chosen on the device by keyIndex and
            // usage.
            return hsmCmd.rsaPrivateKeyOperation(keyIndex, keyUsage, null, input, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner RSA(No." + keyIndex + ") private key operate error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] rsaPublicKeyOperation(int keyIndex, int keyType, byte[] input) throws CryptoException {
        return rsaPublicKeyOperation(keyIndex, keyType, input, null);
    }

    @Override
    public byte[] rsaPublicKeyOperation(int keyIndex, int keyType, byte[] input, final String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        // The same 128-byte-multiple rule as the private-key operation.
        checkArgument(input.length % 128 != 0, "Operation data is not 128 integer times.");

        int keyUsage = (keyType == 2 ? GBAlgorithmID_SGD.SGD_RSA_ENC : GBAlgorithmID_SGD.SGD_RSA_SIGN);
        try {
            return hsmCmd.rsaPublicKeyOperation(keyIndex, keyUsage, null, input, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner RSA(No." + keyIndex + ")public key operation error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] input) throws CryptoException {
        return rsaPublicKeyOperation(refPublicKey, input, null);
    }

    @Override
    public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] input, final String hsmIP) throws CryptoException {
        // Key-object RSA calls check the key first, because the length check below reads its bit
        // count.
        checkArgument(refPublicKey == null, "Public key is null");
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        // Input must be exactly as long as the modulus: a 2048-bit key needs 256 bytes (2048 >>
        // 3), and 255 or 257 bytes fail.
        checkArgument(refPublicKey.getBits() >> 3 != input.length, "Operation data length not equal key length, key size: data length(" + (refPublicKey.getBits() >> 3) + ":" + input.length + ")");

        try {
            // Index 0 and usage 0 mark a key supplied by the caller; refPublicKey carries the key
            // material to the device.
            return hsmCmd.rsaPublicKeyOperation(0, 0, refPublicKey, input, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External RSA public key operation error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
        return rsaPrivateKeyOperation(refPrivateKey, input, null);
    }

    @Override
    public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] input, final String hsmIP) throws CryptoException {
        checkArgument(refPrivateKey == null, "Private key is null");
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        // Same length rule as the public-key twin, so 1024-bit keys take 128-byte input.
        checkArgument(refPrivateKey.getBits() >> 3 != input.length, "Operation data length not equal key length, key size: data length(" + (refPrivateKey.getBits() >> 3) + ":" + input.length + ")");
        try {
            // The private key object travels with the request, and the index and usage are 0.
            return hsmCmd.rsaPrivateKeyOperation(0, 0, refPrivateKey, input, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External RSA private key operation error:" + ex.getMessage(), ex);
        }
    }

    @Override
    public SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType) throws CryptoException {
        return getSM2PublicKey(keyIndex, keyType, null);
    }

    @Override
    public SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType, final String hsmIP) throws CryptoException {
        // keyIndex must be at least 1; there is no upper limit in this layer.
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);

        // keyType 2 selects the SM2 encryption usage and 1 selects the signing usage. The key
        // index is sent unmapped.
        int keyUsage = (keyType == 2 ? GBAlgorithmID_SGD.SGD_SM2_ENC : GBAlgorithmID_SGD.SGD_SM2_SIGN);
        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage, hsmIP);
            // decodeSM2PublicKey is inherited and builds the public-key object from the exported
            // bytes.
            return decodeSM2PublicKey(pubKeyData);
        } catch (CryptoException ex) {
            throw new CryptoException("Get SM2(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public SM2refKeyPair generateSM2KeyPair(int keySize) throws CryptoException {
        return generateSM2KeyPair(keySize, null);
    }

    @Override
    public SM2refKeyPair generateSM2KeyPair(int keySize, final String hsmIP) throws CryptoException {
        // SM2 keys are fixed at 256 bits, and every other size is rejected before a request is
        // sent.
        checkArgument(keySize, 256, "Illegal SM2 keySize parameter(%s)", keySize);

        try {
            // Both halves are generated on the device and returned as raw bytes, which are decoded
            // here into the key pair.
            ByteKeyPair keyPair = hsmCmd.generateExternalKeyPair(keySize, GBAlgorithmID_SGD.SGD_SM2, hsmIP);
            SM2refPublicKey publicKey = decodeSM2PublicKey(keyPair.getPubKeyData());
            SM2refPrivateKey privateKey = decodeSM2PrivateKey(keyPair.getPriKeyData());
            return new SM2refKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate(" + keySize + ")SM2 key pair error: " + ex.getMessage(), ex);
        }
    }


	@Override
	public void generateSM2KeyPair(int keyIndex, int keyType, int keySize) throws CryptoException {
		generateSM2KeyPair(keyIndex, keyType, keySize, null);
	}

	@Override
	public void generateSM2KeyPair(int keyIndex, int keyType, int keySize, String hsmIP) throws CryptoException {
		//验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[] { 2, 1 }, "Illegal keyType parameter(%s)", keyType);
		// keySize must be exactly 256, as in the key-pair-returning generator.
		checkArgument(keySize, 256, "Illegal SM2 keySize parameter(%s)", keySize);
		//调用hsmCmd生成SM2密钥对
		int keyNum = (keyType == 1 ? keyIndex * 2 - 1 : keyIndex * 2);
		try {
			hsmCmd.generateInternalKeyPair(keySize, 0x00020000, keyNum, hsmIP);
		} catch (CryptoException ex) {
			// Unlike the RSA generator, the error message reports the caller's keyIndex, not the
			// mapped slot.
			throw new CryptoException("Generate(No." + keyIndex + " KeyType:" + keyType + " KeySize:" + keySize + ")SM2 key pair error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher) throws CryptoException {
		return sm2Decrypt(keyIndex, keyType, refCipher, null);
	}

	@Override
	public byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		// keyType may only be 2 or 1; refCipher must be present because it carries the whole
		// ciphertext.
		checkArgument(keyType, new int[] { 2, 1 }, "Illegal keyType parameter(%s)", keyType);
		checkArgument(refCipher == null, "refCipher is null");
		// 调用hsmCmd进行内部SM2私钥解密
		int keyUsage = keyType == 2 ? GBAlgorithmID_SGD.SGD_SM2_ENC : GBAlgorithmID_SGD.SGD_SM2_SIGN;
		// keyType 2 selects the encryption usage and 1 selects signing. keyIndex goes to the
		// device unchanged, together with a null key.
		try {
			return hsmCmd.sm2Decrypt(keyUsage, keyIndex, null, refCipher, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ") decrypt error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher) throws CryptoException {
		return sm2Decrypt(privateKey, refCipher, null);
	}

	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(privateKey == null, "refPrivateKey is null");
		checkArgument(refCipher == null, "refCipher is null");
		// With a caller-supplied private key, the usage is always SGD_SM2_SIGN and the index is 0;
		// keyType plays no part.
		int keyUsage = GBAlgorithmID_SGD.SGD_SM2_SIGN;
		try {
			return hsmCmd.sm2Decrypt(keyUsage, 0, privateKey, refCipher, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("External SM2 decrypt error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] input) throws CryptoException {
		return sm2Encrypt(keyIndex, keyType, input, null);
	}

	@Override
	public SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[] { 2, 1 }, "Illegal keyType parameter(%s)", keyType);
		checkArgument(input == null || input.length == 0, "Input data is null");
		// Plaintext is limited to 1 to 136 bytes, and this method does not split longer data. The
		// null check above runs first so that input.length is safe to read here.
		checkArgument(input, 1, 136, "Input length too long(136) error (%s)", input.length);
		//调用key index对应的SM2密钥加密
		int keyUsage = keyType == 2 ? GBAlgorithmID_SGD.SGD_SM2_ENC : GBAlgorithmID_SGD.SGD_SM2_SIGN;
		// keyType 2 selects the encryption usage and 1 selects signing; the index is sent unmapped
		// with a null key.
		try {
			return hsmCmd.sm2Encrypt(keyUsage, keyIndex, null, input, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ")encrypt error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input) throws CryptoException {
		return sm2Encrypt(refPublicKey, input, null);
	}

	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(refPublicKey == null, "refPublicKey is null");
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		// Same 1-to-136-byte plaintext limit as the indexed encryption.
		checkArgument(input, 1, 136, "Input length too long(136) error (%s)", input.length);
		// 调用hsmCmd进行SM2公钥加密
		int keyUsage = GBAlgorithmID_SGD.SGD_SM2_SIGN;
		// The external public key is sent with index 0 and the fixed signing usage set just above.
		try {
			return hsmCmd.sm2Encrypt(keyUsage, 0, refPublicKey, input, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("External SM2 encrypt error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] input) throws CryptoException {
		return sm2Sign(keyIndex, keyType, input, null);
	}

	@Override
	public SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[] { 2, 1 }, "Illegal keyType parameter(%s)", keyType);
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		// Signing input must be exactly 32 bytes. 31 bytes fail as well as 33, despite the "too
		// long" wording of the message.
		checkArgument(input.length != 32, "Input length too long(32) error(%s)", input.length);
		// 调用hsmCmd进行SM2私钥的SM2签名
		int keyUsage = keyType == 2 ? GBAlgorithmID_SGD.SGD_SM2_ENC : GBAlgorithmID_SGD.SGD_SM2_SIGN;
		// keyType 2 selects the encryption usage and 1 selects signing; the index is sent
		// unmapped.
		try {
			return hsmCmd.sm2Sign(keyUsage, keyIndex, null, input, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ") sign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input) throws CryptoException {
		return sm2Sign(refPrivateKey, input, null);
	}

	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(refPrivateKey == null, "refPrivateKey is null");
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		// Same exactly-32-byte rule as the indexed SM2 signature.
		checkArgument(input.length != 32, "Input length too long(32) error(%s)", input.length);
		// 调用hsmCmd进行SM2私钥的SM2签名
		int keyUsage = GBAlgorithmID_SGD.SGD_SM2_SIGN;
		// The caller's private key is sent with index 0 and the signing usage.
		try {
			return hsmCmd.sm2Sign(keyUsage, 0, refPrivateKey, input, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("External SM2 sign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean sm2Verify(int keyIndex, int keyType, byte[] input, SM2refSignature refSig) throws CryptoException {
		return sm2Verify(keyIndex, keyType, input, refSig, null);
	}

	@Override
	public boolean sm2Verify(int keyIndex, int keyType, byte[] input, SM2refSignature refSig, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[] { 2, 1 }, "Illegal keyType parameter(%s)", keyType);
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(input.length != 32, "Input length too long(32) error(%s)", input.length);
		// Verification follows the same 32-byte input rule as signing and also needs a non-null
		// signature.
		checkArgument(refSig == null, "refSig is null.");
		// 调用hsmCmd进行SM2公钥的SM2验签
		int keyUsage = keyType == 2 ? GBAlgorithmID_SGD.SGD_SM2_ENC : GBAlgorithmID_SGD.SGD_SM2_SIGN;
		// The result is the device's boolean answer. Only a failed request throws; a signature
		// that does not match returns false.
		try {
			return hsmCmd.sm2Verify(keyUsage, keyIndex, null, input, refSig, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ") verify error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig) throws CryptoException {
		return sm2Verify(refPublicKey, input, refSig, null);
	}

	@Override
	public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(refPublicKey == null, "refPublicKey is null");
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(input.length != 32, "Input length too long(32) error(%s)", input.length);
		// Checks mirror the indexed verify, with the public key in place of index and type.
		checkArgument(refSig == null, "refSig is null.");
		// 调用hsmCmd进行SM2公钥的的SM2验签
		int keyUsage = GBAlgorithmID_SGD.SGD_SM2_SIGN;
		// Index 0 with the external public key and the fixed signing usage.
		try {
			return hsmCmd.sm2Verify(keyUsage, 0, refPublicKey, input, refSig, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("External SM2 verify error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void generateKey(int keyIndex, int keySize) throws CryptoException {
		// The String cast picks the hsmIP overload; the pin-taking generateKey(int, int, byte[])
		// has the same arity.
		generateKey(keyIndex, keySize, (String) null);
	}

	@Override
	public void generateKey(int keyIndex, int keySize, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		// Only 64, 128, 192 or 256 bits are accepted. The key is created on the device at keyIndex
		// and nothing is returned.
		checkArgument(keySize, new int[] { 64, 128, 192, 256 }, "Illegal keySize parameter(need 64, 128, 192, 256)(%s)", keySize);
		// 调用hsmCmd进行密钥生成
		try {
			hsmCmd.generateKey(keySize, keyIndex, hsmIP);
		} catch (CryptoException ex) {
			throw new CryptoException("Generate(No." + keyIndex + " KeySize:" + keySize + ") Key error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] encrypt(int algoType, byte[] key, byte[] ivInput, byte[] input) throws CryptoException {
		return encrypt(algoType, key, ivInput, input, null);
	}

	@Override
	public byte[] encrypt(int algoType, byte[] key, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(!SymmetryUtil.isRightAlg(algoType), "Illegal GBAlgorithmID_SGD:%08x", algoType);
		checkArgument(!SymmetryUtil.isRightIV(algoType, ivInput), "Illegal IV parameter");
		checkArgument(key == null || key.length == 0, "key is null");
		// With a caller-supplied key, the key must be 8, 16, 24 or 32 bytes. The other symmetric
		// calls do not apply this length check.
		checkArgument(key, new int[] { 8, 16, 24, 32 }, "Illegal key length need(8,16,24,32) error(%s)", key.length);
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		// isRightInput applies the algorithm's input-length rule. Each chunk below is either
		// packageSize bytes or the remainder.
		checkArgument(!SymmetryUtil.isRightInput(algoType, input), "Integer multiple of the non grouped length of the input data");
		// 如果输入数据小于最大可以输入的数据长度，则直接调用hsmCmd
		byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();
		// The IV is cloned from ivInput just above, so the chunk loop can overwrite it without
		// touching the caller's array. A null IV becomes an empty array, so the IV copies move
		// zero bytes. Only input longer than one package is split; exactly packageSize bytes go
		// out in a single call.
		if (input.length > packageSize) {
			byte[] bufIn = new byte[packageSize];
			byte[] output = new byte[input.length];
			byte[] bufOut;
			// 将数据遍历分组调用hsmCmd，每次数据长度为总长度减去已经调用的数据
			for (int sendLen = packageSize, nLeftLen = input.length; nLeftLen > 0; nLeftLen -= sendLen) {
				// Example with packageSize 100 and 250 bytes: chunks of 100, 100 and 50 at offsets
				// 0, 100 and 200. For the last chunk, bufIn is reallocated to 50 bytes, so no
				// bytes left over from the previous chunk are sent.
				if (nLeftLen < packageSize) {
					sendLen = nLeftLen;
					bufIn = new byte[sendLen];
				}
				// input.length - nLeftLen is the offset of the first byte not yet sent. The same
				// offset is used when writing the result into output.
				System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);
				try {
					// The key is passed with index 0 on every chunk. The IV argument is the
					// chained value, not the caller's original after the first chunk.
					bufOut = hsmCmd.encrypt(algoType, 0, key, iv, bufIn, hsmIP);
				} catch (CryptoException ex) {
					throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);
				// The last iv.length bytes of this chunk's ciphertext become the IV of the next
				// chunk, continuing the block chain across packages.
				System.arraycopy(bufOut, bufOut.length - (iv.length), iv, 0, iv.length);
			}
			return output;
		} else {
			try {
				// Single-package path: the cloned IV is sent once and the device result is
				// returned as is.
				return hsmCmd.encrypt(algoType, 0, key, iv, input, hsmIP);
			} catch (CryptoException ex) {
				throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
			}
		}
	}

	@Override
	public byte[] decrypt(int algoType, byte[] key, byte[] ivInput, byte[] input) throws CryptoException {
		return decrypt(algoType, key, ivInput, input, null);
	}

	@Override
	public byte[] decrypt(int algoType, byte[] key, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(!SymmetryUtil.isRightAlg(algoType), "Illegal GBAlgorithmID_SGD:%08x", algoType);
		checkArgument(!SymmetryUtil.isRightIV(algoType, ivInput), "Illegal IV parameter");
		// Unlike external encrypt, this method does not restrict the key to 8, 16, 24 or 32 bytes.
		checkArgument(key == null || key.length == 0, "key is null");
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(!SymmetryUtil.isRightInput(algoType, input), "Integer multiple of the non grouped length of the input data");
		// 如果输入数据小于最大可以输入的数据长度，则直接调用hsmCmd
		byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();
		// Same split rule as encrypt: only input longer than packageSize is chunked.
		if (input.length > packageSize) {
			byte[] output = new byte[input.length];
			byte[] bufIn = new byte[packageSize];
			byte[] bufOut;
			// 将数据遍历分组调用hsmCmd，每次数据长度为总长度减去已经调用的数据
			for (int sendLen = packageSize, nLeftLen = input.length; nLeftLen > 0; nLeftLen -= sendLen) {
				// The final, shorter chunk gets fresh buffers sized to the remaining bytes, as in
				// encrypt.
				if (nLeftLen < packageSize) {
					sendLen = nLeftLen;
					bufIn = new byte[sendLen];
				}
				System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);
				try {
					// Each chunk is decrypted with the IV carried over from the previous
					// ciphertext chunk.
					bufOut = hsmCmd.decrypt(algoType, 0, key, iv, bufIn, hsmIP);
				} catch (CryptoException ex) {
					throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);
				// For decryption the next IV comes from the ciphertext chunk just sent (bufIn),
				// because bufOut now holds plaintext.
				System.arraycopy(bufIn, bufIn.length - (iv.length), iv, 0, iv.length);
			}
			return output;
		} else {
			try {
				return hsmCmd.decrypt(algoType, 0, key, iv, input, hsmIP);
			} catch (CryptoException ex) {
				throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
			}
		}

	}

	@Override
	public byte[] encrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input) throws CryptoException {
		return encrypt(algoType, keyIndex, ivInput, input, null);
	}

	@Override
	public byte[] encrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(!SymmetryUtil.isRightAlg(algoType), "Illegal GBAlgorithmID_SGD:%08x", algoType);
		checkArgument(!SymmetryUtil.isRightIV(algoType, ivInput), "Illegal IV parameter");
		// The key-index variant validates keyIndex instead of key bytes. Algorithm, IV and input
		// rules are the same as for external keys.
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(!SymmetryUtil.isRightInput(algoType, input), "Integer multiple of the non grouped length of the input data");
		// 如果输入数据小于最大可以输入的数据长度，则直接调用hsmCmd
		byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();
		// Same chunking and IV chaining as the external-key encrypt. Only the key source differs:
		// keyIndex with a null key array.
		if (input.length > packageSize) {
			byte[] bufIn = new byte[packageSize];
			byte[] output = new byte[input.length];
			byte[] bufOut;
			// 将数据遍历分组调用hsmCmd，每次数据长度为总长度减去已经调用的数据
			for (int nLeftLen = input.length, sendLen = packageSize; nLeftLen > 0; nLeftLen -= sendLen) {
				if (nLeftLen < packageSize) {
					sendLen = nLeftLen;
					bufIn = new byte[sendLen];
				}
				System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);
				try {
					// The device key at keyIndex is used for every chunk, with the IV chained from
					// the previous chunk's output.
					bufOut = hsmCmd.encrypt(algoType, keyIndex, null, iv, bufIn, hsmIP);
				} catch (CryptoException ex) {
					throw new CryptoException("Inner key(" + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);
				// The next IV is taken from the tail of this chunk's ciphertext, as in the
				// external-key encrypt.
				System.arraycopy(bufOut, bufOut.length - (iv.length), iv, 0, iv.length);
			}
			return output;
		} else {
			try {
				return hsmCmd.encrypt(algoType, keyIndex, null, iv, input, hsmIP);
			} catch (CryptoException ex) {
				throw new CryptoException("Inner key(" + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
			}
		}

	}

	@Override
	public byte[] decrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input) throws CryptoException {
		return decrypt(algoType, keyIndex, ivInput, input, null);
	}

	@Override
	public byte[] decrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input, String hsmIP) throws CryptoException {
		// 验证参数合法性
		checkArgument(!SymmetryUtil.isRightAlg(algoType), "Illegal GBAlgorithmID_SGD:%08x", algoType);
		checkArgument(!SymmetryUtil.isRightIV(algoType, ivInput), "Illegal IV parameter");
		// keyIndex must be at least 1; the other checks match the external-key decrypt.
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(input == null || input.length == 0, "Input operation data is null.");
		checkArgument(!SymmetryUtil.isRightInput(algoType, input), "Integer multiple of the non grouped length of the input data");
		// 如果输入数据小于最大可以输入的数据长度，则直接调用hsmCmd
		byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();
		// Chunking mirrors encrypt(algoType, keyIndex, ...), with the IV chained from the input
		// side.
		if (input.length > packageSize) {
			byte[] output = new byte[input.length];
			byte[] bufIn = new byte[packageSize];
			byte[] bufOut;
			// 将数据遍历分组调用hsmCmd，每次数据长度为总长度减去已经调用的数据
			for (int nLeftLen = input.length, sendLen = packageSize; nLeftLen > 0; nLeftLen -= sendLen) {
				if (nLeftLen < packageSize) {
					sendLen = nLeftLen;
					bufIn = new byte[sendLen];
				}
				System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);
				try {
					bufOut = hsmCmd.decrypt(algoType, keyIndex, null, iv, bufIn, hsmIP);
				} catch (CryptoException ex) {
					throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);
				// The ciphertext tail in bufIn, not the plaintext in bufOut, becomes the next
				// chunk's IV.
				System.arraycopy(bufIn, bufIn.length - (iv.length), iv, 0, iv.length);
			}
			return output;
		} else {
			try {
				return hsmCmd.decrypt(algoType, keyIndex, null, iv, input, hsmIP);
			} catch (CryptoException ex) {
				throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
			}
		}
	}

	@Override
	public byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
		// The hsmIP-less form of the additional-input encryption, with a caller-supplied key.
		return encrypt_add(algoType, key, iv, input, addInput, null);
	}



    @Override
    public byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP)
            throws CryptoException {
        // isRightAlgCM restricts these methods to the algorithms it accepts, a narrower check than
        // the isRightAlg used by plain encrypt.
        checkArgument(!SymmetryUtil.isRightAlgCM(algoType), "Illegal GBAlgorithmID_SGD: %08x", algoType);
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument((key == null) || (key.length == 0), "key is null");
        checkArgument((input == null) || (input.length == 0), "Input operation data is null.");
        // These additional-input calls are never chunked, so input longer than packageSize is
        // rejected instead of being split. addInput is not checked and is passed through as given.
        checkArgument((input.length > packageSize), "Input data cannot > %s ", packageSize);
        try {
            // The caller's key is sent with index 0.
            return hsmCmd.encryptAdditional(algoType, 0, key, iv, input, addInput, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) encryption error:" + ex.getMessage());
        }
    }

    @Override
    public byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        return decrypt_add(algoType, key, iv, input, addInput, null);
    }

    @Override
    public byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP)
            throws CryptoException {
        checkArgument(!SymmetryUtil.isRightAlgCM(algoType), "Illegal GBAlgorithmID_SGD: %08x", algoType);
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument((key == null) || (key.length == 0), "key is null");
        checkArgument((input == null) || (input.length == 0), "Input operation data is null.");
        // Same single-call size limit as encrypt_add, applied to the ciphertext.
        checkArgument((input.length > packageSize), "Input data cannot > %s ", packageSize);
        try {
            // The caller's key is sent with index 0, with addInput forwarded unchecked.
            return hsmCmd.decryptAdditional(algoType, 0, key, iv, input, addInput, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decyption error:" + ex.getMessage());
        }
    }

    @Override
    public byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        return encrypt_add(algoType, keyIndex, iv, input, addInput, null);
    }

    @Override
    public byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP)
            throws CryptoException {
        checkArgument(!SymmetryUtil.isRightAlgCM(algoType), "Illegal GBAlgorithmID_SGD: %08x", algoType);
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        // keyIndex must be at least 1; the key comes from the device instead of the caller.
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument((input == null) || (input.length == 0), "Input operation data is null.");
        // The packageSize limit applies here as well, because the indexed form is not chunked
        // either.
        checkArgument((input.length > packageSize), "Input data cannot > %s ", packageSize);
        try {
            // keyIndex selects the device key, so the key array argument is null.
            return hsmCmd.encryptAdditional(algoType, keyIndex, null, iv, input, addInput, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key( " + GBKeyConst.toKeyPairName(algoType) + " ) encrytption error:" + ex.getMessage());
        }
    }

    @Override
    public byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        return decrypt_add(algoType, keyIndex, iv, input, addInput, null);
    }

    @Override
    public byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP)
            throws CryptoException {
        checkArgument(!SymmetryUtil.isRightAlgCM(algoType), "Illegal GBAlgorithmID_SGD: %08x", algoType);
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument((input == null) || (input.length == 0), "Input operation data is null.");
        // Single-call limit as in the other additional-input methods.
        checkArgument((input.length > packageSize), "Input data cannot > %s ", packageSize);
        try {
            // Device key at keyIndex, null key array, no chunking.
            return hsmCmd.decryptAdditional(algoType, keyIndex, null, iv, input, addInput, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decryption error:" + ex.getMessage());
        }
    }

    @Override
    public void rsaImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException {
        // Imports into slots chosen by keyIndex and keyType; see the mapping in the five-argument
        // form.
        rsaImportKeyPair(keyIndex, keyType, refPublicKey, refPrivateKey, null);
    }

    @Override
    public void rsaImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", new Object[]{keyType});
        checkArgument((refPublicKey == null), "refPublicKey is null");
        // Both halves are required here. Only the label-based RSA import lets the private key be
        // null.
        checkArgument((refPrivateKey == null), "refPrivateKey is null");
        // each index owns two device slots: keyType 2 uses the even one, the other type the odd one
        keyIndex = (keyType == 2) ? keyIndex * 2 : keyIndex * 2 - 1;
        try {
            // The private key's bit count is sent as the key size. Both halves are encoded into
            // the device's byte layout before sending. The error message reports the mapped slot.
            hsmCmd.importKeyPair(GBAlgorithmID_SGD.SGD_RSA, keyIndex, refPrivateKey.getBits(),
                    refPublicKey.encode(), refPrivateKey.encode(), hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey,
            SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId) throws CryptoException {
        return keyAgreement_SM2(flag, keyIndex, ownTmpPubKey, ownTmpPriKey, opPubKey, opTmpPubKey, keyBits, ownId, opId, null);
    }

    @Override
    public byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey,
            SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId, String hsmIP) throws CryptoException {
        // Any non-zero flag becomes 1, so only 0 and 1 ever reach the device.
        flag = flag == 0 ? 0 : 1;
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(ownTmpPubKey == null, "ownTmpPubKey The initiator temporary SM2 public key parameter cannot be null");
        checkArgument(ownTmpPriKey == null, "ownTmpPriKey The initiator temporary SM2 private key parameter cannot be null");
        checkArgument(opPubKey == null, "opPubKey The responder SM2 public key parameter cannot be null");
        checkArgument(opTmpPubKey == null, "opTmpPubKey The responding party temporary SM2 public key parameter cannot be null");
        // keyBits must be at least 1; there is no upper bound.
        checkArgument(keyBits, 1, (Integer) null, "key length cannot be less than or equal to 0，keyBits=%s", new Object[]{keyBits});
        checkArgument(ownId == null, "ownId Initiator ID parameter cannot be null");
        // Both identity byte arrays must be non-null, but empty arrays pass.
        checkArgument(opId == null, "opId responder ID parameter cannot be null");
        try {
            // keyIndex is sent unmapped, together with the temporary and peer keys.
            return hsmCmd.keyAgreement_SM2(flag, keyIndex, ownTmpPubKey, ownTmpPriKey, opPubKey, opTmpPubKey, keyBits, ownId, opId, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("keyAgreement_SM2 Key agreement error:" + ex.getMessage());
        }
    }

    @Override
    public int[] getKeyStatus(int keyType) throws CryptoException {
        return getKeyStatus(keyType, null);
    }

    @Override
    public int[] getKeyStatus(int keyType, String hsmIP) throws CryptoException {
        // Only these eight status table types are accepted. isKeyExisting maps its key types onto
        // them before calling this method.
        int[] keyTypes = new int[]{1, 4, 3, 6, 7, 8, 9, 10};
        checkArgument(keyType, keyTypes, "Illegal keyType parameter(%s)", new Object[]{keyType});
        try {
            // Returns the device's status table for that type; isKeyExisting reads slot n at
            // position n - 1.
            return hsmCmd.getKeyStatus(keyType, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Get" + keyType + " key status error：" + ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isKeyExisting(int keyIndex, int keyType) throws CryptoException {
        return isKeyExisting(keyIndex, keyType, null);
    }

    @Override
    public boolean isKeyExisting(int keyIndex, int keyType, String hsmIP) throws CryptoException {
        int type, index;
        // map a key-pair type to the status table it lives in and its slot there
        switch (keyType) {
            // Codes 10 to 13 spread over two tables: 10 and 12 use table 9, and 11 and 13 use
            // table 10. Codes 10 and 11 take odd slots, and 12 and 13 take even ones.
            case 10:
                type = 9;
                index = keyIndex * 2 - 1;
                break;
            case 11:
                type = 10;
                index = keyIndex * 2 - 1;
                break;
            case 12:
                type = 9;
                index = keyIndex * 2;
                break;
            case 13:
                type = 10;
                index = keyIndex * 2;
                break;
            // From here on, the SIGN usage of each algorithm takes the odd slot 2k - 1 and the ENC
            // usage takes the even slot 2k, the same rule the internal generators and importers
            // use.
            case GBAlgorithmID_SGD.SGD_RSA_SIGN:
                type = 4;
                index = keyIndex * 2 - 1;
                break;
            case GBAlgorithmID_SGD.SGD_RSA_ENC:
                type = 4;
                index = keyIndex * 2;
                break;
            case GBAlgorithmID_SGD.SGD_SM2_SIGN:
                type = 3;
                index = keyIndex * 2 - 1;
                break;
            case GBAlgorithmID_SGD.SGD_SM2_ENC:
                type = 3;
                index = keyIndex * 2;
                break;
            case GBAlgorithmID_SGD.SGD_DSA_SIGN:
                type = 6;
                index = keyIndex * 2 - 1;
                break;
            case GBAlgorithmID_SGD.SGD_DSA_ENC:
                type = 6;
                index = keyIndex * 2;
                break;
            case GBAlgorithmID_SGD.SGD_ECDSA_SIGN:
                type = 7;
                index = keyIndex * 2 - 1;
                break;
            case GBAlgorithmID_SGD.SGD_ECDSA_ENC:
                type = 7;
                index = keyIndex * 2;
                break;
            case GBAlgorithmID_SGD.SGD_EdDSA_SIGN:
                type = 8;
                index = keyIndex * 2 - 1;
                break;
            case GBAlgorithmID_SGD.SGD_EdDSA_ENC:
                type = 8;
                index = keyIndex * 2;
                break;
            // Any other keyType is used directly as the table type and keyIndex as the slot.
            // getKeyStatus then rejects a type that is not in its list with a CryptoException.
            default:
                type = keyType;
                index = keyIndex;
        }
        // hsmIP is forwarded, so the lookup is made against the same device an operation with that
        // IP would use.
        int[] status = getKeyStatus(type, hsmIP);
        // Slots are 1-based, so slot n is status[n - 1]. A slot past the end of the table counts
        // as "no key". Example: SGD_SM2_ENC with keyIndex 2 reads table 3, slot 4, which is
        // status[3].
        if (status.length >= index && status[index - 1] != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey) throws CryptoException {
        sm2ImportKeyPair(keyIndex, keyType, refPublicKey, refPrivateKey, null);
    }

    @Override
    public void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", new Object[]{keyType});
        checkArgument(refPublicKey == null, "refPublicKey is null");
        checkArgument(refPrivateKey == null, "refPrivateKey is null");
        // Same mapping as rsaImportKeyPair: keyType 2 takes the even slot, any other value the odd
        // one.
        keyIndex = (keyType == 2) ? keyIndex * 2 : keyIndex * 2 - 1;
        try {
            // The SM2 pair is sent under SGD_SM2 with the private key's bit count and both
            // encodings.
            hsmCmd.importKeyPair(GBAlgorithmID_SGD.SGD_SM2, keyIndex, refPrivateKey.getBits(),
                    refPublicKey.encode(), refPrivateKey.encode(), hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType) throws CryptoException {
        generateECDSAKeyPair(index, keyType, keySize, cureType, (String) null);
    }

    @Override
    public void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType, String hsmIP) throws CryptoException {
        // ECDSAUtil validates the curve first and then the key length for that curve. keyType is
        // not checked here.
        checkArgument(!ECDSAUtil.checkCurveType(cureType), "Illegal ECDSA curve parameters(%s)", cureType);
        checkArgument(!ECDSAUtil.checkKeyLength(cureType, keySize), "Illegal ECDSA key parameters(%s)", keySize);
        // keyType 2 gives the even slot and any other value the odd one: index 2 with keyType 2
        // goes to slot 4, and with keyType 1 to slot 3.
        int keyIndex = (keyType == 2) ? index * 2 : index * 2 - 1;
        try {
            // The curve type travels with the request, and the pair stays on the device.
            hsmCmd.generateInternalECDSAKeyPair(keySize, GBAlgorithmID_SGD.SGD_ECDSA, keyIndex, cureType, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Generation(No." + index + " Type:" + keyType + " Size:" + keySize + ")ECDSA keypair error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void ecdsaImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey) throws CryptoException {
        ecdsaImportKeyPair(keyIndex, keyType, refPublicKey, refPrivateKey, null);
    }

    @Override
    public void ecdsaImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", new Object[]{keyType});
        checkArgument(refPublicKey == null, "refPublicKey is null");
        checkArgument(refPrivateKey == null, "refPrivateKey is null");
        // Same slot mapping as the other importers; both halves must be present.
        keyIndex = (keyType == 2) ? keyIndex * 2 : keyIndex * 2 - 1;
        try {
            // Sent under SGD_ECDSA, with the private key's bit count as the key size.
            hsmCmd.importKeyPair(GBAlgorithmID_SGD.SGD_ECDSA, keyIndex, refPrivateKey.getBits(),
                    refPublicKey.encode(), refPrivateKey.encode(), hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public ECDSArefKeyPair generateECDSAKeyPair(int keySize, int curveType) throws CryptoException {
        return generateECDSAKeyPair(keySize, curveType, null);
    }

    @Override
    public ECDSArefKeyPair generateECDSAKeyPair(int keySize, int curveType, String hsmIP) throws CryptoException {
        checkArgument(!ECDSAUtil.checkCurveType(curveType), "Illegal ECDSA curve parameters(%s)", curveType);
        // Curve and length are validated together, so a length can be valid for one curve and
        // rejected for another.
        checkArgument(!ECDSAUtil.checkKeyLength(curveType, keySize), "Illegal ECDSA key parameters(%s)", keySize);
        try {
            // The curve type is part of the request. Both halves come back as bytes and are
            // decoded locally below.
            ByteKeyPair keypair = hsmCmd.generateECDSAKeyPair(keySize, GBAlgorithmID_SGD.SGD_ECDSA, curveType, hsmIP);
            ECDSArefPublicKey publicKey = decodeECDSAPublicKey(keypair.getPubKeyData());
            ECDSArefPrivateKey privateKey = decodeECDSAPrivateKey(keypair.getPriKeyData());
            return new ECDSArefKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate ( " + keySize + "bits)ECDSA key pair error:" + ex.getMessage());
        }
    }

    @Override
    public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
        return getECDSAPublicKey(keyIndex, keyType, null);
    }

    @Override
    public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        checkArgument(keyType, new int[]{2, 1},
                "Illegal keyType parameter(%s)", new Object[]{keyType});
        // keyType 2 selects the ECDSA encryption usage and 1 selects the signing usage; the index
        // is sent unmapped.
        int keyUsage = (keyType == 2) ? GBAlgorithmID_SGD.SGD_ECDSA_ENC : GBAlgorithmID_SGD.SGD_ECDSA_SIGN;
        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage, hsmIP);
            // Decoded straight into a new ECDSArefPublicKey instead of through an inherited decode
            // helper as the RSA and SM2 getters do.
            ECDSArefPublicKey refPublicKey = new ECDSArefPublicKey();
            refPublicKey.decode(pubKeyData);
            return refPublicKey;
        } catch (CryptoException ex) {
            throw new CryptoException("Export ECDSA(" + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error:" + ex.getMessage());
        }
    }

    @Override
    public ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input) throws CryptoException {
        return ecdsaEncrypt(keyIndex, keyType, input, null);
    }

    @Override
    public ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        // Input must be at least 1 byte and has no upper bound at this layer.
        checkArgument(input, 1, (Integer) null, "Input data is empty", new Object[0]);
        // keyType is not range-checked here: 2 selects the encryption usage and every other value
        // the signing usage.
        int keyUsage = (keyType == 2) ? GBAlgorithmID_SGD.SGD_ECDSA_ENC : GBAlgorithmID_SGD.SGD_ECDSA_SIGN;
        try {
            // Indexed key: the device key at keyIndex with a null key object.
            return hsmCmd.ecdsaEncrypt(keyUsage, keyIndex, null, input, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA encrypt error: " + ex.getMessage());
        }
    }

    @Override
    public ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input) throws CryptoException {
        return ecdsaEncrypt(refPublicKey, input, null);
    }

    @Override
    public ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException {
        checkArgument(refPublicKey == null, "refPublicKey is null");
        checkArgument(input, 1, (Integer) null, "Input data is empty", new Object[0]);
        // External-key ECDSA calls send the signing usage and index 0 in every case.
        int keyUsage = GBAlgorithmID_SGD.SGD_ECDSA_SIGN;
        try {
            return hsmCmd.ecdsaEncrypt(keyUsage, 0, refPublicKey, input, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA encrypt error: " + ex.getMessage());
        }
    }

    @Override
    public byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher) throws CryptoException {
        return ecdsaDecrypt(keyIndex, keyType, cipher, null);
    }

    @Override
    public byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher, String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", new Object[]{keyIndex});
        // The ciphertext object must be present. keyType is not validated, and as in encryption
        // any value but 2 means signing usage.
        checkArgument(cipher == null, "Cipher data is null");
        int keyUsage = (keyType == 2) ? GBAlgorithmID_SGD.SGD_ECDSA_ENC : GBAlgorithmID_SGD.SGD_ECDSA_SIGN;
        try {
            // Decrypts with the device key at keyIndex under the usage selected above.
            return hsmCmd.ecdsaDecrypt(keyUsage, keyIndex, null, cipher, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA decrypt error: " + ex.getMessage());
        }
    }

    @Override
    public byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher) throws CryptoException {
        return ecdsaDecrypt(refPrivateKey, cipher, null);
    }



    @Override
    public byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher,
                               String hsmIP) throws CryptoException {
        // Both the external private key and the ciphertext must be present.
        checkArgument(refPrivateKey == null, "refPrivateKey is null");
        checkArgument(cipher == null, "Cipher data is null");

        int keyUsage = GBAlgorithmID_SGD.SGD_ECDSA_SIGN;
        try {
            // key index 0: the key is passed in instead of held by the HSM
            return hsmCmd.ecdsaDecrypt(keyUsage, 0, refPrivateKey,
                    cipher, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA decrypt error: " + ex.getMessage());
        }
    }

    /**
     * 使用密钥云内签名
     *
     * @param keyIndex  Index of the key used for signing
     * @param keyType   2：标识签名密钥，1：标识密钥交换密钥
     * @param input     The data input to be signed
     * @return ECDSA signature result
     * @throws CryptoException if error occurred
     */
    @Override
    public ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input)
            throws CryptoException {
        // The key-index form without a device IP; it forwards a null server.
        return ecdsaSign(keyIndex, keyType, input, null);
    }

    /**
     * 使用密钥云内签名
     *
     * @param keyIndex  Index of the key used for signing
     * @param keyType   2：标识签名密钥，1：标识密钥交换密钥
     * @param input     The data input to be signed
     * @param sdsServer hsm server ip address
     * @return ECDSA signature result
     * @throws CryptoException if error occurred
     */
    @Override
    public ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input,
                                       String sdsServer) throws CryptoException {
        // keyIndex must be at least 1. keyType is not validated.
        checkArgument(keyIndex, 1, (Integer) null,
                "Illegal keyIndex parameter(%s)", keyIndex);

        // Empty input is rejected; no length ceiling is enforced here.
        checkArgument(input, 1, (Integer) null, "Input data is empty");

        // keyType 2 selects the encryption usage and any other value the signing usage.
        int keyUsage = (keyType == 2) ? GBAlgorithmID_SGD.SGD_ECDSA_ENC
                : GBAlgorithmID_SGD.SGD_ECDSA_SIGN;
        try {
            // The sdsServer argument plays the role hsmIP plays elsewhere and may be null.
            return hsmCmd.ecdsaSign(keyUsage, keyIndex, null, input, sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSAsign error: " + ex.getMessage());
        }
    }

    /**
     * 使用外部传入的ECC私钥签名
     *
     * @param refPrivateKey ECDSA private key used for signing
     * @param input         The data input to be signed
     * @return ECDSA signature result
     * @throws CryptoException if error occurred
     */
    @Override
    public ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input)
            throws CryptoException {
        // External-key signature without a device IP.
        return ecdsaSign(refPrivateKey, input, null);
    }

    /**
     * 使用外部传入的ECC私钥签名
     *
     * @param refPrivateKey ECDSA private key used for signing
     * @param input         The data input to be signed
     * @param sdsServer     hsm server ip address
     * @return ECDSA signature result
     * @throws CryptoException if error occurred
     */
    @Override
    public ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input,
                                       String sdsServer)
            throws CryptoException {
        checkArgument(refPrivateKey == null, "refPrivateKey is null");
        checkArgument(input, 1, (Integer) null, "Input data is empty");

        // The external private key is always used under the signing usage with index 0.
        int keyUsage = GBAlgorithmID_SGD.SGD_ECDSA_SIGN;
        try {
            return hsmCmd.ecdsaSign(keyUsage, 0, refPrivateKey, input,
                    sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA signature error: " + ex.getMessage());
        }
    }

    /**
     * 使用密钥云内验签
     *
     * @param keyIndex  Index of the key used for verifying
     * @param keyType   2：标识签名密钥，1：标识密钥交换密钥
     * @param dataInput The input raw data to be verified
     * @param refSig    ECDSA signature to be verified
     * @return the verification result, return true if verification successful; otherwise, return false.
     * @throws CryptoException if error occurred
     */
    @Override
    public boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput,
                               ECDSArefSignature refSig) throws CryptoException {
        // Forwards with a null server to the five-argument form.
        return ecdsaVerify(keyIndex, keyType, dataInput, refSig, null);
    }

    /**
     * 使用密钥云内验签
     *
     * @param keyIndex  Index of the key used for verifying
     * @param keyType   2：标识签名密钥，1：标识密钥交换密钥
     * @param dataInput The input raw data to be verified
     * @param refSig    ECDSA signature to be verified
     * @param sdsServer hsm server ip address
     * @return the verification result, return true if verification successful; otherwise, return false.
     * @throws CryptoException if error occurred
     */
    @Override
    public boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig,
                               String sdsServer) throws CryptoException {
        // keyIndex must be at least 1; keyType is not range-checked.
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)",
                keyIndex);

        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        // The signature must be non-null. As with signing, input only has to be non-empty.
        checkArgument(refSig == null, "refSig is null.");
        // Same mapping as ecdsaSign: 2 selects encryption usage, anything else signing.
        int keyUsage = (keyType == 2) ? GBAlgorithmID_SGD.SGD_ECDSA_ENC : GBAlgorithmID_SGD.SGD_ECDSA_SIGN;
        try {
            // Returns the device's boolean. Only a failed request throws, and a mismatch returns
            // false.
            return hsmCmd.ecdsaVerify(keyUsage, keyIndex, null, dataInput, refSig, sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA verification error " + ex.getMessage());
        }
    }

    /**
     * 使用外部传入的ECC公钥验签
     *
     * @param refPublicKey ECDSA public key used for to verify
     * @param dataInput:   The input raw data to be verified.
     * @param refSig:      ECDSA signature to be verified
     * @return the verification result, return true if verification successful; otherwise, return false.
     * @throws CryptoException if error occurred
     */
    @Override
    public boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput,
                               ECDSArefSignature refSig) throws CryptoException {
        // External-key verification without a device IP.
        return ecdsaVerify(refPublicKey, dataInput, refSig, null);
    }

    /**
     * 使用外部传入的ECC公钥验签
     *
     * @param sdsServer    hsm server ip address
     * @param refPublicKey ECDSA public key used for to verify
     * @param dataInput:   The input raw data to be verified.
     * @param refSig:      ECDSA signature to be verified
     * @return the verification result, return true if verification successful; otherwise, return false.
     * @throws CryptoException if error occurred
     */
    @Override
    public boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput,
                               ECDSArefSignature refSig,
                               String sdsServer) throws CryptoException {
        checkArgument(refPublicKey == null, "refPublicKey is null");
        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        checkArgument(refSig == null, "refSig is null.");
        // Fixed signing usage with index 0 for a caller-supplied public key.
        int keyUsage = GBAlgorithmID_SGD.SGD_ECDSA_SIGN;
        try {
            return hsmCmd.ecdsaVerify(keyUsage, 0, refPublicKey,
                    dataInput, refSig, sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA verification error: " + ex.getMessage());
        }

    }


    @Override
    public DSArefKeyPair generateDSAKeyPair(int keySize) throws CryptoException {
        // DSA key-pair generation without a device IP.
        return generateDSAKeyPair(keySize, null);
    }

    @Override
    public DSArefKeyPair generateDSAKeyPair(int keySize, String hsmIP) throws CryptoException {
        // DSA sizes use the same bounds as RSA, 1024 to 4096, with the same extra argument 64.
        checkArgument(keySize, 1024, 4096, 64, "Illegal parameter,DSA  keySize (%s)",
                keySize);
        try {
            // Generated on the device and returned as raw bytes, then decoded into DSA key
            // objects.
            ByteKeyPair kp = hsmCmd.generateExternalKeyPair(keySize, GBAlgorithmID_SGD.SGD_DSA, hsmIP);
            IDSArefPublicKey rPubKey = decodeDSAPublicKey(kp.getPubKeyData());
            IDSArefPrivateKey rPriKey = decodeDSAPrivateKey(kp.getPriKeyData());
            return new DSArefKeyPair(rPubKey, rPriKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate (" + keySize + ")DSA key pair error: "
                    + ex.getMessage(), ex);
        }
    }

    @Override
    public IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
        return getDSAPublicKey(keyIndex, keyType, null);
    }

    @Override
    public IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType, String ip)
            throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        // keyType 2 selects the DSA encryption usage and 1 selects the signing usage; the index is
        // sent unmapped.
        int keyUsage = (keyType == 2) ? GBAlgorithmID_SGD.SGD_DSA_ENC : GBAlgorithmID_SGD.SGD_DSA_SIGN;
        try {
            // This overload's device IP parameter is named ip and is forwarded as is.
            byte[] enPubKey = hsmCmd.exportPublicKey(keyIndex, keyUsage, ip);
            IDSArefPublicKey refPubKey = decodeDSAPublicKey(enPubKey);
            return refPubKey;
        } catch (CryptoException ex) {
            throw new CryptoException("Export DSA" + "(No." + keyIndex + ")"
                    + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
        return dsaSign(keyIndex, keyType, input, null);
    }

    @Override
    public DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input, String sdsServer)
            throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)",
                keyIndex);

        // Input only needs to be non-empty. keyType is not checked before the usage is derived
        // below.
        checkArgument(input, 1, (Integer) null, "Input data is empty");

        // Any keyType other than 2 selects the signing usage.
        int keyUsage = (keyType == 2) ? GBAlgorithmID_SGD.SGD_DSA_ENC : GBAlgorithmID_SGD.SGD_DSA_SIGN;
        try {
            return hsmCmd.dsaSign(keyUsage, keyIndex, null, input, sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal DSA sign error: " + ex.getMessage());
        }

    }

    @Override
    public DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input)
            throws CryptoException {
        return dsaSign(refPrivateKey, input, null);
    }

    @Override
    public DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input, String sdsServer)
            throws CryptoException {
        checkArgument(refPrivateKey == null, "refPrivateKey is null");
        checkArgument(input, 1, (Integer) null, "Input data is empty");

        // A caller-supplied DSA private key always uses the signing usage and index 0.
        int keyUsage = GBAlgorithmID_SGD.SGD_DSA_SIGN;
        try {
            return hsmCmd.dsaSign(keyUsage, 0, refPrivateKey, input,
                    sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("External DSA signature error: " + ex.getMessage());
        }
    }

    @Override
    public boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig)
            throws CryptoException {
        return dsaVerify(keyIndex, keyType, dataInput, refSig, null);
    }


    @Override
    public boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig,
                             String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)",
                keyIndex);

        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        checkArgument(refSig == null, "refSig is null.");
        // keyType 2 selects encryption usage and any other value signing; the message below reuses
        // the ECDSA wording.
        int keyUsage = (keyType == 2) ? GBAlgorithmID_SGD.SGD_DSA_ENC : GBAlgorithmID_SGD.SGD_DSA_SIGN;
        try {
            return hsmCmd.dsaVerify(keyUsage, keyIndex, null, dataInput, refSig, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA verification error " + ex.getMessage());
        }

    }

    @Override
    public boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig)
            throws CryptoException {
        return dsaVerify(refPublicKey, dataInput, refSig, null);
    }

    @Override
    public boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig,
                             String sdsServer) throws CryptoException {
        checkArgument(refPublicKey == null, "refPublicKey is null");
        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        checkArgument(refSig == null, "refSig is null.");
        // Fixed signing usage and index 0 for the external public key.
        int keyUsage = GBAlgorithmID_SGD.SGD_DSA_SIGN;
        try {
            return hsmCmd.dsaVerify(keyUsage, 0, refPublicKey,
                    dataInput, refSig, sdsServer);
        } catch (CryptoException ex) {
            throw new CryptoException("External DSA verification error: " + ex.getMessage());
        }
    }

    /**
     * 输入密钥加密密钥
     *
     * @param keyIndex 密钥加密密钥索引, keyIndex>=1
     * @param key      密钥加密密钥数据
     * @throws CryptoException if an error occurred
     */
    @Override
    public void inputKEK(int keyIndex, byte[] key) throws CryptoException {
        // Stores a key-encryption key without naming a device.
        inputKEK(keyIndex, key, null);
    }

    /**
     * 输入密钥加密密钥
     *
     * @param keyIndex 密钥加密密钥索引, keyIndex>=1
     * @param key      密钥加密密钥数据
     * @param hsmIP    hsm server ip address
     * @throws CryptoException if an error occurred
     */
    @Override
    public void inputKEK(int keyIndex, byte[] key, String hsmIP) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        // The key bytes must be non-empty; no length rule is applied in this layer.
        checkArgument(key == null || key.length == 0, "key is null");
        try {
            // The KEK is stored on the device at keyIndex and nothing is returned.
            hsmCmd.inputKEK(keyIndex, key, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("inputKEK(No." + keyIndex + ") error: " + ex.getMessage(),
                    ex);
        }
    }


    @Override
    public void importKeyPair_ECC(int keyIndex, int keyType, int keyPriKeyIndex,
                                  byte[] eccPairEnvelopedKey) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        // keyPriKeyIndex must be at least 1 as well; it is a separate device index passed next to
        // keyIndex.
        checkArgument(keyPriKeyIndex, 1, (Integer) null, "Illegal keyPriKeyIndex: %s", keyPriKeyIndex);
        // The enveloped key pair only has to be non-empty here and is forwarded without being
        // parsed.
        checkArgument(eccPairEnvelopedKey,1,(Integer) null, "Illegal eccPairEnvelopedKey");
        int encAlg = 131328;
        try {
            // This overload takes no device IP. keyIndex, keyType, keyPriKeyIndex and the fixed
            // encAlg are all passed to HSMCmd.
            hsmCmd.importEnvelopedKeyPair_ECC(keyIndex, keyType, keyPriKeyIndex, encAlg,
                    eccPairEnvelopedKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Import EnvelopedKeyPair_ECC keyIndex:" + keyIndex
                    + "\tkeyType:" + keyType + "\tkeyPriKeyIndex:" + keyPriKeyIndex + " error:" +
                    ex.getMessage(),ex);
        }
    }

    /**
     * 导入加密密钥对。
     *
     * @param keyIndex  公私密钥索引, keyIndex>=1
     * @param eccPairEnvelopedKey  经过数字信封保护的ECC加密密钥对。
     * @throws CryptoException if an error occurred
     */
    @Override
    public void importEncKeyPair_ECC(int keyIndex, byte[] eccPairEnvelopedKey)
            throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)",
                keyIndex);
        // The envelope bytes must be non-empty; there are no other checks.
        checkArgument(eccPairEnvelopedKey,1,(Integer) null, "Illegal eccPairEnvelopedKey");
        int encAlg = 131328;
        int keyType = 2;
        try {
            // The encryption-key variant fixes keyType at 2 and passes keyIndex twice, as target
            // slot and as keyPriKeyIndex.
            hsmCmd.importEnvelopedKeyPair_ECC(keyIndex, keyType, keyIndex, encAlg,
                    eccPairEnvelopedKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Import EnvelopedKeyPair_ECC keyIndex:" + keyIndex
                    + "\tkeyType:" + keyType + "\tkeyPriKeyIndex:" + keyIndex+ " error:" +
                    ex.getMessage(),ex);
        }
    }


    @Override
    public byte[] genKCV(int keyIndex) throws CryptoException {
        try {
            // check value: encrypt eight zero bytes with a zero IV
            return encrypt(2049, keyIndex, new byte[8], new byte[8]);
        } catch (Exception ex) {
            // Catching Exception means argument errors raised inside encrypt, as well as runtime
            // failures, come out as one CryptoException with a genKCV message.
            throw new CryptoException("genKCV error：" + ex.getMessage(), ex);
        }
    }

    /**
     * 使用内部密钥HMAC运算
     *
     * @param keyIndex 密钥索引号
     * @param algId    HMAC算法
     * @param input    运算输入数据
     * @return 运算结果
     * @throws CryptoException if an error occurred
     */
    @Override
    public byte[] generateHMAC(int algId, int keyIndex, byte[] input) throws CryptoException {
        // HashUtil decides which HMAC algorithm ids are accepted; others fail before any request.
        checkArgument(!HashUtil.isRightHmacAlg(algId), "Illegal hash alg: %08x", algId);
        checkArgument(keyIndex, 1, (Integer) null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        try {
            // The device key at keyIndex with a null key array. This overload has no device IP.
            return hsmCmd.generateHMAC(algId, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal key generate HMAC error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 使用外部密钥HMAC运算
     *
     * @param algId  HMAC算法
     * @param key    运算密钥数据
     * @param input  运算输入数据
     * @return 运算结果
     * @throws CryptoException if an error occurred
     */
    @Override
    public byte[] generateHMAC(int algId, byte[] key, byte[] input) throws CryptoException {
        checkArgument(!HashUtil.isRightHmacAlg(algId), "Illegal hash alg: %08x", algId);
        // The key must be at least one byte long.
        checkArgument(key, 1, (Integer) null, "Key is null");
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        try {
            // Index 0 marks the caller-supplied key.
            return hsmCmd.generateHMAC(algId, 0, key, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External key generate HMAC error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 使用内部密钥CMAC运算
     *
     * @param algId     cmac算法
     * @param keyIndex  密钥索引号
     * @param input     运算输入数据
     * @return 运算结果
     * @throws CryptoException if an error occurred
     */
    @Override
    public byte[] generateCMAC(int algId, int keyIndex, byte[] input) throws CryptoException {
        // CMAC ids are checked by HashUtil's separate CMAC list.
        checkArgument(!HashUtil.isRightCmacAlg(algId), "Illegal hash alg: %08x", algId);
        checkArgument(keyIndex, 1, (Integer) null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        try {
            // Device key by index, null key array; the error text below uses "HMAC" wording.
            return hsmCmd.generateCMAC(algId, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal key generate HMAC error:" + ex.getMessage(), ex);
        }
    }


    /**
     * cmac运算
     *
     * @param key    密钥
     * @param algId  cmac算法
     * @param input  运算输入数据
     * @return 运算结果
     * @throws CryptoException if an error occurred
     */
    @Override
    public byte[] generateCMAC(int algId, byte[] key, byte[] input) throws CryptoException {
        checkArgument(!HashUtil.isRightCmacAlg(algId), "Illegal hash alg: %08x", algId);
        checkArgument(key, 1, (Integer) null, "Key is null");
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        try {
            // Caller-supplied key with index 0, same routing as the external HMAC.
            return hsmCmd.generateCMAC(algId, 0, key, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External key generate HMAC error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 基于口令的密钥导出算法
     *
     * @param hashAlg       哈希算法
     * @param iterateCount  迭代次数
     * @param keyLength     导出的key长度
     * @param pwd           口令
     * @param salt          盐值
     * @return 基于口令的密钥导出算法的运算结果
     * @throws CryptoException if an error occurred
     */
    @Override
    public byte[] genPBKDF2Key(int hashAlg, int iterateCount, int keyLength, char[] pwd, byte[] salt)
        throws CryptoException {
        // Only hash ids accepted by HashUtil.isRightSHAAlg pass.
        checkArgument(!HashUtil.isRightSHAAlg(hashAlg), "Illegal hash alg: %08x", hashAlg);
        // An iterateCount of 0 passes this check, and keyLength is not validated here.
        checkArgument(iterateCount, 0, (Integer) null, "Illegal iterateCount(%s)", iterateCount);
        checkArgument(pwd == null || pwd.length ==0, "pwd is empty");
        // The salt must be non-empty, and the password must have at least one char.
        checkArgument(salt, 1, (Integer) null, "salt data is empty");
        try {
            // The char[] password is turned into UTF-8 bytes through a temporary String before it
            // is sent.
            return hsmCmd.genPBKDF2Key(hashAlg, iterateCount, keyLength, new String(pwd).getBytes(StandardCharsets.UTF_8), salt);
        } catch (CryptoException ex) {
            throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 密钥云内基于口令的密钥导出算法（指定口令）
     *
     * @param hashAlg       哈希算法
     * @param iterateCount  迭代次数
     * @param keyLength     导出的key长度
     * @param pwd           口令
     * @param salt          盐值
     * @param keyIndex      密钥索引
     * @return 导出的运算结果
     * @throws CryptoException if an error occurred
     */
    @Override
    public byte[] genPBKDF2KeyExt(int hashAlg, int iterateCount, int keyLength, char[] pwd, byte[] salt, int keyIndex)
            throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(!HashUtil.isRightSHAAlg(hashAlg), "Illegal hash alg: %08x", hashAlg);
        // Same iteration rule as genPBKDF2Key: 0 and above pass.
        checkArgument(iterateCount, 0, (Integer) null,
                "Illegal iterateCount(%s)", iterateCount);
        checkArgument(pwd == null || pwd.length ==0, "pwd is empty");
        checkArgument(salt, 1, (Integer) null, "salt data is empty");
        try {
            // Same UTF-8 conversion of the password, plus the device key index.
            return hsmCmd.genPBKDF2KeyExt(hashAlg, iterateCount, keyLength,
                    new String(pwd).getBytes(StandardCharsets.UTF_8), salt, keyIndex);
        } catch (CryptoException ex) {
            throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 使用密钥云内ECDH算法，计算并输出共享密钥。
     *
     * @param keyIndex  内部私钥索引
     * @param keyType   2:签名密钥 ，1：加密密钥
     * @param pubKey    外部公钥数据
     * @return 内部ECDH算法协商的会话密钥的结果
     * @throws CryptoException if error occurred
     */
    @Override
    public byte[] ecdhAgreement(int keyIndex, int keyType, byte[] pubKey) throws CryptoException {
        checkArgument(keyIndex, 1, (Integer) null,
                "Illegal keyIndex parameter(%s)", keyIndex);
        // keyType must be 2 or 1, unlike the ECDSA sign and encrypt calls, which accept any value.
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);

        // keyType 2 selects the ECDSA encryption usage and 1 selects the signing usage.
        int keyUsage = (keyType == 2) ? GBAlgorithmID_SGD.SGD_ECDSA_ENC
                : GBAlgorithmID_SGD.SGD_ECDSA_SIGN;
        try {
            // The argument order differs from the other indexed calls: keyIndex comes before the
            // usage. There is no device IP.
            return hsmCmd.ecdhAgreement(keyIndex, keyUsage, pubKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner ECDH agreement error,(No." + keyIndex + ",keyType="
                    + keyType + ")error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 使用外部密钥ECDH算法，计算并输出共享密钥。
     *
     * @param priKey    外部私钥数据
     * @param pubKey    外部公钥数据
     * @return 外部ECDH算法协商的会话密钥的结果
     * @throws CryptoException if error occurred
     */
    @Override
    public byte[] ecdhAgreement(byte[] priKey, byte[] pubKey) throws CryptoException {
        checkArgument(priKey, 1, (Integer) null, "priKey is empty");
        checkArgument(pubKey, 1, (Integer) null, "pubKey is empty");
        try {
            // Both keys are raw bytes; the device computes the shared secret from them.
            return hsmCmd.ecdhAgreement(priKey, pubKey);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDH agreement error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public int hsmCreateFile(String fileName, int maxLength) throws CryptoException {
        // File names must be 1 to 128 characters long.
        checkArgument((fileName == null || fileName.length() < 1 || fileName.length() > 128), "fileName is null or length >128");
        // maxLength must be between 1 and 8192 bytes.
        checkArgument(maxLength, 1, 8192, "file length 1-8192 )");
        try {
            // Returns the device's integer result unchanged.
            return hsmCmd.hsmCreateFile(fileName, maxLength);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmCreateFile, ErrorCode:" + ex.getMessage());
        }
    }



    @Override
    public byte[] hsmReadFile(String fileName, int startPosition, int readLength) throws CryptoException {
        checkArgument(fileName == null || fileName.length() < 1 || fileName.length() > 128, "fileName is null or length >128");
        // The bound applies to the end of the read, startPosition + readLength. Start 8000 with
        // length 200 ends at 8200 and is rejected, while start 100 with length 200 passes.
        checkArgument((startPosition + readLength), 1, 1024 * 8, "file length(startPosition+readLength) >8192");
        try {
            // Returns the bytes the device read from the named file.
            return hsmCmd.hsmReadFile(fileName, startPosition, readLength);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmReadFile, ErrorCode:" + ex.getMessage());
        }
    }

    @Override
    public int hsmWriteFile(String fileName, int startPosition, byte[] data) throws CryptoException {
        checkArgument(fileName == null || fileName.length() < 1 || fileName.length() > 128, "fileName is null or length >128");
        // Same end-position rule as hsmReadFile, with data.length as the length. Writing 100 bytes
        // at 8100 fails.
        checkArgument((startPosition + data.length), 1, 1024 * 8, "file length(startPosition+readLength) >8192");
        try {
            // Returns the device's integer result.
            return hsmCmd.hsmWriteFile(fileName, startPosition, data);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmWriteFile, ErrorCode:" + ex.getMessage());
        }
    }

    @Override
    public int hsmDeleteFile(String fileName) throws CryptoException {
        checkArgument(fileName == null || fileName.length() < 1 || fileName.length() > 128, "fileName is null or length >128");
        try {
            // Only the name is checked; the device result is returned unchanged.
            return hsmCmd.hsmDeleteFile(fileName);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmDeleteFile, ErrorCode:" + ex.getMessage());
        }
    }

    @Override
    public IRSArefPublicKey getRSAPublicKey(String keyLabel) throws CryptoException {
        // Labels must be 1 to 31 characters; 32 or more is rejected.
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        try {
            // The label replaces the index-and-usage pair used by the indexed getters.
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyLabel);
            IRSArefPublicKey publicKey = decodeRSAPublicKey(pubKeyData);
            return publicKey;
        } catch (CryptoException ex) {
            throw new CryptoException("get RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void generateRSAKeyPair(String keyLabel, int keysize) throws CryptoException {
        // Label-based RSA generation always fails without contacting the device.
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public void rsaImportKeyPair(String keyLabel, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException {
        // Same 1-to-31-character label rule as the other label methods.
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument(refPublicKey == null, "refPublicKey is null");

        try {
            // A null private key is allowed: null private data is sent, and only the public half
            // is imported.
            byte[] privateKeyData = refPrivateKey == null ? null : refPrivateKey.encode();
            // The key size sent is the public key's bit count, whereas the index-based importers
            // use the private key's.
            hsmCmd.importKeyPair(keyLabel, refPublicKey.getBits(), refPublicKey.encode(), privateKeyData);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void rsaDeleteKeyPair(String keyLabel) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        try {
            // Only the label is checked; the error message reuses "Import RSA" wording.
            hsmCmd.deleteKeyPair(keyLabel);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] rsaPublicKeyOperation(String keyLabel, byte[] input) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument(input, 1, (Integer) null, "Input operation data is null.");
        // Labelled RSA operations use the same 128-byte-multiple rule as the index-based ones.
        checkArgument((input.length % 128 != 0), "Operation data is not 128 integer times.");

        try {
            // The key is chosen by label alone; there is no usage code and no device IP.
            return hsmCmd.rsaPublicKeyOperation(keyLabel, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner RSA(" + keyLabel + ")public key operation error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] rsaPrivateKeyOperation(String keyLabel, byte[] input) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument(input, 1, (Integer) null, "Input operation data is null.");
        checkArgument((input.length % 128 != 0), "Operation data is not 128 integer times.");

        try {
            // Same checks as the labelled public-key operation, with the private key selected by
            // label.
            return hsmCmd.rsaPrivateKeyOperation(keyLabel, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner RSA(" + keyLabel + ") private key operat error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void importKey(String keyLabel, byte[] key) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument((key == null || key.length == 0), "key is null");

        try {
            // Stores the raw key under the label; there is no size rule beyond being non-empty.
            this.hsmCmd.inputKey(keyLabel, key);
        } catch (CryptoException ex) {
            throw new CryptoException("inputKey(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void deleteKey(String keyLabel) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        try {
            // Deletes by label only; the error message reuses "Import RSA" wording.
            hsmCmd.deleteKey(keyLabel);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void generateKey(String keyLabel, int keysize) throws CryptoException {
        // Label-based symmetric key generation always fails without contacting the device.
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public byte[] encrypt(int algoType, String keyLabel, byte[] iv, byte[] input) throws CryptoException {
        // isRightAlg is not called for the labelled form; the algorithm is checked only through
        // the IV and input rules.
        checkArgument((!SymmetryUtil.isRightIV(algoType, iv)), "Illegal IV parameter");
        checkArgument(((keyLabel == null || keyLabel.length() < 1) || keyLabel.length() >= 32), "keyLabel should <32");
        checkArgument(((input == null || input.length == 0)), "Input operation data is null.");
        checkArgument((!SymmetryUtil.isRightInput(algoType, input)), "Integer multiple of the non grouped length of the input data");

        // Same chunking as the indexed encrypt, written as a while loop. Only this branch clones
        // the IV into chainIv; the single-call path further down sends iv directly.
        if (input.length > packageSize) {
            byte[] bufIn = new byte[packageSize];
            byte[] output = new byte[input.length];

            int sendLen = packageSize;
            int nLeftLen = input.length;
            byte[] chainIv = iv == null ? new byte[0] : iv.clone();
            while (nLeftLen > 0) {
                // The last, shorter chunk gets a buffer of exactly the remaining length.
                if (nLeftLen < packageSize) {
                    sendLen = nLeftLen;
                    bufIn = new byte[sendLen];
                }

                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);
                byte[] bufOut;
                try {
                    // The label selects the device key and the key array is null. The chained IV
                    // goes out with every chunk.
                    bufOut = this.hsmCmd.encrypt(algoType, keyLabel, null, chainIv, bufIn);
                } catch (CryptoException ex) {
                    throw new CryptoException("Inner key (" + keyLabel + ") (" + GBAlgorithmID_SGD.toAllAlgoName(algoType)
                            + ")encrypt error: " + ex.getMessage(), ex);
                }
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);
                // The tail of this chunk's ciphertext becomes the IV of the next chunk.
                System.arraycopy(bufOut, bufOut.length - chainIv.length, chainIv, 0, chainIv.length);
                // nLeftLen drops by the amount just sent, so with 250 bytes and packageSize 100 it
                // goes 250, 150, 50, 0.
                nLeftLen -= sendLen;
            }
            return output;
        }

        try {
            // Single-package path for input of at most packageSize bytes.
            return this.hsmCmd.encrypt(algoType, keyLabel, null, iv, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType)
                    + ")encrypt error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] decrypt(int algoType, String keyLabel, byte[] iv, byte[] input) throws CryptoException {
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument((input == null || input.length == 0), "Input operation data is null.");
        checkArgument(!SymmetryUtil.isRightInput(algoType, input), "Integer multiple of the non grouped length of the input data");

        // Same split rule as the labelled encrypt.
        if (input.length > packageSize) {
            byte[] bufIn = new byte[packageSize];
            byte[] output = new byte[input.length];

            int sendLen = packageSize;
            int nLeftLen = input.length;
            // A null IV becomes an empty array, so the tail copies below move nothing.
            byte[] chainIv = iv == null ? new byte[0] : iv.clone();

            while (nLeftLen > 0) {
                if (nLeftLen < packageSize) {
                    sendLen = nLeftLen;
                    bufIn = new byte[sendLen];
                }

                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);

                byte[] bufOut;
                try {
                    bufOut = this.hsmCmd.decrypt(algoType, keyLabel, null, chainIv, bufIn);
                } catch (CryptoException ex) {
                    throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType)
                            + ")decrypt error: " + ex.getMessage(), ex);
                }

                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);

                // Decryption chains on the tail of the ciphertext chunk in bufIn, not on the
                // plaintext.
                System.arraycopy(bufIn, bufIn.length - chainIv.length, chainIv, 0, chainIv.length);

                nLeftLen -= sendLen;
            }
            return output;
        }

        try {
            // Input of at most one package is decrypted in a single call.
            return this.hsmCmd.decrypt(algoType, keyLabel, null, iv, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType)
                    + ")decrypt error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] encrypt_add(int algoType, String keyLabel, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument((input == null || input.length == 0), "Input operation data is null.");
        // Labelled additional-input calls are not chunked, so input over packageSize is refused.
        // addInput is forwarded without checks.
        checkArgument(input.length > packageSize, "Input data cannot > %s ", packageSize);

        try {
            // The label selects the key, and the key array is null.
            return this.hsmCmd.encryptAdditional(algoType, keyLabel, null, iv, input, addInput);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key( " + GBKeyConst.toKeyPairName(algoType) + " ) encrytption error:" + ex.getMessage());
        }
    }

    @Override
    public byte[] decrypt_add(int algoType, String keyLabel, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument((input == null || input.length == 0), "Input operation data is null.");
        // Same single-call limit, applied to the ciphertext.
        checkArgument(input.length > packageSize, "Input data cannot > %s ", packageSize);

        try {
            return this.hsmCmd.decryptAdditional(algoType, keyLabel, null, iv, input, addInput);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decryption error:" + ex.getMessage());
        }
    }

    @Override
    public byte[] genPBKDF2KeyExt(int hashAlg, int iterateCount, int outLength, char[] pwd, byte[] salt, String keyLabel) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument(!HashUtil.isRightSHAAlg(hashAlg), "Illegal hash alg:%08x", hashAlg);
        // An iteration count of 0 passes, and outLength is not validated.
        checkArgument(iterateCount, 0, (Integer) null, "Illegal iterateCount(%s)", iterateCount);
        checkArgument((pwd == null || pwd.length == 0), "pwd is empty");
        checkArgument(salt, 1, (Integer) null, "salt data is empty");

        try {
            // The password is converted to UTF-8 bytes, as in the index-based variants.
            return this.hsmCmd.genPBKDF2KeyExt(hashAlg, iterateCount, outLength, new String(pwd).getBytes(StandardCharsets.UTF_8), salt, keyLabel);
        } catch (CryptoException ex) {
            throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
        }
    }

    @Override
    public List<byte[]> SDF_GenerateEncKeyPairWithKEK(int alg, int bits, int kekIndex, int kekAlg) throws CryptoException {
        // alg must be SGD_RSA or SGD_SM2.
        checkArgument(alg, new int[]{GBAlgorithmID_SGD.SGD_RSA, GBAlgorithmID_SGD.SGD_SM2}, "Illegal alg parameter(%08x)", alg);
        // RSA sizes are limited to 1024 or 2048 bits, and each of these two checks only fires for
        // its own algorithm. SM2 with 1024 bits fails the next check, RSA with 256 fails this one.
        checkArgument((alg == GBAlgorithmID_SGD.SGD_RSA) && ((bits != 1024) && (bits != 2048)), "Illegal bits parameter for RSA(%s)", bits);
        checkArgument((alg == GBAlgorithmID_SGD.SGD_SM2) && (bits != 256), "Illegal alg parameter for SM2(%s)", bits);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        // kekAlg must be one of the two listed ids, the same pair the other KEK methods accept.
        checkArgument(kekAlg, new int[]{1025, 8193}, "Illegal kekAlg parameter(%08x)", kekAlg);
        try {
            return this.hsmCmd.generateEncKeyPairWithKEK(alg, bits, kekIndex, kekAlg);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + "( bits:" + bits
                    + ") with No." + kekIndex + " kekAlg " + GBAlgorithmID_SGD.toAllAlgoName(kekAlg) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] SDF_SignWithEncPrivateKey(int signAlg, int hashAlg, int kekAlg, int kekIndex, byte[] encPrivateKey, byte[] data) throws CryptoException {
        checkArgument(signAlg, new int[]{GBAlgorithmID_SGD.SGD_RSA_SIGN, GBAlgorithmID_SGD.SGD_SM2_SIGN}, "Illegal signAlg parameter(%08x)", signAlg);
        // hashAlg must be 4, 1 or 0.
        checkArgument(hashAlg, new int[]{4, 1, 0}, "Illegal hashAlg  parameter (%08x)", hashAlg);
        checkArgument(kekAlg, new int[]{1025, 8193}, "Illegal kekAlg parameter(%08x)", kekAlg);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        checkArgument(encPrivateKey, 1, (Integer) null, "Input encPrivateKey is null.");
        checkArgument(data, 1, (Integer) null, "Input operation data is null.");

        try {
            // The encrypted private key and the data are forwarded together with the KEK
            // parameters.
            return this.hsmCmd.signWithEncPrivateKey(signAlg, hashAlg, kekAlg, kekIndex, encPrivateKey, data);
        } catch (CryptoException ex) {
            throw new CryptoException("get signAlg:" + GBAlgorithmID_SGD.toAllAlgoName(signAlg) + " hashAlg:" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg)
                    + " kekAlg:" + GBAlgorithmID_SGD.toAllAlgoName(kekAlg) + " with No." + kekIndex + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] SDF_GeneratSymEncKey(int alg, int kekIndex, int keyBits) throws CryptoException {
        // alg is limited to the same two ids that kekAlg accepts elsewhere.
        checkArgument(alg, new int[]{1025, 8193}, "Illegal alg  parameter (%08x)", alg);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        // Only 128- or 256-bit keys are accepted.
        checkArgument(keyBits, new int[]{128, 256}, "Illegal keyBits parameter(%s)", keyBits);

        try {
            return this.hsmCmd.generatSymEncKey(alg, kekIndex, keyBits);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No." + kekIndex + " keyBits:" + keyBits
                    + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] SDF_SymEncryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex, byte[] data) throws CryptoException {
        // alg accepts four ids: the two KEK ids and two others. iv is not checked and is passed on
        // as given.
        checkArgument(alg, new int[]{1025, 8193, 1026, 8194}, "Illegal alg  parameter (%08x)", alg);
        checkArgument(encKey, 1, (Integer) null, "Input encKey is null.");
        // paddingType is 0 or 1; the error text reuses the "alg" wording.
        checkArgument(paddingType, new int[]{0, 1}, "Illegal alg parameter(%s)", paddingType);
        checkArgument(kekAlg, new int[]{1025, 8193}, "Illegal kekAlg parameter(%08x)", kekAlg);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        checkArgument(data, 1, (Integer) null, "Input data is null.");

        try {
            // The encrypted key, padding type and KEK parameters travel in one request with no
            // chunking.
            return this.hsmCmd.symEncryptWithEncKey(alg, encKey, paddingType, iv, kekAlg, kekIndex, data);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No."
                    + kekIndex + "paddingType: " + paddingType + "kekAlg: " + kekAlg + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] SDF_SymDecryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex, byte[] data) throws CryptoException {
        checkArgument(alg, new int[]{1025, 8193, 1026, 8194}, "Illegal alg  parameter (%08x)", alg);
        checkArgument(encKey, 1, (Integer) null, "Input encKey is null.");
        checkArgument(paddingType, new int[]{0, 1}, "Illegal alg parameter(%s)", paddingType);
        checkArgument(kekAlg, new int[]{1025, 8193}, "Illegal kekAlg parameter(%08x)", kekAlg);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        checkArgument(data, 1, (Integer) null, "Input data is null.");

        try {
            // Mirrors SDF_SymEncryptWithEncKey, with the same argument rules.
            return this.hsmCmd.symDecryptWithEncKey(alg, encKey, paddingType, iv, kekAlg, kekIndex, data);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No."
                    + kekIndex + "paddingType: " + paddingType + "kekAlg: " + kekAlg + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] SDF_HMACWithKEK(int alg, int kekIndex, byte[] data) throws CryptoException {
        // alg must be 1, 2 or 4.
        checkArgument(alg, new int[]{1, 2, 4}, "Illegal alg parameter(%08x)", alg);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        checkArgument(data, 1, (Integer) null, "Input data is null.");
        try {
            // An HMAC with a KEK reuses generateHMAC, with kekIndex as the key index and no key
            // array.
            return this.hsmCmd.generateHMAC(alg, kekIndex, null, data);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with kekIndex No." + kekIndex + " error: " + ex.getMessage(), ex);
        }
    }



	@Override
	public byte[] SDF_DecryptWithEncPrivateKey(
			int kekAlg,
			int kekIndex,
			byte[] encPrivateKey,
			byte[] data,
			int decDataAlg) throws CryptoException {
		checkArgument(kekAlg, new int[]{1025, 8193}, "Illegal kekAlg parameter(%08x)", kekAlg);
		checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
		checkArgument(encPrivateKey, 1, (Integer) null, "Input encPrivateKey is null.");
		// decDataAlg only has to be at least 1; there is no list of allowed ids.
		checkArgument(decDataAlg, 1, (Integer) null, "Illegal decDataAlg parameter(%08x)", decDataAlg);
		checkArgument(data, 1, (Integer) null, "Illegal data , is empty");
		try {
			// KEK parameters, the encrypted private key and the data go out in one request.
			return hsmCmd.decryptWithEncPrivateKey(kekAlg, kekIndex, encPrivateKey, data, decDataAlg);
		} catch (CryptoException ex) {
			throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(kekAlg) + " with kekIndex No." + kekIndex + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_SymEncryptWithKek(
			int kekAlg,             //加密的算法
			int kekIndex,           //密钥索引
			byte[] data,
			int paddingType,	    //填充方式 0-无填充 1-PKCS#5标准
			byte[] iv
	) throws CryptoException {
		//加密过程,先做填充再加密
		byte[] dataPadding;
		try {
			// With paddingType 1, the data is padded to 16-byte blocks before encrypt sees it: 20
			// bytes become 32, and 32 bytes become 48 because a full block is added. Any other
			// type sends the data raw, so it must already be block-aligned to pass encrypt's input
			// check.
			dataPadding = (paddingType == 1) ? new PKCS5Padding(16).padding(data) : data;
		} catch (IllegalBlockSizeException e) {
			throw new CryptoException("Fail to padding", e);
		}
		// kekAlg acts as the symmetric algorithm and kekIndex as the key index, so long data is
		// chunked by encrypt(algoType, keyIndex, ...).
		return this.encrypt(kekAlg, kekIndex, iv, dataPadding);
	}

	@Override
	public byte[] SDF_SymDecryptWithKek(
			int kekAlg,            //解密的算法
			int kekIndex,          //密钥索引
			byte[] data,
			int paddingType,	   //填充方式 0-无填充 1-PKCS#5标准
			byte[] iv
	) throws CryptoException {
		//解密过程,先解密后去填充
		byte[] decryptedData = this.decrypt(kekAlg, kekIndex, iv, data);
		// Unpadding must follow decryption, because the padding bytes are only visible in the
		// plaintext.
		try {
			// Any exception raised while unpadding comes out as a CryptoException reading "decrypt
			// error".
			return (paddingType == 1) ? new PKCS5Padding(16).unpadding(decryptedData) : decryptedData;
		} catch (Exception e) {
			throw new CryptoException("decrypt error", e);
		}
	}

	@Override
	public byte[] SDF_DerivativePubSign(byte[] A, byte[] kS, int i, int j) throws CryptoException {
		checkArgument(A, 1, (Integer) null, "Input A data is null.");
		checkArgument(kS, 1, (Integer) null, "Input kS data is null.");
		// Only upper bounds are checked here: i up to 65535 and j up to 255. The null minimum
		// leaves the lower end open.
		checkArgument(i, null, 65535, "Input i >65535.");
		checkArgument(j, null, 255, "Input j >255.");
		try {
			// A and kS are forwarded unchanged once they are non-empty.
			return hsmCmd.derivativePubSign(A, kS, i, j);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePubSign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_DerivativePubEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException {
		checkArgument(P, 1, (Integer) null, "Input A data is null.");
		checkArgument(kE, 1, (Integer) null, "Input kS data is null.");
		// Same bounds on i and j as the signing derivation; the messages reuse the A and kS names.
		checkArgument(i, null, 65535, "Input i >65535.");
		checkArgument(j, null, 255, "Input j >255.");
		try {
			return hsmCmd.derivativePubEnc(P, kE, i, j);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePubSign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_DerivativePriSign(byte[] A, byte[] kS, int i, int j) throws CryptoException {
		checkArgument(A, 1, (Integer) null, "Input A data is null.");
		checkArgument(kS, 1, (Integer) null, "Input kS data is null.");
		checkArgument(i, null, 65535, "Input i >65535.");
		checkArgument(j, null, 255, "Input j >255.");
		// Same argument rules as SDF_DerivativePubSign.
		try {
			return hsmCmd.derivativePriSign(A, kS, i, j);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePriSign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_DerivativePriEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException {
		checkArgument(P, 1, (Integer) null, "Input A data is null.");
		checkArgument(kE, 1, (Integer) null, "Input kS data is null.");
		checkArgument(i, null, 65535, "Input i >65535.");
		checkArgument(j, null, 255, "Input j >255.");
		// Same argument rules, forwarded to derivativePriEnc.
		try {
			return hsmCmd.derivativePriEnc(P, kE, i, j);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePriEnc error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_MakeFullPubKey(byte[] Qij, byte[] C) throws CryptoException {
		checkArgument(Qij, 1, (Integer) null, "Input Qij data is null.");
		checkArgument(C, 1, (Integer) null, "Input C data is null.");
		try {
			// Both parts must be non-empty; they are forwarded to makeFullPubKey as given.
			return hsmCmd.makeFullPubKey(Qij, C);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_MakeFullPubKey error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_MakeFullPriKey(byte[] bij, byte[] c) throws CryptoException {
		checkArgument(bij, 1, (Integer) null, "Input bij data is null.");
		checkArgument(c, 1, (Integer) null, "Input c data is null.");
		try {
			// Same non-empty rule for the private-key parts.
			return hsmCmd.makeFullPriKey(bij, c);
		} catch (CryptoException ex) {
			throw new CryptoException(" do SDF_MakeFullPriKey error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void SDF_InitECC_Secp256k1() throws CryptoException {
		// No command is sent; secp256k1 setup always fails in this implementation.
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public void SWCSM_GenerateECCKeyPair_ECDSA(int bits, ECCrefCurveParam ecCrefCurveParam) throws CryptoException {
		// Always throws; no ECDSA curve-parameter generation is offered here.
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public ECCrefKeyPair SDF_GenerateKeyPair_ECDSA(int algo, int bits, ECCrefCurveParam param) throws CryptoException {
		// Always throws, like the other methods that take ECCrefCurveParam.
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public ECCSignature SDF_ExternalSign_ECDSA(int algid, ECCrefPrivateKey pucPrivateKey, byte[] datainput, int datainputlen) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public boolean SDF_ExternalVerify_ECDSA(int algid, ECCrefPublicKey pucPublicKey, byte[] pucDataInput, int datainputlen, ECCSignature pucSignature) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public ECCSignature SDF_InternalSign_ECDSA_Ex(int keyIndex, int algid, byte[] datainput, int datainputlen) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}


	@Override
	public boolean SDF_InternalVerify_ECDSA_Ex(int keyIndex, int algid, byte[] datainput, int datainputlen, ECCSignature signature) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	/**
	 * 生成EdDSA密钥对
	 *
	 * @param curveType 椭圆曲线类型：  1：Ed25519
	 * @param keySize 私钥比特数  仅支持256
	 * @return EdDSArefKeyPair  密钥对
	 * @throws CryptoException 生成EdDSA密钥对错误
	 */
	@Override
	public EdDSArefKeyPair generateEdDSAKeyPair(int keySize, int curveType) throws CryptoException {
		// EdDSA generation without a device IP.
		return this.generateEdDSAKeyPair(keySize, curveType, null);
	}

	/**
	 * 生成EdDSA密钥对
	 *
	 * @param curveType 椭圆曲线类型：  1：Ed25519
	 * @param keySize 私钥比特数  仅支持256
	 * @param ipAddress  指定设备IP
	 * @return EdDSArefKeyPair  密钥对
	 * @throws CryptoException 生成EdDSA密钥对错误
	 */

	@Override
	public EdDSArefKeyPair generateEdDSAKeyPair(int keySize, int curveType, final String ipAddress) throws CryptoException {
		// Only curve type 1 is accepted.
		checkArgument(curveType, 1, "Illegal EdDSA curve parameters( %s )", curveType);
		// The private key must be 256 bits, with no alternatives.
		checkArgument(keySize, 256, "Illegal EdDSA key parameters( %s )", keySize);

		try {
			// Generated on the device; both halves are decoded below with the inherited EdDSA
			// decoders.
			ByteKeyPair keyPair = hsmCmd.generateEdDSAKeyPair(keySize, GBAlgorithmID_SGD.SGD_EdDSA, curveType, ipAddress);
			EdDSArefPublicKey publicKey = decodeEdDSAPublicKey(keyPair.getPubKeyData());
			EdDSArefPrivateKey privateKey = decodeEdDSAPrivateKey(keyPair.getPriKeyData());
			return new EdDSArefKeyPair(publicKey, privateKey);
		} catch (CryptoException ex) {
			throw new CryptoException("Generate ("+keySize+"bits)EdDSA key pair error:" + ex.getMessage());
		}
	}


	/**	获取EdDSA公钥
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：     1：签名密钥  2：密钥协商密钥
	 * @return EdDSArefPublicKey 公钥
	 * @throws CryptoException 获取EdDSA公钥错误
	 */
	@Override
	public EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
		// Reads the public key without naming a device.
		return this.getEdDSAPublicKey(keyIndex, keyType, null);
	}

	/**	获取EdDSA公钥
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：     1：签名密钥  2：密钥协商密钥
	 * @param ipAddress 指定设备IP
	 * @return EdDSArefPublicKey 公钥
	 * @throws CryptoException 获取EdDSA公钥错误
	 */
	@Override
	public EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType, final String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
		// keyType 2 selects the EdDSA encryption usage and 1 selects signing; keyIndex is sent
		// unmapped.
		int keyUsage = (keyType == 2 ? GBAlgorithmID_SGD.SGD_EdDSA_ENC : GBAlgorithmID_SGD.SGD_EdDSA_SIGN);
		try {
			// The exported bytes are decoded into the public-key object before returning.
			byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage, ipAddress);
			EdDSArefPublicKey refPublicKey = decodeEdDSAPublicKey(pubKeyData);
			return refPublicKey;
		} catch (CryptoException ex) {
			throw new CryptoException("Export EdDSA(" + keyIndex + ")"+ GBKeyConst.toKeyPairName(keyType) + " error:" + ex.getMessage());
		}
	}

	/**	内部EdDSA签名
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：  1：签名密钥  2：密钥协商密钥
	 * @param input 待签名数据
	 * @return EdDSArefSignature  签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	@Override
	public EdDSArefSignature eddsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
		// Signs with a device key, without a device IP.
		return this.eddsaSign(keyIndex, keyType, input, null);
	}

	/**	内部EdDSA签名
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType 密钥分类：  1：签名密钥  2：密钥协商密钥
	 * @param input 待签名数据
	 * @param ipAddress  指定设备IP
	 * @return EdDSArefSignature  签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	@Override
	public EdDSArefSignature eddsaSign(int keyIndex, int keyType, byte[] input, final String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(input, 1, (Integer) null, "Input data is empty");

		// keyType is not checked before this mapping, so any value but 2 means signing usage.
		int keyUsage = (keyType == 2 ? GBAlgorithmID_SGD.SGD_EdDSA_ENC : GBAlgorithmID_SGD.SGD_EdDSA_SIGN);
		try {
			// Index path: the device key at keyIndex with a null key object.
			return hsmCmd.eddsaSign(keyUsage, keyIndex, null, input, ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("Internal EdDSAsign error: " + ex.getMessage());
		}
	}

	/**	外部EdDSA签名
	 *
	 * @param refPrivateKey EdDSA 私钥
	 * @param input 待签名数据
	 * @return EdDSArefSignature 签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	@Override
	public EdDSArefSignature eddsaSign(final EdDSArefPrivateKey refPrivateKey, byte[]input) throws CryptoException {
		// External EdDSA signing without a device IP.
		return this.eddsaSign(refPrivateKey, input, null);
	}


	/**	外部EdDSA签名
	 *
	 * @param refPrivateKey EdDSA 私钥
	 * @param input 待签名数据
	 * @param ipAddress  指定设备IP
	 * @return EdDSArefSignature  签名值
	 * @throws CryptoException 获取EdDSA签名错误
	 */
	@Override
	public EdDSArefSignature eddsaSign(final EdDSArefPrivateKey refPrivateKey, byte[] input, final String ipAddress) throws CryptoException {
		checkArgument(refPrivateKey == null, "refPrivateKey is null");
		checkArgument(input, 1, (Integer) null, "Input data is empty");
		// The caller's private key always uses the signing usage and index 0.
		int keyUsage = GBAlgorithmID_SGD.SGD_EdDSA_SIGN;
		try {
			return hsmCmd.eddsaSign(keyUsage, 0, refPrivateKey, input, ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("External EdDSA signature error: " + ex.getMessage());
		}
	}

	/**	内部EdDSA验签
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType  密钥分类：1：签名密钥 2：密钥协商密钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @return 布尔值
	 * @throws CryptoException 内部EdDSA验签错误
	 */
	@Override
	public boolean eddsaVerify(int keyIndex, int keyType, byte[] dataInput, EdDSArefSignature refSig) throws CryptoException {
		// Verifies with a device key, without a device IP.
		return this.eddsaVerify(keyIndex, keyType, dataInput, refSig, null);
	}

	/**	内部EdDSA验签
	 *
	 * @param keyIndex 密钥索引  KeyIndex
	 * @param keyType  密钥分类：1：签名密钥 2：密钥协商密钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @param ipAddress  指定设备IP
	 * @return 布尔值
	 * @throws CryptoException 内部EdDSA验签错误
	 */
	@Override
	public boolean eddsaVerify(int keyIndex, int keyType, byte[] dataInput, EdDSArefSignature refSig, final String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
		checkArgument(refSig == null, "refSig is null.");
		// Same mapping as eddsaSign; keyType is unchecked.
		int keyUsage = (keyType == 2 ? GBAlgorithmID_SGD.SGD_EdDSA_ENC : GBAlgorithmID_SGD.SGD_EdDSA_SIGN);
		try {
			// Returns the device's boolean, and a mismatch returns false.
			return hsmCmd.eddsaVerify(keyUsage, keyIndex, null, dataInput, refSig, ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("Internal EdDSA verification error " + ex.getMessage());
		}
	}

	/**	外部EDDSA验签
	 *
	 * @param refPublicKey EDDSA公钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @return 布尔值
	 * @throws CryptoException 外部EDDSA验签错误
	 */
	@Override
	public boolean eddsaVerify(final EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig) throws CryptoException {
		// External EdDSA verification without a device IP.
		return this.eddsaVerify(refPublicKey, dataInput, refSig, null);
	}

	/**	外部EdDSA验签
	 *
	 * @param refPublicKey EDDSA公钥
	 * @param dataInput 待验签数据
	 * @param refSig  签名值
	 * @param ipAddress  指定设备IP
	 * @return 布尔值
	 * @throws CryptoException 外部EdDSA验签错误
	 */
	@Override
	public boolean eddsaVerify(final EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig, String ipAddress) throws CryptoException {
		checkArgument(refPublicKey == null, "refPublicKey is null");

		checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
		checkArgument(refSig == null, "refSig is null.");
		// Fixed signing usage and index 0 for the external public key.
		int keyUsage = GBAlgorithmID_SGD.SGD_EdDSA_SIGN;
		try {
			return hsmCmd.eddsaVerify(keyUsage, 0, refPublicKey, dataInput, refSig, ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("External EDDSA verification error: " + ex.getMessage());
		}
	}

	@Override
	public SyncInfoDataSt rsaSyncImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey, String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
		checkArgument(refPublicKey == null, "refPublicKey is null");
		checkArgument(refPrivateKey == null, "refPrivateKey is null");
		// checkContains tests ipAddress against the configured HSM list before anything is sent,
		// so these sync imports can only target a configured device.
		checkContains(config.getHsmInfoList(), ipAddress);
		// keyType 2 selects the RSA encryption usage and 1 selects signing.
		int keyUsage = (keyType == 2 ? GBAlgorithmID_SGD.SGD_RSA_ENC : GBAlgorithmID_SGD.SGD_RSA_SIGN);
		try {
			// Unlike rsaImportKeyPair, the index is not doubled: keyIndex goes out together with
			// the usage code, and the device's SyncInfoDataSt is returned.
			return hsmCmd.syncImportKeyPair(keyUsage, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode(), ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("syncImport RSA(No." + keyIndex + ")ip=" + ipAddress + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SyncInfoDataSt sm2SyncImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
		checkArgument(refPublicKey == null, "refPublicKey is null");
		checkArgument(refPrivateKey == null, "refPrivateKey is null");
		// Same configured-device requirement as the RSA sync import.
		checkContains(config.getHsmInfoList(), ipAddress);
		int keyUsage = (keyType == 2 ? GBAlgorithmID_SGD.SGD_SM2_ENC : GBAlgorithmID_SGD.SGD_SM2_SIGN);
		try {
			// The SM2 pair is sent with keyIndex and usage, without slot doubling.
			return hsmCmd.syncImportKeyPair(keyUsage, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode(), ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("syncImport SM2(No." + keyIndex + ")ip=" + ipAddress + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public SyncInfoDataSt ecdsaSyncImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey, String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
		checkArgument(refPublicKey == null, "refPublicKey is null");
		checkArgument(refPrivateKey == null, "refPrivateKey is null");
		// The target IP must be among the configured HSMs.
		checkContains(config.getHsmInfoList(), ipAddress);
		int keyUsage = (keyType == 2 ? GBAlgorithmID_SGD.SGD_ECDSA_ENC : GBAlgorithmID_SGD.SGD_ECDSA_SIGN);
		try {
			// Same index-plus-usage form as the other sync imports.
			return hsmCmd.syncImportKeyPair(keyUsage, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode(), ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("syncImport ECDSA(No." + keyIndex + ")ip=" + ipAddress + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
		}
	}


	@Override
	public SyncInfoDataSt syncImportKey(int keyIndex, byte[] key, String ipAddress) throws CryptoException {
		checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
		checkArgument(key == null || key.length == 0, "key is null");
		// Membership in the configured list is checked first, then the address format.
		checkContains(config.getHsmInfoList(), ipAddress);
		checkArgument(!IpUtil.ipCheck(ipAddress), "ipAddress format error");
		try {
			// Forwards to syncInputKEK with the same index and key bytes and returns the device's
			// sync record.
			return hsmCmd.syncInputKEK(keyIndex, key, ipAddress);
		} catch (CryptoException ex) {
			throw new CryptoException("syncInputKey(" + keyIndex + ") ip=" + ipAddress + " error: " + ex.getMessage(), ex);
		}
	}



    /**
     * ECDSA 内部密钥签名
     *
     * @param keyIndex     密钥索引
     * @param keyType      密钥类型 1 或 2
     * @param mod          hash算法
     * @param pin          密钥密码
     * @param dataInput    签名数据
     * @return 签名后数据
     */
    @Override
    public byte[] ecdsaSign_BC(int keyIndex, int keyType, int mod, byte[] pin, byte[] dataInput) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        // Input must be non-empty. The keyIndex check above runs first.
        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        // pin must be 8 to 16 bytes long.
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        // mod only needs to be at least 1; which values the device supports is not checked here.
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");

        int pkusage = 0;
        // keyType 2 and keyType 1 select two different usage codes from the same family used by
        // the pin-taking generateECDSAKeyPair.
        if (keyType == 2) {
            pkusage = 0x00080200;
        } else {
            pkusage = 0x00080100;
        }

        try {
            // The pin travels with every indexed signature request, and the key object is null.
            return hsmCmd.ecdsaSign_BC(pkusage, keyIndex, null, mod, dataInput, pin);
        } catch (CryptoException e) {
            throw new CryptoException("Internal ECDSASign error: " + e.getMessage());
        }
    }

    /**
     * ECDSA 外部私钥签名
     *
     * @param ecdsaRefPriKey 外部签名秘钥
     * @param mod            hash算法
     * @param dataInput      签名数据
     * @return 签名后数据
     */
    @Override
    public byte[] ecdsaSign_BC(ECDSArefPrivateKey ecdsaRefPriKey, int mod, byte[] dataInput) throws CryptoException {
        //参数检查
        checkArgument(ecdsaRefPriKey == null, "refPrivateKey is null");
        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");

        // External keys use the same usage code as keyType 1, with index 0 and no pin.
        int pkusage = 0x00080100;
        try {
            return hsmCmd.ecdsaSign_BC(pkusage, 0, ecdsaRefPriKey, mod, dataInput, null);
        } catch (CryptoException e) {
            throw new CryptoException("External ECDSA signature error: " + e.getMessage());
        }
    }

    /**
     * ECDSA 内部密钥验签
     *
     * @param keyIndex  密钥索引
     * @param keyType   密钥类型 1 或 2
     * @param mod       hash算法
     * @param dataInput 原文数据
     * @param signed    签名数据
     * @return 是否验签成功
     */
    @Override
    public boolean ecdsaVerify_BC(int keyIndex, int keyType, int mod, byte[] dataInput, byte[] signed)
            throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        // The signature bytes must be non-empty too; unlike signing, no pin is needed.
        checkArgument(signed, 1, (Integer) null, "Signed data is empty");
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");

        // Same two usage codes as ecdsaSign_BC, selected by keyType.
        int pkusage = 0;
        if (keyType == 2) {
            pkusage = 0x00080200;
        } else {
            pkusage = 0x00080100;
        }

        try {
            // Returns the device's verdict; only a failed request throws.
            return hsmCmd.ecdsaVerify_BC(pkusage, keyIndex, null, mod, dataInput, signed);
        } catch (CryptoException e) {
            throw new CryptoException("Internal ECDSA verification error " + e.getMessage());
        }
    }

    /**
     * ECDSA 外部公钥验签
     *
     * @param ecdsaRefPubKey 外部密钥
     * @param mod            hash算法
     * @param dataInput      原文数据
     * @param signed         签名数据
     * @return 是否验签成功
     */
    @Override
    public boolean ecdsaVerify_BC(ECDSArefPublicKey ecdsaRefPubKey, int mod, byte[] dataInput, byte[] signed)
            throws CryptoException {
        //参数检查
        checkArgument(ecdsaRefPubKey == null, "refPublicKey is null");
        checkArgument(dataInput, 1, (Integer) null, "Input data is empty");
        checkArgument(signed, 1, (Integer) null, "Signed data is empty");
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");

        // External public keys use the keyType-1 code with index 0.
        int pkusage = 0x00080100;
        try {
            return hsmCmd.ecdsaVerify_BC(pkusage, 0, ecdsaRefPubKey, mod, dataInput, signed);
        } catch (CryptoException e) {
            throw new CryptoException("External ECDSA verification error: " + e.getMessage());
        }
    }

    /**
     * ECDSA Bip32方式签名
     *
     * @param keyIndex  密钥索引
     * @param keyPath   密钥路径
     * @param mod       hash算法
     * @param pin       验证码
     * @param data      签名数据
     * @return 签名后数据
     */
    @Override
    public byte[] ecdsaSign_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] pin, byte[] data)
            throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyPath, 1, (Integer) null, "keyPath is null");
        // pin must be 8 to 16 bytes long, as in the other pin-protected calls.
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        checkArgument(data, 1, (Integer) null, "Input data is empty");
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");
        try {
            // The key path bytes are forwarded as given along with mod, data and pin.
            return hsmCmd.ecdsaSign_BC_Bip(keyIndex, keyPath, mod, data, pin);
        } catch (CryptoException e) {
            throw new CryptoException("ECDSAsign_Bip error: " + e.getMessage());
        }
    }

    /**
     * ECDSA Bip32方式验签
     *
     * @param keyIndex 密钥索引
     * @param keyPath  密钥路径
     * @param mod      Hash算法
     * @param source   原文
     * @param signRand 签名值
     * @return 是否验签成功
     */
    @Override
    public boolean ecdsaVerify_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] source, byte[] signRand)
            throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyPath, 1, (Integer) null, "keyPath is null");
        checkArgument(source, 1, (Integer) null, "Input data is empty");
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");
        try {
            // signRand is passed on without a local check; no pin is needed to verify.
            return hsmCmd.ecdsaVerify_BC_Bip(keyIndex, keyPath, mod, source, signRand);
        } catch (CryptoException e) {
            throw new CryptoException("ECDSA_Bip verification error: " + e.getMessage());
        }
    }

    /**
     * ECDSA Bip32方式获取公钥
     *
     * @param keyIndex 密钥索引
     * @param keyPath  密钥路径
     * @return 密钥公钥
     */
    @Override
    public byte[] getECDSAPublicKey_BC_Bip(int keyIndex, byte[] keyPath) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyPath, 1, (Integer) null, "keyPath is null");
        try {
            // Returns the raw public-key bytes for the given index and path, without decoding.
            return hsmCmd.getECDSAPubKey_BC_Bip(keyIndex, keyPath);
        } catch (CryptoException e) {
            throw new CryptoException("getECDSAPublicKey_BC_Bip error: " + e.getMessage());
        }
    }

    /**
     * ECDSA Bip32方式获取公钥(扩展)
     *
     * @param keyIndex 密钥索引
     * @param mod      类型
     * @param keyPath  密钥路径
     * @return 密钥公钥
     */
    @Override
    public byte[] getECDSAPublicKey_BC_Bip_Ex(int keyIndex, int mod, byte[] keyPath) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(mod, 1, (Integer) null, "mode should be bigger than 0");
        checkArgument(keyPath, 1, (Integer) null, "keyPath is null");
        try {
            // Like getECDSAPublicKey_BC_Bip, plus the mod value, which must be at least 1.
            return hsmCmd.getECDSAPubKey_BC_Bip_Ex(keyIndex, mod, keyPath);
        } catch (CryptoException e) {
            throw new CryptoException("getECDSAPublicKey_BC_Bip_Ex error: " + e.getMessage());
        }
    }

    /**
     * 生成新的ECDSA的密钥对
     *
     * @param keyIndex    密钥索引
     * @param keyType     密钥类型 1、2 或 7
     * @param keyBits     密钥位数值
     * @param curveType   椭圆曲线类型
     * @param pin         密钥密码
     */
    @Override
    public void generateECDSAKeyPair(int keyIndex, int keyType, int keyBits, int curveType, byte[] pin)
            throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        // keyType may be 2, 1 or 7.
        checkArgument(keyType, new int[]{2, 1, 7}, "Illegal keyType parameter(%s)", keyType);
        checkArgument(!ECDSAUtil.checkCurveType(curveType), "Illegal ECDSA curve parameters(%s)", curveType);
        checkArgument(!ECDSAUtil.checkKeyLength(curveType, keyBits), "Illegal ECDSA key parameters(%s)", keyBits);

        // keyType 7 keeps the base code set here; 2 and 1 replace it with the two codes used by
        // the signing calls.
        int pkusage = 0x00080000;
        if (keyType == 2) {
            pkusage = 0x00080200;
        } else if (keyType == 1) {
            pkusage = 0x00080100;
        }
        try {
            // The pin protects the new key pair and is sent with the index, code, bits and curve.
            hsmCmd.generateECDSAKeyPair(keyIndex, pkusage, keyBits, curveType, pin);
        } catch (CryptoException e) {
            throw new CryptoException("Generate ECDSAKeyPair error " + e.getMessage());
        }
    }

    /**
     * 生成对称密钥
     *
     * @param keyIndex 密钥索引
     * @param keyBits  密钥位数
     * @param pin      密钥密码
     */
    @Override
    public void generateKey(int keyIndex, int keyBits, byte[] pin) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        // Same bit sizes as generateKey without a pin.
        checkArgument(keyBits, new int[]{64, 128, 192, 256}, "Not support keySize  : %s", keyBits);

        try {
            // The argument order is index then bits, the reverse of the pinless generateKey's call
            // to HSMCmd.
            hsmCmd.generateKey(keyIndex, keyBits, pin);
        } catch (CryptoException e) {
            throw new CryptoException("Generate KEK error " + e.getMessage());
        }
    }

    /**
     * 删除对称密钥
     *
     * @param keyIndex 密钥索引
     * @param pin      密钥密码
     */
    @Override
    public void deleteKey(int keyIndex, byte[] pin) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        try {
            // Deletion needs the same pin that protects the key.
            hsmCmd.deleteKey(keyIndex, pin);
        } catch (CryptoException e) {
            throw new CryptoException("Delete KEK error " + e.getMessage());
        }
    }

    /**
     * 删除ECDSA 密钥对
     *
     * @param keyIndex 密钥索引
     * @param keyType  密钥类型 1、2 或 7
     * @param pin      密钥密码
     */
    @Override
    public void deleteECDSAKeyPair(int keyIndex, int keyType, byte[] pin) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        checkArgument(keyType, new int[]{2, 1, 7}, "Illegal keyType parameter(%s)", keyType);

        // Same keyType-to-code mapping as the pin-taking generateECDSAKeyPair, so a pair is
        // deleted under the code it was created with.
        int pkusage = 0x00080000;
        if (keyType == 2) {
            pkusage = 0x00080200;
        } else if (keyType == 1) {
            pkusage = 0x00080100;
        }

        try {
            // Index, code and pin identify the key pair to delete.
            hsmCmd.deleteECDSAKeyPair(keyIndex, pkusage, pin);
        } catch (CryptoException e) {
            throw new CryptoException("Delete ECDSA keyPair error " + e.getMessage());
        }
    }

    /**
     * 设置密钥控制密码
     *
     * @param keyIndex 密钥索引
     * @param keyType  密钥类型 1 或 7
     * @param oldPin   原密钥控制密码
     * @param newPin   新的密钥控制密码
     */
    @Override
    public void setKeyAccessRight(int keyIndex, int keyType, byte[] oldPin, byte[] newPin) throws CryptoException {
        //参数检查
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        // Only types 1 and 7 are accepted.
        checkArgument(keyType, new int[]{1, 7}, "KeyType should be KEY_TYPE_ECDSA or KEY_TYPE_KEK, but is %s", keyType);
        checkArgument(oldPin, 8, 16, "The length of pinOld should be %s-%s", 8, 16);
        checkArgument(newPin, 8, 16, "The length of pinNew should be %s-%s", 8, 16);

        // keyType is reused to carry the code sent to the device: 7 becomes the base code the
        // ECDSA pin methods use, and 1 stays 1.
        if (keyType == 7) {
            keyType = 0x00080000;
        } else {
            keyType = 1;
        }
        try {
            // Both pins must be 8 to 16 bytes long; the old pin authorises the change.
            hsmCmd.setKeyAccessRight(keyIndex, keyType, oldPin, newPin);
        } catch (CryptoException e) {
            throw new CryptoException("Set Key pin error " + e.getMessage());
        }
    }

    /**
     * 导入ECDSA密钥对
     *
     * @param version                   版本号, 目前为1
     * @param rsaKeyIndex               RSA密钥索引值
     * @param rsaKeyType                RSA密钥类型 SGD_RSA SGD_RSA_SIGN SGD_RSA_ENC
     * @param ecdsaKeyIndex             ECDSA密钥索引值
     * @param ecdsaKeyType              ECDSA密钥类型 SGD_ECDSA SGD_ECDSA_SIGN SGD_ECDSA_ENC
     * @param pin                       用于权限保护的PIN码
     * @param symAlgorithm              SGD_AES_ECB, symEncryptedECDSAPrivateKey 用到的对称算法
     * @param symEncryptedECDSAPrivateKey 使用对称密钥加密的ECDSA私钥
     * @param ecdsaPublicKey            ECDSA公钥
     * @param rsaEncryptedSymKey       使用RSA加密的对称密钥
     */
    @Override
    public void importECDSAKeyPair(int version, int rsaKeyIndex, int rsaKeyType, int ecdsaKeyIndex, int ecdsaKeyType,
                                   byte[] pin, int symAlgorithm, byte[] symEncryptedECDSAPrivateKey, byte[] ecdsaPublicKey, byte[] rsaEncryptedSymKey)
            throws CryptoException {
        //参数检查
        checkArgument(version, 1, "The version should be 1");
        // The RSA index must be at least 1.
        checkArgument(rsaKeyIndex, 1, (Integer) null, "Illegal rsaKeyIndex(%s)", rsaKeyIndex);
        // rsaKeyType may be the generic RSA id or either of its usage ids.
        checkArgument(rsaKeyType, new int[]{GBAlgorithmID_SGD.SGD_RSA, GBAlgorithmID_SGD.SGD_RSA_SIGN, GBAlgorithmID_SGD.SGD_RSA_ENC}, "rsaKeyType should be SGD_RSA or SGD_RSA_SIGN or SGD_RSA_ENC");
        checkArgument(ecdsaKeyIndex, 1, (Integer) null, "Illegal ecdsaKeyIndex(%s)", ecdsaKeyIndex);
        checkArgument(ecdsaKeyType, new int[]{GBAlgorithmID_SGD.SGD_ECDSA, GBAlgorithmID_SGD.SGD_ECDSA_SIGN, GBAlgorithmID_SGD.SGD_ECDSA_ENC}, "ecdsaKeyType should be SGD_ECDSA or SGD_ECDSA_SIGN or SGD_ECDSA_ENC");
        checkArgument(pin, 8, 16, "The length of pin should be %s-%s", 8, 16);
        // Only symmetric algorithm id 1025 is accepted, and version must be exactly 1.
        checkArgument(symAlgorithm, 1025, "The version should be SGD_AES_ECB");
        checkArgument(symEncryptedECDSAPrivateKey, 1, (Integer) null, "The symEncryptedECDSAPrivateKey should not be null");
        checkArgument(ecdsaPublicKey, 1, (Integer) null, "The ecdsaPublicKey should not be null");
        checkArgument(rsaEncryptedSymKey, 1, (Integer) null, "The rsaEncryptedSymKey should not be null");
        try {
            // All ten values go to the device in one request, with no local decoding of the key
            // material.
            hsmCmd.importECDSAKeyPair(version, rsaKeyIndex, rsaKeyType, ecdsaKeyIndex, ecdsaKeyType, pin, symAlgorithm,
                    symEncryptedECDSAPrivateKey, ecdsaPublicKey, rsaEncryptedSymKey);
        } catch (CryptoException e) {
            throw new CryptoException("import ECDSA KeyPair error " + e.getMessage());
        }
    }

    /**
     * Hash 方法
     *
     * @param hashAlg 哈希算法
     * @param pubKey  公钥数据
     * @param id      标识数据
     * @param data    需要运算的数据
     * @return HASH值
     */
    @Override
    public byte[] hash(int hashAlg, byte[] pubKey, byte[] id, byte[] data) throws CryptoException {
        checkArgument(!HashUtil.isRightAlg(hashAlg),
                "Illegal GBAlgorithmID_SGD: %08x", hashAlg);
        // pubKey must be exactly SM2refPublicKey.sizeof() bytes.
        checkArgument(pubKey, SM2refPublicKey.sizeof(),
                "The length of pubKey must be %s", SM2refPublicKey.sizeof());
        // id may be null or up to 256 bytes.
        checkArgument((id != null && id.length > 256),
                "The length of id should not be more than %s", 256);
        checkArgument(data, 1, (Integer) null, "Input data is null.");
        // data must fit in one package because hash makes a single call. Longer input has to go
        // through hashInit, hashUpdate and hashFinal.
        checkArgument(data, 1, packageSize, "input data length should not be more than %s", packageSize);

        try {
            // One request returns the digest.
            return hsmCmd.hash(hashAlg, pubKey, id, data);
        } catch (CryptoException e) {
            throw new CryptoException("hash (" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + ")  error: " + e.getMessage(), e);
        }
    }

    /**
     * HashInit
     *
     * @param hashAlg 哈希算法
     * @param id      标识数据
     * @param pubKey  公钥数据
     * @return 返回hash句柄
     */
    @Override
    public byte[] hashInit(int hashAlg, byte[] id, byte[] pubKey) throws CryptoException {
        // Same algorithm, pubKey and id rules as hash. The returned bytes are the handle that
        // hashUpdate and hashFinal take.
        checkArgument(!HashUtil.isRightAlg(hashAlg),
                "Illegal GBAlgorithmID_SGD: %08x", hashAlg);
        checkArgument(pubKey, SM2refPublicKey.sizeof(),
                "The length of pubKey must be %s", SM2refPublicKey.sizeof());
        checkArgument((id != null && id.length > 256),
                "The length of id should not be more than %s", 256);

        try {
            // Note the argument order: id comes before pubKey here, but after it in hash().
            return hsmCmd.hashInit(hashAlg, id, pubKey);
        } catch (CryptoException e) {
            throw new CryptoException("Hash init error " + e.getMessage());
        }
    }

    /**
     * HashUpdate
     *
     * @param hashAlg    哈希算法
     * @param data       需要运算的数据
     * @param hashHandle Hash操作句柄
     * @return 更新后的Hash操作句柄
     */
    @Override
    public byte[] hashUpdate(int hashAlg, byte[] data, byte[] hashHandle) throws CryptoException {
        checkArgument(!HashUtil.isRightAlg(hashAlg),
                "Illegal GBAlgorithmID_SGD: %08x", hashAlg);
        checkArgument(data, 1, (Integer) null, "Input data is null.");
        // A handle must come from hashInit or an earlier hashUpdate.
        checkArgument(hashHandle == null, "hashHandle is null");

        // Working on a copy leaves the caller's handle array as it was; only the returned handle
        // reflects the new data.
        byte[] updateHandle = Arrays.copyOfRange(hashHandle, 0, hashHandle.length);
        //数据超过包长时分段发送
        if (data.length > packageSize) {
            // Data longer than a package is fed in order, each call taking the handle the previous
            // call returned. With packageSize 100 and 230 bytes, the device sees 100, 100 and 30
            // bytes.
            int sendLen = packageSize;
            int nLeftLen = data.length;
            byte[] bufIn = new byte[packageSize];
            while (nLeftLen > 0) {
                if (nLeftLen < packageSize) {
                    sendLen = nLeftLen;
                    bufIn = new byte[sendLen];
                }
                // data.length - nLeftLen is the first byte not yet hashed.
                System.arraycopy(data, data.length - nLeftLen, bufIn, 0, sendLen);
                try {
                    //更新
                    updateHandle = hsmCmd.hashUpdate(hashAlg, bufIn, updateHandle);
                    // nLeftLen decreases only after a successful update, so a failure stops the
                    // loop at the chunk that failed.
                    nLeftLen = nLeftLen - sendLen;
                } catch (CryptoException e) {
                    throw new CryptoException("hash (" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + ")  error: " + e.getMessage(), e);
                }
            }
        } else {
            try {
                updateHandle = hsmCmd.hashUpdate(hashAlg, data, updateHandle);
            } catch (CryptoException e) {
                throw new CryptoException("hash (" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + ")  error: " + e.getMessage(), e);
            }
        }
        // The caller must pass this handle, not the one it passed in, to the next hashUpdate or to
        // hashFinal.
        return updateHandle;
    }

    /**
     * HashFinal
     *
     * @param hashAlg    哈希算法
     * @param hashHandle Hash操作句柄
     * @return HASH值
     */
    @Override
    public byte[] hashFinal(int hashAlg, byte[] hashHandle) throws CryptoException {
        checkArgument(!HashUtil.isRightAlg(hashAlg),
                "Illegal GBAlgorithmID_SGD: %08x", hashAlg);
        checkArgument(hashHandle == null, "hashHandle is null");

        try {
            // The handle should be the last one returned by hashUpdate, or hashInit's when no data
            // was added.
            return hsmCmd.hashFinal(hashAlg, hashHandle);
        } catch (CryptoException e) {
            throw new CryptoException("Hash final error " + e.getMessage());
        }
    }


    @Override
    public Pointer SDF_DecAndCalculateMAC_Init(int uiKEKIndex, int uiMACFlag) throws CryptoException {
        // The DecAndCalculateMAC init, update, final and one-shot calls always throw here.
        throw new CryptoException("CMDCrypto unrealized method...");

    }

    @Override
    public Pointer SDF_DecAndCalculateMAC_Update(Pointer pSessionHandle, byte[] pucEncData) throws CryptoException {

        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public byte[] SDF_DecAndCalculateMAC_Final(Pointer pSessionHandle) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public byte[] SDF_DecAndCalculateMAC(int uiKEKIndex, int uiMACFlag, byte[] pucEncData) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }



    /**
     * SM2 AML Encrypt
     *
     * @param asymmetricAlg                 asymmetric algorithm id, {@link GBAlgorithmID_SGD}
     * @param asymmetricKeyIndex            index of asymmetric private key in devie's db, or 0
     * @param asymmetricPrivateKey          if asymmetricKeyIndex==0 {@link SM2refPrivateKey } ，else null
     * @param mode                          AML mode, one of 258, 514, 1026, 2050, 8194
     * @param encryptedPin                  PIN use client public key to encrypt
     * @param encryptedRandomClient         Random (R)computed by client,encrypted by client with device public key,
     *                                      Base64 encoded
     * @param randomServer                  Random number(S)
     * @param userName                      userName, 1-64 bytes
     * @param symmetricAlg                  symmety key algorithm id, {@link GBAlgorithmID_SGD}
     * @param symmetricKeyIndex             index of symmetric key, or 0
     * @param symmetricKey                  symmetric key, if symmetricKeyIndex==0, else null
     * @param iv                            initialize vector
     * @param aad                           additional authentication data
     * @return cipher
     * @throws CryptoException if an argument is illegal or the device call fails
     */
	@Override
    public byte[] SWC_AML_Encrypt_GCM(int asymmetricAlg, int asymmetricKeyIndex, byte[] asymmetricPrivateKey,
                                      int mode,
                                      byte[] encryptedPin, byte[] encryptedRandomClient, byte[] randomServer,
                                      byte[] userName,
                                      int symmetricAlg, int symmetricKeyIndex, byte[] symmetricKey,
                                      byte[] iv, byte[] aad) throws CryptoException {
        // The asymmetric algorithm must be SM2 or one of its two usage ids.
        checkArgument(asymmetricAlg, new int[]{GBAlgorithmID_SGD.SGD_SM2, GBAlgorithmID_SGD.SGD_SM2_ENC, GBAlgorithmID_SGD.SGD_SM2_SIGN},
                "Illegal asymmetricAlg parameter(%08x)", asymmetricAlg);
        // Index 0 is allowed and means the private key comes with the call.
        checkArgument(asymmetricKeyIndex, 0, (Integer) null,
                "Illegal asymmetricKeyIndex parameter(%s)", asymmetricKeyIndex);
        // With index 0, the private key must be exactly SM2refPrivateKey.sizeof() bytes.
        checkArgument(asymmetricKeyIndex == 0 &&
                        (asymmetricPrivateKey == null ||
                                asymmetricPrivateKey.length != SM2refPrivateKey.sizeof()),
                "Illegal asymmetricPrivateKey.");
        // With a positive index, passing a private key is rejected, so exactly one key source is
        // used.
        checkArgument(asymmetricKeyIndex > 0 && asymmetricPrivateKey != null, "Illegal asymmetricPrivateKey.");
        // mode must be one of the five listed values.
        checkArgument(mode, new int[]{258, 514, 1026, 2050, 8194},
                "Illegal mode parameter(%s)", mode);
        checkArgument(encryptedPin, 1, (Integer) null, "Illegal Epin(null).");
        checkArgument(encryptedRandomClient, 1, (Integer) null, "Illegal Erc(null).");
        // The client random is decoded from Base64 after its non-empty check; malformed Base64
        // makes the decoder throw IllegalArgumentException rather than CryptoException. The
        // decoded bytes, not the original array, are sent.
        byte[] encryptedRandomClient_b = Base64.getDecoder().decode(encryptedRandomClient);
        checkArgument(randomServer, 1, (Integer) null, "Illegal Rs(null).");
        // userName must be 1 to 64 bytes long.
        checkArgument(userName, 1, 64, "Illegal U , should be 1-64");

        // symmetricAlg must be exactly 8256.
        checkArgument(symmetricAlg, 8256,
                "Illegal uiAlgID parameter(%08x)", symmetricAlg);
        checkArgument(symmetricKeyIndex, 0, (Integer) null,
                "Illegal symmetricKeyIndex parameter(%s)", symmetricKeyIndex);
        // The symmetric key follows the same either-index-or-key rule as the asymmetric key,
        // except that any non-empty length is accepted.
        checkArgument(symmetricKeyIndex == 0 && (symmetricKey == null || symmetricKey.length < 1),
                "Illegal symmetricKey.");
        checkArgument(symmetricKeyIndex > 0 && symmetricKey != null, "Illegal symmetricKey.");

        // iv and aad must both be non-empty.
        checkArgument(iv, 1, (Integer) null, "Illegal iv(null).");
        checkArgument(aad, 1, (Integer) null, "Illegal aad(null).");
        try {
            return hsmCmd.swcAmlEncryptGCM(asymmetricAlg, asymmetricKeyIndex, asymmetricPrivateKey, mode, encryptedPin,
                    encryptedRandomClient_b,
                    randomServer, userName, symmetricAlg, symmetricKeyIndex, symmetricKey, iv, aad);
        } catch (CryptoException ex) {
            // The message and cause are carried over unchanged.
            throw new CryptoException(ex.getMessage(), ex);
        }
    }

    @Override
    public int SDF_GenerateKeyWithIPK_ECC(int uiIPKIndex, int uiKeyBits, SM2refCipher keyCipher,
                                          byte[] keyHandle)
            throws CryptoException {

        checkArgument(uiIPKIndex, 1, (Integer) null, "Illegal key index(%s)", uiIPKIndex);
        // The session key may be 64, 128, 192, 256 or 512 bits.
        checkArgument(uiKeyBits, new int[]{64, 128, 192, 256, 512},
                "Key bits should be 64 or 128 or 192 or 256 or 512,but is %s", uiKeyBits);
        checkArgument(keyCipher == null, "Key cipher should not be null");
        // keyHandle must be exactly 8 bytes and is passed to HSMCmd as given.
        checkArgument(keyHandle, 8, "Key handle size should be 8");

        // The cipher buffer is sized from keyCipher. It is decoded back into keyCipher only when
        // the device returns 0; on a non-zero code keyCipher is untouched, and the code is
        // returned instead of thrown.
        byte[] cipher = new byte[keyCipher.size()];
        // The session key is protected under the SM2 encryption usage of the key at uiIPKIndex.
        int rv = hsmCmd.generateKeyWithIPK(GBAlgorithmID_SGD.SGD_SM2_ENC, uiIPKIndex, uiKeyBits, cipher,
                keyHandle);
        if (rv == 0)
            keyCipher.decode(cipher);
        return rv;
    }

    @Override
    public int SDF_ImportKeyWithISK_ECC(int uiISKIndex, SM2refCipher keyCipher, byte[] keyHandle)
            throws CryptoException {

        checkArgument(uiISKIndex, 1, (Integer) null, "Illegal key index(%s)", uiISKIndex);
        checkArgument(keyCipher == null, "Key cipher should not be null");
        checkArgument(keyHandle, 8, "Key handle size should be 8");

        // The ciphertext is encoded from keyCipher and sent with the ISK index. The device result
        // code is returned as is.
        byte[] cipher = keyCipher.encode();
        return hsmCmd.importKeyWithISK(GBAlgorithmID_SGD.SGD_SM2_ENC, uiISKIndex, cipher, keyHandle);
    }

    @Override
    public int SDF_DestroyKey(byte[] keyHandle) throws CryptoException {
        checkArgument(keyHandle, 8, "Key handle size should be 8");

        // Returns the device's code for destroying the 8-byte session handle.
        return hsmCmd.destroySessionKey(keyHandle);
    }

    @Override
    public int SDF_Encrypt(byte[] keyHandle, int uiAlgID, byte[] ivInput, byte[] data, byte[] encData)
            throws CryptoException {

        checkArgument(keyHandle, 8, "Key handle size should be 8");
        checkArgument(!SymmetryUtil.isRightAlg(uiAlgID),
                "Illegal GBAlgorithmID_SGD: %08x", uiAlgID);
        checkArgument(!SymmetryUtil.isRightIV(uiAlgID, ivInput), "Illegal IV parameter");
        checkArgument(!SymmetryUtil.isRightInput(uiAlgID, data),
                "Integer multiple of the non grouped length of the input data");
        // encData must already be allocated with data's length; the result is written into it, and
        // the return value is the device code.
        checkArgument(encData, data.length,
                "The encData's length should be equals data's length");

        // The IV is cloned so chaining across chunks leaves ivInput as it was; a null IV becomes
        // empty.
        byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();

        // Data of at most one package goes out in one call, and the device's code is returned
        // directly.
        if (data.length <= packageSize) {
            try {
                int rv = hsmCmd.encryptWithSessionKey(keyHandle, uiAlgID, iv, data, encData);
                if (rv == 0) {
                    return 0;
                }
                return rv;
            } catch (CryptoException ex) {
                throw new CryptoException(
                        "Session key(" + GBAlgorithmID_SGD.toAllAlgoName(uiAlgID) + ")encrypt error: " +
                                ex.getMessage(), ex);
            }
        }

        // Larger data is split like encrypt(): 250 bytes with packageSize 100 go as 100, 100 and
        // 50, each result copied to the same offset in encData.
        int sendLen = packageSize;
        int nLeftLen = data.length;
        byte[] bufIn = new byte[packageSize];
        byte[] bufOut = new byte[packageSize];

        while (nLeftLen > 0) {
            // The last chunk gets input and output buffers of exactly the remaining length.
            if (nLeftLen < packageSize) {
                sendLen = nLeftLen;
                bufIn = new byte[sendLen];
                bufOut = new byte[sendLen];
            }

            System.arraycopy(data, data.length - nLeftLen, bufIn, 0, sendLen);

            int rv;
            try {
                rv = hsmCmd.encryptWithSessionKey(keyHandle, uiAlgID, iv, bufIn, bufOut);
            } catch (CryptoException ex) {
                throw new CryptoException("Session key(" + GBAlgorithmID_SGD.toAllAlgoName(uiAlgID) +
                        "" + ")encrypt error: " + ex.getMessage(), ex);
            }
            // A non-zero code stops the loop at once; chunks already processed stay written in
            // encData.
            if (rv != 0) {
                return rv;
            }
            System.arraycopy(bufOut, 0, encData, data.length - nLeftLen, sendLen);

            // The last cipher block chains into the next package
            System.arraycopy(bufOut, bufOut.length - iv.length, iv, 0, iv.length);

            // Only reached after a successful chunk, so the offset always points at the next
            // unprocessed byte.
            nLeftLen = nLeftLen - sendLen;
        }

        return 0;
    }

    @Override
    public int SDF_Decrypt(byte[] keyHandle, int uiAlgID, byte[] ivInput, byte[] encData, byte[] data)
            throws CryptoException {

        checkArgument(keyHandle, 8, "Key handle size should be 8");
        checkArgument(!SymmetryUtil.isRightAlg(uiAlgID),
                "Illegal GBAlgorithmID_SGD: %08x", uiAlgID);
        checkArgument(!SymmetryUtil.isRightIV(uiAlgID, ivInput), "Illegal IV parameter");
        checkArgument(!SymmetryUtil.isRightInput(uiAlgID, encData),
                "Integer multiple of the non grouped length of the input data");
        // data must be preallocated with encData's length and receives the plaintext.
        checkArgument(data, encData.length,
                "The encData's length should be equals data's length");

        // Cloned so that chaining from the ciphertext tail does not alter ivInput.
        byte[] iv = ivInput == null ? new byte[0] : ivInput.clone();

        // A single call when the ciphertext fits in one package; the device code is returned.
        if (encData.length <= packageSize) {
            try {
                int rv = hsmCmd.decryptWithSessionKey(keyHandle, uiAlgID, iv, encData, data);
                if (rv == 0) {
                    return 0;
                }
                return rv;
            } catch (CryptoException ex) {
                throw new CryptoException(
                        "Session key(" + GBAlgorithmID_SGD.toAllAlgoName(uiAlgID) + ")decrypt error: " +
                                ex.getMessage(), ex);
            }
        }

        // Same chunk sizes as SDF_Encrypt, taken from encData.
        int sendLen = packageSize;
        int nLeftLen = encData.length;
        byte[] bufIn = new byte[packageSize];
        byte[] bufOut = new byte[packageSize];

        while (nLeftLen > 0) {
            if (nLeftLen < packageSize) {
                sendLen = nLeftLen;
                bufIn = new byte[sendLen];
                bufOut = new byte[sendLen];
            }

            System.arraycopy(encData, encData.length - nLeftLen, bufIn, 0, sendLen);

            int rv;
            try {
                rv = hsmCmd.decryptWithSessionKey(keyHandle, uiAlgID, iv, bufIn, bufOut);
            } catch (CryptoException ex) {
                throw new CryptoException("Session key(" + GBAlgorithmID_SGD.toAllAlgoName(uiAlgID) +
                        "" + ")decrypt error: " + ex.getMessage(), ex);
            }
            // A non-zero device code ends decryption early and is returned; data keeps the chunks
            // already decrypted.
            if (rv != 0) {
                return rv;
            }

            // Plaintext goes to the same offset in data that the ciphertext chunk came from.
            System.arraycopy(bufOut, 0, data, data.length - nLeftLen, sendLen);
            // The last cipher block of the input chains into the next package
            System.arraycopy(bufIn, bufIn.length - iv.length, iv, 0, iv.length);

            nLeftLen = nLeftLen - sendLen;
        }

        return 0;
    }

    @Override
    public List<byte[]> encrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList)
            throws CryptoException {
        // Batch calls accept 1 to 16 inputs and run them one by one through the single-item
        // method, so each item is chunked and checked on its own.
        checkArgument(inputList == null || inputList.size() == 0 || inputList.size() > 16,
                "inputList should be 1 - 16");
        checkArgument(key, 1, (Integer) null, "key should not be empty");
        checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal algId:%08x", algId);

        // Whether an IV list is needed depends only on the algorithm.
        boolean needIv = SymmetryUtil.shouldInputIv(algId);

        // IVs are only required when the algorithm needs one, and then there must be exactly one
        // per input, matched by position.
        checkArgument(needIv && (ivList == null || ivList.size() == 0),
                "ivList should not be empty");
        checkArgument(needIv && ivList.size() != inputList.size(),
                "The ivList size should be equals with inputList size");

        List<byte[]> outList = new ArrayList<>(inputList.size());

        // A failure on any item throws, and the results already computed for earlier items are
        // discarded with the local list.
        for (int index = 0; index < inputList.size(); index++) {
            // When no IV is needed, null is passed for each item, even if the caller supplied an
            // ivList.
            byte[] out = encrypt(algId, key, needIv ? ivList.get(index) : null, inputList.get(index));
            outList.add(out);
        }

        // Output order matches input order, one result per input.
        return outList;
    }


    @Override
    public List<byte[]> decrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList)
            throws CryptoException {
        // Same 1-to-16 limit and IV rules as the batch encrypt.
        checkArgument(inputList == null || inputList.size() == 0 || inputList.size() > 16,
                "inputList should be 1 - 16");
        checkArgument(key, 1, (Integer) null, "key should not be empty");
        checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal algId:%08x", algId);

        boolean needIv = SymmetryUtil.shouldInputIv(algId);

        checkArgument(needIv && (ivList == null || ivList.size() == 0),
                "ivList should not be empty");
        checkArgument(needIv && ivList.size() != inputList.size(),
                "The ivList size should be equals with inputList size");

        List<byte[]> outList = new ArrayList<>(inputList.size());

        for (int index = 0; index < inputList.size(); index++) {
            // Each item is decrypted separately, with its own IV or null.
            byte[] out = decrypt(algId, key, needIv ? ivList.get(index) : null, inputList.get(index));
            outList.add(out);
        }

        return outList;
    }

    @Override
    public List<byte[]> encrypt(int algId, int keyIndex, List<byte[]> ivList, List<byte[]> inputList)
            throws CryptoException {
        checkArgument(inputList == null || inputList.size() == 0 || inputList.size() > 16,
                "inputList should be 1 - 16");

        // The key-index batch skips the up-front algorithm check; the per-item encrypt performs it
        // along with the keyIndex check.
        boolean needIv = SymmetryUtil.shouldInputIv(algId);

        checkArgument(needIv && (ivList == null || ivList.size() == 0),
                "ivList should not be empty");
        checkArgument(needIv && ivList.size() != inputList.size(),
                "The ivList size should be equals with inputList size");

        List<byte[]> outList = new ArrayList<>(inputList.size());

        for (int index = 0; index < inputList.size(); index++) {
            // Items are encrypted in order with the device key at keyIndex.
            byte[] out = encrypt(algId, keyIndex, needIv ? ivList.get(index) : null,
                    inputList.get(index));
            outList.add(out);
        }

        return outList;
    }

    @Override
    public List<byte[]> decrypt(int algId, int keyIndex, List<byte[]> ivList, List<byte[]> inputList)
            throws CryptoException {
        checkArgument(inputList == null || inputList.size() == 0 || inputList.size() > 16,
                "inputList should be 1 - 16");

        boolean needIv = SymmetryUtil.shouldInputIv(algId);

        checkArgument(needIv && (ivList == null || ivList.size() == 0),
                "ivList should not be empty");
        checkArgument(needIv && ivList.size() != inputList.size(),
                "The ivList size should be equals with inputList size");

        List<byte[]> outList = new ArrayList<>(inputList.size());

        for (int index = 0; index < inputList.size(); index++) {
            // Per-item decryption with the device key; a failure discards earlier results.
            byte[] out = decrypt(algId, keyIndex, needIv ? ivList.get(index) : null,
                    inputList.get(index));
            outList.add(out);
        }

        return outList;
    }

    @Override
    public SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(int keyBits)
            throws CryptoException {
        // Sign master key generation without a device IP.
        return generateSM9SignMasterKeyPair(keyBits, null);
    }

    @Override
    public SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(int keyBits,
                                                                String hsmIP)
            throws CryptoException {
        // SM9 master keys are fixed at 256 bits.
        checkArgument(keyBits,
                256,
                "The keyBits should be 256");
        try {
            // HSMCmd returns the pair already built, unlike the SM2 and RSA generators, which
            // decode bytes here.
            return hsmCmd.generateSignMasterPrivateKey_SM9(keyBits,
                    hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate sign master key pair:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(int keyBits)
            throws CryptoException {
        return generateSM9EncMasterKeyPair(keyBits, null);
    }

    @Override
    public SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(int keyBits,
                                                              String hsmIP)
            throws CryptoException {
        checkArgument(keyBits,
                256,
                "The keyBits should be 256");
        try {
            // Same 256-bit rule; the encryption master pair is also returned ready-made.
            return hsmCmd.generateEncMasterPrivateKey_SM9(keyBits, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate enc master key pair:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignMasterPublicKey getSM9SignMasterPublicKey(int keyIndex)
            throws CryptoException {
        return getSM9SignMasterPublicKey(keyIndex, null);
    }

    @Override
    public SM9refSignMasterPublicKey getSM9SignMasterPublicKey(int keyIndex, String hsmIP)
            throws CryptoException {
        // The sign master key index must be at least 1.
        checkArgument(keyIndex,
                1,
                (Integer) null,
                "The key index should be more than %d",
                1);
        try {
            // SGD_SM9_1 selects the signing master key at keyIndex; the encryption getter uses
            // SGD_SM9_4 with the same kind of index.
            byte[] publicKeyData = hsmCmd.exportMasterPublicKey_SM9(keyIndex,
                    GBAlgorithmID_SGD.SGD_SM9_1,
                    hsmIP);
            // The exported bytes are decoded into a new public-key object.
            SM9refSignMasterPublicKey publicKey = new SM9refSignMasterPublicKey();
            publicKey.decode(publicKeyData);
            return publicKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to export sign master public key :" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refEncMasterPublicKey getSM9EncMasterPublicKey(int keyIndex)
            throws CryptoException {
        return getSM9EncMasterPublicKey(keyIndex, null);
    }

    @Override
    public SM9refEncMasterPublicKey getSM9EncMasterPublicKey(int keyIndex, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex,
                1,
                (Integer) null,
                "The key index should be more than %d",
                1);
        try {
            // SGD_SM9_4 picks the encryption master public key.
            byte[] publicKeyData = hsmCmd.exportMasterPublicKey_SM9(keyIndex,
                    GBAlgorithmID_SGD.SGD_SM9_4,
                    hsmIP);
            SM9refEncMasterPublicKey publicKey = new SM9refEncMasterPublicKey();
            publicKey.decode(publicKeyData);
            return publicKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to export enc master public key :" + e.getMessage(), e);
        }
    }

    @Override
    public byte[] getSM9SignMasterKeyPairG(int keyIndex)
            throws CryptoException {
        return getSM9SignMasterKeyPairG(keyIndex, null);
    }

    @Override
    public byte[] getSM9SignMasterKeyPairG(int keyIndex, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex,
                1,
                (Integer) null,
                "The key index should be more than %d",
                1);
        try {
            // Returns the raw pairG bytes for the signing master key. The sm9Sign and sm9Verify
            // overloads that take pairG require 1536 bytes (192 * 8).
            return hsmCmd.exportMasterKeyPairG_SM9(keyIndex,
                    GBAlgorithmID_SGD.SGD_SM9_1,
                    hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to export enc master pairG :" + e.getMessage(), e);
        }
    }

    @Override
    public byte[] getSM9EncMasterKeyPairG(int keyIndex)
            throws CryptoException {
        return getSM9EncMasterKeyPairG(keyIndex, null);
    }

    @Override
    public byte[] getSM9EncMasterKeyPairG(int keyIndex, String hsmIP)
            throws CryptoException {
        checkArgument(keyIndex,
                1,
                (Integer) null,
                "The key index should be more than %d",
                1);
        try {
            // The encryption-side pairG uses SGD_SM9_4. sm9Encrypt with pairG requires 384 bytes
            // (48 * 8).
            return hsmCmd.exportMasterKeyPairG_SM9(keyIndex,
                    GBAlgorithmID_SGD.SGD_SM9_4,
                    hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to export enc master pairG :" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(int signMasterKeyIndex, byte hid,
                                                                  byte[] userId)
            throws CryptoException {
        return generateSM9SignUserPrivateKey(signMasterKeyIndex, hid, userId, null);
    }

    @Override
    public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(int signMasterKeyIndex, byte hid,
                                                                  byte[] userId,
                                                                  String hsmIP)
            throws CryptoException {
        checkArgument(signMasterKeyIndex,
                1,
                (Integer) null,
                "The key index should be more than %d",
                1);
        // userId must be 1 to 128 bytes long; hid is passed unchecked.
        checkArgument(userId,
                1,
                128,
                "The userId length should be 1-128");
        try {
            // Index path: the master key comes from the device, so the key bytes are null.
            byte[] privateKeyData = hsmCmd.generateUserPrivateKey_SM9(signMasterKeyIndex,
                    GBAlgorithmID_SGD.SGD_SM9_1,
                    null,
                    hid,
                    userId,
                    hsmIP);
            // The user private key bytes are decoded into a new key object.
            SM9refSignUserPrivateKey privateKey = new SM9refSignUserPrivateKey();
            privateKey.decode(privateKeyData);
            return privateKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate sign user private key:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(
            SM9refSignMasterPrivateKey signMasterPrivateKey, byte hid,
            byte[] userId)
            throws CryptoException {
        return generateSM9SignUserPrivateKey(signMasterPrivateKey, hid, userId, null);
    }



    @Override
    public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(SM9refSignMasterPrivateKey signMasterPrivateKey,
                                                                  byte hid, byte[] userId, String hsmIP)
            throws CryptoException {
        // The master private key object is required, because it replaces the device index.
        checkArgument(signMasterPrivateKey == null, "The signMasterPrivateKey is null");
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128",
                new Object[0]);
        try {
            // 1048832: SM9 sign user key type
            byte[] privateKeyData = hsmCmd.generateUserPrivateKey_SM9(0, GBAlgorithmID_SGD.SGD_SM9_1,
                    signMasterPrivateKey.encode(), hid, userId, hsmIP);
            // Index 0 with the encoded master key was sent, and the result is decoded the same way
            // as in the index path.
            SM9refSignUserPrivateKey privateKey = new SM9refSignUserPrivateKey();
            privateKey.decode(privateKeyData);
            return privateKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate enc user private key:" + e.getMessage(), e);
        }
    }


    @Override
    public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(int signMasterKeyIndex, byte hid, byte[] userId) throws CryptoException {
        return generateSM9EncUserPrivateKey(signMasterKeyIndex, hid, userId, null);
    }

    @Override
    public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(int signMasterKeyIndex, byte hid, byte[] userId, String hsmIP) throws CryptoException {
        // The index parameter here is named signMasterKeyIndex but is used with SGD_SM9_4 for an
        // encryption user key. It must be at least 1.
        checkArgument(signMasterKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        try {
            // 1050624: SM9 enc user key type
            byte[] privateKeyData = hsmCmd.generateUserPrivateKey_SM9(signMasterKeyIndex, GBAlgorithmID_SGD.SGD_SM9_4, null, hid, userId, hsmIP);
            // The decoded result is an encryption user private key.
            SM9refEncUserPrivateKey privateKey = new SM9refEncUserPrivateKey();
            privateKey.decode(privateKeyData);
            return privateKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate enc user private key:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(SM9refEncMasterPrivateKey encMasterPrivateKey, byte hid, byte[] userId) throws CryptoException {
        return generateSM9EncUserPrivateKey(encMasterPrivateKey, hid, userId, null);
    }

    @Override
    public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(SM9refEncMasterPrivateKey encMasterPrivateKey, byte hid, byte[] userId, String hsmIP) throws CryptoException {
        checkArgument(encMasterPrivateKey == null, "The encMasterPrivateKey is null");
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        try {
            // Index 0 with the encoded encryption master key, under SGD_SM9_4.
            byte[] privateKeyData = hsmCmd.generateUserPrivateKey_SM9(0, GBAlgorithmID_SGD.SGD_SM9_4, encMasterPrivateKey.encode(), hid, userId, hsmIP);
            SM9refEncUserPrivateKey privateKey = new SM9refEncUserPrivateKey();
            privateKey.decode(privateKeyData);
            return privateKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to generate enc user private key:" + e.getMessage(), e);
        }
    }

    @Override
    public void sm9ImportSignUserPrivateKey(int signUserKeyIndex, SM9refSignUserPrivateKey privateKey) throws CryptoException {
        sm9ImportSignUserPrivateKey(signUserKeyIndex, privateKey, null);
    }

    @Override
    public void sm9ImportSignUserPrivateKey(int signUserKeyIndex, SM9refSignUserPrivateKey privateKey, String hsmIP) throws CryptoException {
        checkArgument(signUserKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(privateKey == null, "The private key is null");
        try {
            // The encoded signing user key is stored at signUserKeyIndex under SGD_SM9_1.
            hsmCmd.importUserPrivateKey_SM9(signUserKeyIndex, GBAlgorithmID_SGD.SGD_SM9_1, privateKey.encode(), hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to import sign user private key:" + e.getMessage(), e);
        }
    }

    @Override
    public void sm9ImportEncUserPrivateKey(int encUserKeyIndex, SM9refEncUserPrivateKey privateKey) throws CryptoException {
        sm9ImportEncUserPrivateKey(encUserKeyIndex, privateKey, null);
    }

    @Override
    public void sm9ImportEncUserPrivateKey(int encUserKeyIndex, SM9refEncUserPrivateKey privateKey, String hsmIP) throws CryptoException {
        checkArgument(encUserKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(privateKey == null, "The private key is null");
        try {
            // This import catches Exception, so runtime failures from encoding are wrapped too,
            // not only CryptoException.
            hsmCmd.importUserPrivateKey_SM9(encUserKeyIndex, GBAlgorithmID_SGD.SGD_SM9_4, privateKey.encode(), hsmIP);
        } catch (Exception e) {
            throw new CryptoException("Fail to import enc user private key:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey,
                                   byte[] data) throws CryptoException {
        // The String cast selects the hsmIP overload over the pairG overload of the same arity.
        return sm9Sign(signUserKeyIndex, signMasterPublicKey, data, (String) null);
    }

    @Override
    public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey,
                                   byte[] data, String hsmIP) throws CryptoException {
        checkArgument(signUserKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        // data may be empty; only null is rejected.
        checkArgument(data == null, "The data is null");
        try {
            // Index path: null user key bytes and null pairG.
            return hsmCmd.sign_SM9(signUserKeyIndex, null, signMasterPublicKey, null, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 sign:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data) throws CryptoException {
        return sm9Sign(signUserPrivateKey, signMasterPublicKey, data, (String) null);
    }

    @Override
    public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey,
                                   SM9refSignMasterPublicKey signMasterPublicKey,
                                   byte[] data, String hsmIP) throws CryptoException {
        checkArgument(signUserPrivateKey == null, "The user private key is null");
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        checkArgument(data == null, "The data is null");
        try {
            // Index 0 with the encoded user private key and no pairG.
            return hsmCmd.sign_SM9(0, signUserPrivateKey.encode(), signMasterPublicKey, null, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 sign:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException {
        return sm9Sign(signUserKeyIndex, signMasterPublicKey, pairG, data, null);
    }

    @Override
    public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
        checkArgument(signUserKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        // pairG must be exactly 192 * 8 = 1536 bytes for signing.
        checkArgument((pairG == null) || (pairG.length != 192 * 8), "The pairG length should be 1536");
        checkArgument(data == null, "The data is null");
        try {
            // The indexed user key is combined with the caller's pairG.
            return hsmCmd.sign_SM9(signUserKeyIndex, null, signMasterPublicKey, pairG, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 sign:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException {
        return sm9Sign(signUserPrivateKey, signMasterPublicKey, data, (String) null);
    }

    @Override
    public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey,
                                   SM9refSignMasterPublicKey signMasterPublicKey,
                                   byte[] pairG,
                                   byte[] data, String hsmIP) throws CryptoException {
        checkArgument(signUserPrivateKey == null, "The user private key is null");
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        // Same 1536-byte pairG rule for the key-object form.
        checkArgument((pairG == null) || (pairG.length != 192 * 8), "The pairG length should be 1536");
        checkArgument(data == null, "The data is null");
        try {
            // Index 0, the encoded user key and the caller's pairG.
            return hsmCmd.sign_SM9(0, signUserPrivateKey.encode(), signMasterPublicKey, pairG, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 sign:" + e.getMessage(), e);
        }
    }

    @Override
    public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey,
                             byte[] data, SM9refSignature signature) throws CryptoException {
        return sm9Verify(hid, userId, signMasterPublicKey, data, signature, null);
    }

    @Override
    public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey,
                             byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException {
        // userId is 1 to 128 bytes; hid is unchecked.
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        checkArgument(data == null, "The data is null");
        checkArgument(signature == null, "The signature is null");
        try {
            // No device key is involved: hid, userId and the master public key are enough to
            // verify, and pairG is null.
            return hsmCmd.verify_SM9(hid, userId, signMasterPublicKey, null, data, signature, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 verify:" + e.getMessage(), e);
        }
    }

    @Override
    public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey,
                             byte[] pairG, byte[] data, SM9refSignature signature) throws CryptoException {
        return sm9Verify(hid, userId, signMasterPublicKey, pairG, data, signature, null);
    }

    @Override
    public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey,
                             byte[] pairG, byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException {
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(signMasterPublicKey == null, "The master public key is null");
        // The verification pairG uses the same 1536-byte size as signing.
        checkArgument((pairG == null) || (pairG.length != 192 * 8), "The pairG length should be 1536");
        checkArgument(data == null, "The data is null");
        checkArgument(signature == null, "The signature is null");
        try {
            return hsmCmd.verify_SM9(hid, userId, signMasterPublicKey, pairG, data, signature, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 verify:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey
            , byte[] data) throws CryptoException {
        return sm9Encrypt(hid, encMode, userId, encMasterPublicKey, data, (String) null);
    }

    @Override
    public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
                                   byte[] data, String hsmIP) throws CryptoException {
        // encMode must be 0 or 1.
        checkArgument(encMode, new int[]{0, 1}, "The encMode should be 0 or 1", new Object[0]);
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(encMasterPublicKey == null, "The master public key is null");
        checkArgument(data == null, "The data is null");
        try {
            // Encryption uses only public material, so no key index is sent and pairG is null.
            return hsmCmd.encrypt_SM9(hid, encMode, userId, encMasterPublicKey, null, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 encrypt:" + e.getMessage(), e);
        }
    }

    @Override
    public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
                                   byte[] pairG, byte[] data) throws CryptoException {
        return sm9Encrypt(hid, encMode, userId, encMasterPublicKey, pairG, data, null);
    }

    @Override
    public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
                                   byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
        checkArgument(encMode, new int[]{0, 1}, "The encMode should be 0 or 1", new Object[0]);
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(encMasterPublicKey == null, "The master public key is null");
        // The encryption pairG is 48 * 8 = 384 bytes, a different size from the signing pairG.
        checkArgument((pairG == null) || (pairG.length != 48 * 8), "The pairG length should be 384");
        checkArgument(data == null, "The data is null");
        try {
            // The public key and the caller's pairG are sent together.
            return hsmCmd.encrypt_SM9(hid, encMode, userId, encMasterPublicKey, pairG, data, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 encrypt:" + e.getMessage(), e);
        }
    }

    @Override
    public byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher) throws CryptoException {
        return sm9Decrypt(encMode, userId, encUserKeyIndex, cipher, null);
    }

    @Override
    public byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher, String hsmIP) throws CryptoException {
        checkArgument(encMode, new int[]{0, 1}, "The encMode should be 0 or 1", new Object[0]);
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        // The encryption user key index must be at least 1.
        checkArgument(encUserKeyIndex, Integer.valueOf(1), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(1)});
        checkArgument(cipher == null, "The cipher is null");
        try {
            // Index path: null key bytes. The key-object twin sends index 0 with the encoded user
            // key.
            return hsmCmd.decrypt_SM9(encMode, userId, encUserKeyIndex, null, cipher, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 encrypt:" + e.getMessage(), e);
        }
    }

    @Override
    public byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey, SM9refCipher cipher) throws CryptoException {
        return sm9Decrypt(encMode, userId, encUserPrivateKey, cipher, null);
    }

    @Override
    public byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey,
                             SM9refCipher cipher, String hsmIP) throws CryptoException {
        checkArgument(encMode, new int[]{0, 1}, "The encMode should be 0 or 1", new Object[0]);
        checkArgument(userId, Integer.valueOf(1), Integer.valueOf(128), "The userId length should be 1-128", new Object[0]);
        checkArgument(encUserPrivateKey == null, "The user private key is null");
        checkArgument(cipher == null, "The cipher is null");
        try {
            // Index 0 with the encoded encryption user key.
            return hsmCmd.decrypt_SM9(encMode, userId, 0, encUserPrivateKey.encode(), cipher, hsmIP);
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm9 encrypt:" + e.getMessage(), e);
        }
    }

    @Override
    public SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b) throws CryptoException {
        return sm2MultAdd(k, a, b, null);
    }

    @Override
    public SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b, String hsmIP) throws CryptoException {
        // k is checked as an index that may be 0.
        checkArgument(k, Integer.valueOf(0), (Integer) null, "The key index should be more than %d", new Object[]{Integer.valueOf(0)});
        checkArgument(a == null, "The a public key should not be null");
        // When k is 0, b is required. With a positive k, b may be null.
        checkArgument((k == 0) && (b == null), "The b public key should not be null when k is 0");
        try {
            // k goes as the index with null private bytes; a null b is sent as null, and the
            // returned bytes are decoded into a public key.
            byte[] data = hsmCmd.sm2MultAdd(k, null, a.encode(), (b == null) ? null : b.encode(), hsmIP);
            SM2refPublicKey sm2refPublicKey = new SM2refPublicKey();
            sm2refPublicKey.decode(data);
            return sm2refPublicKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm2MultAdd:" + e.getMessage(), e);
        }
    }


    @Override
    public SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b) throws CryptoException {
        return sm2MultAdd(e, a, b, null);
    }

    @Override
    public SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b, String hsmIP) throws CryptoException {
        checkArgument(a == null, "The a public key should not be null");
        // Either e or b must be present, and both may be given.
        checkArgument((e == null) && (b == null), "The b public key should not be null when e is null");
        try {
            // Index 0 is sent in every case; e is encoded only when present.
            byte[] data = hsmCmd.sm2MultAdd(0, (e == null) ? null : e.encode(), a.encode(), (b == null) ? null : b.encode(), hsmIP);
            SM2refPublicKey sm2refPublicKey = new SM2refPublicKey();
            sm2refPublicKey.decode(data);
            return sm2refPublicKey;
        } catch (CryptoException e1) {
            throw new CryptoException("Fail to sm2MultAdd:" + e1.getMessage(), e1);
        }
    }

    @Override
    public SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b) throws CryptoException {
        return sm2ModMultAdd(k, a, b, null);
    }

    @Override
    public SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b, String hsmIP) throws CryptoException {
        // Only a is required. k and b may be null and are then sent as null.
        checkArgument(a == null, "The private key a should not be null");
        try {
            // The returned bytes are decoded into a private-key object.
            byte[] data = hsmCmd.sm2ModMultAdd((k == null) ? null : k.encode(), a.encode(), (b == null) ? null : b.encode(), hsmIP);
            SM2refPrivateKey sm2refPrivateKey = new SM2refPrivateKey();
            sm2refPrivateKey.decode(data);
            return sm2refPrivateKey;
        } catch (CryptoException e1) {
            throw new CryptoException("Fail to sm2ModMultAdd:" + e1.getMessage(), e1);
        }
    }

    @Override
    public SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1, SM2refPrivateKey e2,
                                       SM2refPublicKey a2, SM2refPublicKey b) throws CryptoException {
        return sm2MultAdd2(e1, a1, e2, a2, b, null);
    }

    @Override
    public SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1, SM2refPrivateKey e2,
                                       SM2refPublicKey a2, SM2refPublicKey b, String hsmIP) throws CryptoException {
        // At least one (e, a) pair must be complete. With e1 and a1 set and e2 null the check
        // passes; with only e1 and e2 set it fails.
        checkArgument((e1 == null || a1 == null) && (e2 == null || a2 == null), "e1,a1,e2,a2 should not be all empty");
        // b is always required, so its null test in the call below never yields null.
        checkArgument(b == null, "b should not be empty");
        try {
            // Each absent part is sent as null; the result is decoded into a public key.
            byte[] data = hsmCmd.sm2MultAdd2((e1 == null) ? null : e1.encode(), (a1 == null) ? null : a1.encode(), (e2 == null) ? null : e2.encode(), (a2 == null) ? null : a2.encode(), (b == null) ? null : b.encode(), hsmIP);
            SM2refPublicKey sm2refPublicKey = new SM2refPublicKey();
            sm2refPublicKey.decode(data);
            return sm2refPublicKey;
        } catch (CryptoException e) {
            throw new CryptoException("Fail to sm2MultAdd2:" + e.getMessage(), e);
        }
    }
}
