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

public class CMDCrypto extends AbstractCrypto {
    public static final Logger logger = CryptoLogger.logger;

    private static final boolean RACAL_SUPPORT = false;
    /**
     * 连接池
     */
    private NetPool hsmPool;
    /**
     * 发送数据包大小,标准模式：8K ,高速模式：30K
     */
    private int packageSize = 8000;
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

    @Override
    public void initCrypto(Config config) throws CryptoException {
        // 加密机不能为空
        checkArgument(config.getHsmInfoList().isEmpty(), "HSM list is empty");
        this.config = config;

        // 云密码机
        if (config.isCloudVSM()) {
            try {
                cloudVsmManagement = new CloudVsmManagement(this, config);
            } catch (ConfigException e) {
                throw new CryptoException(e);
            }
        }

        // 加密机池
        final List<HSMInfo> hsmInfoList = config.getHsmInfoList();
        final List<DeviceInfo> list = new ArrayList<>(hsmInfoList.size());
        for (HSMInfo hsmInfo : hsmInfoList) {
            list.add(hsmInfo);
        }
        try {
            // 设置日志
            ConsoleLogger.setLogger(CryptoLogger.logger);
            hsmPool = new NetPool(true, list, deviceInfo -> {
                final HSMSocket socket = new HSMSocket(deviceInfo);
                return socket;
            });
        } catch (NetException e) {
            throw new CryptoException(e);
        }
        hsmCmd = new HSMCmd(hsmPool);
        // 测试是否连通
        hsmCmd.getDeviceInfo();

        // 配置文件监控器
        final String configFilePath = config.getConfigFilePath();
        if (configFilePath != null) {
            // 延迟,5秒
            final long delay = 5000L;
            // 周期,30秒
            final long period = 30000L;
            String loginPass = config.getLoginPassFromApi();
            String keyStorePass = config.getKeyStorePassFromApi();
            String trustStorePass = config.getTrustStorePassFromApi();
            watchDog = new ConfigFileWatchDog(this, configFilePath, delay, period, loginPass, keyStorePass, trustStorePass);
            watchDog.startWatch();
        }

        //加密机响应速率
        if (config.getPackageSize() == 2) {
            packageSize = 30720;
        }

        // 云密码机
        if (config.isCloudVSM()) {
            hsmPool.getDevicePool().addStateListener((IP, stateFlag, stateMsg) -> {
                logger.info("receive device status message: IP:" + IP + ", state=" + stateMsg);
                if (stateFlag != 0) { // 连接不可用
                    // 将该加密机置为维护状态
                    config.getHsmInfoList().stream()
                            .filter(x -> x != null && x.getIp().equals(IP))
                            .findFirst()
                            .ifPresent(x -> {
                                try {
                                    setHsmMaintenance(x.getIndex(), true);
                                } catch (CryptoException e1) {
                                    logger.log(Level.SEVERE, "Fail to set Hsm status when hsm is unavailable", e1);
                                }
                            });
                }
            });
        }
    }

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
        checkState(config == null, "Not initialize or already released");
        try {
            //添加加密机到池中
            if (config.addHsmInfo(hsmInfo)) {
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
            if (index < 1 || index > 100) {
                throw new IllegalArgumentException("index should be 1 - 100, but is " + index);
            }
            HSMInfo tmp = config.getHsmInfoList().get(index);
            if (tmp == null) {
                throw new ConfigException("HSM" + index + " is null");
            }
            // 3: 维护, 1: 使用中
            int status = maintenance ? 3 : 1;

            tmp.setStatus(status);
            hsmPool.getDevicePool().editDeviceStatus(index, status);
        } catch (ConfigException e) {
            throw new CryptoException("Fail to delete HSM", e);
        }
    }

