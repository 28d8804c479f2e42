/*
 * Adapts the ISDSCryptoInternal operations to an HSM command channel: the crypto methods check
 * their arguments locally, turn key types into the numeric usage codes the command layer expects,
 * forward to one HSMCmd built over an HSMPool, and rewrap any CryptoException with a message
 * naming the operation and key. initCrypto must run before anything else, because it creates the
 * pool, the command object and the optional config-file watchdog and sets packageSize;
 * destroyCrypto closes the pool and clears those fields again. Random generation, bulk symmetric
 * encryption and hash updates are cut into packageSize chunks, and the IV or hash handle is
 * carried from one chunk to the next. Label-based, KEK-based, blockchain-style ECDSA and
 * sync-import variants follow the same validate-then-delegate pattern, and several interface
 * methods only throw.
 */
package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.api.HSMStatus;
import com.quatetix.devicev4.api.ISDSCryptoInternal;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.config.ConfigException;
import com.quatetix.devicev4.crypto_hsm.config.ConfigFileWatchDog;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMPool;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.lpool.LongHSMPool;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.spool.ShortHSMPool;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.GBKeyConst;
import com.quatetix.devicev4.gb.struct.DeviceInfo;
import com.quatetix.devicev4.gb.struct.DeviceRunStatus;
import com.quatetix.devicev4.gb.struct.key.ByteKeyPair;
import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.SyncInfoDataSt;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCSignature;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefCurveParam;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefKeyPair;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPublicKey;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPrivateKeyEx;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPrivateKeyLite;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPublicKeyEx;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPublicKeyLite;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECIESrefCipher;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPrivateKeyEx;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPrivateKeyLite;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyEx;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyLite;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.padding.PKCS5Padding;
import com.quatetix.devicev4.util.BytesUtil;
import com.quatetix.devicev4.util.ECDSAUtil;
import com.quatetix.devicev4.util.HashUtil;
import com.quatetix.devicev4.util.IpUtil;
import com.quatetix.devicev4.util.SymmetryUtil;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.IllegalBlockSizeException;

/**
 * HSM命令实现
 */

public class CMDCrypto implements ISDSCryptoInternal {

    /**
     * Static alias of CryptoLogger.logger, so every instance writes through the same Logger
     * object; setLog rebuilds that logger from the config and so affects all of them.
     */
    public static final Logger logger = CryptoLogger.logger;

    private static final boolean RACAL_SUPPORT = true;

    // 包大小
    private int packageSize = 8000;

    // 配置信息
    private Config config;

    // HSM连接池
    private HSMPool hsmPool;

    // HSM命令
    private HSMCmd hsmCmd;

    // 配置文件监视器
    private ConfigFileWatchDog watchDog;

    /**
     * 初始化密码服务
     *
     * @param config 配置信息
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public void initCrypto(Config config) throws CryptoException {
        // HSM列表不能为空
        if (config.getHsmInfoList().isEmpty()) {
            // Checked before any field is assigned, so a rejected config leaves the fields from an
            // earlier initCrypto untouched.
            throw new CryptoException("HSM list is empty");
        }

        // config also serves as the initialization marker: the HSM management methods below throw
        // IllegalStateException while it is null, and destroyCrypto sets it back to null.
        this.config = config;

        // 连接池
        if (config.getPoolSize() <= 0) {
            // A pool size of zero or below selects ShortHSMPool and any positive size selects
            // LongHSMPool; the choice is fixed for the life of this initialization.
            hsmPool = new ShortHSMPool();
        } else {
            hsmPool = new LongHSMPool();
        }
        // The pool is opened before HSMCmd is built around it, so the command object is only ever
        // created over an opened pool.
        hsmPool.openPool(this.config);

        // 交换命令接口
        hsmCmd = new HSMCmd(hsmPool);

        // 配置文件监视器
        String configFilePath = this.config.getConfigFilePath();
        // The watchdog is created only when the config carries a file path; with no path, watchDog
        // stays null and destroyCrypto skips releasing it.
        if (configFilePath != null) {
            // 延迟 5 秒启动监视器
            long delay = 5000;
            // 每 30 秒重载配置
            long period = 30000;
            // 从 API 中获取密码
            String loginPass = this.config.getLoginPassFromApi();
            // The three passwords are read from the config once, here, and handed to the watchdog
            // as plain values, so it gets whatever the config held at this moment.
            String keyStorePass = this.config.getKeyStorePassFromApi();
            String trustStorePass = this.config.getTrustStorePassFromApi();
            // 启动监视器
            watchDog = new ConfigFileWatchDog(this, configFilePath, delay, period, loginPass, keyStorePass, trustStorePass);
            // The watchdog receives this instance and is released in destroyCrypto, so its
            // lifetime matches the initialized state of this object.
            watchDog.startWatch();
        }

        // packageSize keeps its default of 8000 bytes unless the configured package size is
        // exactly 2, in which case it becomes 30 * 1024 = 30720; any other configured value keeps
        // 8000. The chunking loops and size limits below read this field.
        if (config.getPackageSize() == 2) {
            packageSize = 30 * 1024;
        }
    }

    /**
     * 销毁密码服务
     *
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public void destroyCrypto() throws CryptoException {
        // 关闭连接池
        hsmPool.closePool();
        // 释放资源
        config = null;
        // The pool is closed first and only then are the references dropped; afterwards the
        // management methods throw IllegalStateException and the crypto methods have no command
        // object until initCrypto runs again.
        hsmPool = null;
        hsmCmd = null;
        // 释放监视器
        if (watchDog != null) {
            // Released only if initCrypto started one, that is, when the config had a file path.
            watchDog.releaseWatch();
            watchDog = null;
        }
    }

    /**
     * 增加HSM
     *
     * @param hsmInfo 待增加的 HSM 信息对象
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public void addHsm(HSMInfo hsmInfo) throws CryptoException {
        // Guard shared by the management methods: config is null before initCrypto and after
        // destroyCrypto.
        if (config == null) {
            throw new IllegalStateException("Not initialize or already released");
        }
        try {
            // The stored config is updated before the live pool, so a ConfigException from
            // config.addHsmInfo leaves the pool unchanged; the exception is rewrapped as
            // CryptoException with its cause kept.
            config.addHsmInfo(hsmInfo);
            hsmPool.addHsm(hsmInfo);
        } catch (ConfigException e) {
            throw new CryptoException("Fail to add HSM", e);
        }
    }

    /**
     * 修改HSM连接信息
     *
     * @param hsmInfo 修改后的信息对象
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public void setHsm(HSMInfo hsmInfo) throws CryptoException {
        if (config == null) {
            throw new IllegalStateException("Not initialize or already released");
        }
        try {
            // Same order as addHsm: the stored HSM info is replaced first, then the pool is told
            // to edit the matching connection.
            config.setHsmInfo(hsmInfo);
            hsmPool.editHsm(hsmInfo);
        } catch (ConfigException e) {
            throw new CryptoException("Fail to set HSM", e);
        }
    }

    /**
     * 删除HSM连接信息
     *
     * @param index 待删除的HSM索引号
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public void delHsm(int index) throws CryptoException {
        if (config == null) {
            throw new IllegalStateException("Not initialize or already released");
        }
        try {
            // The same index goes to both config and pool, so both must number their HSM entries
            // alike for the removal to hit the same HSM in each.
            config.delHsmInfo(index);
            hsmPool.delHsm(index);
        } catch (ConfigException e) {
            throw new CryptoException("Fail to delete HSM", e);
        }
    }

    /**
     * 动态修改日志级别
     *
     * @param level       日志级别
     * @param logFile     日志文件的路径
     * @param maxSize     日志文件的最大值
     * @param rollingSize 日志文件滚动个数
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public void setLog(int level, String logFile, int maxSize, int rollingSize) throws CryptoException {
        if (config == null) {
            throw new IllegalStateException("Not initialize or already released");
        }
        try {
            // The new log settings are written into config first and the logger is then rebuilt
            // from the whole config, so level, file, size and rolling count take effect together.
            config.setLogInfo(level, logFile, maxSize, rollingSize);
            CryptoLogger.initLogger(config);
        } catch (ConfigException e) {
            throw new CryptoException("Fail to set log HSM", e);
        }
    }

    /**
     * 获取底层设备状态，HSM 不支持此功能，始终抛出 CryptoException
     *
     * @return 底层返回的 DeviceRunStatus 对象
     * @throws CryptoException 始终抛出
     */
    @Override
    public DeviceRunStatus getDeviceRunStatus() throws CryptoException {
        // Unconditional for this implementation; per-HSM state is available through
        // getDeviceStatus instead.
        throw new CryptoException("HSM not support this function!");
    }

    /**
     * 获取HSM设备状态
     *
     * @return 各HSM的状态对象
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public Map<String, HSMStatus> getDeviceStatus() throws CryptoException {
        if (config == null) {
            throw new IllegalStateException("Not initialize or already released");
        }
        // The pool owns the status map, keyed by a String per HSM; this class does not cache or
        // alter it.
        return hsmPool.getDeviceRunStatus();
    }

    /**
     * 设置HSM状态改变监听器
     *
     * @param hsmStateListener  当HSM状态改变时要通知到的监听器
     * @param listenerSleepTime 监听器休眠时间
     */
    public void setHsmStateListener(HSMStateListener hsmStateListener, int listenerSleepTime) {
        if (config == null) {
            throw new IllegalStateException("Not initialize or already released");
        }
        // The listener and its sleep time go straight to the pool; this class keeps no reference
        // to either.
        hsmPool.setHsmStateListener(hsmStateListener, listenerSleepTime);
    }

    /**
     * 生成随机数
     *
     * @param length 随机数长度
     * @return byte[] 随机数
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] generateRandom(int length) throws CryptoException {
        logger.info("-> CMDCrypto.generateRandom()...");

        // Zero or negative lengths are refused before the output array is allocated.
        if (length < 1) {
            throw new CryptoException("Random length is too short error(" + length + ")");
        }

        byte[] output = new byte[length];

        int nLeftLen = length;
        // Each HSM request is capped at packageSize bytes. Example with packageSize 8000 and
        // length 20000: the loop fetches 8000 bytes twice, into offsets 0 and 8000, leaving 4000
        // for the call after the loop. A length of exactly 8000 skips the loop, since the test is
        // strictly greater.
        while (nLeftLen > packageSize) {
            byte[] bufOutput;
            try {
                bufOutput = hsmCmd.generateRandom(packageSize);
            } catch (CryptoException ex) {
                throw new CryptoException("Random generation error: " + ex.getMessage(), ex);
            }
            // output.length - nLeftLen is the number of bytes already filled, which is also the
            // offset where this chunk goes.
            System.arraycopy(bufOutput, 0, output, output.length - nLeftLen, packageSize);
            nLeftLen -= packageSize;
        }
        byte[] bufOutput;
        try {
            // The remainder here is always from 1 to packageSize bytes, because the loop stops
            // once nLeftLen is no longer above packageSize and length was at least 1.
            bufOutput = hsmCmd.generateRandom(nLeftLen);
        } catch (CryptoException ex) {
            throw new CryptoException("Random generation error: " + ex.getMessage(), ex);
        }
        System.arraycopy(bufOutput, 0, output, output.length - nLeftLen, nLeftLen);

        logger.info("-> CMDCrypto.generateRandom() end.");
        return output;
    }

    /**
     * 获取设备信息
     *
     * @return DeviceInfo 对象
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public DeviceInfo getDeviceInfo() throws CryptoException {
        logger.info("-> CMDCrypto.getDeviceInfo()...");
        try {
            // The HSM answers with raw bytes; DeviceInfo.decode turns them into the structure's
            // fields.
            byte[] output = hsmCmd.getDeviceInfo();

            DeviceInfo info = new DeviceInfo();
            info.decode(output);

            logger.info("-> CMDCrypto.getDeviceInfo() end.");
            return info;
        } catch (CryptoException ex) {
            throw new CryptoException("Get device info error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 导出 RSA 公钥
     *
     * @param keyIndex 密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param kpType   密钥类型：KEY_TYPE_SIGN（签名公钥），KEY_TYPE_ENC（加密公钥）
     * @return RSArefPublicKeyLite/RSArefPublicKeyEx 公钥结构体对象
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public IRSArefPublicKey getRSAPublicKey(int keyIndex, int kpType) throws CryptoException {
        // 获取密钥组
        if (keyIndex < 1) {
            // keyIndex is the key-group number and is sent to exportPublicKey unchanged; the key
            // is chosen through keyUsage, whereas internal generation and import turn the group
            // number into slot 2n or 2n-1.
            throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
        }
        if ((kpType != 2) && (kpType != 1)) {
            throw new CryptoException("Illegal keyType parameter(" + kpType + ")");
        }

        // kpType 1 keeps the first usage code and kpType 2 switches to the second; the earlier
        // check ensures no other value gets here.
        int keyUsage = 65792;
        if (kpType == 2)
            keyUsage = 66048;

        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage);

            final IRSArefPublicKey publicKey;
            // The reply length picks the structure: exactly RSArefPublicKeyLite.sizeof() bytes
            // decodes as Lite, any other length as Ex.
            if (pubKeyData.length == RSArefPublicKeyLite.sizeof()) {
                publicKey = new RSArefPublicKeyLite();
            } else {
                publicKey = new RSArefPublicKeyEx();
            }
            publicKey.decode(pubKeyData);
            return publicKey;
        } catch (CryptoException ex) {
            // GBKeyConst.toKeyPairName turns kpType into a readable name for the message; the
            // original exception stays attached as the cause.
            throw new CryptoException("get RSA( No. " + keyIndex + ")" + GBKeyConst.toKeyPairName(kpType) + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 生成外部 RSA 密钥对
     *
     * @param keysize 密钥模长，1024～4096，且为128的整数倍
     * @return RSArefKeyPair 外部密钥对结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public RSArefKeyPair generateRSAKeyPair(int keysize) throws CryptoException {
        // Accepted sizes run from 1024 to 4096 in steps of 128, e.g. 1024, 1152, 2048, 4096; 2000
        // is refused because 2000 % 128 = 80.
        if ((keysize < 1024) || (keysize > 4096) || (keysize % 128 != 0)) {
            throw new CryptoException("Illegal parameter,RSA  keysize (" + keysize + ")");
        }

        try {
            // The second argument is the fixed algorithm code this class sends for RSA pair
            // generation; rsaImportKeyPair and SDF_GenerateEncKeyPairWithKEK use the same value.
            ByteKeyPair keypair = hsmCmd.generateExternalKeyPair(keysize, 65536);

            byte[] pubKeyData = keypair.getPubKeyData();
            byte[] priKeyData = keypair.getPriKeyData();

            final IRSArefPublicKey publicKey;
            final IRSArefPrivateKey privateKey;
            // The private-key structure follows the public key's size, so a Lite public key is
            // always paired with a Lite private key and an Ex public key with an Ex private key.
            if (pubKeyData.length == RSArefPublicKeyLite.sizeof()) {
                publicKey = new RSArefPublicKeyLite();
                privateKey = new RSArefPrivateKeyLite();
            } else {
                publicKey = new RSArefPublicKeyEx();
                privateKey = new RSArefPrivateKeyEx();
            }
            publicKey.decode(pubKeyData);
            privateKey.decode(priKeyData);

            // Both halves come back as decoded structures; nothing of the key pair is stored in
            // the HSM on this path.
            return new RSArefKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generation(" + keysize + ")RSA keypair error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 创建 RSA 密钥对
     *
     * @param keysize  密钥模长，1024～4096，且为128的整数倍
     * @param exponent RSA 指数，optional values：3、65537
     * @return RSArefKeyPair 外部密钥对结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public RSArefKeyPair generateRSAKeyPair(int keysize, int exponent) throws CryptoException {

        if ((keysize < 1024) || (keysize > 4096) || (keysize % 128 != 0)) {
            throw new CryptoException("Illegal RSA key modulus( " + keysize + " )");
        }
        // Only exponents 3 and 65537 pass. The size rule matches the one-argument overload, but
        // this path calls generateRSAKeyPairEx, which takes the exponent rather than the fixed
        // algorithm code.
        if (exponent != 3 && exponent != 65537) {
            throw new CryptoException("Illegal RSA exponent ( " + exponent + " )");
        }

        try {
            // The reply is split and decoded exactly as in the one-argument overload, with the
            // same Lite/Ex choice by public-key length.
            ByteKeyPair keypair = hsmCmd.generateRSAKeyPairEx(keysize, exponent);

            byte[] pubKeyData = keypair.getPubKeyData();
            byte[] priKeyData = keypair.getPriKeyData();

            final IRSArefPublicKey publicKey;
            final IRSArefPrivateKey privateKey;

            if (pubKeyData.length == RSArefPublicKeyLite.sizeof()) {
                publicKey = new RSArefPublicKeyLite();
                privateKey = new RSArefPrivateKeyLite();
            } else {
                publicKey = new RSArefPublicKeyEx();
                privateKey = new RSArefPrivateKeyEx();
            }
            publicKey.decode(pubKeyData);
            privateKey.decode(priKeyData);

            return new RSArefKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate ( " + keysize + "bits )RSA key pair error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 生成内部 RSA 密钥对
     *
     * @param keyIndex 密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param keyType  密钥类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param keysize  密钥模长，1024～4096，且为128的整数倍
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     * <p>
     * 注意： 密码机中密钥对的存储将改变为：只要为偶数编号，就是加密密钥；只要为奇数编号，就是签名密钥。
     * 例如：若编号为1，则对应的签名密钥为 1 号，加密密钥为 2 号；若编号为 3，则对应的签名密钥为 5 号，加密密钥为 6 号。
     */
    public void generateRSAKeyPair(int keyIndex, int keyType, int keysize) throws CryptoException {
        // 检测参数有效性
        if (keyIndex < 1) {
            // The group number must be at least 1, so the smallest slots produced below are 1 and
            // 2.
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        if ((keyType != 2) && (keyType != 1)) {
            throw new CryptoException("Illegal keyType parameter: " + keyType);
        }

        // 检测校验密钥长度
        if ((keysize < 1024) || (keysize > 4096) || (keysize % 128 != 0)) {
            throw new CryptoException("Illegal RSA length parameter(" + keysize + ")");
        }

        // 计算密钥组编号
        keyIndex = keyIndex * 2;
        // Group n becomes slot 2n for kpType 2 and 2n-1 for kpType 1. Example: keyIndex 4 becomes
        // 8, then 7 when kpType is 1.
        if (keyType == 1)
            --keyIndex;

        // 调用 CMD 方法
        try {
            hsmCmd.generateInternalKeyPair(keysize, 65536, keyIndex);
        } catch (CryptoException ex) {
            // keyIndex has been reassigned above, so the message reports the mapped slot number
            // rather than the group number the caller passed.
            throw new CryptoException("Generation(No." + keyIndex + " Type:" + keyType + " Size:" + keysize + ")RSA keypair error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 内部私钥 RSA 算法运算
     *
     * @param keyIndex 密钥在密钥组编号，从1开始计算
     * @param kpType   密钥对类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param input    待处理数据
     * @return byte[] 私钥运算结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] rsaPrivateKeyOperation(int keyIndex, int kpType, byte[] input) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        if ((kpType != 2) && (kpType != 1)) {
            throw new CryptoException("Illegal keyType parameter: " + kpType);
        }
        // The input is forwarded without comparing its length with the key size.
        if (input == null) {
            throw new CryptoException("Input operation data is null.");
        }

        // Usage code choice as in getRSAPublicKey; here the HSM uses it together with keyIndex to
        // pick the stored private key.
        int keyUsage = 65792;
        if (kpType == 2) {
            keyUsage = 66048;
        }

        try {
            // The internal form passes the index, the usage code and a null key structure; the
            // external overloads pass 0, 0 and the structure instead.
            return hsmCmd.rsaPrivateKeyOperation(keyIndex, keyUsage, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner RSA(No." + keyIndex + ") private key operat error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 内部公钥 RSA 算法运算
     *
     * @param keyIndex 密钥在密钥组编号，从1开始计算
     * @param kpType   密钥对类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param input    待处理数据
     * @return byte[] 公钥运算结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] rsaPublicKeyOperation(int keyIndex, int kpType, byte[] input) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        if ((kpType != 2) && (kpType != 1)) {
            throw new CryptoException("Illegal keyType parameter: " + kpType);
        }
        if (input == null) {
            throw new CryptoException("Input operation data is null.");
        }

        // 获取内部公钥
        IRSArefPublicKey refPublicKey = getRSAPublicKey(keyIndex, kpType);
        // The stored key is fetched first, an extra HSM round trip, only to learn its bit length.
        // bits >> 3 converts bits to bytes, e.g. 2048 >> 3 = 256, and the input must be exactly
        // that many bytes.
        int keyLength = refPublicKey.getBits() >> 3;
        if (keyLength != input.length) {
            throw new CryptoException("Operation data length not equal key length, key size: data length(" + (refPublicKey.getBits() >> 3) + ":" + input.length + ")");
        }

        int keyUsage = 65792;
        if (kpType == 2) {
            keyUsage = 66048;
        }

        try {
            // Same internal argument pattern as rsaPrivateKeyOperation: index and usage code with
            // a null key structure.
            return hsmCmd.rsaPublicKeyOperation(keyIndex, keyUsage, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner RSA(No." + keyIndex + ")public key operation error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 外部公钥 RSA 算法运算
     *
     * @param refPublicKey RSArefPublicKey 公钥结构体对象
     * @param input        待处理数据
     * @return byte[] 公钥运算结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] input) throws CryptoException {
        if (refPublicKey == null) {
            throw new CryptoException("Public key is null");
        }
        if (input == null) {
            throw new CryptoException("Input operation data is null.");
        }

        // Same exact-length rule as the internal form: a 1024-bit key needs exactly 128 input
        // bytes, so shorter data must be brought to full length by the caller.
        int keyLength = refPublicKey.getBits() >> 3;
        if (keyLength != input.length) {
            throw new CryptoException("Operation data length not equal key length, key size: data length(" + (refPublicKey.getBits() >> 3) + ":" + input.length + ")");
        }

        try {
            // The index and usage slots are 0 and the caller's structure is passed, the reverse of
            // the internal form's pattern of index, code and null.
            return hsmCmd.rsaPublicKeyOperation(0, 0, refPublicKey, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External RSA public key operation error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 外部私钥 RSA 算法运算
     *
     * @param refPrivateKey RSArefPrivateKey 私钥结构体对象
     * @param input         待处理数据
     * @return byte[] 私钥运算结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {

        if (refPrivateKey == null) {
            throw new CryptoException("Private key is null");
        }
        if (input == null) {
            throw new CryptoException("Input operation data is null.");
        }
        // 检测数据长度
        int keyLength = refPrivateKey.getBits() >> 3;
        if (keyLength != input.length) {
            throw new CryptoException("Operation data length not equal key length, key size: data length(" + (refPrivateKey.getBits() >> 3) + ":" + input.length + ")");
        }

        try {
            // Zeros for index and usage plus the structure, mirroring the external public-key
            // overload.
            return hsmCmd.rsaPrivateKeyOperation(0, 0, refPrivateKey, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External RSA private key operation error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 导出内部 SM2 密钥对中的公钥
     *
     * @param keyIndex 密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param kpType   密钥类型：KEY_TYPE_SIGN（签名公钥），KEY_TYPE_ENC（加密公钥）
     * @return SM2refPublicKey SM2 公钥结构体对象
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public SM2refPublicKey getSM2PublicKey(int keyIndex, int kpType) throws CryptoException {

        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
        }
        if ((kpType != 2) && (kpType != 1)) {
            throw new CryptoException("Illegal keyType parameter(" + kpType + ")");
        }

        // SM2 has its own pair of usage codes, picked by kpType exactly as for RSA.
        int keyUsage = 131328;
        if (kpType == 2) {
            keyUsage = 132096;
        }

        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage);

            SM2refPublicKey refPublicKey = new SM2refPublicKey();
            // There is no Lite/Ex distinction for SM2, so the reply is always decoded as
            // SM2refPublicKey.
            refPublicKey.decode(pubKeyData);
            return refPublicKey;
        } catch (CryptoException ex) {
            throw new CryptoException("Get SM2(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(kpType) + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 生成外部SM2密钥对
     *
     * @param keysize 密钥模长
     * @return SM2refKeyPair 外部密钥对结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public SM2refKeyPair generateSM2KeyPair(int keysize) throws CryptoException {

        // SM2 accepts exactly 256 bits; every other size is refused.
        if (keysize != 256)
            throw new CryptoException("Illegal SM2 keySize parameter(" + keysize + ")");

        try {
            // Same external generation command as RSA, with the algorithm code that the internal
            // SM2 generation and sm2ImportKeyPair also send.
            ByteKeyPair keypair = hsmCmd.generateExternalKeyPair(keysize, 131072);

            byte[] pubKeyData = keypair.getPubKeyData();
            byte[] priKeyData = keypair.getPriKeyData();

            // The private and public halves decode into their fixed SM2 structures and are
            // returned together.
            SM2refPublicKey publicKey = new SM2refPublicKey();
            SM2refPrivateKey privateKey = new SM2refPrivateKey();
            publicKey.decode(pubKeyData);
            privateKey.decode(priKeyData);

            return new SM2refKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate(" + keysize + ")SM2 key pair error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 生成内部 SM2 密钥对
     *
     * @param keyIndex 密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param keyType  密钥类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param keysize  密钥模长
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     *                         <p>
     *                         注意： 密码机中密钥对的存储将改变为：只要为偶数编号，就是加密密钥；只要为奇数编号，就是签名密钥。
     *                         例如：若编号为1，则对应的签名密钥为 1 号，加密密钥为 2 号；若编号为 3，则对应的签名密钥为 5 号，加密密钥为 6 号。
     */
    @Override
    public void generateSM2KeyPair(int keyIndex, int keyType, int keysize) throws CryptoException {

        // 检测参数有效性
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        if ((keyType != 2) && (keyType != 1)) {
            throw new CryptoException("Illegal keyType parameter: " + keyType);
        }

        // 检测校验密钥长度
        if (keysize != 256) {
            // Only 256 bits, as for external SM2 generation.
            throw new CryptoException("Illegal SM2 key length parameter(" + keysize + ")");
        }

        // 计算密钥组编号
        int keyNum = keyIndex * 2;
        // The slot goes into keyNum, so keyIndex stays the group number and the error message
        // reports what the caller passed. Example: group 2 with keyType 1 gives slot 3, with
        // keyType 2 slot 4.
        if (keyType == 1)
            --keyNum;

        // 调用 CMD 方法
        try {
            // Same internal generation command as the RSA overload, with the SM2 algorithm code
            // and the mapped slot.
            hsmCmd.generateInternalKeyPair(keysize, 131072, keyNum);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate(No." + keyIndex + " KeyType:" + keyType + " KeySize:" + keysize + ")SM2 key pair error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 内部私钥 SM2 解密
     *
     * @param keyIndex  密钥在密钥组编号，从1开始计算
     * @param kpType    密钥对类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param refCipher 加密后的数据结构
     * @return byte[] 解密结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] sm2Decrypt(int keyIndex, int kpType, SM2refCipher refCipher) throws CryptoException {

        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
        }
        if ((kpType != 2) && (kpType != 1)) {
            throw new CryptoException("Illegal keyType parameter(" + kpType + ")");
        }
        if (refCipher == null) {
            throw new CryptoException("refCipher is null");
        }

        // kpType 2 picks the second SM2 usage code. Note the argument order for the SM2 commands:
        // usage code first, then index.
        int keyUsage = 131328;
        if (kpType == 2) {
            keyUsage = 132096;
        }
        try {
            // A null key structure together with a non-zero index selects the stored key.
            return hsmCmd.sm2Decrypt(keyUsage, keyIndex, null, refCipher);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner SM2(No." + keyIndex + ") decrypt error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 外部私钥 SM2 解密
     *
     * @param refPrivateKey SM2refPrivateKey 私钥结构体
     * @param refCipher     加密后的数据结构
     * @return byte[] 解密结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] sm2Decrypt(SM2refPrivateKey refPrivateKey, SM2refCipher refCipher) throws CryptoException {
        if (refPrivateKey == null) {
            throw new CryptoException("refPrivateKey is null");
        }
        if (refCipher == null) {
            throw new CryptoException("refCipher is null");
        }

        // Fixed to the first SM2 usage code, the value the internal form uses for kpType 1; the
        // key comes from the structure, so no kpType is taken.
        int keyUsage = 131328;

        try {
            // The index slot is 0 because the private key is supplied by the caller.
            return hsmCmd.sm2Decrypt(keyUsage, 0, refPrivateKey, refCipher);
        } catch (CryptoException ex) {
            throw new CryptoException("External SM2 decrypt error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 内部公钥 SM2 加密
     *
     * @param keyIndex 密钥在密钥组编号，从1开始计算
     * @param kpType   密钥对类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param input    待加密数据
     * @return SM2refCipher 加密后的数据结构
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public SM2refCipher sm2Encrypt(int keyIndex, int kpType, byte[] input) throws CryptoException {

        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
        }
        if ((kpType != 2) && (kpType != 1)) {
            throw new CryptoException("Illegal keyType parameter(" + kpType + ")");
        }
        if (input == null) {
            throw new CryptoException("Input data is null");
        }

        // The internal path sets no upper bound on the plaintext length, while the external
        // overload stops at 136 bytes.
        int keyUsage = 131328;
        if (kpType == 2)
            keyUsage = 132096;

        try {
            // The cipher structure returned by HSMCmd goes back to the caller unchanged.
            return hsmCmd.sm2Encrypt(keyUsage, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner SM2(No." + keyIndex + ")encrypt error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 外部公钥 SM2 加密
     *
     * @param refPublicKey SM2refPublicKey 公钥结构体
     * @param input        待加密数据
     * @return SM2refCipher 加密后的数据结构
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input) throws CryptoException {

        if (refPublicKey == null) {
            throw new CryptoException("refPublicKey is null.");
        }
        if (input == null) {
            throw new CryptoException("input data is null.");
        }
        // External encryption caps plaintext at 136 bytes; 137 bytes or more are refused before
        // the HSM is contacted.
        if (input.length > 136) {
            throw new CryptoException("Input length too long(" + 136 + ") error (" + input.length + ")");
        }

        int keyUsage = 131328;

        try {
            // Fixed first SM2 usage code with index 0 and the caller's public key.
            return hsmCmd.sm2Encrypt(keyUsage, 0, refPublicKey, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External SM2 encrypt error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 内部私钥 SM2 签名
     *
     * @param keyIndex 密钥在密钥组编号，从1开始计算
     * @param keyType  密钥对类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param input    待签名数据
     * @return SM2refSignature 签名结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] input) throws CryptoException {

        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
        }
        if (input == null) {
            throw new CryptoException("Input data is null.");
        }
        // The input must be exactly 32 bytes; both shorter and longer inputs are refused.
        if (input.length != 32) {
            throw new CryptoException("Input length too long(" + 32 + ") error(" + input.length + ")");
        }

        // keyType is not range-checked here: any value other than 2 falls back to the first usage
        // code.
        int keyUsage = 131328;
        if (keyType == 2)
            keyUsage = 132096;


        try {
            // The signature structure comes straight from HSMCmd; only its exceptions are
            // rewrapped.
            return hsmCmd.sm2Sign(keyUsage, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner SM2(No." + keyIndex + ") sign error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 外部私钥 SM2 签名
     *
     * @param refPrivateKey SM2refPrivateKey 私钥结构体对象
     * @param input         待签名数据
     * @return SM2refSignature 签名结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input) throws CryptoException {

        if (refPrivateKey == null) {
            throw new CryptoException("refPrivateKey is null");
        }
        if (input == null) {
            throw new CryptoException("input data is null");
        }
        if (input.length != 32) {
            throw new CryptoException("Input length too long(" + 32 + ") error(" + input.length + ")");
        }

        // External signing uses the fixed first SM2 usage code and the caller's private key with
        // index 0.
        int keyUsage = 131328;

        try {
            return hsmCmd.sm2Sign(keyUsage, 0, refPrivateKey, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External SM2 sign error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 内部公钥 SM2 签名验证
     *
     * @param keyIndex 密钥在密钥组编号，从1开始计算
     * @param keyType  密钥对类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param input    待验证数据
     * @param refSig   签名结构体
     * @return boolean 验证结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public boolean sm2Verify(int keyIndex, int keyType, byte[] input, SM2refSignature refSig) throws CryptoException {

        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
        }
        if (input == null) {
            throw new CryptoException("Input data is null");
        }
        // Verification takes the same exactly-32-byte input as signing, so the value signed and
        // the value checked have the same length.
        if (input.length != 32) {
            throw new CryptoException("Input length error(need " + 32 + ")(" + input.length + ")");
        }
        if (refSig == null) {
            throw new CryptoException("refSig is null");
        }

        // As in sm2Sign, any keyType other than 2 selects the first usage code.
        int keyUsage = 131328;
        if (keyType == 2) {
            keyUsage = 132096;
        }

        try {
            // The boolean verdict is returned as HSMCmd gives it; only exceptions are rewrapped.
            return hsmCmd.sm2Verify(keyUsage, keyIndex, null, input, refSig);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner SM2(No." + keyIndex + ") verify error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 外部公钥 SM2 签名验证
     *
     * @param refPublicKey SM2refPublicKey 公钥结构体对象
     * @param input        待验证数据
     * @param refSig       签名结构体
     * @return boolean 验证结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig) throws CryptoException {
        if (refPublicKey == null) {
            throw new CryptoException("refPublicKey is null");
        }
        if (input == null) {
            throw new CryptoException("input data is null");
        }
        if (input.length != 32) {
            throw new CryptoException("Input length error(need " + 32 + ")(" + input.length + ")");
        }
        if (refSig == null) {
            throw new CryptoException("refSig is null");
        }

        // External verification always uses the first SM2 usage code with index 0.
        int keyUsage = 131328;

        try {
            return hsmCmd.sm2Verify(keyUsage, 0, refPublicKey, input, refSig);
        } catch (CryptoException ex) {
            throw new CryptoException("External SM2 verify error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 生成内部对称密钥
     *
     * @param keyIndex 密钥编号
     * @param keysize  密钥长度，optional values：128、256
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public void generateKey(int keyIndex, int keysize) throws CryptoException {

        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        // Only 128 and 256 bits are accepted; the PIN-protected overload further down allows more
        // sizes.
        if ((keysize != 256) && (keysize != 128)) {
            throw new CryptoException("Illegal keySize parameter(need " + 128 + "," + 256 + ")(" + keysize + ")");
        }

        try {
            // The argument order flips here: HSMCmd.generateKey takes the size first and the index
            // second.
            hsmCmd.generateKey(keysize, keyIndex);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate(No." + keyIndex + " KeySize:" + keysize + ") Key error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 外部明文密钥对称加密
     *
     * @param algoType 算法标识
     * @param key      密钥值
     * @param ivInput  初始化向量（在算法为CBC模式时有效）
     * @param input    输入待加密数据
     * @return byte[] 加密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] encrypt(int algoType, byte[] key, byte[] ivInput, byte[] input) throws CryptoException {

        // The algorithm id is logged in hex before the exception, so a rejected id shows up in the
        // log as well as in the thrown message.
        if (!SymmetryUtil.isRightAlg(algoType)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
        }
        // SymmetryUtil decides per algorithm whether the IV, including a null one, is acceptable.
        if (!SymmetryUtil.isRightIV(algoType, ivInput)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (key == null) {
            throw new CryptoException("key is null");
        }
        if (input == null)
            throw new CryptoException("input data is null");
        // isRightInput refuses input whose length does not fit algoType; the message describes
        // this as a length that is not a whole number of blocks.
        if (!SymmetryUtil.isRightInput(algoType, input)) {
            throw new CryptoException("Integer multiple of the non grouped length of the input data");
        }

        // The IV is cloned so the chunk loop can overwrite it without touching the caller's array;
        // a null IV becomes an empty array, and the IV copies below then move zero bytes.
        byte[] iv = new byte[0];
        if (ivInput != null) {
            iv = ivInput.clone();
        }

        byte[] output;
        // Input up to packageSize bytes goes in one command; longer input is split. Example with
        // packageSize 8000 and 20000 bytes: the loop sends offsets 0 and 8000, and the last 4000
        // bytes go after it.
        if (input.length > packageSize) {
            output = new byte[input.length];
            byte[] bufIn = new byte[packageSize];

            int nLeftLen = input.length;
            while (nLeftLen > packageSize) {
                // bufIn is reused for every chunk; input.length - nLeftLen is the offset of the
                // first byte not yet sent.
                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, packageSize);
                byte[] bufOut;
                try {
                    // Each chunk is an independent HSM command with the same external key and the
                    // current IV.
                    bufOut = hsmCmd.encrypt(algoType, 0, key, iv, bufIn);
                } catch (CryptoException ex) {
                    throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
                }
                // The chunk's ciphertext lands in output at the same offset its plaintext came
                // from.
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, packageSize);
                // The last iv.length bytes of this chunk's ciphertext become the IV for the next
                // chunk, so a chained mode continues across the boundary as if the data had been
                // sent whole. With a 16-byte IV and packageSize 8000 these are bytes 7984 to 7999
                // of bufOut.
                System.arraycopy(bufOut, packageSize - iv.length, iv, 0, iv.length);
                nLeftLen -= packageSize;
            }
            // The tail is copied into the front of the same buffer, and only the first nLeftLen
            // bytes of the reply are kept in output.
            System.arraycopy(input, input.length - nLeftLen, bufIn, 0, nLeftLen);
            byte[] bufOut;
            try {
                bufOut = hsmCmd.encrypt(algoType, 0, key, iv, bufIn);
            } catch (CryptoException ex) {
                throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
            }
            // After this copy output holds exactly input.length bytes, the size it was allocated
            // with.
            System.arraycopy(bufOut, 0, output, input.length - nLeftLen, nLeftLen);
            System.arraycopy(bufOut, nLeftLen - iv.length, iv, 0, iv.length);
        } else {
            try {
                // Short input goes through in one command and the reply becomes the result as is.
                output = hsmCmd.encrypt(algoType, 0, key, iv, input);
            } catch (CryptoException ex) {
                throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
            }
        }
        return output;
    }

    /**
     * 外部明文密钥对称解密
     *
     * @param algoType 算法标识
     * @param key      密钥值
     * @param ivInput  初始化向量（在算法为CBC模式时有效）
     * @param input    输入待解密数据
     * @return byte[] 解密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] decrypt(int algoType, byte[] key, byte[] ivInput, byte[] input) throws CryptoException {

        if (!SymmetryUtil.isRightAlg(algoType)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
        }
        if (!SymmetryUtil.isRightIV(algoType, ivInput)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (key == null) {
            throw new CryptoException("key is null");
        }
        if (input == null)
            throw new CryptoException("input is null");

        if (!SymmetryUtil.isRightInput(algoType, input)) {
            throw new CryptoException("Integer multiple of the non grouped length of the input data");
        }

        // Cloned for the same reason as in encrypt: the chain update below writes into iv.
        byte[] iv = new byte[0];
        if (ivInput != null) {
            iv = ivInput.clone();
        }

        byte[] output;
        // Same chunking as encrypt; for 16001 bytes with packageSize 8000 the loop sends two
        // 8000-byte chunks and one byte follows after it.
        if (input.length > packageSize) {
            output = new byte[input.length];
            byte[] bufIn = new byte[packageSize];
            int nLeftLen = input.length;
            while (nLeftLen > packageSize) {
                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, packageSize);
                byte[] bufOut;
                try {
                    bufOut = hsmCmd.decrypt(algoType, 0, key, iv, bufIn);
                } catch (CryptoException ex) {
                    throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
                }
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, packageSize);
                // Decryption carries the IV from the ciphertext input, bufIn, not from bufOut,
                // because in a chained mode the next IV is the previous ciphertext block, and here
                // the ciphertext is the input.
                System.arraycopy(bufIn, packageSize - iv.length, iv, 0, iv.length);
                nLeftLen -= packageSize;
            }
            // The final chunk is staged in the reused buffer exactly as in encrypt.
            System.arraycopy(input, input.length - nLeftLen, bufIn, 0, nLeftLen);
            byte[] bufOut;
            try {
                bufOut = hsmCmd.decrypt(algoType, 0, key, iv, bufIn);
            } catch (CryptoException ex) {
                throw new CryptoException("External key (" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
            }
            System.arraycopy(bufOut, 0, output, input.length - nLeftLen, nLeftLen);
            System.arraycopy(bufIn, nLeftLen - iv.length, iv, 0, iv.length);
        } else {
            try {
                // Short input is decrypted in a single command with the cloned IV.
                output = hsmCmd.decrypt(algoType, 0, key, iv, input);
            } catch (CryptoException ex) {
                throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
            }
        }
        return output;
    }

    /**
     * 内部密钥对称加密
     *
     * @param algoType 算法标识
     * @param keyIndex 密码索引值
     * @param ivInput  初始化向量（在算法为CBC模式时有效）
     * @param input    输入待加密数据
     * @return byte[] 加密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] encrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input) throws CryptoException {

        if (!SymmetryUtil.isRightAlg(algoType)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
        }
        if (!SymmetryUtil.isRightIV(algoType, ivInput)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
        }
        if (input == null)
            throw new CryptoException("input data is null");
        if (!SymmetryUtil.isRightInput(algoType, input)) {
            throw new CryptoException("Integer multiple of the non grouped length of the input data");
        }

        // The internal-key forms clone the IV up front, just as the external ones do.
        byte[] iv = new byte[0];
        if (ivInput != null) {
            iv = ivInput.clone();
        }

        byte[] output;
        if (input.length > packageSize) {
            output = new byte[input.length];
            byte[] bufIn = new byte[packageSize];

            int nLeftLen = input.length;
            while (nLeftLen > packageSize) {
                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, packageSize);
                byte[] bufOut;
                try {
                    // The key is named by keyIndex and the key argument is null; chunk sizes and
                    // IV carrying are the same as for the external-key encrypt.
                    bufOut = hsmCmd.encrypt(algoType, keyIndex, null, iv, bufIn);
                } catch (CryptoException ex) {
                    throw new CryptoException("Inner key (No." + keyIndex + ") (" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
                }
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, packageSize);
                // Ciphertext-to-IV carry between chunks, as in the external encrypt.
                System.arraycopy(bufOut, packageSize - iv.length, iv, 0, iv.length);
                nLeftLen -= packageSize;
            }
            System.arraycopy(input, input.length - nLeftLen, bufIn, 0, nLeftLen);
            byte[] bufOut;
            try {
                bufOut = hsmCmd.encrypt(algoType, keyIndex, null, iv, bufIn);
            } catch (CryptoException ex) {
                throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
            }
            System.arraycopy(bufOut, 0, output, input.length - nLeftLen, nLeftLen);
            System.arraycopy(bufOut, nLeftLen - iv.length, iv, 0, iv.length);
        } else {
            try {
                // The internal key slot is used for the single-command case too.
                output = hsmCmd.encrypt(algoType, keyIndex, null, iv, input);
            } catch (CryptoException ex) {
                throw new CryptoException("Inner key(" + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
            }
        }
        return output;
    }

    /**
     * 内部密钥对称解密
     *
     * @param algoType 算法标识
     * @param keyIndex 密码索引值
     * @param ivInput  初始化向量（在算法为CBC模式时有效）
     * @param input    输入待解密数据
     * @return byte[] 解密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    public byte[] decrypt(int algoType, int keyIndex, byte[] ivInput, byte[] input) throws CryptoException {

        if (!SymmetryUtil.isRightAlg(algoType)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
        }
        if (!SymmetryUtil.isRightIV(algoType, ivInput)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
        }
        if (input == null) {
            throw new CryptoException("input is null");
        }
        if (!SymmetryUtil.isRightInput(algoType, input)) {
            throw new CryptoException("Integer multiple of the non grouped length of the input data");
        }

        byte[] iv = new byte[0];
        if (ivInput != null) {
            iv = ivInput.clone();
        }

        byte[] output;
        if (input.length > packageSize) {
            output = new byte[input.length];
            byte[] bufIn = new byte[packageSize];
            int nLeftLen = input.length;
            while (nLeftLen > packageSize) {
                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, packageSize);
                byte[] bufOut;
                try {
                    // Internal key slot with a null key array, chunked like the external decrypt.
                    bufOut = hsmCmd.decrypt(algoType, keyIndex, null, iv, bufIn);
                } catch (CryptoException ex) {
                    throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
                }
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, packageSize);
                // The IV for the next chunk again comes from the ciphertext input, not from the
                // decrypted output.
                System.arraycopy(bufIn, packageSize - iv.length, iv, 0, iv.length);
                nLeftLen -= packageSize;
            }
            System.arraycopy(input, input.length - nLeftLen, bufIn, 0, nLeftLen);
            byte[] bufOut;
            try {
                bufOut = hsmCmd.decrypt(algoType, keyIndex, null, iv, bufIn);
            } catch (CryptoException ex) {
                throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
            }
            System.arraycopy(bufOut, 0, output, input.length - nLeftLen, nLeftLen);
            System.arraycopy(bufIn, nLeftLen - iv.length, iv, 0, iv.length);
        } else {
            try {
                // Single-command path for input within packageSize.
                output = hsmCmd.decrypt(algoType, keyIndex, null, iv, input);
            } catch (CryptoException ex) {
                throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
            }
        }
        return output;
    }

    /**
     * 可添加关联数据加密 外部密钥
     *
     * @param algoType 算法标识
     * @param key      密钥值
     * @param iv       初始化向量
     * @param input    输入待加密数据
     * @param addInput 输入associate data(关联数据)
     * @return byte[] 加密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        if (!SymmetryUtil.isRightAlg(algoType)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
        }
        if (!SymmetryUtil.isRightIV(algoType, iv)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (key == null) {
            throw new CryptoException("Key is null");
        }

        if (input == null) {
            throw new CryptoException("Input data is null");
        }

        // 输入数据不能超过一个数据包大小
        if (input.length > packageSize) {
            throw new CryptoException("Input data cannot > 8000 byte.");
        }

        try {
            // The external key array is passed with index 0; iv and addInput go to HSMCmd as
            // given.
            return hsmCmd.encryptAdditional(algoType, 0, key, iv, input, addInput);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) encryption error:" + ex.getMessage());
        }
    }

    /**
     * 可添加关联数据解密 外部密钥
     *
     * @param algoType 算法标识
     * @param key      密钥值
     * @param iv       初始化向量
     * @param input    输入待解密数据
     * @param addInput 关联数据
     * @return byte[] 解密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        if (!SymmetryUtil.isRightAlg(algoType)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
        }
        if (!SymmetryUtil.isRightIV(algoType, iv)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (key == null) {
            throw new CryptoException("Key is null");
        }

        if (input == null) {
            throw new CryptoException("Ciphertext is null");
        }

        // The ciphertext length limit equals the plaintext limit of encrypt_add; the message
        // states 8000 but the test uses packageSize.
        if (input.length > packageSize) {
            throw new CryptoException("Ciphertext cannot > 8000 byte.");
        }

        try {
            // Mirrors encrypt_add: index 0 with the caller's key, and the associated data must be
            // the same as at encryption.
            return hsmCmd.decryptAdditional(algoType, 0, key, iv, input, addInput);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decyption error:" + ex.getMessage());
        }
    }

    /**
     * 可添加关联数据加密 内部密钥
     *
     * @param algoType 算法标识
     * @param keyIndex 密钥索引值
     * @param iv       初始化向量
     * @param input    输入待加密数据
     * @param addInput 关联数据
     * @return byte[] 加密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        if (!SymmetryUtil.isRightAlg(algoType)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
        }
        if (!SymmetryUtil.isRightIV(algoType, iv)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }

        if (input == null) {
            throw new CryptoException("Input data is null");
        }

        // Same single-command limit as the external encrypt_add.
        if (input.length > packageSize) {
            throw new CryptoException("Input data cannot > 8000 byte.");
        }

        try {
            // Internal key slot with a null key array; iv and addInput are forwarded unchanged.
            return hsmCmd.encryptAdditional(algoType, keyIndex, null, iv, input, addInput);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key( " + GBKeyConst.toKeyPairName(algoType) + " ) encrytption error:" + ex.getMessage());
        }
    }

    /**
     * 内部密钥可添加关联数据解密
     *
     * @param algoType 算法标识
     * @param keyIndex 密钥索引值
     * @param iv       初始化向量
     * @param input    输入待解密数据
     * @param addInput 关联数据
     * @return byte[] 解密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        if (!SymmetryUtil.isRightAlg(algoType)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
        }
        if (!SymmetryUtil.isRightIV(algoType, iv)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }

        if (input == null) {
            throw new CryptoException("Ciphertext is null");
        }

        // Ciphertext must fit one command of packageSize bytes.
        if (input.length > packageSize) {
            throw new CryptoException("Input data cannot > 8000 byte.");
        }

        try {
            // Internal-key counterpart of decrypt_add, again with a null key array.
            return hsmCmd.decryptAdditional(algoType, keyIndex, null, iv, input, addInput);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decryption error:" + ex.getMessage());
        }
    }

    /**
     * 存储外部 RSA 密钥对
     *
     * @param keyIndex      密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param kpType        目标密钥类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param refPublicKey  导入的公钥结构体
     * @param refPrivateKey 导入的私钥结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public void rsaImportKeyPair(int keyIndex, int kpType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException {

        // 检测参数有效性
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        if ((kpType != 2) && (kpType != 1)) {
            throw new CryptoException("Illegal KeyType parameter: " + kpType);
        }
        if (refPublicKey == null) {
            throw new CryptoException("refPublicKey is null");
        }

        if (refPrivateKey == null) {
            throw new CryptoException("refPrivateKey is null");
        }

        // 计算密钥的rsakeyindex
        if (kpType == 2) {
            // Same group-to-slot mapping as internal generation: group 5 becomes slot 10 for
            // kpType 2 or slot 9 for kpType 1.
            keyIndex *= 2;
        } else {
            keyIndex = keyIndex * 2 - 1;
        }

        try {
            // The bit length is taken from the private key, and both halves are sent in their
            // encoded byte form.
            hsmCmd.importKeyPair(65536, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode());
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(kpType) + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 密钥协商(SM2)
     *
     * @param flag        密钥协商标识 0为发起方,1为响应方
     * @param keyIndex    密钥索引
     * @param ownTmpPubKey         发起方临时公钥
     * @param ownTmpPriKey         发起方临时私钥
     * @param opPubKey         响应方公钥
     * @param opTmpPubKey       响应方临时公钥
     * @param keyBits     密钥长度
     * @param ownId 发起方ID
     * @param opId 响应方ID
     * @return 协商算法生成的密钥
     * @throws CryptoException
     */
    @Override
    public byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey, SM2refPublicKey opPubKey , SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId) throws CryptoException {
        if (flag != 0) {
            // Any non-zero flag is normalized to 1, so callers may pass any non-zero value for the
            // responder role.
            flag = 1; // 非0，为响应方
        }
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index: " + keyIndex);
        }

        if (ownTmpPubKey == null) {
            throw new CryptoException("ownTmpPubKey The initiator temporary SM2 public key parameter cannot be null");
        }

        if (ownTmpPriKey == null) {
            throw new CryptoException("ownTmpPriKey The initiator temporary SM2 private key parameter cannot be null");
        }

        if (opPubKey == null) {
            throw new CryptoException("opPubKey The responder SM2 public key parameter cannot be null");
        }

        if (opTmpPubKey == null) {
            throw new CryptoException("opTmpPubKey The responding party temporary SM2 public key parameter cannot be null");
        }

        // keyBits only has to be positive here; there is no upper bound in this method.
        if (keyBits <= 0) {
            throw new CryptoException("key length cannot be less than or equal to 0，keyBits=" + keyBits);
        }

        if (ownId == null) {
            throw new CryptoException("ownId Initiator ID parameter cannot be null");
        }

        if (opId == null) {
            throw new CryptoException("opId responder ID parameter cannot be null");
        }

        try {
            // All nine values go to HSMCmd in the same order once checked; the returned bytes are
            // the agreed key.
            return hsmCmd.keyAgreement_SM2(flag, keyIndex, ownTmpPubKey, ownTmpPriKey,
                opPubKey, opTmpPubKey, keyBits, ownId, opId);
        } catch (CryptoException ex) {
            throw new CryptoException("keyAgreement_SM2 Key agreement error:" + ex.getMessage());
        }
    }

    /**
     * 查询所有密钥的状态
     *
     * @param keyType 密钥类型，可选 1、3、4
     * @return 密钥状态数组
     */
    @Override
    public int[] getKeyStatus(int keyType) throws CryptoException {
        // Only key types 1, 3 and 4 pass this check.
        if ((keyType != 4) &&
            (keyType != 3) &&
            (keyType != 1)) {
            throw new CryptoException("Illegal keyType parameter:" + keyType);
        }

        try {
            // The status array is returned as HSMCmd produces it.
            return hsmCmd.getKeyStatus(keyType);
        } catch (CryptoException ex) {
            throw new CryptoException("Get" + keyType + " key status error：" + ex.getMessage(), ex);
        }
    }

    /**
     * 存储外部SM2密钥对
     *
     * @param keyIndex      密钥索引 索引从1开始
     * @param kpType        密钥类型 签名密钥 GBKeyConst.KEY_TYPE_SIGN 加密密钥 GBKeyConst.KEY_TYPE_ENC
     * @param refPublicKey  SM2公钥数据结构
     * @param refPrivateKey SM2密钥数据结构
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public void sm2ImportKeyPair(int keyIndex, int kpType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey) throws CryptoException {
        // 检测参数有效性
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        if ((kpType != 2) && (kpType != 1)) {
            throw new CryptoException("Illegal keyType parameter: " + kpType);
        }
        if (refPublicKey == null) {
            throw new CryptoException("refPublicKey is null");
        }

        if (refPrivateKey == null) {
            throw new CryptoException("refPrivateKey is null");
        }

        // 计算密钥的sm2keyindex
        if (kpType == 2)
            keyIndex *= 2;
        else
            keyIndex = keyIndex * 2 - 1;

        try {
            // Same slot mapping and call shape as rsaImportKeyPair, with the SM2 algorithm code in
            // place of the RSA one.
            hsmCmd.importKeyPair(131072, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode());
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(kpType) + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 生成外部ECDSA密钥对
     *
     * @param keysize  密钥模长
     * @param curetype 曲线类型
     * @return ECDSArefKeyPair 密钥对结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public ECDSArefKeyPair generateECDSAKeyPair(final int keysize, final int curetype) throws CryptoException {

        // ECDSAUtil checks the curve first and only then whether keysize suits that curve, so the
        // size message is reached only for a supported curve.
        if (!ECDSAUtil.checkCurveType(curetype)) {
            throw new CryptoException("Illegal ECDSA curve parameters( " + curetype + " )");
        }

        if (!ECDSAUtil.checkKeyLength(curetype, keysize)) {
            throw new CryptoException("Illegal ECDSA curve parameters( " + curetype + " ),key modulus( " + keysize + " )");
        }

        try {
            // The fixed code here is the same one generateECDSAKeyPair(int,int,int,int,byte[])
            // keeps for keyType 7.
            ByteKeyPair keypair = hsmCmd.generateECDSAKeyPair(keysize, 524288, curetype);

            byte[] pubKeyData = keypair.getPubKeyData();
            byte[] priKeyData = keypair.getPriKeyData();

            // ECDSA has one structure per half, so there is no size-based choice as for RSA and
            // DSA.
            ECDSArefPublicKey publicKey = new ECDSArefPublicKey();
            ECDSArefPrivateKey privateKey = new ECDSArefPrivateKey();

            publicKey.decode(pubKeyData);
            privateKey.decode(priKeyData);

            return new ECDSArefKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate ( " + keysize + "bits)ECDSA key pair error:" + ex.getMessage());
        }
    }

    /**
     * 获取内部ECDSA密钥对公钥
     *
     * @param keyIndex 密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param keyType  密钥类型（签名密钥GBKeyConst.KEY_TYPE_SIGN或者加密密钥GBKeyConst.KEY_TYPE_ENC）
     * @return ECDSArefPublicKey 密钥结构体对象
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if ((keyType != 2) && (keyType != 1)) {
            throw new CryptoException("Illegal key type( " + keyType + " )");
        }

        // ECDSA has its own pair of usage codes, selected by keyType as for RSA and SM2.
        int keyUsage = 524544;
        if (keyType == 2) {
            keyUsage = 524800;
        }

        try {
            // Same export command as the RSA and SM2 public-key exports.
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage);

            ECDSArefPublicKey refPublicKey = new ECDSArefPublicKey();
            refPublicKey.decode(pubKeyData);
            return refPublicKey;
        } catch (CryptoException ex) {
            throw new CryptoException("Export ECDSA(" + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error:" + ex.getMessage());
        }
    }

    /**
     * 内部ECDSA密钥进行数据加密
     *
     * @param keyIndex     密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param keyType      密钥类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param input        待加密数据
     * @return ECIESrefCipher 密文结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        // Empty input is refused as well as null.
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }

        // keyType is not range-checked: only 2 selects the second code, any other value the first.
        int keyUsage = 524544;
        if (keyType == 2) {
            keyUsage = 524800;
        }

        try {
            // Internal form: usage code, index, a null key structure and the data.
            return hsmCmd.ecdsaEncrypt(keyUsage, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA encrypt error: " + ex.getMessage());
        }
    }

    /**
     * 外部ECDSA密钥进行数据加密
     *
     * @param refPublicKey ECDSA密钥对公钥结构体
     * @param input        待加密数据
     * @return ECIESrefCipher 密文结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input) throws CryptoException {
        if (refPublicKey == null) {
            throw new CryptoException(" PublicKey is null)");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }

        // External ECDSA encryption always uses the first ECDSA usage code.
        int keyUsage = 524544;

        try {
            // Index 0 with the caller's public key marks the external form.
            return hsmCmd.ecdsaEncrypt(keyUsage, 0, refPublicKey, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA encrypt error: " + ex.getMessage());
        }
    }

    /**
     * 内部ECDSA密钥进行密文解密
     *
     * @param keyIndex  密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param keyType   密钥类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param c 密文结构体
     * @return byte[] 解密结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher c) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (c == null) {
            throw new CryptoException("Cipher data is null");
        }

        // Any keyType other than 2 falls back to the first usage code, as in ecdsaEncrypt.
        int keyUsage = 524544;
        if (keyType == 2) {
            keyUsage = 524800;
        }

        try {
            // The cipher structure goes to HSMCmd whole; the plaintext bytes come back.
            return hsmCmd.ecdsaDecrypt(keyUsage, keyIndex, null, c);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA decrypt error: " + ex.getMessage());
        }
    }

    /**
     * 外部ECDSA密钥进行密文解密
     *
     * @param refPrivateKey ECDSA密钥对私钥结构体
     * @param c 密文结构体
     * @return byte[] 解密结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher c) throws CryptoException {
        if (refPrivateKey == null) {
            throw new CryptoException("PrivateKey is null)");
        }
        if (c == null) {
            throw new CryptoException("Cipher data is null");
        }

        // Fixed first ECDSA usage code for the external private key.
        int keyUsage = 524544;

        try {
            return hsmCmd.ecdsaDecrypt(keyUsage, 0, refPrivateKey, c);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA decrypt error: " + ex.getMessage());
        }
    }

    /**
     * HSM 内部私钥 ECDSA 签名
     *
     * @param keyIndex     密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param keyType      密钥类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param input        输入数据
     * @return ECDSArefSignature 私钥签名结果结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }

        // keyType choice as in the other ECDSA internal methods, without a range check.
        int keyUsage = 524544;
        if (keyType == 2) {
            keyUsage = 524800;
        }

        try {
            // Empty input was already refused, so at least one byte reaches the HSM.
            return hsmCmd.ecdsaSign(keyUsage, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSAsign error: " + ex.getMessage());
        }
    }

    /**
     * HSM 外部私钥 ECDSA 签名
     *
     * @param refPrivateKey ECDSA密钥对私钥结构体
     * @param input        输入数据
     * @return ECDSArefSignature 私钥签名结果结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
        if (refPrivateKey == null) {
            throw new CryptoException("Private key is null");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }

        // Signing with an external ECDSA key uses the first usage code and index 0.
        int keyUsage = 524544;

        try {
            return hsmCmd.ecdsaSign(keyUsage, 0, refPrivateKey, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA signature error: " + ex.getMessage());
        }
    }

    /**
     * HSM 内部公钥 ECDSA签名验证
     *
     * @param keyIndex     密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param keyType      密钥类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param dataInput   待验证数据
     * @param refSig 签名结构体
     * @return boolean 验证结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (dataInput == null || dataInput.length < 1) {
            throw new CryptoException("Input data is null");
        }
        if (refSig == null) {
            throw new CryptoException("Signed data is null");
        }

        // Usage code selection repeats the ecdsaSign rule: 2 picks the second code, anything else
        // the first.
        int keyUsage = 524544;
        if (keyType == 2) {
            keyUsage = 524800;
        }

        try {
            // The verdict comes back as a boolean; failures of the command itself surface as the
            // rewrapped exception.
            return hsmCmd.ecdsaVerify(keyUsage, keyIndex, null, dataInput, refSig);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA verification error " + ex.getMessage());
        }
    }

    /**
     * HSM 外部公钥 ECDSA签名验证
     *
     * @param refPublicKey ECDSA密钥对公钥结构体对象
     * @param dataInput   待验证数据
     * @param refSig 签名结构体
     * @return boolean 验证结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput, ECDSArefSignature refSig) throws CryptoException {
        if (refPublicKey == null) {
            throw new CryptoException("Public key is null");
        }
        if (dataInput == null || dataInput.length < 1) {
            throw new CryptoException("Input data is null");
        }
        if (refSig == null) {
            throw new CryptoException("Signed data is null");
        }

        // Fixed first usage code with the caller's public key.
        int keyUsage = 524544;

        try {
            return hsmCmd.ecdsaVerify(keyUsage, 0, refPublicKey, dataInput, refSig);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA verification error: " + ex.getMessage());
        }
    }

    /**
     * 生成外部 DSA 密钥对
     *
     * @param keysize 密钥模长
     * @return DSArefKeyPair 外部密钥对结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public DSArefKeyPair generateDSAKeyPair(int keysize) throws CryptoException {
        // DSA sizes step by 64 rather than 128: 1024, 1088, and so on up to 4096; 1100 is refused
        // because 1100 % 64 = 12.
        if ((keysize < 1024) || (keysize > 4096) || (keysize % 64 != 0)) {
            throw new CryptoException("Illegal DSA keysize parameter(" + keysize + ")");
        }

        try {
            // Same external generation command as RSA and SM2, with the DSA algorithm code.
            ByteKeyPair keypair = hsmCmd.generateExternalKeyPair(keysize, 262144);

            byte[] pubKeyData = keypair.getPubKeyData();
            byte[] priKeyData = keypair.getPriKeyData();

            final IDSArefPublicKey publicKey;
            final IDSArefPrivateKey privateKey;
            // As with RSA, the public-key length picks Lite or Ex, and the private-key structure
            // follows that choice.
            if (pubKeyData.length == DSArefPublicKeyLite.sizeof()) {
                publicKey = new DSArefPublicKeyLite();
                privateKey = new DSArefPrivateKeyLite();
            } else {
                publicKey = new DSArefPublicKeyEx();
                privateKey = new DSArefPrivateKeyEx();
            }
            publicKey.decode(pubKeyData);
            privateKey.decode(priKeyData);

            return new DSArefKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate (" + keysize + ")DSA key pair error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 导出 DSA 公钥
     *
     * @param keyIndex 密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param keyType  密钥类型：KEY_TYPE_SIGN（签名公钥），KEY_TYPE_ENC（加密公钥）
     * @return DSArefPublicKey 公钥结构体对象
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
        // 获取密钥组
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
        }
        if ((keyType != 2) && (keyType != 1)) {
            throw new CryptoException("Illegal keyType parameter(" + keyType + ")");
        }

        // DSA has its own pair of usage codes, picked by keyType once it is known to be 1 or 2.
        int keyUsage = 262400;
        if (keyType == 2)
            keyUsage = 262656;

        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage);

            IDSArefPublicKey publicKey;
            // The Lite/Ex choice by reply length, as for RSA public keys.
            if (pubKeyData.length == DSArefPublicKeyLite.sizeof()) {
                publicKey = new DSArefPublicKeyLite();
            } else {
                publicKey = new DSArefPublicKeyEx();
            }
            publicKey.decode(pubKeyData);
            return publicKey;
        } catch (CryptoException ex) {
            throw new CryptoException("Export DSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }  
    }

    /**
     * HSM 内部私钥 DSA 签名
     *
     * @param keyIndex     密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param keyType      密钥类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param input        输入数据
     * @return DSArefSignature 私钥签名结果结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }

        // keyType is not range-checked here; 2 selects the second code and any other value the
        // first.
        int keyUsage = 262400;
        if (keyType == 2) {
            keyUsage = 262656;
        }

        try {
            // Internal form with a null key structure; the signature structure is returned as
            // built by HSMCmd.
            return hsmCmd.dsaSign(keyUsage, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal DSAsign error: " + ex.getMessage());
        }
    }

    /**
     * HSM 外部私钥 DSA 签名
     *
     * @param refPrivateKey DSA密钥对私钥结构体
     * @param input        输入数据
     * @return DSArefSignature 私钥签名结果结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
        if (refPrivateKey == null) {
            throw new CryptoException("Private key is null");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }

        // External DSA signing uses the first usage code and index 0.
        int keyUsage = 262400;

        try {
            return hsmCmd.dsaSign(keyUsage, 0, refPrivateKey, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External DSA signature error: " + ex.getMessage());
        }
    }

    /**
     * HSM 内部公钥 DSA 签名验证
     *
     * @param keyIndex     密钥编号，由一组（1对）签名密钥与加密密钥共用，编号为表示密钥组编号，从1开始计算
     * @param keyType      密钥类型：KEY_TYPE_SIGN，KEY_TYPE_ENC
     * @param dataInput   待验证数据
     * @param refSig 签名结构体
     * @return boolean 验证结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (dataInput == null || dataInput.length < 1) {
            throw new CryptoException("Input data is null");
        }
        if (refSig == null) {
            throw new CryptoException("Signed data is null");
        }

        // Same fallback rule for keyType as dsaSign.
        int keyUsage = 262400;
        if (keyType == 2) {
            keyUsage = 262656;
        }

        try {
            return hsmCmd.dsaVerify(keyUsage, keyIndex, null, dataInput, refSig);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA verification error " + ex.getMessage());
        }
    }

    /**
     * HSM 外部公钥 DSA 签名验证
     *
     * @param refPublicKey DSA密钥对公钥结构体对象
     * @param dataInput   待验证数据
     * @param refSig 签名结构体
     * @return boolean 验证结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig) throws CryptoException {
        if (refPublicKey == null) {
            throw new CryptoException("Public key is null");
        }
        if (dataInput == null || dataInput.length < 1) {
            throw new CryptoException("Input data is null");
        }
        if (refSig == null) {
            throw new CryptoException("Signed data is null");
        }

        // External verification with the fixed first code and the caller's public key.
        int keyUsage = 262400;

        try {
            return hsmCmd.dsaVerify(keyUsage, 0, refPublicKey, dataInput, refSig);
        } catch (CryptoException ex) {
            throw new CryptoException("External DSA verification error: " + ex.getMessage());
        }
    }

    /**
     * 密钥导入, 设置密钥加密密钥
     *
     * @param keyIndex 由用户保存的密钥编号，范围1～n
     * @param key       导入的密钥
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public void inputKEK(int keyIndex, byte[] key) throws CryptoException {
        // The slot number must be at least 1; the key bytes are only checked for null, not for
        // length.
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        if (key == null) {
            throw new CryptoException("key is null");
        }

        try {
            // The key goes to the given slot as is, with no slot mapping.
            hsmCmd.inputKEK(keyIndex, key);
        } catch (CryptoException ex) {
            throw new CryptoException("inputKEK(No." + keyIndex + ") error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 导入内部ECC密钥
     *
     * @param keyIndex              目标密钥的索引编号
     * @param keyType               密钥类型 （签名密钥GBKeyConst.KEY_TYPE_SIGN或加密密钥GBKeyConst.KEY_TYPE_ENC）
     * @param keyPriKeyIndex        内部用于解密密钥的编号
     * @param eccPairEnvelopedKey   导入的密钥密文
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public void importKeyPair_ECC(int keyIndex, int keyType, int keyPriKeyIndex, byte[] eccPairEnvelopedKey) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex: " + keyIndex);
        }
        if ((keyType != 2) && (keyType != 1)) {
            throw new CryptoException("Illegal keyType: " + keyType);
        }
        if (keyPriKeyIndex < 1) {
            throw new CryptoException("Illegal keyPriKeyIndex: " + keyPriKeyIndex);
        }
        // An empty envelope is refused before the HSM is contacted.
        if(eccPairEnvelopedKey.length < 1){
            throw new CryptoException("Illegal eccPairEnvelopedKey,length is " + eccPairEnvelopedKey.length);
        }

        // The envelope algorithm is fixed to the same value the SM2 methods use as their kpType-1
        // usage code.
        int encAlg = 131328;

        try {
            // keyIndex, keyType and keyPriKeyIndex go through unmapped, so the caller names the
            // target slot and the decrypting key directly.
            hsmCmd.importEnvelopedKeyPair_ECC(keyIndex, keyType, keyPriKeyIndex, encAlg ,eccPairEnvelopedKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Import EnvelopedKeyPair_ECC keyIndex:" + keyIndex + "\tkeyType:" + keyType+"\tkeyPriKeyIndex:"+keyPriKeyIndex+" error:"+ex.getMessage(),ex);
        }
    }

    /**
     * 导入内部ECC加密密钥
     *
     * @param keyIndex              目标密钥的索引编号
     * @param eccPairEnvelopedKey   导入的密钥密文
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public void importEncKeyPair_ECC(int keyIndex, byte[] eccPairEnvelopedKey) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex: " + keyIndex);
        }
        if(eccPairEnvelopedKey.length < 1){
            throw new CryptoException("Illegal eccPairEnvelopedKey,length is " + eccPairEnvelopedKey.length);
        }

        int encAlg = 131328;
        // keyType is fixed to 2, and keyIndex serves twice, as both the target slot and the index
        // of the key that opens the envelope.
        int keyType = 2;

        try {
            // Same HSMCmd call as importKeyPair_ECC, with keyIndex in both index positions.
            hsmCmd.importEnvelopedKeyPair_ECC(keyIndex, keyType, keyIndex, encAlg ,eccPairEnvelopedKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Import EnvelopedKeyPair_ECC keyIndex:" + keyIndex + "\tkeyType:" + keyType+"\tkeyPriKeyIndex:"+keyIndex+" error:"+ex.getMessage(),ex);
        }
    }

    /**
     * 计算密钥校验值
     *
     * @param keyIndex 密钥在密钥组编号，从1开始计算
     * @return 密钥校验值
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] genKCV(int keyIndex) throws CryptoException {
        // The check value is the encryption of these eight bytes under algorithm 2049 with an
        // eight-byte IV, both filled with zero bytes by Java array initialization.
        byte[] data = new byte[8]; // 全0 8字节
        int algId = 2049;
        byte[] iv = new byte[8]; // 全0 8字节
        try {
            // Goes through the internal encrypt, so its argument checks, including keyIndex >= 1,
            // apply; the whole ciphertext is returned, and any exception, checked or not, is
            // wrapped.
            return this.encrypt(algId, keyIndex, iv, data);
        } catch (Exception ex) {
            throw new CryptoException("genKCV error：" + ex.getMessage(), ex);
        }
    }

    /**
     * 利用内部密钥的HMAC运算， 如无密钥可先调用 generateKey
     *
     * @param algId    HASH算法标识
     * @param keyIndex 密钥在密钥组编号，从1开始计算
     * @param input    需要计算HMAC值的数据
     * @return 返回利用密钥的HMAC运算结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] generateHMAC(int algId, int keyIndex, byte[] input) throws CryptoException {
        // HashUtil decides which algorithm ids are valid for HMAC.
        if (!HashUtil.isRightHmacAlg(algId)) {
            throw new CryptoException("Illegal hash alg:" + algId);
        }
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (input == null) {
            throw new CryptoException("Input data is null");
        }

        try {
            // Internal HMAC: the index names the key and the key array is null.
            return hsmCmd.generateHMAC(algId, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal key generate HMAC error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 利用输入密钥的HMAC运算
     *
     * @param key   密钥值
     * @param algId HASH算法标识
     * @param input 需要计算HMAC值的数据
     * @return 返回利用密钥的HMAC运算结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] generateHMAC(int algId, byte[] key, byte[] input) throws CryptoException {
        if (!HashUtil.isRightHmacAlg(algId)) {
            throw new CryptoException("Illegal hash alg:" + algId);
        }
        // An empty key array is refused along with null.
        if (key == null || key.length == 0) {
            throw new CryptoException("Key is null");
        }

        if (input == null) {
            throw new CryptoException("Input data is null");
        }

        try {
            // External HMAC: index 0 with the caller's key bytes.
            return hsmCmd.generateHMAC(algId, 0, key, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External key generate HMAC error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 利用内部密钥的CMAC运算， 如无密钥可先调用 generateKey
     *
     * @param algId    CMAC算法标识
     * @param keyIndex 密钥在密钥组编号，从1开始计算
     * @param input    需要计算CMAC值的数据
     * @return 返回利用密钥的CMAC运算结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] generateCMAC(int algId, int keyIndex, byte[] input) throws CryptoException {
        // CMAC ids are checked by their own HashUtil test, separate from the HMAC one.
        if (!HashUtil.isRightCmacAlg(algId)) {
            throw new CryptoException("Illegal hash alg:" + algId);
        }
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (input == null) {
            throw new CryptoException("Input data is null");
        }

        try {
            // Internal CMAC with the key named by keyIndex and a null key array.
            return hsmCmd.generateCMAC(algId, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal key generate HMAC error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 利用输入密钥的CMAC运算
     *
     * @param key   密钥值
     * @param algId CMAC算法标识
     * @param input 需要计算CMAC值的数据
     * @return 返回利用密钥的CMAC运算结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] generateCMAC(int algId, byte[] key, byte[] input) throws CryptoException {
        if (!HashUtil.isRightCmacAlg(algId)) {
            throw new CryptoException("Illegal hash alg:" + algId);
        }
        // Empty keys are refused just as for the external HMAC.
        if (key == null || key.length == 0) {
            throw new CryptoException("Key is null");
        }

        if (input == null) {
            throw new CryptoException("Input data is null");
        }

        try {
            // External CMAC with index 0 and the caller's key.
            return hsmCmd.generateCMAC(algId, 0, key, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External key generate HMAC error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 利用PBKDF2 生成密钥
     *
     * @param hashAlg     PBKDF2 中要求的 HASH 算法
     * @param iteraCount  要求的迭代循环次数
     * @param outLength   输出密钥长度
     * @param pwd        用户输入的保护口令
     * @param salt        生成密钥时使用的随机数
     * @return 派生的密钥数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] genPBKDF2Key(int hashAlg, int iteraCount, int outLength, char[] pwd, byte[] salt) throws CryptoException {
        if (!HashUtil.isRightSHAAlg(hashAlg)) {
            throw new CryptoException("Illegal hash alg:" + hashAlg);
        }
        // Zero iterations pass this check; only negative counts are refused, and outLength is not
        // checked in this method.
        if (iteraCount < 0) {
            throw new CryptoException("Illegal iteraCount( " + iteraCount + " )");
        }
        // An empty password is refused as well as null.
        if (pwd == null || pwd.length == 0) {
            throw new CryptoException("pwd is null");
        }

        if (salt == null || salt.length == 0) {
            throw new CryptoException("salt data is null");
        }

        try {
            // The password chars become a String and then UTF-8 bytes, so a non-ASCII character
            // takes several bytes; two CJK characters, for example, become 6 bytes.
            return hsmCmd.genPBKDF2Key(hashAlg, iteraCount, outLength, new String(pwd).getBytes(StandardCharsets.UTF_8), salt);
        } catch (CryptoException ex) {
            throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 利用PBKDF2 生成密钥并存入内部密钥
     *
     * @param hashAlg     PBKDF2 中要求的 HASH 算法
     * @param iteraCount  要求的迭代循环次数
     * @param outLength   输出密钥长度
     * @param pwd        用户输入的保护口令
     * @param salt        生成密钥时使用的随机数
     * @param keyIndex 目标密钥索引号
     * @return 派生结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] genPBKDF2KeyExt(int hashAlg, int iteraCount, int outLength, char[] pwd, byte[] salt, int keyIndex) throws CryptoException {
        // The key index is checked first, then the same PBKDF2 checks as genPBKDF2Key.
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }

        if (!HashUtil.isRightSHAAlg(hashAlg)) {
            throw new CryptoException("Illegal hash alg:" + hashAlg);
        }
        if (iteraCount < 0) {
            throw new CryptoException("Illegal iteraCount( " + iteraCount + " )");
        }
        if (pwd == null || pwd.length == 0) {
            throw new CryptoException("pwd is null");
        }

        if (salt == null || salt.length == 0) {
            throw new CryptoException("salt data is null");
        }

        try {
            // The derived key is stored at keyIndex, and whatever HSMCmd returns is handed back.
            return hsmCmd.genPBKDF2KeyExt(hashAlg, iteraCount, outLength, new String(pwd).getBytes(StandardCharsets.UTF_8), salt, keyIndex);
        } catch (CryptoException ex) {
            throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 利用内部密钥对进行ECDH密钥协商
     *
     * @param ecdsIndex 己方密钥对的索引值，范围1～n
     * @param keyType  密钥类型:签名密钥GBKeyConst.KEY_TYPE_SIGN或加密密钥(GBKeyConst.KEY_TYPE_ENC)
     * @param pubKey  对方公钥
     * @return 返回协商产生的共享密钥
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] ecdhAgreement(int ecdsIndex, int keyType, byte[] pubKey) throws CryptoException {
        if (ecdsIndex < 1) {
            throw new CryptoException("Illegal ecdsIndex parameter(" + ecdsIndex + ")");
        }
        if (keyType != 2 && keyType != 1) {
            throw new CryptoException("Illegal keyType parameter(" + keyType + ")");
        }

        // ECDH picks one of the two ECDSA usage codes from keyType.
        int keyUsage = 524544;
        if (keyType == 2)
            keyUsage = 524800;

        try {
            // Here the index comes first and the usage code second, the reverse of the ECDSA sign
            // and encrypt calls.
            return hsmCmd.ecdhAgreement(ecdsIndex, keyUsage, pubKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner ECDH agreement error,(No." + ecdsIndex + ",keyType=" + keyType + ")error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 利用外部密钥（公钥、私钥）进行密钥协商运算
     *
     * @param priKey 己方私钥
     * @param pubKey 对方公钥
     * @return 返回协商产生的共享密钥
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] ecdhAgreement(byte[] priKey, byte[] pubKey) throws CryptoException {
        // Only null checks are done on the external key bytes; their lengths are left to HSMCmd.
        if (priKey == null)
            throw new CryptoException("priKey is null");
        if (pubKey == null)
            throw new CryptoException("pubKey is null");

        try {
            // Both keys travel as raw byte arrays, not as key structures.
            return hsmCmd.ecdhAgreement(priKey, pubKey);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDH agreement error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 创建文件
     *
     * @param fileName  需要创建的文件名称
     * @param maxLength 文件最大长度
     * @return 文件ID
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public int hsmCreateFile(String fileName, int maxLength) throws CryptoException {
        // File names may be up to 128 Java chars long.
        if (fileName == null || fileName.length() > 128) {
            throw new CryptoException("fileName is null or length >128 ");
        }
        // maxLength above 8192 is refused; values of zero or below are not tested here.
        if (maxLength > 8 * 1024) {
            throw new CryptoException("file length >8192 )");
        }

        try {
            // The file ID returned by HSMCmd goes back unchanged.
            return hsmCmd.hsmCreateFile(fileName, maxLength);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmCreateFile, ErrorCode:" + ex.getMessage());
        }
    }

    /**
     * 读取文件
     *
     * @param fileName      文件名称
     * @param startPosition 起始位置
     * @param readLength    需要读取的长度
     * @return 读取文件内容
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] hsmReadFile(String fileName, int startPosition, int readLength) throws CryptoException {
        if (fileName == null || fileName.length() > 128) {
            throw new CryptoException("fileName is null or length >128 ");
        }
        // The read must end within 8192 bytes: start 8000 with length 192 ends at 8192 and passes,
        // while length 193 is refused.
        if ((startPosition + readLength) > 8 * 1024) {
            throw new CryptoException("file length( (startPosition+readLength) >8192 )");
        }
        try {
            return hsmCmd.hsmReadFile(fileName, startPosition, readLength);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmReadFile, ErrorCode:" + ex.getMessage());
        }
    }

    /**
     * 写文件
     *
     * @param fileName      文件名称
     * @param startPosition 起始位置
     * @param data          需要写入的数据
     * @return 写入的数据长度
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public int hsmWriteFile(String fileName, int startPosition, byte[] data) throws CryptoException {
        if (fileName == null || fileName.length() > 128) {
            throw new CryptoException("fileName is null or length >128");
        }
        // The write length is data.length, and start plus that length must stay within 8192 bytes.
        int writeLength = data.length;
        if ((startPosition + writeLength) > 8 * 1024) {
            throw new CryptoException("file length( (startPosition+writeLength) >8192 )");
        }

        try {
            // Returns the count reported by HSMCmd.
            return hsmCmd.hsmWriteFile(fileName, startPosition, data);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmWriteFile, ErrorCode:" + ex.getMessage());
        }
    }

    /**
     * 删除文件
     *
     * @param fileName 文件名称
     * @return 结果码
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public int hsmDeleteFile(String fileName) throws CryptoException {
        // Same name rule as the other file operations.
        if (fileName == null || fileName.length() > 128) {
            throw new CryptoException("fileName is null or length >128");
        }
        try {
            // The result code from HSMCmd is returned as is.
            return hsmCmd.hsmDeleteFile(fileName);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmDeleteFile, ErrorCode:" + ex.getMessage());
        }
    }

    /**
     * 导出 RSA 公钥
     *
     * @param keyLabel  密钥标签，长度小于32
     * @return RSA 公钥结构体对象
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public IRSArefPublicKey getRSAPublicKey(String keyLabel) throws CryptoException {
        // 获取密钥组
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }
        // Labels must be shorter than 32 characters, so 31 is the longest accepted.
        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        try {
            // Label lookup replaces the index and usage pair; the reply is sized and decoded as in
            // the index overload.
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyLabel);

            IRSArefPublicKey publicKey;
            if (pubKeyData.length == RSArefPublicKeyLite.sizeof()) {
                publicKey = new RSArefPublicKeyLite();
            } else {
                publicKey = new RSArefPublicKeyEx();
            }
            publicKey.decode(pubKeyData);
            return publicKey;
        } catch (CryptoException ex) {
            throw new CryptoException("get RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 生成内部RSA密钥对（未实现，始终抛出异常）
     *
     * @param keyLabel  密钥标签
     * @param keysize  模数bit位长
     * @throws CryptoException 始终抛出
     */
    @Override
    public void generateRSAKeyPair(String keyLabel, int keysize) throws CryptoException {
        // Label-based generation is not provided; the index-based generateRSAKeyPair overloads
        // remain available.
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    /**
     * 存储外部 RSA 密钥对
     *
     * @param keyLabel  密钥编号
     * @param refPublicKey  导入的公钥结构体
     * @param refPrivateKey 导入的私钥结构体
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public void rsaImportKeyPair(String keyLabel, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException {
        // 检测参数有效性
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        if (refPublicKey == null) {
            throw new CryptoException("refPublicKey is null");
        }

        try {
            // The bit length comes from the public key on this path, and a null private key is
            // allowed.
            if(refPrivateKey != null){
                hsmCmd.importKeyPair(keyLabel, refPublicKey.getBits(), refPublicKey.encode(), refPrivateKey.encode());
            }
            else{
                // With no private key, null takes its place and only the public half is imported.
                hsmCmd.importKeyPair(keyLabel, refPublicKey.getBits(), refPublicKey.encode(),null);

            }
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 删除内部 RSA 密钥对
     *
     * @param keyLabel  密钥编号
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public void rsaDeleteKeyPair(String keyLabel) throws CryptoException {
        // 检测参数有效性
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        try {
            // The whole pair stored under the label is removed.
            hsmCmd.deleteKeyPair(keyLabel);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 内部公钥 RSA 算法运算
     *
     * @param keyLabel 密钥编号
     * @param input 待处理数据
     * @return 公钥运算结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] rsaPublicKeyOperation(String keyLabel, byte[] input) throws CryptoException {
        // 检测参数有效性
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        if (input == null) {
            throw new CryptoException("Input operation data is null.");
        }

        try {
            // The label form has no key-length check before the call, unlike the index and
            // structure forms.
            return hsmCmd.rsaPublicKeyOperation(keyLabel, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner RSA(" + keyLabel + ")public key operation error: " + ex.getMessage(), ex);
        }
    }

    /**
     * HSM 内部私钥 RSA 算法运算
     *
     * @param keyLabel 密钥编号
     * @param input 待处理数据
     * @return 私钥运算结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] rsaPrivateKeyOperation(String keyLabel, byte[] input) throws CryptoException {
        // 检测参数有效性
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        if (input == null) {
            throw new CryptoException("Input operation data is null.");
        }

        try {
            // Input goes through as given; the label names the key.
            return hsmCmd.rsaPrivateKeyOperation(keyLabel, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner RSA(" + keyLabel + ") private key operat error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 密钥导入
     *
     * @param keyLabel  密钥编号
     * @param key 导入的密钥
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public void importKey(String keyLabel, byte[] key) throws CryptoException {
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        if (key == null) {
            throw new CryptoException("key is null");
        }

        try {
            // Forwards to HSMCmd.inputKey with the label in place of an index.
            hsmCmd.inputKey(keyLabel, key);
        } catch (CryptoException ex) {
            throw new CryptoException("inputKey(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 删除密钥
     *
     * @param keyLabel  密钥编号
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public void deleteKey(String keyLabel) throws CryptoException {
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        try {
            // Removes the symmetric key stored under the label.
            hsmCmd.deleteKey(keyLabel);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 生成内部密钥（未实现，始终抛出异常）
     *
     * @param keyLabel  密钥编号
     * @param keysize  密钥长度
     * @throws CryptoException 始终抛出
     */
    @Override
    public void generateKey(String keyLabel, int keysize) throws CryptoException {
        // Unconditional; label-based key generation is not available here.
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    /**
     *  内部密钥对称加密
     *
     * @param algoType 算法标识
     * @param keyLabel 密钥编号
     * @param iv   向量
     * @param input  输入数据
     * @return 加密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] encrypt(int algoType, String keyLabel, byte[] iv, byte[] input) throws CryptoException {
        // The checks start with the IV, then the label and the input length.
        if (!SymmetryUtil.isRightIV(algoType, iv)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (keyLabel == null)
            throw new CryptoException("keyLabel is null");

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        if (input == null)
            throw new CryptoException("input data is null");

        // Same length test as the index-based encrypt.
        if (!SymmetryUtil.isRightInput(algoType, input)) {
            throw new CryptoException("Integer multiple of the non grouped length of the input data");
        }

        byte[] output;
        if (input.length > packageSize) {
            output = new byte[input.length];
            byte[] bufIn = new byte[packageSize];

            int nLeftLen = input.length;
            // The IV is cloned, or replaced by an empty array, only on the chunked path; a short
            // input passes the caller's iv straight through.
            iv = (iv == null) ? new byte[0] : iv.clone();
            while (nLeftLen > packageSize) {
                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, packageSize);
                byte[] bufOut;
                try {
                    // Chunk loop identical in shape to the index-based encrypt, with keyLabel
                    // naming the key.
                    bufOut = hsmCmd.encrypt(algoType, keyLabel, null, iv, bufIn);
                } catch (CryptoException ex) {
                    throw new CryptoException("Inner key (" + keyLabel + ") (" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
                }
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, packageSize);
                // The last iv.length ciphertext bytes of this chunk become the next IV.
                System.arraycopy(bufOut, packageSize - iv.length, iv, 0, iv.length);
                nLeftLen -= packageSize;
            }
            System.arraycopy(input, input.length - nLeftLen, bufIn, 0, nLeftLen);
            byte[] bufOut;
            try {
                bufOut = hsmCmd.encrypt(algoType, keyLabel, null, iv, bufIn);
            } catch (CryptoException ex) {
                throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
            }
            System.arraycopy(bufOut, 0, output, input.length - nLeftLen, nLeftLen);
            System.arraycopy(bufOut, nLeftLen - iv.length, iv, 0, iv.length);
        } else {
            try {
                // Single-command path with the caller's own iv array.
                output = hsmCmd.encrypt(algoType, keyLabel, null, iv, input);
            } catch (CryptoException ex) {
                throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
            }
        }
        return output;
    }

    /**
     * 内部密钥对称解密
     *
     * @param algoType 算法标识
     * @param keyLabel 密钥编号
     * @param iv    向量
     * @param input   输入数据
     * @return 解密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] decrypt(int algoType, String keyLabel, byte[] iv, byte[] input) throws CryptoException {

        if (!SymmetryUtil.isRightIV(algoType, iv)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        if (input == null) {
            throw new CryptoException("input is null");
        }

        if (!SymmetryUtil.isRightInput(algoType, input)) {
            throw new CryptoException("Integer multiple of the non grouped length of the input data");
        }


        byte[] output;
        if (input.length > packageSize) {
            output = new byte[input.length];
            byte[] bufIn = new byte[packageSize];
            int nLeftLen = input.length;
            // The IV copy is made here, once the input is known to need chunking.
            iv = (iv == null) ? new byte[0] : iv.clone();
            while (nLeftLen > packageSize) {
                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, packageSize);
                byte[] bufOut;
                try {
                    bufOut = hsmCmd.decrypt(algoType, keyLabel, null, iv, bufIn);
                } catch (CryptoException ex) {
                    throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
                }
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, packageSize);
                // As in the other decrypts, the next IV comes from the ciphertext input chunk.
                System.arraycopy(bufIn, packageSize - iv.length, iv, 0, iv.length);
                nLeftLen -= packageSize;
            }
            System.arraycopy(input, input.length - nLeftLen, bufIn, 0, nLeftLen);
            byte[] bufOut;
            try {
                bufOut = hsmCmd.decrypt(algoType, keyLabel, null, iv, bufIn);
            } catch (CryptoException ex) {
                throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
            }
            System.arraycopy(bufOut, 0, output, input.length - nLeftLen, nLeftLen);
            System.arraycopy(bufIn, nLeftLen - iv.length, iv, 0, iv.length);
        } else {
            try {
                // Input within packageSize is decrypted in one command.
                output = hsmCmd.decrypt(algoType, keyLabel, null, iv, input);
            } catch (CryptoException ex) {
                throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
            }
        }
        return output;
    }

    /**
     * 可添加关联数据加密 内部密钥
     *
     * @param algoType   算法标识
     * @param keyLabel 密钥编号
     * @param iv 向量
     * @param input   输入数据
     * @param addInput 关联数据
     * @return 加密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] encrypt_add(int algoType, String keyLabel, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        if (!SymmetryUtil.isRightIV(algoType, iv)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        if (input == null) {
            throw new CryptoException("Input data is null");
        }

        // Single-command limit of packageSize bytes, as for the index forms.
        if (input.length > packageSize) {
            throw new CryptoException("Input data cannot > 8000 byte.");
        }

        try {
            // Label in place of the index, a null key array, then iv, data and associated data.
            return hsmCmd.encryptAdditional(algoType, keyLabel, null, iv, input, addInput);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key( " + GBKeyConst.toKeyPairName(algoType) + " ) encrytption error:" + ex.getMessage());
        }
    }


    /**
     * 内部密钥可添加关联数据解密
     *
     * @param algoType   算法标识
     * @param keyLabel 密钥编号
     * @param iv 向量
     * @param input   输入数据
     * @param addInput 关联数据
     * @return 解密后的数据
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] decrypt_add(int algoType, String keyLabel, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        if (!SymmetryUtil.isRightIV(algoType, iv)) {
            throw new CryptoException("Illegal IV parameter");
        }
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        if (input == null) {
            throw new CryptoException("Ciphertext is null");
        }

        // Same packageSize limit on the ciphertext.
        if (input.length > packageSize) {
            throw new CryptoException("Input data cannot > 8000 byte.");
        }

        try {
            // Label-based counterpart of decrypt_add.
            return hsmCmd.decryptAdditional(algoType, keyLabel, null, iv, input, addInput);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decryption error:" + ex.getMessage());
        }
    }

    /**
     * 利用PBKDF2 生成密钥并存入内部密钥
     *
     * @param hashAlg     PBKDF2 中要求的 HASH 算法
     * @param iteraCount  要求的迭代循环次数
     * @param outLength   输出密钥长度
     * @param pwd        用户输入的保护口令
     * @param salt        生成密钥时使用的随机数
     * @param keyLabel 目标密钥标签
     * @return 派生结果
     * @throws CryptoException 若因密码服务器或网络问题本方法无法返回，则应抛出此异常
     */
    @Override
    public byte[] genPBKDF2KeyExt(int hashAlg, int iteraCount, int outLength, char[] pwd, byte[] salt, String keyLabel) throws CryptoException {
        // The label is checked before the PBKDF2 arguments.
        if (keyLabel == null) {
            throw new CryptoException("keyLabel is null");
        }

        if (keyLabel.length() >= 32) {
            throw new CryptoException("keyLabel should <32");
        }

        if (!HashUtil.isRightSHAAlg(hashAlg)) {
            throw new CryptoException("Illegal hash alg:" + hashAlg);
        }
        if (iteraCount < 0) {
            throw new CryptoException("Illegal iteraCount( " + iteraCount + " )");
        }
        if (pwd == null || pwd.length == 0) {
            throw new CryptoException("pwd is null");
        }

        if (salt == null || salt.length == 0) {
            throw new CryptoException("salt data is null");
        }

        try {
            // The password is converted to UTF-8 bytes as in genPBKDF2Key, and the result is
            // stored under the label.
            return hsmCmd.genPBKDF2KeyExt(hashAlg, iteraCount, outLength, new String(pwd).getBytes(StandardCharsets.UTF_8), salt, keyLabel);
        } catch (CryptoException ex) {
            throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 生成由指定KEK保护的加密密钥对
     *
     * @param alg 密钥对算法
     * @param bits 密钥长度
     * @param kekIndex KEK索引
     * @param kekAlg KEK算法
     * @return 生成结果
     * @throws CryptoException
     */
    @Override
    public List<byte[]> SDF_GenerateEncKeyPairWithKEK(int alg, int bits, int kekIndex, int kekAlg) throws CryptoException {

        // alg must be one of two codes, the same values generateRSAKeyPair and generateSM2KeyPair
        // send for pair generation; each has its own size rule below.
        if (alg != 65536 && alg != 131072) {
            throw new CryptoException("Illegal alg parameter(" + alg + ")");
        }

        // The RSA code allows only 1024 or 2048 bits here, while the SM2 code requires 256.
        if (alg == 65536) {
            if(bits != 1024 && bits != 2048) {
                throw new CryptoException("Illegal bits parameter for RSA(" + bits + ")");
            }
        } else {
            if(bits != 256) {
                throw new CryptoException("Illegal alg parameter for SM2(" + bits + ")");
            }
        }

        if (kekIndex < 1) {
            throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
        }

        // The KEK algorithm must be 1025 or 8193, the same pair checked by the other KEK methods
        // below.
        if (kekAlg != 1025 && kekAlg != 8193) {
            throw new CryptoException("Illegal kekAlg parameter(" + kekAlg + ")");
        }

        try {
            // The list from HSMCmd is returned as it comes.
            return hsmCmd.generateEncKeyPairWithKEK(alg, bits, kekIndex, kekAlg);

        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + "( bits:" + bits + ") with No." + kekIndex + " kekAlg " + GBAlgorithmID_SGD.toAllAlgoName(kekAlg) +
                " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * signAlg must equal the first RSA or the first SM2 usage code used elsewhere in this class,
     * hashAlg must be 0, 1 or 4, and kekAlg 1025 or 8193; all six values then go to
     * HSMCmd.signWithEncPrivateKey unchanged.
     */
    @Override
    public byte[] SDF_SignWithEncPrivateKey(int signAlg, int hashAlg, int kekAlg, int kekIndex, byte[] encPrivateKey, byte[] data) throws CryptoException {

        if (signAlg != 65792 && signAlg != 131328) {
            throw new CryptoException("Illegal signAlg parameter(" + signAlg + ")");
        }

        // A hashAlg of 0 is accepted here along with 1 and 4.
        if (hashAlg != 4 && hashAlg != 1 && hashAlg != 0) {
            throw new CryptoException("Illegal hashAlg  parameter (" + hashAlg + ")");
        }

        if (kekAlg != 1025 && kekAlg != 8193) {
            throw new CryptoException("Illegal kekAlg  parameter (" + kekAlg + ")");
        }

        if (kekIndex < 1) {
            throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
        }

        if (encPrivateKey == null) {
            throw new CryptoException("Input encPrivateKey is null.");
        }
        if (data == null) {
            throw new CryptoException("Input operation data is null.");
        }

        try {
            // The signature bytes from HSMCmd are returned as is.
            return hsmCmd.signWithEncPrivateKey(signAlg, hashAlg, kekAlg, kekIndex, encPrivateKey, data);

        } catch (CryptoException ex) {
            throw new CryptoException("get signAlg:" + GBAlgorithmID_SGD.toAllAlgoName(signAlg) + " hashAlg:" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + " kekAlg:"
                + GBAlgorithmID_SGD.toAllAlgoName(kekAlg) + " with No." + kekIndex + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * alg is restricted to the two KEK algorithm codes, and kekIndex must be at least 1.
     */
    @Override
    public byte[] SDF_GeneratSymEncKey(int alg, int kekIndex, int keyBits) throws CryptoException {

        if (alg != 1025 && alg != 8193) {
            throw new CryptoException("Illegal alg parameter(" + alg + ")");
        }

        if (kekIndex < 1) {
            throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
        }

        // Only 128-bit and 256-bit keys pass.
        if (keyBits != 128 && keyBits != 256) {
            throw new CryptoException("Illegal keyBits parameter(" + keyBits + ")");
        }

        try {
            // Returns the bytes HSMCmd produces for the key generated under the KEK.
            return hsmCmd.generatSymEncKey(alg, kekIndex, keyBits);

        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No."+ kekIndex + " keyBits:"+ keyBits + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Four data-algorithm codes are allowed, the KEK algorithm is limited to 1025 or 8193,
     * paddingType must be 0 or 1, and iv is forwarded without a check.
     */
    @Override
    public byte[] SDF_SymEncryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv,  int kekAlg, int kekIndex, byte[] data) throws CryptoException {

        // The accepted set adds 1026 and 8194 to the two KEK codes.
        if (alg != 1025  && alg != 8193 && alg != 1026 && alg != 8194) {
            throw new CryptoException("Illegal alg parameter(" + alg + ")");
        }

        if (encKey == null) {
            throw new CryptoException("Input encKey is null.");
        }

        // Any paddingType outside 0 and 1 is refused, though the message calls it an alg
        // parameter.
        if (0 != paddingType && 1 != paddingType) {
            throw new CryptoException("Illegal alg parameter(" + paddingType + ")");
        }

        if (kekAlg != 1025 && kekAlg != 8193) {
            throw new CryptoException("Illegal alg parameter(" + kekAlg + ")");
        }

        if (kekIndex < 1) {
            throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
        }

        if (data == null) {
            throw new CryptoException("Input data is null.");
        }

        try {
            // The data is not chunked here, whatever its length.
            return hsmCmd.symEncryptWithEncKey(alg, encKey, paddingType, iv, kekAlg, kekIndex, data);

        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No."+ kekIndex + "paddingType: " + paddingType + "kekAlg: " + kekAlg + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same checks as SDF_SymEncryptWithEncKey, so matching parameters on both sides pass alike.
     */
    @Override
    public byte[] SDF_SymDecryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv,  int kekAlg, int kekIndex, byte[] data) throws CryptoException {

        if (alg != 1025 && alg != 8193 && alg != 1026 && alg != 8194) {
            throw new CryptoException("Illegal alg parameter(" + alg + ")");
        }

        if (encKey == null) {
            throw new CryptoException("Input encKey is null.");
        }

        if (0 != paddingType && 1 != paddingType) {
            throw new CryptoException("Illegal alg parameter(" + paddingType + ")");
        }

        if (kekAlg != 1025 && kekAlg != 8193) {
            throw new CryptoException("Illegal alg parameter(" + kekAlg + ")");
        }

        if (kekIndex < 1) {
            throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
        }

        if (data == null) {
            throw new CryptoException("Input data is null.");
        }

        try {
            // The decrypted bytes come back unchanged; padding handling is left to HSMCmd through
            // paddingType.
            return hsmCmd.symDecryptWithEncKey(alg, encKey, paddingType, iv, kekAlg, kekIndex, data);

        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No."+ kekIndex + "paddingType: " + paddingType + "kekAlg: " + kekAlg + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 利用指定密钥索引内部密钥的HMAC运算
     *
     * @param alg HASH算法标识，可选 1、2、4
     * @param kekIndex 密钥在密钥组编号，从1开始计算
     * @param data    需要计算HMAC值的数据
     * @return 返回利用密钥的HMAC运算结果
     * @throws CryptoException
     */
    @Override
    public byte[] SDF_HMACWithKEK(int alg, int kekIndex, byte[] data) throws CryptoException {
        // Only 1, 2 and 4 pass; this path skips HashUtil and calls the same HSMCmd.generateHMAC as
        // generateHMAC(int,int,byte[]).
        if (alg != 1 && alg != 2 && alg != 4) {
            throw new CryptoException("Illegal alg parameter(" + alg + ")");
        }
        if (kekIndex < 1) {
            throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
        }

        if (data == null) {
            throw new CryptoException("Input data is null.");
        }

        try {
            // kekIndex is used as the internal key index and the key array is null.
            return hsmCmd.generateHMAC(alg, kekIndex, null, data);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with kekIndex No." + kekIndex + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * 用指定密钥索引的KEK解密被保护私钥，再用该私钥解密数据
     *
     * @param kekAlg  KEK算法
     * @param kekIndex   KEK索引值
     * @param encPrivateKey 被保护的私钥
     * @param data       待解密数据，RSA 为 128 或 256 字节，SM2 为 236 字节
     * @param decDataAlg    解密算法类型
     * @return 解密结果
     * @throws CryptoException
     */
    @Override
    public byte[] SDF_DecryptWithEncPrivateKey(int kekAlg, int kekIndex, byte[] encPrivateKey, byte[] data, int decDataAlg) throws CryptoException {

        // kekAlg must be one of the two KEK codes.
        if (kekAlg != 1025 && kekAlg != 8193) {
            throw new CryptoException("Illegal alg parameter(" + kekAlg + ")");
        }
        if (kekIndex < 1) {
            throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
        }

        if (encPrivateKey == null) {
            throw new CryptoException("Illegal encPrivateKey parameter, is null");
        }

        // decDataAlg only has to be at least 1 here; specific codes get a length check below.
        if (decDataAlg < 1) {
            throw new CryptoException("Illegal decDataAlg parameter(" + decDataAlg + ")");
        }

        // Data length is checked for four codes only: 128 or 256 bytes for the first pair, exactly
        // 236 for the second; any other decDataAlg of at least 1 goes through without a length
        // check.
        if (decDataAlg == 65536 || decDataAlg == 66048) {
            if(data.length != 128 && data.length != 256)
                throw new CryptoException("Illegal data parameter(" + data.length + ")");
        } else if (decDataAlg == 131072 || decDataAlg == 132096) {
            if(data.length != 236)
                throw new CryptoException("Illegal data parameter(" + data.length + ")");
        }

        try {
            // All five values go to HSMCmd unchanged once checked.
            return hsmCmd.decryptWithEncPrivateKey(kekAlg, kekIndex, encPrivateKey, data, decDataAlg);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(kekAlg) + " with kekIndex No." + kekIndex + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Runs on the ordinary internal encrypt with kekIndex as the key slot, so that method's checks
     * and chunking all apply.
     */
    @Override
    public byte[] SDF_SymEncryptWithKek(int kekAlg, int kekIndex, byte[] data, int paddingType, byte[] iv) throws CryptoException {
        byte[] dataPadding;
        // paddingType 1 pads to a multiple of 16 bytes first, e.g. 20 bytes become 32; any other
        // value sends the data as is, and it must then already pass isRightInput.
        if (paddingType == 1) {
            try {
                dataPadding = new PKCS5Padding(16).padding(data);
            } catch (IllegalBlockSizeException e) {
                throw new CryptoException("Fail to padding",e);
            }
        } else {
            dataPadding = data;
        }
        // The padded data is encrypted with the caller's iv under the KEK slot.
        return this.encrypt(kekAlg, kekIndex, iv, dataPadding);
    }

    /**
     * Reverses SDF_SymEncryptWithKek: both sides must use the same kekIndex, iv and paddingType.
     */
    @Override
    public byte[] SDF_SymDecryptWithKek(int kekAlg, int kekIndex, byte[] data, int paddingType, byte[] iv) throws CryptoException {
        // The internal decrypt runs first, with its own checks and chunking.
        byte[] decryptedData = this.decrypt(kekAlg, kekIndex, iv, data);
        if (paddingType == 1) { // 如果采用PKCS5 Padding填充，去除填充数据
            try {
                // Padding is removed only for paddingType 1; any failure while unpadding, such as
                // a last byte that is not a valid pad count, becomes CryptoException.
                return new PKCS5Padding(16).unpadding(decryptedData);
            } catch (Exception e) {
                throw new CryptoException("decrypt error", e);
            }
        } else {
            return decryptedData;
        }
    }

    /**
     * A and kS must be non-empty; i may be at most 65535 and j at most 255, the largest 16-bit and
     * 8-bit unsigned values.
     */
    @Override
    public byte[] SDF_DerivativePubSign(byte[] A, byte[] kS, int i, int j) throws CryptoException {
        if (A == null || A.length == 0) {
            throw new CryptoException("Input A data is null.");
        }
        if (kS == null || kS.length == 0) {
            throw new CryptoException("Input kS data is null.");
        }
        // Only the upper bounds of i and j are checked here.
        if (i > 65535) {
            throw new CryptoException("Input i >65535.");
        }

        if (j > 255) {
            throw new CryptoException("Input j >255.");
        }

        try {
            // The derived bytes come back as HSMCmd returns them.
            return hsmCmd.derivativePubSign(A, kS, i, j);
        } catch (CryptoException ex) {
            throw new CryptoException(" do SDF_DerivativePubSign error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same checks as SDF_DerivativePubSign, applied to P and kE.
     */
    @Override
    public byte[] SDF_DerivativePubEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException {
        if (P == null || P.length == 0) {
            throw new CryptoException("Input P data is null.");
        }

        if (kE == null || kE.length == 0) {
            throw new CryptoException("Input kE data is null.");
        }

        if (i > 65535) {
            throw new CryptoException("Input i >65535.");
        }

        if (j > 255) {
            throw new CryptoException("Input j >255.");
        }

        try {
            // The rewrapped message names the Sign variant even on this path.
            return hsmCmd.derivativePubEnc(P, kE, i, j);
        } catch (CryptoException ex) {
            throw new CryptoException(" do SDF_DerivativePubSign error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Private-key counterpart of SDF_DerivativePubSign, with the same bounds on i and j.
     */
    @Override
    public byte[] SDF_DerivativePriSign(byte[] A, byte[] kS, int i, int j) throws CryptoException {
        if (A == null || A.length == 0) {
            throw new CryptoException("Input A data is null.");
        }
        if (kS == null || kS.length == 0) {
            throw new CryptoException("Input kS data is null.");
        }
        if (i > 65535) {
            throw new CryptoException("Input i >65535.");
        }

        if (j > 255) {
            throw new CryptoException("Input j >255.");
        }

        try {
            // Forwards the validated arguments unchanged.
            return hsmCmd.derivativePriSign(A, kS, i, j);
        } catch (CryptoException ex) {
            throw new CryptoException(" do SDF_DerivativePriSign error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Private-key counterpart of SDF_DerivativePubEnc, with the same checks.
     */
    @Override
    public byte[] SDF_DerivativePriEnc(byte[] P, byte[] kE, int i, int j) throws CryptoException {
        if (P == null || P.length == 0) {
            throw new CryptoException("Input P data is null.");
        }

        if (kE == null || kE.length == 0) {
            throw new CryptoException("Input kE data is null.");
        }

        if (i > 65535) {
            throw new CryptoException("Input i >65535.");
        }

        if (j > 255) {
            throw new CryptoException("Input j >255.");
        }

        try {
            // The HSM result is returned directly.
            return hsmCmd.derivativePriEnc(P, kE, i, j);
        } catch (CryptoException ex) {
            throw new CryptoException(" do SDF_DerivativePriEnc error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Both parts must be non-empty; the first check's message names it Bij.
     */
    @Override
    public byte[] SDF_MakeFullPubKey (byte[] Qij, byte[] C) throws CryptoException {
        if (Qij == null || Qij.length == 0) {
            throw new CryptoException("Input Bij data is null.");
        }

        if (C == null || C.length == 0) {
            throw new CryptoException("Input C data is null.");
        }

        try {
            // Combines the two inputs in HSMCmd and returns the full public key bytes.
            return hsmCmd.makeFullPubKey(Qij, C);
        } catch (CryptoException ex) {
            throw new CryptoException(" do SDF_MakeFullPubKey error: " + ex.getMessage(), ex);
        }

    }
    /**
     * Private-key counterpart of SDF_MakeFullPubKey, with the same non-empty checks.
     */
    @Override
    public byte[] SDF_MakeFullPriKey(byte[] bij, byte[] c) throws CryptoException {
        if (bij == null || bij.length == 0) {
            throw new CryptoException("Input bij data is null.");
        }

        if (c == null || c.length == 0) {
            throw new CryptoException("Input c data is null.");
        }

        try {
            // The combined private key bytes come back unchanged.
            return hsmCmd.makeFullPriKey(bij, c);
        } catch (CryptoException ex) {
            throw new CryptoException(" do SDF_MakeFullPriKey error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The curve setup and the ECDSA methods that take ECCref structures are not provided; each of
     * them throws on every call.
     */
    @Override
    public void SDF_InitECC_Secp256k1() throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    /**
     * Unconditional, like the other stubs in this group.
     */
    @Override
    public void SWCSM_GenerateECCKeyPair_ECDSA(int uiKeyNumber, ECCrefCurveParam pECCParam) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public ECCrefKeyPair SDF_GenerateKeyPair_ECDSA(int uiAlgID, int uiKeyBits, ECCrefCurveParam pECCParam) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public ECCSignature SDF_ExternalSign_ECDSA(int uiAlgID, ECCrefPrivateKey pucPrivateKey, byte[] pucData, int uiDataLength) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public boolean SDF_ExternalVerify_ECDSA(int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucDataInput, int uiInputLength, ECCSignature pucSignature) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public ECCSignature SDF_InternalSign_ECDSA_Ex(int uiISKIndex, int uiAlgID, byte[] pucData, int uiDataLength) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public boolean SDF_InternalVerify_ECDSA_Ex(int uiISKIndex, int uiAlgID, byte[] pucData, int uiDataLength, ECCSignature pucSignature) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    /**
     * Only curve type 1 with 256 bits is accepted.
     */
    @Override
    public EdDSArefKeyPair generateEdDSAKeyPair(int keysize, int curetype) throws CryptoException {
        if (curetype != 1) {
            throw new CryptoException("Illegal EdDSA curve parameters( " + curetype + " )");
        }

        if (keysize != 256) {
            throw new CryptoException("Illegal EdDSA curve parameters( " + curetype + " ),key modulus( " + keysize + " )");
        }

        try {
            // EdDSA has its own HSMCmd generation method, called with a fixed algorithm code and
            // the curve type.
            ByteKeyPair keypair = hsmCmd.generateEdDSAKeyPair(keysize, 2097408, curetype);

            byte[] pubKeyData = keypair.getPubKeyData();
            byte[] priKeyData = keypair.getPriKeyData();

            EdDSArefPublicKey publicKey = new EdDSArefPublicKey();
            EdDSArefPrivateKey privateKey = new EdDSArefPrivateKey();

            publicKey.decode(pubKeyData);
            privateKey.decode(priKeyData);

            return new EdDSArefKeyPair(publicKey, privateKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate (" + keysize + "bits)EdDSA key pair error:" + ex.getMessage());
        }
    }

    /**
     * EdDSA has its own pair of usage codes, picked by keyType once it is known to be 1 or 2.
     */
    @Override
    public EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if ((keyType != 2) && (keyType != 1)) {
            throw new CryptoException("Illegal key type( " + keyType + " )");
        }

        // keyType 2 selects the second EdDSA code.
        int keyUsage = 2097664;
        if (keyType == 2) {
            keyUsage = 2098176;
        }

        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyIndex, keyUsage);

            EdDSArefPublicKey refPublicKey = new EdDSArefPublicKey();
            refPublicKey.decode(pubKeyData);
            return refPublicKey;
        } catch (CryptoException ex) {
            throw new CryptoException("Export EdDSA(" + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error:" + ex.getMessage());
        }
    }

    /**
     * keyType is not range-checked here: 2 selects the second code, any other value the first.
     */
    @Override
    public EdDSArefSignature eddsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }

        // Usage code choice for internal signing.
        int keyUsage = 2097664;
        if (keyType == 2) {
            keyUsage = 2098176;
        }

        try {
            return hsmCmd.eddsaSign(keyUsage, keyIndex, null, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal EdDSAsign error: " + ex.getMessage());
        }
    }

    /**
     * External EdDSA signing with the caller's private key.
     */
    @Override
    public EdDSArefSignature eddsaSign(EdDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
        if (refPrivateKey == null) {
            throw new CryptoException("Private key is null");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }

        // Fixed first EdDSA usage code with index 0.
        int keyUsage = 2097664;

        try {
            return hsmCmd.eddsaSign(keyUsage, 0, refPrivateKey, input);
        } catch (CryptoException ex) {
            throw new CryptoException("External EdDSA signature error: " + ex.getMessage());
        }
    }

    /**
     * Same fallback rule for keyType as eddsaSign.
     */
    @Override
    public boolean eddsaVerify(int keyIndex, int keyType, byte[] dataInput, EdDSArefSignature refSig) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (dataInput == null || dataInput.length < 1) {
            throw new CryptoException("Input data is null");
        }
        if (refSig == null) {
            throw new CryptoException("Signed data is null");
        }

        int keyUsage = 2097664;
        if (keyType == 2) {
            keyUsage = 2098176;
        }

        try {
            // Internal form with a null key structure.
            return hsmCmd.eddsaVerify(keyUsage, keyIndex, null, dataInput, refSig);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal EdDSA verification error " + ex.getMessage());
        }
    }

    /**
     * External EdDSA verification with the caller's public key.
     */
    @Override
    public boolean eddsaVerify(EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig) throws CryptoException {
        if (refPublicKey == null) {
            throw new CryptoException("Public key is null");
        }
        if (dataInput == null || dataInput.length < 1) {
            throw new CryptoException("Input data is null");
        }
        if (refSig == null) {
            throw new CryptoException("Signed data is null");
        }

        int keyUsage = 2097664;

        try {
            // Fixed first usage code and index 0.
            return hsmCmd.eddsaVerify(keyUsage, 0, refPublicKey, dataInput, refSig);
        } catch (CryptoException ex) {
            throw new CryptoException("External EDDSA verification error: " + ex.getMessage());
        }
    }

    /**
     * keyIndex is sent as given, without the 2n/2n-1 slot mapping that rsaImportKeyPair applies;
     * the usage code carries the key type instead.
     */
    @Override
    public SyncInfoDataSt rsaSyncImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey,String ipAddress) throws CryptoException {
        // Starts at the first RSA usage code and becomes the second for keyType 2.
        int sgdRsaKeyType = 65792;

        // 检测参数有效性
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        if ((keyType != 2) && (keyType != 1)) {
            throw new CryptoException("Illegal KeyType parameter: " + keyType);
        }
        if (refPublicKey == null) {
            throw new CryptoException("refPublicKey is null");
        }

        if (refPrivateKey == null) {
            throw new CryptoException("refPrivateKey is null");
        }
        if (keyType == 2) {
            sgdRsaKeyType = 66048;
        }

        // The target IP must match, ignoring case, the ip of a non-null entry in the configured
        // HSM list, and null entries are skipped. This reads config directly, so initCrypto must
        // have run.
        boolean contain = false;
        List<HSMInfo> hsmList = config.getHsmInfoList();
        for (HSMInfo hsmInfo : hsmList) {
            if (hsmInfo == null) {
                continue;
            }
            // The first match ends the search.
            if (ipAddress.equalsIgnoreCase(hsmInfo.getIp())) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            throw new CryptoException("IpAddress must be in swsds.ini");
        }

        try {
            // The bit length comes from the private key, and the sync info structure from HSMCmd
            // is returned.
            SyncInfoDataSt syncInfoDataSt = hsmCmd.syncImportKeyPair(sgdRsaKeyType,keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode(),ipAddress);
            return syncInfoDataSt;
        } catch (CryptoException ex) {
            throw new CryptoException("syncImport RSA(No." + keyIndex + ")ip="+ ipAddress + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same checks and IP lookup as rsaSyncImportKeyPair, with SM2 usage codes.
     */
    @Override
    public SyncInfoDataSt sm2SyncImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String ipAddress) throws CryptoException {
        // 检测参数有效性
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        if ((keyType != 2) && (keyType != 1)) {
            throw new CryptoException("Illegal keyType parameter: " + keyType);
        }
        if (refPublicKey == null) {
            throw new CryptoException("refPublicKey is null");
        }

        if (refPrivateKey == null) {
            throw new CryptoException("refPrivateKey is null");
        }

        // The variable keeps its RSA-style name but holds one of the two SM2 usage codes.
        int sgdRsaKeyType = 131328;
        if (keyType == 2) {
            sgdRsaKeyType = 132096;
        }

        // IP membership test identical to rsaSyncImportKeyPair.
        boolean contain = false;
        List<HSMInfo> hsmList = config.getHsmInfoList();
        for (HSMInfo hsmInfo : hsmList) {
            if (hsmInfo == null) {
                continue;
            }
            if (ipAddress.equalsIgnoreCase(hsmInfo.getIp())) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            throw new CryptoException("IpAddress must be in swsds.ini");
        }

        try {
            // Unmapped keyIndex, as in the RSA sync import.
            return hsmCmd.syncImportKeyPair(sgdRsaKeyType, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode(), ipAddress);
        } catch (CryptoException ex) {
            throw new CryptoException("syncImport SM2(No." + keyIndex + ")ip="+ ipAddress + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * ECDSA version of the sync import, with the same checks and IP lookup.
     */
    @Override
    public SyncInfoDataSt ecdsaSyncImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey, String ipAddress) throws CryptoException {
        // 检测参数有效性
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }
        if ((keyType != 2) && (keyType != 1)) {
            throw new CryptoException("Illegal keyType parameter: " + keyType);
        }
        if (refPublicKey == null) {
            throw new CryptoException("refPublicKey is null");
        }

        if (refPrivateKey == null) {
            throw new CryptoException("refPrivateKey is null");
        }

        // One of the two ECDSA usage codes, chosen by keyType.
        int sgdRsaKeyType = 524544;
        if (keyType == 2) {
            sgdRsaKeyType = 524800;
        }

        boolean contain = false;
        List<HSMInfo> hsmList = config.getHsmInfoList();
        for (HSMInfo hsmInfo : hsmList) {
            if (hsmInfo == null) {
                continue;
            }
            if (ipAddress.equalsIgnoreCase(hsmInfo.getIp())) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            throw new CryptoException("IpAddress must be in swsds.ini");
        }
        try {
            // The sync info from HSMCmd is returned unchanged.
            return hsmCmd.syncImportKeyPair(sgdRsaKeyType,keyIndex,refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode(),ipAddress);
        } catch (CryptoException ex) {
            throw new CryptoException("syncImport ECDSA(No." + keyIndex + ")ip="+ ipAddress + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Symmetric-key sync: keyIndex at least 1, key non-null, and the IP must be a configured HSM.
     */
    @Override
    public SyncInfoDataSt syncImportKey(int keyIndex, byte[] key, String ipAddress) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
        }

        if (key == null) {
            throw new CryptoException("key is null");
        }

        // Same IP membership loop as the pair imports.
        boolean contain = false;
        List<HSMInfo> hsmList = config.getHsmInfoList();
        for (HSMInfo hsmInfo : hsmList) {
            if (hsmInfo == null) {
                continue;
            }
            if (ipAddress.equalsIgnoreCase(hsmInfo.getIp())) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            throw new CryptoException("IpAddress must be in swsds.ini");
        }
        // The format check runs after the membership check, so an address missing from the list is
        // reported as such even when it is also malformed.
        if(!IpUtil.ipCheck(ipAddress)){
            throw new CryptoException("ipAddress format error");
        }
        try {
            // Forwards to HSMCmd.syncInputKEK.
            return hsmCmd.syncInputKEK(keyIndex, key,ipAddress);
        } catch (CryptoException ex) {
            throw new CryptoException("syncInputKey(" + keyIndex +") ip="+ipAddress+ " error: " + ex.getMessage(), ex);
        }
    }

    /**
     * mode must be 1 or 2 and fixes the expected signature length: 65 bytes for mode 1, 64 for
     * mode 2.
     */
    @Override
    public byte[] ecdsaSign_BC(int keyIndex, int keyType, int mode, byte[] pin, byte[] input) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }
        if(!(keyType == 1 || keyType == 2)){
            throw new CryptoException("KeyType shoud be KEY_TYPE_SIGN or KEY_TYPE_ENC");
        }
        // The PIN must be 8 to 16 bytes; the same rule holds in every method here that takes a
        // pin.
        if(pin == null || pin.length < 8 || pin.length > 16){
            throw new CryptoException("The length of pin shoud be 8-16");
        }
        // Mode is checked after keyType and pin, so a bad PIN is reported before a bad mode.
        if(!(mode == 1 || mode == 2)){
            throw new CryptoException("mode shoud be BC_ECDSA_MODE_ETHEREUM or BC_ECDSA_MODE_BITCOIN");
        }
        int keyUsage = 524544;
        if (keyType == 2) {
            keyUsage = 524800;
        }
        try {
            // Internal form: usage code, index, null key structure, mode, data and PIN.
            byte[] signature = hsmCmd.ecdsaSign_BC(keyUsage, keyIndex, null,mode,input,pin);
            // The length check runs on the HSM's reply; the CryptoException it throws inside the
            // try is caught below and rewrapped with the same prefix as an HSM error, and the
            // logged hex shows the returned bytes.
            if((mode == 1 && signature.length != 65)
                || (mode == 2 && signature.length != 64)){
                logger.log(Level.SEVERE, "Signature's length is incorret when mode is " + mode  +  ", the signature is " + BytesUtil.hexEncode(signature));
                throw new CryptoException("Sigature's length is incorret ");
            }
            return signature;
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSAsign error: " + ex.getMessage());
        }
    }

    /**
     * Same mode and length rules; no PIN is taken, and null goes in its place.
     */
    @Override
    public byte[] ecdsaSign_BC(ECDSArefPrivateKey refPrivateKey,int mode, byte[] input) throws CryptoException {
        if (refPrivateKey == null) {
            throw new CryptoException("Private key is null");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }

        if(!(mode == 1 || mode == 2)){
            throw new CryptoException("mode should be BC_ECDSA_MODE_ETHEREUM or BC_ECDSA_MODE_BITCOIN");
        }

        int keyUsage = 524544;

        try {
            // External form with index 0 and the fixed first ECDSA code.
            byte[] signature = hsmCmd.ecdsaSign_BC(keyUsage, 0, refPrivateKey,mode,input,null);
            if((mode == 1 && signature.length != 65)
                || (mode == 2 && signature.length != 64)){
                logger.log(Level.SEVERE, "Signature's length is incorrect when mode is " + mode  +  ", the signature is " + BytesUtil.hexEncode(signature));
                throw new CryptoException("Signature's length is incorrect ");
            }
            return signature;
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA signature error: " + ex.getMessage());
        }
    }

    /**
     * For verification the signature length is checked before the HSM is contacted, so a 64-byte
     * signature in mode 1 fails locally.
     */
    @Override
    public boolean ecdsaVerify_BC(int keyIndex, int keyType, int mode, byte[] dataInput, byte[] signature) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (dataInput == null || dataInput.length < 1) {
            throw new CryptoException("Input data is null");
        }
        if (signature == null || signature.length < 1) {
            throw new CryptoException("Signed data is null");
        }
        if(!(keyType == 1 || keyType == 2)){
            throw new CryptoException("KeyType shoud be KEY_TYPE_SIGN or KEY_TYPE_ENC");
        }

        if(!(mode == 1 || mode == 2)){
            throw new CryptoException("mode shoud be BC_ECDSA_MODE_ETHEREUM or BC_ECDSA_MODE_BITCOIN");
        }

        // Mode 1 needs 65 bytes and mode 2 needs 64, the same lengths the sign methods expect
        // back.
        if((mode == 1 && signature.length != 65)
            || (mode == 2 && signature.length != 64)){
            logger.log(Level.SEVERE, "Signature's length is incorret when mode is " + mode  +  ", the signature is " + BytesUtil.hexEncode(signature));
            throw new CryptoException("Sigature's length is incorret ");
        }
        int keyUsage = 524544;
        if (keyType == 2) {
            keyUsage = 524800;
        }

        try {
            return hsmCmd.ecdsaVerify_BC(keyUsage, keyIndex, null,mode, dataInput, signature);
        } catch (CryptoException ex) {
            throw new CryptoException("Internal ECDSA verification error " + ex.getMessage());
        }
    }

    /**
     * External counterpart of ecdsaVerify_BC with the same local checks.
     */
    @Override
    public boolean ecdsaVerify_BC(ECDSArefPublicKey refPublicKey, int mode, byte[] dataInput, byte[] signature) throws CryptoException {
        if (refPublicKey == null) {
            throw new CryptoException("Public key is null");
        }
        if (dataInput == null || dataInput.length < 1) {
            throw new CryptoException("Input data is null");
        }
        if (signature == null || signature.length < 1) {
            throw new CryptoException("Signed data is null");
        }
        if(!(mode == 1 || mode == 2)){
            throw new CryptoException("mode shoud be BC_ECDSA_MODE_ETHEREUM or BC_ECDSA_MODE_BITCOIN");
        }
        // Length rule per mode, checked before the HSM is contacted.
        if((mode == 1 && signature.length != 65)
            || (mode == 2 && signature.length != 64)){
            logger.log(Level.SEVERE, "Signature's length is incorret when mode is " + mode  +  ", the signature is " + BytesUtil.hexEncode(signature));
            throw new CryptoException("Sigature's length is incorret ");
        }
        int keyUsage = 524544;

        try {
            return hsmCmd.ecdsaVerify_BC(keyUsage, 0, refPublicKey,mode, dataInput, signature);
        } catch (CryptoException ex) {
            throw new CryptoException("External ECDSA verification error: " + ex.getMessage());
        }
    }

    /**
     * keyPath must be non-empty; there is no keyType, since the key is named by keyIndex and the
     * path.
     */
    @Override
    public byte[] ecdsaSign_BC_Bip(int keyIndex, byte[] keyPath, int mode, byte[] pin, byte[] input) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (keyPath == null || keyPath.length < 1) {
            throw new CryptoException("keyPath is null");
        }
        // PIN length rule shared with the other PIN-taking methods.
        if(pin == null || pin.length < 8 || pin.length > 16){
            throw new CryptoException("The length of pin shoud be 8-16");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }
        if(!(mode == 1 || mode == 2)){
            throw new CryptoException("mode shoud be BC_ECDSA_MODE_ETHEREUM or BC_ECDSA_MODE_BITCOIN");
        }
        try {
            // The reply's length is checked against the mode as in ecdsaSign_BC.
            byte[] signature = hsmCmd.ecdsaSign_BC_Bip(keyIndex, keyPath,mode,input,pin);
            if((mode == 1 && signature.length != 65)
                || (mode == 2 && signature.length != 64)){
                logger.log(Level.SEVERE, "Signature's length is incorret when mode is " + mode  +  ", the signature is " + BytesUtil.hexEncode(signature));
                throw new CryptoException("Sigature's length is incorret ");
            }
            return signature;
        } catch (CryptoException ex) {
            throw new CryptoException("ECDSAsign_Bip error: " + ex.getMessage());
        }
    }

    /**
     * Path-based verification; the signature length is checked locally before the HSM call, as in
     * ecdsaVerify_BC.
     */
    @Override
    public boolean ecdsaVerify_BC_Bip(int keyIndex, byte[] keyPath, int mode, byte[] input, byte[] signature) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (keyPath == null || keyPath.length < 1) {
            throw new CryptoException("keyPath is null");
        }
        if (input == null || input.length < 1) {
            throw new CryptoException("Input data is null");
        }

        if(!(mode == 1 || mode == 2)){
            throw new CryptoException("mode shoud be BC_ECDSA_MODE_ETHEREUM or BC_ECDSA_MODE_BITCOIN");
        }
        // 65 bytes for mode 1 and 64 for mode 2.
        if((mode == 1 && signature.length != 65)
            || (mode == 2 && signature.length != 64)){
            logger.log(Level.SEVERE, "Signature's length is incorret when mode is " + mode  +  ", the signature is " + BytesUtil.hexEncode(signature));
            throw new CryptoException("Sigature's length is incorret ");
        }

        try {
            return hsmCmd.ecdsaVerify_BC_Bip(keyIndex, keyPath,mode,input,signature);
        } catch (CryptoException ex) {
            throw new CryptoException("ECDSA_Bip verification error: " + ex.getMessage());
        }
    }

    /**
     * Returns the public key for keyIndex and keyPath as raw bytes, not as a key structure.
     */
    @Override
    public byte[] getECDSAPublicKey_BC_Bip(int keyIndex, byte[] keyPath) throws CryptoException {
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if (keyPath == null || keyPath.length < 1) {
            throw new CryptoException("keyPath is null");
        }
        try {
            // The bytes from HSMCmd go back as they are.
            return hsmCmd.getECDSAPubKey_BC_Bip(keyIndex, keyPath);
        } catch (CryptoException ex) {
            throw new CryptoException("getECDSAPublicKey_BC_Bip error: " + ex.getMessage());
        }
    }

    /**
     * Internal PIN-protected ECDSA generation; curve and size are checked with the same ECDSAUtil
     * tests as external generation.
     */
    @Override
    public void generateECDSAKeyPair(int keyIndex, int keyType, int keySize, int curveType, byte[] pin) throws CryptoException{
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if(pin == null || pin.length < 8 || pin.length > 16){
            throw new CryptoException("The length of pin shoud be 8-16");
        }
        // keyType 7 is accepted here besides 1 and 2.
        if(!(keyType == 1 || keyType == 2|| keyType == 7)){
            throw new CryptoException("KeyType shoud be KEY_TYPE_SIGN or KEY_TYPE_ENC or KEY_TYPE_ECDSA");
        }

        if (!ECDSAUtil.checkCurveType(curveType)) {
            throw new CryptoException("Not support curveType : " + curveType);
        }

        if (!ECDSAUtil.checkKeyLength(curveType, keySize)) {
            throw new CryptoException("Not support keysize  : " + keySize + ", curveType : " + curveType);
        }
        // keyType 7 keeps the code that external ECDSA generation sends; 1 and 2 map to the two
        // usage codes the other ECDSA methods use.
        int keyUsage = 524288;
        if(keyType == 2){
            keyUsage = 524800;
        }
        else if(keyType == 1){
            keyUsage = 524544;
        }

        try {
            // Index, usage code, size, curve and PIN go to HSMCmd in that order.
            hsmCmd.generateECDSAKeyPair(keyIndex,keyUsage,keySize,curveType,pin);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate ECDSAKeyPair error " + ex.getMessage());
        }
    }

    /**
     * PIN-protected key generation; keyIndex is used unmapped.
     */
    @Override
    public void generateKey(int keyIndex, int keysize, byte[] pin) throws CryptoException{
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if(pin == null || pin.length < 8 || pin.length > 16){
            throw new CryptoException("The length of pin shoud be 8-16");
        }
        // Four sizes are accepted here, 64, 128, 192 and 256, against two in generateKey(int,int).
        if (keysize != 64 && keysize != 128 && keysize != 192 && keysize != 256) {
            throw new CryptoException("Not support keysize  : " + keysize);
        }

        try {
            // Index comes first on this path, unlike the two-argument generateKey.
            hsmCmd.generateKey(keyIndex,keysize,pin);
        } catch (CryptoException ex) {
            throw new CryptoException("Generate KEK error " + ex.getMessage());
        }
    }

    /**
     * Deletion requires a valid PIN of 8 to 16 bytes.
     */
    @Override
    public void deleteKey(int keyIndex,byte[] pin) throws CryptoException{
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if(pin == null || pin.length < 8 || pin.length > 16){
            throw new CryptoException("The length of pin shoud be 8-16");
        }

        try {
            // The PIN travels with the index to HSMCmd.
            hsmCmd.deleteKey(keyIndex,pin);
        } catch (CryptoException ex) {
            throw new CryptoException("Delete KEK error " + ex.getMessage());
        }
    }

    /**
     * Deletes a PIN-protected ECDSA pair; keyType 1, 2 or 7 picks the usage code as in generation.
     */
    @Override
    public void deleteECDSAKeyPair(int keyIndex, int keyType, byte[] pin) throws CryptoException{
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        if(pin == null || pin.length < 8 || pin.length > 16){
            throw new CryptoException("The length of pin shoud be 8-16");
        }
        if(!(keyType == 1 || keyType == 2|| keyType == 7)){
            throw new CryptoException("KeyType shoud be KEY_TYPE_SIGN or KEY_TYPE_ENC or KEY_TYPE_ECDSA");
        }

        // Same keyType-to-code mapping as generateECDSAKeyPair with a PIN, so deletion names the
        // pair the same way it was created.
        int keyUsage = 524288;
        if(keyType == 2){
            keyUsage = 524800;
        }
        else if(keyType == 1){
            keyUsage = 524544;
        }
        try {
            hsmCmd.deleteECDSAKeyPair(keyIndex, keyUsage, pin);
        } catch (CryptoException ex) {
            throw new CryptoException("Delete ECDSA keyPair error " + ex.getMessage());
        }
    }

    /**
     * Changes the PIN on a key; both the old and new PIN must be 8 to 16 bytes.
     */
    @Override
    public void setKeyAccessRight(int keyIndex, int keyType, byte[] pinOld, byte[] pinNew) throws CryptoException{
        if (keyIndex < 1) {
            throw new CryptoException("Illegal key index( " + keyIndex + " )");
        }
        // Only types 1 and 7 are allowed here.
        if(!(keyType  == 1|| keyType == 7)){
            throw new CryptoException("KeyType shoud be KEY_TYPE_ECDSA or KEY_TYPE_KEK");
        }
        if(pinOld == null || pinOld.length < 8 || pinOld.length > 16){
            throw new CryptoException("The length of pinOld shoud be 8-16");
        }
        if(pinNew == null || pinNew.length < 8 || pinNew.length > 16){
            throw new CryptoException("The length of pinNew shoud be 8-16");
        }
        // keyType 1 sends usage code 1 and keyType 7 sends 524288.
        int keyUsage = 1;
        if(keyType == 7){
            keyUsage = 524288;
        }
        try {
            hsmCmd.setKeyAccessRight(keyIndex,keyUsage,pinOld,pinNew);
        } catch (CryptoException ex) {
            throw new CryptoException("Set Key pin error " + ex.getMessage());
        }
    }

    /**
     * One-shot hash; pubKey and id may be null, but when present are checked below.
     */
    @Override
    public byte[] hash(int hashAlg, byte[] pubKey, byte[] id, byte[] data)  throws CryptoException{
        if (!HashUtil.isRightAlg(hashAlg)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(hashAlg));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(hashAlg));
        }

        // A given pubKey must be exactly SM2refPublicKey.sizeof() bytes.
        if(pubKey != null && pubKey.length != SM2refPublicKey.sizeof()){
            throw new CryptoException("The length of pubKey must be " + SM2refPublicKey.sizeof());
        }

        // id may be at most 256 bytes.
        if(id != null  && id.length > 256){
            throw new CryptoException("The length of id should not be more than256");
        }

        if (data == null)
            throw new CryptoException("input data is null");

        // One-shot hashing is limited to packageSize bytes; longer data must go through hashInit,
        // hashUpdate and hashFinal.
        if (data.length > packageSize) {
            throw new CryptoException("input data length shoud not be more than " + packageSize);
        }

        try {
            // Note that hash takes pubKey before id, while hashInit takes id before pubKey.
            byte[] hashOut = hsmCmd.hash(hashAlg,pubKey,id,data);
            return hashOut;
        } catch (CryptoException ex) {
            throw new CryptoException("hash (" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + ")  error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Starts a multi-part hash; the handle returned here feeds hashUpdate, whose returned handle
     * feeds the next update or hashFinal.
     */
    @Override
    public byte[] hashInit(int hashAlg, byte[] id,byte[] pubKey) throws CryptoException{
        if (!HashUtil.isRightAlg(hashAlg)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(hashAlg));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(hashAlg));
        }

        if(pubKey != null && pubKey.length != SM2refPublicKey.sizeof()){
            throw new CryptoException("The length of pubKey must be " + SM2refPublicKey.sizeof());
        }

        if(id != null  && id.length > 256){
            throw new CryptoException("The length of id should not be more than256");
        }

        try {
            // id and pubKey go to HSMCmd in this method's own order.
            return hsmCmd.hashInit(hashAlg, id, pubKey);
        } catch (CryptoException ex) {
            throw new CryptoException("Hash init error " + ex.getMessage());
        }
    }

    /**
     * Continues a multi-part hash and returns the new handle.
     */
    @Override
    public byte[] hashUpdate(int hashAlg, byte[] data, byte[] hashHandle) throws CryptoException{
        if (!HashUtil.isRightAlg(hashAlg)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(hashAlg));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(hashAlg));
        }
        if (data == null)
            throw new CryptoException("input data is null");

        if (hashHandle == null)
            throw new CryptoException("hashHandle is null");

        // Working copy of the handle; each HSM update returns a new handle that replaces it, so
        // the caller's array is not modified and the caller must keep the returned value.
        byte[] updateHandle = Arrays.copyOfRange(hashHandle,0,hashHandle.length);

        // Data above packageSize is split. Example with 17000 bytes and packageSize 8000: two full
        // 8000-byte chunks, then 1000 bytes.
        if (data.length > packageSize) {
            byte[] bufIn = new byte[packageSize];

            int nLeftLen = data.length;
            while (nLeftLen > packageSize) {
                System.arraycopy(data, data.length - nLeftLen, bufIn, 0, packageSize);
                try {
                    updateHandle = hsmCmd.hashUpdate(hashAlg, bufIn, updateHandle);
                } catch (CryptoException ex) {
                    throw new CryptoException("hash (" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + ")  error: " + ex.getMessage(), ex);
                }
                nLeftLen -= packageSize;
            }
            // The tail is staged in the reused buffer.
            System.arraycopy(data, data.length - nLeftLen, bufIn, 0, nLeftLen);
            try {
                // Arrays.copyOf trims the buffer so exactly nLeftLen bytes are hashed, not the
                // stale rest of bufIn.
                updateHandle = hsmCmd.hashUpdate(hashAlg, Arrays.copyOf(bufIn, nLeftLen), updateHandle);
            } catch (CryptoException ex) {
                throw new CryptoException("hash (" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + ")  error: " + ex.getMessage(), ex);
            }
        } else {
            try {
                // Data within packageSize is sent in one update.
                updateHandle = hsmCmd.hashUpdate(hashAlg, data, updateHandle);
            } catch (CryptoException ex) {
                throw new CryptoException("hash (" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg) + ")  error: " + ex.getMessage(), ex);
            }
        }
        return updateHandle;
    }

    /**
     * Ends a multi-part hash with the latest handle from hashUpdate.
     */
    @Override
    public byte[] hashFinal(int hashAlg, byte[] hashHandle) throws CryptoException {
        if (!HashUtil.isRightAlg(hashAlg)) {
            logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(hashAlg));
            throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(hashAlg));
        }
        if (hashHandle == null)
            throw new CryptoException("hashHandle is null");

        try {
            // Returns the digest bytes from HSMCmd.
            return hsmCmd.hashFinal(hashAlg, hashHandle);
        } catch (CryptoException ex) {
            throw new CryptoException("Hash final error " + ex.getMessage());
        }
    }

    /**
     * The session-based decrypt-and-MAC operations are not provided; each of them throws.
     */
    @Override
    public Pointer SDF_DecAndCalculateMAC_Init(int uiKEKIndex, int uiMACFlag) throws CryptoException {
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

    /**
     * Unconditional, like the three session methods above.
     */
    @Override
    public byte[] SDF_DecAndCalculateMAC(int uiKEKIndex, int uiMACFlag, byte[] pucEncData) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

}