    @Override
    public void setLog(final int level, final String logFile, final int maxSize, final int count) throws CryptoException {
        checkState(config == null, "Not initialize or already released");
        try {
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
        if (config.getPackageSize() == 1) {
            packageSize = 8000;
        } else if (config.getPackageSize() == 2) {
            packageSize = 30720;
        } else {
            throw new CryptoException("invalid argument:" + type);
        }
    }

    @Override
    public DeviceRunStatus getDeviceRunStatus() throws CryptoException {
        throw new CryptoException("HSM not support this function!");
    }

    @Override
    public Map<String, HSMStatus> getDeviceStatus() throws CryptoException {
        checkState(config == null, "Not initialize or already released");
        HSMStatus hsmStatus;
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
        hsmPool.getDevicePool().addStateListener((IP, stateFlag, stateMsg) -> hsmStateListener.changeState(IP, stateFlag, stateMsg));
    }

    @Override
    public byte[] generateRandom(int length) throws CryptoException {
        return generateRandom(length, null);
    }

    @Override
    public byte[] generateRandom(int length, final String hsmIP) throws CryptoException {
        checkArgument(length, 1, (Integer) null, "Random length is too short error(%s)", length);

        int nLeftLen = length;
        byte[] output;
        byte[] bufOutput;
        output = new byte[length];
        while (nLeftLen > packageSize) {
            try {
                bufOutput = hsmCmd.generateRandom(packageSize, hsmIP);
            } catch (CryptoException ex) {
                throw new CryptoException("Random generation error: " + ex.getMessage(), ex);
            }
            System.arraycopy(bufOutput, 0, output, output.length - nLeftLen, packageSize);
            nLeftLen -= packageSize;
        }
        try {
            bufOutput = hsmCmd.generateRandom(nLeftLen, hsmIP);
        } catch (CryptoException ex) {
            throw new CryptoException("Random generation error: " + ex.getMessage(), ex);
        }
        System.arraycopy(bufOutput, 0, output, output.length - nLeftLen, nLeftLen);
        return output;
    }

    @Override
    public com.quatetix.devicev4.gb.struct.DeviceInfo getDeviceInfo() throws CryptoException {
        try {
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
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);

        int keyUsage = (keyType == 2 ? 66048 : 65792);
        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage, hsmIP);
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
        checkArgument(keySize, 1024, 4096, 64, "Illegal parameter,RSA  keySize (%s)", keySize);
        try {
            ByteKeyPair keypair = hsmCmd.generateExternalKeyPair(keySize, 65536, hsmIP);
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
        checkArgument(keySize, 1024, 4096, 64, "Illegal parameter,RSA  keySize (%s)", keySize);

        // keyType为1时使用奇数索引,否则使用偶数索引
        if (keyType == 1) {
            keyIndex = 2 * (keyIndex) - 1;
        } else {
            keyIndex = 2 * (keyIndex);
        }

        try {
            hsmCmd.generateInternalKeyPair(keySize, 65536, keyIndex, hsmIP);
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
        checkArgument(input.length % 128 != 0, "Operation data is not 128 integer times.");

        int keyUsage = (keyType == 2 ? 66048 : 65792);
        try {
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
        checkArgument(input.length % 128 != 0, "Operation data is not 128 integer times.");

        int keyUsage = (keyType == 2 ? 66048 : 65792);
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
        checkArgument(refPublicKey == null, "Public key is null");
        checkArgument(input == null || input.length == 0, "Input operation data is null.");
        checkArgument(refPublicKey.getBits() >> 3 != input.length, "Operation data length not equal key length, key size: data length(" + (refPublicKey.getBits() >> 3) + ":" + input.length + ")");

        try {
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
        checkArgument(refPrivateKey.getBits() >> 3 != input.length, "Operation data length not equal key length, key size: data length(" + (refPrivateKey.getBits() >> 3) + ":" + input.length + ")");
        try {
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
        checkArgument(keyIndex, 1, (Integer) null, "Illegal keyIndex parameter(%s)", keyIndex);
        checkArgument(keyType, new int[]{2, 1}, "Illegal keyType parameter(%s)", keyType);

        int keyUsage = (keyType == 2 ? 132096 : 131328);
        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage, hsmIP);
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
        checkArgument(keySize, 256, "Illegal SM2 keySize parameter(%s)", keySize);

        try {
            ByteKeyPair keyPair = hsmCmd.generateExternalKeyPair(keySize, 131072, hsmIP);
            SM2refPublicKey publicKey = decodeSM2PublicKey(keyPair.getPubKeyData());
            SM2refPrivateKey privateKey = decodeSM2PrivateKey(keyPair.getPriKeyData());
            return new SM2refKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate(" + keySize + ")SM2 key pair error: " + ex.getMessage(), ex);
        }
    }

}
