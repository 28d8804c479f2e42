package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.CryptoRuntimeException;
import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.api.HSMStatus;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.config.ConfigException;
import com.quatetix.devicev4.crypto_hsm.config.ConfigFileWatchDog;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.lib.jna.SDFInterface;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.GBErrorCode_SDR;
import com.quatetix.devicev4.gb.struct.DeviceInfo;
import com.quatetix.devicev4.gb.struct.DeviceRunStatus;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPrivateKeyEx;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPrivateKeyLite;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyEx;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyLite;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;
import com.quatetix.devicev4.util.JarUtil;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECIESrefCipher;
import com.quatetix.devicev4.util.ECDSAUtil;
import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.util.HashUtil;
import com.quatetix.devicev4.util.SymmetryUtil;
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
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignature;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refCipher;

/**
 * Final SDF-backed implementation of the AbstractCrypto contract. The checkArgument and logMsg
 * helpers used throughout are not declared here, so they come from the superclass chain. Most
 * working methods share one shape: check the arguments, open a session from the shared device
 * handle, make one native call into a preallocated byte buffer, close the session in finally, then
 * decode or trim that buffer into the returned value.
 */
public final class LIBCrypto extends AbstractCrypto {

    /**
     * Copied from CryptoLogger.logger when the instance is created. Throughout the class, hex
     * dumps of buffers are wrapped in isLoggable checks, so large inputs are only formatted when
     * FINE output is actually enabled.
     */
    private Logger logger = CryptoLogger.logger;

    /**
     * JNA binding to the native SDF functions. It is assigned in initCrypto and cleared in
     * destroyCrypto, and every device call in the class goes through it, so it has to be set
     * before any operation runs. Like the device handle, it is volatile, so a value written under
     * the initialisation lock is visible to threads that later read it without taking that lock.
     */
    private volatile SDFInterface instanseSDF = null;
    /**
     * SDF设备句柄
     */
    private volatile PointerByReference phDeviceHandle = null;

    /**
     * Created in initCrypto only when the configuration supplies a file path, with delays of 5000
     * and 30000 passed to ConfigFileWatchDog; otherwise it stays null. destroyCrypto releases the
     * watch dog and clears this field.
     */
    private ConfigFileWatchDog watchDog;

    /**
     * 配置信息
     */
    private Config config;

    /**
     * Set to true when the device name read during initCrypto starts with SC or SJK. It switches
     * several operations to alternative native calls, to a different SM9 argument order, and, for
     * key status of type 1, to unpacking four entries from each returned int. It stays false until
     * initialisation finishes, so any operation that runs earlier takes the non-card paths.
     */
    private boolean isCard = false;

    /**
     * Opens the device at most once per instance. After a successful open, phDeviceHandle is
     * non-null and later calls skip the whole block. The handle is stored before getDeviceInfo
     * runs, because openSession reads it, and isCard is set last from the device name. If
     * SDF_OpenDevice fails, checkSuccess throws before the handle is stored, so a later call tries
     * again from the beginning.
     */
    @Override
    public void initCrypto(Config config) throws CryptoException {
        logger.info("-> LIBCrypto.initCrypto()...");

        // Double-checked locking. The unlocked volatile read skips the lock once the device is
        // open, and the second check under the lock stops two threads from both opening the
        // device. The lock is the class object, so initialisation of separate instances is
        // serialised as well.
        if (phDeviceHandle == null) {
            synchronized (LIBCrypto.class) {
                if (phDeviceHandle == null) {

                    // JarUtil locates the jar that holds JarUtil, and that path becomes
                    // jna.library.path, the property JNA searches when it loads a native library.
                    // The property is set before SDFInterface.instanseLib is first read a few
                    // lines below.
                    JarUtil util = new JarUtil(JarUtil.class);
                    String jnaLibPath = util.getJarPath();
                    System.setProperty("jna.library.path", jnaLibPath);
                    logger.fine("jna.library.path:" + jnaLibPath);

                    // Uses the static binding exposed by SDFInterface instead of loading the
                    // library once per object. destroyCrypto only clears this instance's reference
                    // to it.
                    this.instanseSDF = SDFInterface.instanseLib;
                    logger.fine("DeviceType.LIB");
                    logger.info("LIB ConfigFile use lib's default read path.");
                    //打开设备
                    PointerByReference ppDevice = new PointerByReference(Pointer.NULL);
                    // The native call writes the device pointer into ppDevice. A nonzero return
                    // throws at the next line and leaves phDeviceHandle null.
                    int code = this.instanseSDF.SDF_OpenDevice(ppDevice);
                    checkSuccess(code, "SDF_OpenDevice");
                    // Stores the reference holder itself; openSession calls getValue on it every
                    // time it opens a session.
                    phDeviceHandle = ppDevice;

                    //设置配置文件监控
                    String configFilePath = config.getConfigFilePath();
                    // Without a config file path no watch dog is created and watchDog stays null,
                    // which destroyCrypto accepts. When a path is given, the watch dog receives
                    // this instance, the path, the two timing values, and three null arguments,
                    // and is started at once.
                    if (configFilePath != null) {
                        long delay = 5000;
                        long period = 30000;
                        this.watchDog = new ConfigFileWatchDog(this, configFilePath, delay, period, null, null, null);
                        this.watchDog.startWatch();
                    }

                    // Stored after the device is open. swAlgId2gmAlgId and every SM2 size, encode
                    // and decode call read config.isGm0018(), so those operations depend on this
                    // assignment. getDeviceInfo, called next, does not read config.
                    this.config = config;

                    // getDeviceInfo opens and closes its own session on the handle stored above.
                    // The name bytes are decoded as UTF-8: a name such as SC01 or SJK01 sets
                    // isCard, and any other prefix leaves it false.
                    DeviceInfo deviceInfo = getDeviceInfo();
                    String deviceName = new String(deviceInfo.deviceName, StandardCharsets.UTF_8);
                    if (deviceName.startsWith("SC") || deviceName.startsWith("SJK")){
                        this.isCard = true;
                    }
                }
            }
        }

        logger.info("<- LIBCrypto.initCrypto() end.");
    }

    /**
     * Opens a new session on the shared device for one operation. The caller owns the returned
     * pointer and must hand it to closeSession; most callers do this in a finally block. If
     * initCrypto has not run, phDeviceHandle is null and the getValue call throws
     * NullPointerException. If SDF_OpenSession fails, a CryptoException is thrown and there is
     * nothing to close.
     */
    private Pointer openSession() throws CryptoException {
        logger.info("-> LIBCrypto.openSession()...");

        Pointer hDeviceHandle = phDeviceHandle.getValue();
        PointerByReference ppSessionHandle = new PointerByReference(Pointer.NULL);
        int openFlag = this.instanseSDF.SDF_OpenSession(hDeviceHandle, ppSessionHandle);
        checkSuccess(openFlag, "SDF_OpenSession");

        return ppSessionHandle.getValue();
    }

    /**
     * A nonzero return is only logged, never thrown. That lets finally blocks call this without
     * replacing the exception that ended the operation.
     */
    private void closeSession(Pointer pSessionHandle) {
        logger.info("-> LIBCrypto.closeSession()...");

        int closeFlag = instanseSDF.SDF_CloseSession(pSessionHandle);
        if (closeFlag != 0){
            logger.info("SDF_CloseSession return error [" + GBErrorCode_SDR.toErrorInfo(closeFlag) + "]");
        }
    }

    /**
     * 检查所调用函数是否执行成功。
     *
     * @param code 错误码
     * @param msg  正在执行的功能
     * @throws CryptoException 非零返回值时抛出异常
     */
    private void checkSuccess(int code, String msg) throws CryptoException {
        // Zero is the only success code. Any other value becomes a CryptoException whose message
        // joins the function name with the text from GBErrorCode_SDR.toErrorInfo, in the form
        // "SDF_OpenSession return error [...]". The message is logged at INFO before the throw, so
        // failures appear in the log even if a caller swallows the exception.
        if (code != 0) {
            String errorMsg = msg + " return error [" + GBErrorCode_SDR.toErrorInfo(code) + "]";
            if (logger.isLoggable(Level.INFO)) logger.info(errorMsg);
            throw new CryptoException(errorMsg);
        }
    }


    /**
     * Translates an algorithm id between the two numbering schemes when the
     * configuration asks for GM/T 0018 ids; other ids pass through unchanged.
     */
    private int swAlgId2gmAlgId(int srcAlgId) {
        // With the GM/T 0018 flag off, every id is returned unchanged, so callers can wrap ids in
        // this method unconditionally.
        if (!this.config.isGm0018()) {
            return srcAlgId;
        }
        // The first eight cases map upward and the next eight map back, so 1025 gives 8193 and
        // 8193 gives 1025. The last four cases form a forward chain: 131072 gives 131328, 131328
        // gives 131584, 131584 gives 132096, and 132096 gives 133120, while 133120 itself falls
        // through to the default. Any id not listed is returned as is.
        switch (srcAlgId) {
            case 1025:
                return 8193;
            case 1026:
                return 8194;
            case 1028:
                return 8196;
            case 1032:
                return 8200;
            case 1040:
                return 8208;
            case 1056:
                return 8224;
            case 1088:
                return 8256;
            case 1216:
                return 8384;
            case 8193:
                return 1025;
            case 8194:
                return 1026;
            case 8196:
                return 1028;
            case 8200:
                return 1032;
            case 8208:
                return 1040;
            case 8224:
                return 1056;
            case 8256:
                return 1088;
            case 8384:
                return 1216;
            case 131072:
                return 131328;
            case 131328:
                return 131584;
            case 131584:
                return 132096;
            case 132096:
                return 133120;
            default:
                return srcAlgId;
        }
    }

    /**
     * Closes the device and clears both native references so that initCrypto can open it again;
     * the return code of SDF_CloseDevice is not checked. A second call finds both fields null and
     * does nothing. config and isCard keep their values after this call.
     */
    @Override
    public void destroyCrypto() throws CryptoException {
        if (this.phDeviceHandle != null) {
            this.instanseSDF.SDF_CloseDevice(this.phDeviceHandle.getValue());
            this.phDeviceHandle = null;
            this.instanseSDF = null;
        }
        // The watch dog exists only if initCrypto got as far as creating it. It is released in its
        // own check so that it is stopped whenever it was started.
        if (this.watchDog != null) {
            this.watchDog.releaseWatch();
            this.watchDog = null;
        }
    }

    /**
     * Returns the Config stored by initCrypto, or null if initCrypto has not yet run.
     */
    @Override
    public Config getConfig() {
        return config;
    }

    /**
     * Listing and managing several HSMs is not provided by this library binding. This method and
     * the next five throw CryptoException on every call.
     */
    @Override
    public List<HSMInfo> getHsmInfoList() throws CryptoException {
        throw new CryptoException("Not support this function!");
    }

    @Override
    public List<String> getHsmList() throws CryptoException {
        throw new CryptoException("Not support this function!");
    }

    @Override
    public void addHsm(HSMInfo hsmInfo) throws CryptoException {
        throw new CryptoException("Not support this function!");
    }

    @Override
    public void setHsm(HSMInfo hsmInfo) throws CryptoException {
        throw new CryptoException("Not support this function!");
    }

    @Override
    public void delHsm(int index) throws CryptoException {
        throw new CryptoException("Not support this function!");
    }

    @Override
    public void setHsmMaintenance(int index, boolean maintenance) throws CryptoException {
        throw new CryptoException("Not support this function!");
    }

    /**
     * Writes the new log level, file, size and count into config and rebuilds the shared logger
     * from it. A ConfigException from the settings is wrapped in a CryptoException. config is only
     * set by initCrypto, so calling this earlier fails with NullPointerException.
     */
    @Override
    public void setLog(int level, String logFile, int maxSize, int count) throws CryptoException {
        try {
            config.setLogInfo(level, logFile, maxSize, count);
            CryptoLogger.initLogger(config);
        } catch (ConfigException e) {
            throw new CryptoException("Fail to set log HSM", e);
        }
    }

    /**
     * Throws on every call, like the HSM management methods above.
     */
    @Override
    public void setPackageSize(int type) throws CryptoException {
        throw new CryptoException("Not support this function!");
    }

    /**
     * Reads the device description over a short-lived session. The buffer is sized by
     * DeviceInfo.size(), filled by the device, and decoded into the returned object. initCrypto
     * calls this method itself to detect card devices, after the device handle has been stored.
     */
    @Override
    public DeviceInfo getDeviceInfo() throws CryptoException {
        logger.info("-> LIBCrypto.getDeviceInfo()...");

        DeviceInfo pstDeviceInfo = new DeviceInfo();
        Pointer pSessionHandleHandle = openSession();

        try {
            byte[] deviceInfo = new byte[pstDeviceInfo.size()];
            int code = instanseSDF.SDF_GetDeviceInfo(pSessionHandleHandle, deviceInfo);
            checkSuccess(code, "SDF_GetDeviceInfo");
            pstDeviceInfo.decode(deviceInfo);
        } finally {
            closeSession(pSessionHandleHandle);
        }

        logger.info("-> LIBCrypto.getDeviceInfo() end.");

        return pstDeviceInfo;
    }

    /**
     * Run status, HSM status maps and state listeners are not provided. The first two throw
     * CryptoException. setHsmStateListener throws the unchecked CryptoRuntimeException, because
     * its signature declares no checked exception.
     */
    @Override
    public DeviceRunStatus getDeviceRunStatus() throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public Map<String, HSMStatus> getDeviceStatus() throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void setHsmStateListener(HSMStateListener hsmStateListener, int listenerSleepTime) {
        throw new CryptoRuntimeException("LIBCrypto unrealized method...");
    }

    /**
     * Returns the status entries the device reports for one key type, and isKeyExisting reads
     * entry index-1 for slot index. keyType must be one of the values listed in keyTypes below;
     * the query uses its own session.
     */
    @Override
    public int[] getKeyStatus(int keyType)
            throws CryptoException {
        logger.info("-> LIBCrypto.getKeyStatus()...");
        logger.fine("keyType:" + keyType);

        // Accepted key types are 1, 3, 4 and 6 to 13. isKeyExisting passes the paired types 10 to
        // 13 here unchanged on card devices, and maps them to 9 or 10 on other devices.
        int[] keyTypes = new int[]{1, 4, 3, 6, 7, 8, 9, 10, 10, 12, 11, 13};

        // A keyType outside the list is rejected, and its value is formatted into the message
        // through %s, before any session is opened.
        checkArgument(keyType, keyTypes, "Illegal keyType parameter(%s)", keyType);

        Pointer pSessionHandle = openSession();

        int[] puiKeyStatus;
        try {
            // The status array holds up to 10000 entries. puiKeyMax passes that capacity in and,
            // after the call, holds the number of entries the device filled.
            puiKeyStatus = new int[10000];
            IntByReference puiKeyMax = new IntByReference(10000);
            int code = instanseSDF.SDF_GetKeyStatus(pSessionHandle, keyType, puiKeyStatus, puiKeyMax);
            checkSuccess(code, "SDF_GetKeyStatus");

            // For example, if the device fills 64 entries, length is 64 and the non-card branch
            // trims the array to 64 entries.
            int length = puiKeyMax.getValue();
            // Card devices pack four key status bytes into each returned int
            if (isCard && keyType == 1) {
                // Each returned int expands into four entries, in the order BytesUtil.int2bytes
                // produces its bytes, so a length of 3 gives 12 entries. The bytes are widened
                // with their sign, so a byte 0xFF becomes -1. isKeyExisting only compares entries
                // with zero, so such an entry still counts as present.
                int[] tmp = new int[length * 4];
                for (int index = 0; index < length; index++) {
                    byte[] statusBytes = BytesUtil.int2bytes(puiKeyStatus[index]);
                    for (int index2 = 0; index2 < 4; index2++) {
                        tmp[index * 4 + index2] = statusBytes[index2];
                    }
                }
                puiKeyStatus = tmp;
            } else {
                // For other key types, and for type 1 on non-card devices, only the filled prefix
                // is kept, so the array length equals the count the device reported.
                puiKeyStatus = Arrays.copyOfRange(puiKeyStatus, 0, length);
            }
        } finally {
            closeSession(pSessionHandle);
        }

        logger.info("-> LIBCrypto.getKeyStatus() end.");

        return puiKeyStatus;
    }

    /**
     * The hsmIP argument is ignored; every query goes to the one device this instance opened.
     */
    @Override
    public int[] getKeyStatus(int keyType, String hsmIP) throws CryptoException {
        return getKeyStatus(keyType);
    }

    /**
     * Translates the requested key type and index into a status type and slot, then reports
     * whether that slot's status entry is nonzero. Sign and encryption keys of a pair share one
     * base type: the sign key sits in odd slot 2n-1 and the encryption key in even slot 2n. For
     * example, an SGD_SM2_ENC key at index 4 is read from type 3, slot 8.
     */
    @Override
    public boolean isKeyExisting(int keyIndex, int keyType) throws CryptoException {
        int type;
        int index;

        // Paired key types occupy two adjacent slots (odd, then even) of a base key type
        switch (keyType) {
            // Card devices query type 10 directly. Other devices treat it as the odd slot of type
            // 9, so keyIndex 2 reads slot 3.
            case 10:
                if (isCard) {
                    type = keyType;
                    index = keyIndex;
                } else {
                    type = 9;
                    index = keyIndex * 2 - 1;
                }
                break;
            // On non-card devices, type 11 is the odd slot of type 10; keyIndex 1 reads slot 1 of
            // type 10.
            case 11:
                if (isCard) {
                    type = keyType;
                    index = keyIndex;
                } else {
                    type = 10;
                    index = keyIndex * 2 - 1;
                }
                break;
            // Type 12 pairs with type 10 under type 9, so on non-card devices keyIndex 2 reads
            // even slot 4.
            case 12:
                if (isCard) {
                    type = keyType;
                    index = keyIndex;
                } else {
                    type = 9;
                    index = keyIndex * 2;
                }
                break;
            // Type 13 pairs with type 11 under type 10, so on non-card devices keyIndex 3 reads
            // slot 6.
            case 13:
                if (isCard) {
                    type = keyType;
                    index = keyIndex;
                } else {
                    type = 10;
                    index = keyIndex * 2;
                }
                break;
            // RSA pairs use status type 4 on every device. keyIndex 3 maps to slot 5 for signing
            // here, and to slot 6 for encryption in the next case.
            case GBAlgorithmID_SGD.SGD_RSA_SIGN:
                type = 4;
                index = keyIndex * 2 - 1;
                break;
            case GBAlgorithmID_SGD.SGD_RSA_ENC:
                type = 4;
                index = keyIndex * 2;
                break;
            // SM2 pairs use status type 3; DSA uses 6, ECDSA 7 and EdDSA 8. All of them follow the
            // same odd-and-even slot rule, and none depends on isCard.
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
            // Any other key type is queried as is, with the index unchanged. getKeyStatus rejects
            // a type that is not in its accepted list.
            default:
                type = keyType;
                index = keyIndex;
        }

        // The mapped type goes through getKeyStatus, which validates it again, opens its own
        // session, and on card devices unpacks type 1.
        int[] status = getKeyStatus(type);

        // Slots are 1-based: slot index is read from entry index-1. An index beyond the end of the
        // array returns false instead of failing; for example, slot 9 against 8 entries gives
        // false.
        if (status.length < index || status[index - 1] == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isKeyExisting(int keyIndex, int keyType, String hsmIP) throws CryptoException {
        return isKeyExisting(keyIndex, keyType);
    }

    /**
     * Fills a new array of exactly randomLength bytes from the device. A length below 1 is
     * rejected before any session is opened, and the random bytes are hex-logged only at FINE
     * level.
     */
    @Override
    public byte[] generateRandom(int randomLength) throws CryptoException {
        logger.info("-> LIBCrypto.generateRandom()...");
        logger.fine("randomLength:" + randomLength);

        checkArgument(randomLength, 1, (Integer) null, "Illegal Random Length.");

        byte[] random = null;

        Pointer pSessionHandle = openSession();
        try {
            random = new byte[randomLength];
            int code = instanseSDF.SDF_GenerateRandom(pSessionHandle, randomLength, random);
            checkSuccess(code, "SDF_GenerateRandom");
        } finally {
            closeSession(pSessionHandle);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("random:" + BytesUtil.bytes2hex(random));
        }

        logger.info("-> LIBCrypto.generateRandom() end.");

        return random;
    }

    /**
     * The hsmIP argument is ignored; random bytes always come from the device opened in
     * initCrypto.
     */
    @Override
    public byte[] generateRandom(int randomLength, String hsmIP) throws CryptoException {
        return generateRandom(randomLength);
    }

    /**
     * Exports a stored RSA public key by slot and kind (1 for signing, 2 for encryption). It
     * returns a Lite object for keys up to 2048 bits and an Ex object for larger keys. The export
     * buffer is always sized for the Ex structure, whatever the key size turns out to be.
     */
    @Override
    public IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType) throws CryptoException {
        logger.info("-> LIBCrypto.getRSAPublicKey()...");
        logger.fine("keyIndex:" + keyIndex);
        logger.fine("keyType:" + keyType);

        checkArgument(keyIndex, 1, (Integer) null, "KeyIndex should be more than 0");

        checkArgument(keyType, new int[]{1, 2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):%s", keyType);

        Pointer pSessionHandle = openSession();

        int code = 0;
        RSArefPublicKeyEx pRsaPubKey = null;

        try {
            pRsaPubKey = new RSArefPublicKeyEx();
            byte[] pubKey = new byte[pRsaPubKey.size()];

            // keyType 2 exports the encryption key. The only other value that passes the check
            // above, 1, exports the signing key.
            if (keyType == 2) {
                code = instanseSDF.SDF_ExportEncPublicKey_RSA(pSessionHandle, keyIndex, pubKey);
                checkSuccess(code, "SDF_ExportEncPublicKey_RSA");
            } else {
                code = instanseSDF.SDF_ExportSignPublicKey_RSA(pSessionHandle, keyIndex, pubKey);
                checkSuccess(code, "SDF_ExportSignPublicKey_RSA");
            }
            // The first decode reveals the bit length, which decides whether a card must repeat
            // the export through its Ex entry point.
            pRsaPubKey.decode(pubKey);

            // Card devices use the Ex export for keys over 2048 bits. The same buffer is filled
            // again and decoded again, replacing the first result.
            if (isCard && pRsaPubKey.getBits() > 2048) {
                if (keyType == 2) {
                    code = instanseSDF.SDF_ExportEncPublicKey_RSAEx(pSessionHandle, keyIndex, pubKey);
                    checkSuccess(code, "SDF_ExportEncPublicKey_RSAEx");
                } else {
                    code = instanseSDF.SDF_ExportSignPublicKey_RSAEx(pSessionHandle, keyIndex, pubKey);
                    checkSuccess(code, "SDF_ExportSignPublicKey_RSAEx");
                }
                pRsaPubKey.decode(pubKey);
            }
        } finally {
            closeSession(pSessionHandle);
        }
        IRSArefPublicKey publicKey = null;
        // For keys up to 2048 bits, the decoded M buffer is split into bytes 0 to 255 and bytes
        // 256 to 511, and these are passed with the bit count to the Lite constructor. Larger keys
        // keep the Ex modulus and exponent as decoded.
        if (pRsaPubKey.getBits() <= 2048) {
            publicKey = new RSArefPublicKeyLite(pRsaPubKey.getBits(), BytesUtil.subbytes(pRsaPubKey.getM(), 0, 256), BytesUtil.subbytes(pRsaPubKey.getM(), 256, 256));
        } else {
            publicKey = new RSArefPublicKeyEx(pRsaPubKey.getBits(), pRsaPubKey.getM(), pRsaPubKey.getE());
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("publicKey:" + publicKey);
        }

        logger.info("-> LIBCrypto.getRSAPublicKey() end.");

        return publicKey;
    }

    /**
     * Delegates to the two-argument form; hsmIP plays no part in the export.
     */
    @Override
    public IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException {
        return getRSAPublicKey(keyIndex, keyType);
    }

    /**
     * Generates an RSA pair inside the device and returns both halves to the caller; nothing is
     * written to a key slot. keySize is checked against 1024, 4096 and 128, and it also chooses
     * the structures: Lite layouts up to 2048 bits, Ex layouts above that.
     */
    @Override
    public RSArefKeyPair generateRSAKeyPair(int keySize)
            throws CryptoException {
        logger.info("-> LIBCrypto.generateRSAKeyPair()...");
        logger.fine("keySize:" + keySize);

        // The bounds 1024 and 4096 and the step 128 go to the shared checker; the message names
        // the rejected size.
        checkArgument(keySize, 1024, 4096, 128, "Illegal key length:" + keySize + ".");

        Pointer pSessionHandle = openSession();

        IRSArefPublicKey pRsaPubKey;
        IRSArefPrivateKey pRsaPriKey;
        try {
            if (keySize <= 2048) {
                pRsaPubKey = new RSArefPublicKeyLite();
                pRsaPriKey = new RSArefPrivateKeyLite();
            } else {
                pRsaPubKey = new RSArefPublicKeyEx();
                pRsaPriKey = new RSArefPrivateKeyEx();
            }
            byte[] priKey = new byte[pRsaPriKey.size()];
            byte[] pubKey = new byte[pRsaPubKey.size()];

            int code;
            // Card devices need the Ex generation call for keys above 2048 bits. Other devices
            // call SDF_GenerateKeyPair_RSA for every size, writing into the Ex-sized buffers
            // whenever keySize is over 2048.
            if (isCard && keySize > 2048) {
                code = instanseSDF.SDF_GenerateKeyPair_RSAEx(pSessionHandle, keySize, pubKey, priKey);
            } else {
                code = instanseSDF.SDF_GenerateKeyPair_RSA(pSessionHandle, keySize, pubKey, priKey);
            }
            // Both generation paths report a failure under the name SDF_GenerateKeyPair_RSA.
            checkSuccess(code, "SDF_GenerateKeyPair_RSA");
            // Both halves are decoded only after a zero return code, so a failed call never
            // produces a partly filled pair.
            pRsaPriKey.decode(priKey);
            pRsaPubKey.decode(pubKey);
        } finally {
            closeSession(pSessionHandle);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("pRsaPubKey:" + pRsaPubKey);
        }

        logger.info("-> LIBCrypto.generateRSAKeyPair() end.");

        return new RSArefKeyPair(pRsaPubKey, pRsaPriKey);
    }

    /**
     * Delegates without using hsmIP.
     */
    @Override
    public RSArefKeyPair generateRSAKeyPair(int keySize, String hsmIP) throws CryptoException {
        return generateRSAKeyPair(keySize);
    }

    /**
     * Generating with a chosen exponent is not provided. This throws, and the hsmIP overload below
     * fails the same way through delegation.
     */
    @Override
    public RSArefKeyPair generateRSAKeyPair(int keysize, int exponent)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public RSArefKeyPair generateRSAKeyPair(int keySize, int exponent, String hsmIP) throws CryptoException {
        return generateRSAKeyPair(keySize, exponent);
    }

    /**
     * Generating into a key slot is not provided; this form and its hsmIP overload both end in
     * this throw.
     */
    @Override
    public void generateRSAKeyPair(int keyIndex, int keyType, int keysize)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void generateRSAKeyPair(int keyIndex, int keyType, int keySize, String hsmIP) throws CryptoException {
        generateRSAKeyPair(keyIndex, keyType, keySize);
    }

    /**
     * Runs the public operation of the RSA key in slot keyIndex over input. The returned array is
     * always exactly input.length bytes; the length the device reports in puiOutputLength is not
     * used to trim it.
     */
    @Override
    public byte[] rsaPublicKeyOperation(int keyIndex, int keyType, byte[] input) throws CryptoException {
        logger.info("-> LIBCrypto.rsaPublicKeyOperation()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("keyType:" + keyType);
            logger.fine("input:" + BytesUtil.bytes2hex(input));
        }

        checkArgument(keyIndex, 1, (Integer) null, "KeyIndex should be more than 0,but is " + keyIndex);
        checkArgument(keyType, new int[]{1, 2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):" + keyType);
        checkArgument(input, 1, (Integer) null, "The input data is null.");

        byte[] pucDataOutput = null;

        Pointer pSessionHandle = openSession();

        try {
            // The output size is tied to the input size. For example, a 256-byte block gives a
            // 256-byte result array.
            pucDataOutput = new byte[input.length];
            IntByReference puiOutputLength = new IntByReference(0);

            // Maps key kind 1 or 2 to the SGD_RSA_SIGN or SGD_RSA_ENC id for the native call. This
            // id does not pass through swAlgId2gmAlgId.
            keyType = (keyType == 1 ? GBAlgorithmID_SGD.SGD_RSA_SIGN : GBAlgorithmID_SGD.SGD_RSA_ENC);

            int code = this.instanseSDF.SDF_InternalPublicKeyOperation_RSA_Ex(pSessionHandle, keyIndex, keyType, input, input.length, pucDataOutput, puiOutputLength);
            checkSuccess(code, "SDF_InternalPublicKeyOperation_RSA");
        } finally {
            closeSession(pSessionHandle);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("pucDataOutput:" + BytesUtil.bytes2hex(pucDataOutput));
        }

        logger.info("-> LIBCrypto.rsaPublicKeyOperation() end.");

        return pucDataOutput;
    }

    @Override
    public byte[] rsaPublicKeyOperation(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
        return rsaPublicKeyOperation(keyIndex, keyType, input);
    }

    /**
     * Private-key counterpart of the slot-based public operation. It has the same validation, the
     * same output array sized to the input, and the same mapping from key kind to RSA algorithm
     * id.
     */
    @Override
    public byte[] rsaPrivateKeyOperation(int keyIndex, int keyType, byte[] input) throws CryptoException {
        logger.info("-> LIBCrypto.rsaPrivateKeyOperation()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("keyType:" + keyType);
            logger.fine("input:" + BytesUtil.bytes2hex(input));
        }

        checkArgument(keyIndex, 1, (Integer) null, "Illegal key index( " + keyIndex + " )");
        checkArgument(keyType, new int[]{1, 2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):" + keyType);
        checkArgument(input, 1, (Integer) null, "The input data is null.");

        byte[] pucDataOutput = null;

        Pointer pSessionHandle = openSession();

        try {
            // As in the public operation, the result array has the input's length and is returned
            // untrimmed.
            pucDataOutput = new byte[input.length];
            IntByReference puiOutputLength = new IntByReference(0);

            keyType = (keyType == 1 ? GBAlgorithmID_SGD.SGD_RSA_SIGN : GBAlgorithmID_SGD.SGD_RSA_ENC);

            int code = this.instanseSDF.SDF_InternalPrivateKeyOperation_RSA_Ex(pSessionHandle, keyIndex, keyType, input, input.length, pucDataOutput, puiOutputLength);
            checkSuccess(code, "SDF_InternalPrivateKeyOperation_RSA_Ex");
        } finally {
            closeSession(pSessionHandle);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("pucDataOutput:" + BytesUtil.bytes2hex(pucDataOutput));
        }

        logger.info("-> LIBCrypto.rsaPrivateKeyOperation() end.");

        return pucDataOutput;
    }


	/**
	 * RSA公钥运算
	 * @param refPublicKey  公钥 
	 * @param dataInput 数据，非空
	 * @return 运算结果
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] dataInput) throws CryptoException {
		logger.info("-> LIBCrypto.rsaPublicKeyOperation()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("refPublicKey:"+refPublicKey);
			logger.fine("input:"+BytesUtil.bytes2hex(dataInput));
		}
		
		//1>参数检查
		checkArgument(refPublicKey==null,"The PublicKey data is null.");
		// The input must be at least one byte. The key itself is serialised with encode() for the
		// native call, so no key slot is involved.
		checkArgument(dataInput,1,(Integer)null,"The input data is null.");
		

		byte[] pucDataOutput=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			// The output array matches the input length; neither branch reads back the output
			// length the device reports.
			pucDataOutput= new byte[dataInput.length];
			IntByReference puiOutputLength= new IntByReference(0);	
			
			// 加密卡且密钥超过2048位时使用扩展接口
			if(isCard && refPublicKey.getBits()>2048){
				// Card devices use the Ex entry point for keys above 2048 bits. Other devices, and
				// cards with keys of 2048 bits or fewer, use the standard entry point.
				code= instanseSDF.SDF_ExternalPublicKeyOperation_RSAEx(pSessionHandle, refPublicKey.encode(), 
						dataInput,dataInput.length,	pucDataOutput,puiOutputLength);
			}else{
				code= instanseSDF.SDF_ExternalPublicKeyOperation_RSA(pSessionHandle, refPublicKey.encode(), 
						dataInput,dataInput.length,	pucDataOutput,puiOutputLength);
			}
			
			// Both branches report failure under the standard function name.
			checkSuccess(code,"SDF_ExternalPublicKeyOperation_RSA");
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}
		
		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
		}
		logger.info("-> LIBCrypto.rsaPublicKeyOperation() end.");
		return pucDataOutput;
	}

	
	/**
	 * RSA私钥运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  输入数据, 非空
	 * @param hsmIP 密码机IP地址
	 * @return 运算结果
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(int keyIndex,int keyType,byte[] dataInput,String hsmIP) throws CryptoException{
		// Delegates to the three-argument form; the address is not used.
		return rsaPrivateKeyOperation(keyIndex,keyType,dataInput);
	}

	/**
	 * RSA公钥运算
	 * @param refPublicKey  公钥 
	 * @param dataInput 数据，非空
	 * @param hsmIP 密码机IP地址
	 * @return 运算结果
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey,byte[] dataInput,String hsmIP) throws CryptoException{
		return rsaPublicKeyOperation(refPublicKey,dataInput);
	}

	/**
	 * RSA私钥运算
	 * @param refPrivateKey  私钥 
	 * @param dataInput 数据，非空
	 * @param hsmIP 密码机IP地址
	 * @return 运算结果
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey,byte[] dataInput,String hsmIP) throws CryptoException{
		return rsaPrivateKeyOperation(refPrivateKey,dataInput);
	}

	/**
	 * RSA私钥运算
	 * @param refPrivateKey 密钥
	 * @param dataInput 数据，非空
	 * @return 运算结果
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] dataInput) throws CryptoException {

		logger.info("-> LIBCrypto.rsaPrivateKeyOperation()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("input:"+BytesUtil.bytes2hex(dataInput));
		}
		
		//1>参数检查
		checkArgument(refPrivateKey==null,"The privateKey data is null.");
		// The input must be at least one byte; the private key is passed as its encode() bytes,
		// not by slot.
		checkArgument(dataInput,1,(Integer)null,"The input data is null.");
		

		byte[] pucDataOutput=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			// The result is sized to the input and returned without trimming to the reported
			// length.
			pucDataOutput= new byte[dataInput.length];
			IntByReference puiOutputLength= new IntByReference(0);
			
			// 加密卡且密钥超过2048位时使用扩展接口
			if(isCard && refPrivateKey.getBits()>2048){
				// The same size rule as the public operation applies: cards with keys over 2048
				// bits use the Ex entry point, and every other case uses the standard one.
				code= instanseSDF.SDF_ExternalPrivateKeyOperation_RSAEx(pSessionHandle, refPrivateKey.encode(), 
						dataInput,dataInput.length,	pucDataOutput,puiOutputLength);
			}else{
				code= instanseSDF.SDF_ExternalPrivateKeyOperation_RSA(pSessionHandle, refPrivateKey.encode(), 
						dataInput,dataInput.length,	pucDataOutput,puiOutputLength);
			}
			
			checkSuccess(code,"SDF_ExternalPrivateKeyOperation_RSA");
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
		}
		logger.info("-> LIBCrypto.rsaPrivateKeyOperation() end.");
		return pucDataOutput;
	}

	/**
	 * 导入RSA密钥对到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refPublicKey  公钥
	 * @param refPrivateKey 私钥
	 * @throws CryptoException
	 */
	@Override
	public void rsaImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException {

		throw new CryptoException("LIBCrypto unrealized method...");
		
	}

	/**
	 * 导入RSA密钥对到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refPublicKey 公钥
	 * @param refPrivateKey 私钥
	 * @param hsmIP 密码机IP地址
	 * @throws CryptoException
	 */
	@Override
	public void rsaImportKeyPair(int keyIndex,int keyType,IRSArefPublicKey refPublicKey,IRSArefPrivateKey refPrivateKey,String hsmIP) throws CryptoException{
		// Delegates to the four-argument form, so it throws the same exception.
		rsaImportKeyPair(keyIndex, keyType, refPublicKey, refPrivateKey);
	}

	/**
	 * 获取指定索引位置SM2公钥
	 * @param keyIndex 指定索引位置
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @return SM2公钥
	 * @throws CryptoException
	 */
	@Override
	public SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType) throws CryptoException {

		logger.info("-> LIBCrypto.getSM2PublicKey()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("keyType:"+keyType);
		}
		
		checkArgument(keyIndex,1,(Integer)null,"Illegal key index( "+keyIndex+" )");
		checkArgument(keyType,new int[]{1,2},"Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		SM2refPublicKey publicKey=null;

		// 打开连接
		Pointer pSessionHandle=openSession();
		SM2refPublicKey pucPublicKey =null;
		try{
			pucPublicKey =new  SM2refPublicKey();
			// The buffer size depends on config.isGm0018(), which selects one of two layouts for
			// the SM2 public key structure. The same flag is passed to decode, so the bytes are
			// read with the layout used to size them.
			byte[] pubKey = new byte[pucPublicKey.size(config.isGm0018())];

			int code = 0;
			// keyType 1 exports the signing key and keyType 2 the encryption key. Both branches
			// report failure under the encryption function's name.
			if(keyType==1){
				code = instanseSDF.SDF_ExportSignPublicKey_ECC(pSessionHandle, keyIndex, pubKey);
			}else{
				code = instanseSDF.SDF_ExportEncPublicKey_ECC(pSessionHandle, keyIndex, pubKey);
			}
			checkSuccess(code,"SDF_ExportEncPublicKey_ECC");
			pucPublicKey.decode(pubKey,config.isGm0018());
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		// Builds a new SM2refPublicKey from only the decoded X and Y coordinates and returns it
		// instead of the decoded structure.
		publicKey = new SM2refPublicKey(pucPublicKey.getX(), pucPublicKey.getY());
		if(logger.isLoggable(Level.FINE)){
			logger.fine("publicKey:"+publicKey);
		}
		logger.info("-> LIBCrypto.getSM2PublicKey() end.");
		return publicKey ;
	}

	/**
	 * 获取指定索引位置SM2公钥
	 * @param keyIndex 指定索引位置
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param hsmIP 密码机IP地址
	 * @return SM2公钥
	 * @throws CryptoException
	 */
	@Override
	public SM2refPublicKey getSM2PublicKey(int keyIndex,int keyType,String hsmIP) throws CryptoException {
		// Delegates to the two-argument form; hsmIP is not consulted.
		return getSM2PublicKey(keyIndex, keyType);
	}

	/**
	 * 随机生成SM2密钥对
	 * @param keySize SM2密钥位数（256）
	 * @return SM2密钥对
	 * @throws CryptoException
	 */
	@Override
	public SM2refKeyPair generateSM2KeyPair(int keySize) throws CryptoException{

		logger.info("-> LIBCrypto.generateSM2KeyPair()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keySize:"+keySize);
		}
		
		//1>参数检查
		checkArgument(keySize!=256,"Illegal SM2 key length:"+keySize);
		
		// 打开连接
		Pointer pSessionHandle=openSession();
		SM2refPublicKey pucPublicKey =null;
		SM2refPrivateKey pucPrivateKey =null;
		try{
			pucPublicKey =new  SM2refPublicKey();
			pucPrivateKey =new  SM2refPrivateKey();
	        // Both buffers follow the GM/T 0018 flag. The algorithm id SGD_SM2 passes through
	        // swAlgId2gmAlgId, so when the flag is on, the device receives the translated id.
	        byte[] priKey=new byte[pucPrivateKey.size(config.isGm0018())];
	        byte[] pubKey=new byte[pucPublicKey.size(config.isGm0018())];
			int code=instanseSDF.SDF_GenerateKeyPair_ECC(pSessionHandle,
					swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2),keySize,pubKey,priKey);
			checkSuccess(code,"SDF_GenerateKeyPair_ECC");
			// The pair is decoded in the same layout used to size the buffers and is returned in
			// memory; nothing is written to a slot.
			pucPrivateKey.decode(priKey,config.isGm0018());
			pucPublicKey.decode(pubKey,config.isGm0018());
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucPublicKey:"+pucPublicKey);
		}
		logger.info("-> LIBCrypto.generateSM2KeyPair() end.");
		return new SM2refKeyPair(pucPublicKey,pucPrivateKey);
	}

	/**
	 * 随机生成SM2密钥对
	 * @param keySize SM2密钥位数（256）
	 * @param hsmIP 密码机IP地址
	 * @return SM2密钥对
	 * @throws CryptoException
	 */
	@Override
	public SM2refKeyPair generateSM2KeyPair(int keySize,String hsmIP)  throws CryptoException{
		// Delegates to the one-argument form.
		return generateSM2KeyPair(keySize);
	}

	/**
	 * 随机生成SM2密钥对，保存到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param keysize  SM2密钥位数
	 * @throws CryptoException
	 */
	@Override
	public void generateSM2KeyPair(int keyIndex, int keyType, int keysize) throws CryptoException {

		throw new CryptoException("LIBCrypto unrealized method...");
		
	}


	/**
	 * 随机生成SM2密钥对，保存到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param keySize  SM2密钥位数
	 * @param hsmIP 密码机IP地址
	 * @throws CryptoException
	 */
	@Override
	public void generateSM2KeyPair(int keyIndex,int keyType,int keySize,String hsmIP) throws CryptoException{
		// Delegates to the slot-based generator, so it throws the same way.
		generateSM2KeyPair(keyIndex, keyType, keySize);
	}

	/**
	 * SM2加密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据
	 * @return SM2加密数据信息
	 * @throws CryptoException
	 */
	@Override
	public SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] dataInput) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Encrypt()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("input:"+BytesUtil.bytes2hex(dataInput));
		}
		
		//1>参数检查
		checkArgument(keyIndex,1,(Integer)null,"Illegal key index( "+keyIndex+" )");
		checkArgument(keyType,new int[]{1,2},"Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		// The plaintext must be 1 to 136 bytes; for a null array the message reports a length of
		// 0.
		checkArgument(dataInput,1,136,"Illegal input data length:"+((dataInput==null)?0:dataInput.length)+".");

		SM2refCipher sm2refCipher=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			sm2refCipher =new SM2refCipher();
			// The cipher structure is sized with the GM/T 0018 flag and decoded with the same flag
			// after the call.
			byte[] cipher=new byte[sm2refCipher.size(config.isGm0018())];
			// Encryption can use either key of the pair at keyIndex: kind 1 selects the SM2
			// signing id and kind 2 the encryption id, each translated through swAlgId2gmAlgId.
			if(keyType==1){
				code = instanseSDF.SDF_InternalEncrypt_ECC(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_SIGN),dataInput,dataInput.length,cipher);
			}else{
				code = instanseSDF.SDF_InternalEncrypt_ECC(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_ENC),dataInput,dataInput.length,cipher);
			}
			checkSuccess(code,"SDF_InternalEncrypt_ECC");
			sm2refCipher.decode(cipher,config.isGm0018());
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("sm2refCipher:"+sm2refCipher);
		}
		logger.info("-> LIBCrypto.sm2Encrypt() end.");
		return sm2refCipher;
	}

	/**
	 * SM2加密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据
	 * @param hsmIP 密码机IP地址
	 * @return SM2加密数据信息
	 * @throws CryptoException
	 */
	@Override
	public SM2refCipher sm2Encrypt(int keyIndex,int keyType,byte[] dataInput,String hsmIP) throws CryptoException{
		// Delegates to the three-argument form without using hsmIP.
		return sm2Encrypt(keyIndex, keyType, dataInput);
	}

	/**
	 * SM2解密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refCipher  SM2加密信息
	 * @return 解密数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher) throws CryptoException {

		logger.info("-> LIBCrypto.sm2Decrypt()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("refCipher:"+refCipher);
		}
		
		//1>参数检查
		checkArgument(keyIndex,1,(Integer)null,"Illegal key index( "+keyIndex+" )");
		checkArgument(keyType,new int[]{1,2},"Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(refCipher==null,"The SM2refCipher data is null.");
		
		byte[] pucDataOutput=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			// The plaintext buffer is sized from the cipher's stored C length and returned whole;
			// puiOutputLength is not used to trim it.
			pucDataOutput= new byte[refCipher.getCLength()];
			IntByReference puiOutputLength= new IntByReference(0);
			
			// The cipher is encoded again with the GM/T 0018 layout flag. Kind 1 decrypts with the
			// signing key of the pair and kind 2 with the encryption key.
			if(keyType==1){
				code = instanseSDF.SDF_InternalDecrypt_ECC(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_SIGN), refCipher.encode(config.isGm0018()),
						pucDataOutput,puiOutputLength);
			}else{
				code = instanseSDF.SDF_InternalDecrypt_ECC(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_ENC), refCipher.encode(config.isGm0018()),
						pucDataOutput,puiOutputLength);
			}
			
			checkSuccess(code,"SDF_InternalDecrypt_ECC");
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
		}
		logger.info("-> LIBCrypto.sm2Decrypt() end.");
		return pucDataOutput;
	}

	/**
	 * SM2解密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refCipher  SM2加密信息
	 * @param hsmIP 密码机IP地址
	 * @return 解密数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher,String hsmIP) throws CryptoException{
		// Delegates without using hsmIP.
		return sm2Decrypt(keyIndex, keyType, refCipher);
	}

	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] dataInput) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Encrypt()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("publicKey:"+publicKey);
			logger.fine("dataInput:"+BytesUtil.bytes2hex(dataInput));
		}
		
		//1>参数检查
		checkArgument(publicKey==null,"The SM2refPublicKey data is null.");
		checkArgument(dataInput,1,136,"Illegal input data length:"+((dataInput==null)?0:dataInput.length)+".");

		SM2refCipher sm2refCipher=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			sm2refCipher =new SM2refCipher();
			byte[] cipher=new byte[sm2refCipher.size(config.isGm0018())];
					
			// External encryption always uses the SM2 encryption id, translated as usual, with the
			// caller's public key encoded in the configured layout. No key slot is read.
			code =instanseSDF.SDF_ExternalEncrypt_ECC(pSessionHandle,
					swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_ENC),publicKey.encode(config.isGm0018()),
					dataInput,dataInput.length,cipher);

			
			checkSuccess(code,"SDF_ExternalEncrypt_ECC");
			
			sm2refCipher.decode(cipher,config.isGm0018());
			
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("sm2refCipher:"+sm2refCipher);
		}
		logger.info("-> LIBCrypto.sm2Encrypt() end.");
		return sm2refCipher;
	}

	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] dataInput,String hsmIP) throws CryptoException  {
		// Delegates without using hsmIP.
		return sm2Encrypt(publicKey, dataInput);
	}

	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Decrypt()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("refCipher:"+refCipher);
		}
		
		//1>参数检查
		checkArgument(privateKey==null,"The SM2refPrivateKey data is null.");
		checkArgument(refCipher==null,"The SM2refCipher data is null.");
		
		byte[] pucDataOutput=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			// As with slot-based decryption, the output has the cipher's C length and is not
			// trimmed.
			pucDataOutput= new byte[refCipher.getCLength()];
			IntByReference puiOutputLength= new IntByReference(0);
			
			// Uses the SM2 encryption id with the caller's private key and the cipher, both
			// encoded in the configured layout.
			code = instanseSDF.SDF_ExternalDecrypt_ECC(pSessionHandle, 
					swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_ENC), privateKey.encode(config.isGm0018()),
					refCipher.encode(config.isGm0018()),pucDataOutput,puiOutputLength);
			
			checkSuccess(code,"SDF_ExternalDecrypt_ECC");
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
		}
		logger.info("-> LIBCrypto.sm2Decrypt() end.");
		return pucDataOutput;
	}

	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher, String hsmIP) throws CryptoException {
		// Delegates without using hsmIP.
		return sm2Decrypt(privateKey, refCipher);
	}

	/**
	 * SM2签名运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据（32字节）
	 * @return 签名数据
	 * @throws CryptoException
	 */
	@Override
	public SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] dataInput) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Sign()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("input:"+BytesUtil.bytes2hex(dataInput));
		}
		//1>参数检查
		checkArgument(keyIndex,1,(Integer)null,"Illegal key index( "+keyIndex+" )");
		checkArgument(keyType,new int[]{1,2},"Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		// The input must be exactly 32 bytes. A null array, or any other length, is rejected
		// before a session is opened.
		checkArgument((dataInput==null || dataInput.length!=32),"Illegal input data length:"+((dataInput==null)?0:dataInput.length));

		SM2refSignature sm2refSignature=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			sm2refSignature =new SM2refSignature();
			// The signature buffer is sized for the configured SM2 layout and decoded with the
			// same flag after the call.
			byte[] signVal=new byte[sm2refSignature.size(config.isGm0018())];
			// Either key of the pair can sign: kind 1 uses the SM2 signing id and kind 2 the
			// encryption id, both translated through swAlgId2gmAlgId.
			if(keyType==1){
				code = instanseSDF.SDF_InternalSign_ECC_Ex(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_SIGN),dataInput,dataInput.length,signVal);
			}else{
				code = instanseSDF.SDF_InternalSign_ECC_Ex(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_ENC),dataInput,dataInput.length,signVal);
			}
			checkSuccess(code,"SDF_InternalSign_ECC_Ex");
			sm2refSignature.decode(signVal,config.isGm0018());
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("sm2refSignature:"+sm2refSignature);
		}
		logger.info("-> LIBCrypto.sm2Sign() end.");
		return sm2refSignature;
	}

	/**
	 * SM2签名运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据（32字节）
	 * @param hsmIP 密码机IP地址
	 * @return 签名数据
	 * @throws CryptoException
	 */
	@Override
	public SM2refSignature sm2Sign(int keyIndex,int keyType,byte[] dataInput,String hsmIP) throws CryptoException {
		// Delegates without using hsmIP.
		return sm2Sign(keyIndex, keyType, dataInput);
	}

	/**
	 * SM2验签
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput 数据（32字节）
	 * @param refSig  签名数据
	 * @return true/false
	 * @throws CryptoException
	 */
	@Override
	public boolean sm2Verify(int keyIndex,int keyType,byte[] dataInput,SM2refSignature refSig) throws CryptoException {  
		logger.info("-> LIBCrypto.sm2Verify()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("keyType:"+keyType);
			logger.fine("dataInput:"+BytesUtil.bytes2hex(dataInput));
			logger.fine("refSig:"+refSig);
		}
		
		//1>参数检查
		checkArgument(keyIndex,1,(Integer)null,"Illegal key index( "+keyIndex+" )");
		checkArgument(keyType,new int[]{1,2},"Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		// The same 32-byte rule as the slot-based sign applies, and the signature must not be
		// null.
		checkArgument((dataInput==null || dataInput.length!=32),"Illegal input data length:"+((dataInput==null)?0:dataInput.length));
		checkArgument(refSig==null,"The SM2refSignature data is null.");

		int code =-1;
		Pointer pSessionHandle=openSession();
		try{
			if(keyType==1){
				code = instanseSDF.SDF_InternalVerify_ECC_Ex(pSessionHandle, keyIndex, 
						swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_SIGN),dataInput,dataInput.length,refSig.encode(config.isGm0018()));
			}else{
				code = instanseSDF.SDF_InternalVerify_ECC_Ex(pSessionHandle, keyIndex, 
						swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_ENC),dataInput,dataInput.length,refSig.encode(config.isGm0018()));
			}
		}finally{
			//关闭连接
			closeSession(pSessionHandle);
		}
		
		
		logger.info("-> LIBCrypto.sm2Verify() end.");
		// Any nonzero return, whether a mismatched signature or a device error, yields false. The
		// native result is never passed to checkSuccess, so only argument checks and session
		// opening can throw here.
		return code==0?true:false;
	}

	/**
	 * SM2验签
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据（32字节）
	 * @param refSig  签名数据
	 * @param hsmIP 密码机IP地址
	 * @return true/false
	 * @throws CryptoException
	 */
	@Override	
	public boolean sm2Verify(int keyIndex,int keyType,byte[] dataInput,SM2refSignature refSig,String hsmIP) throws CryptoException {
		// Delegates without using hsmIP.
		return sm2Verify(keyIndex, keyType, dataInput, refSig);
	}

	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] dataInput) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Sign()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("input:"+BytesUtil.bytes2hex(dataInput));
		}
		
		//1>参数检查
		checkArgument(refPrivateKey==null,"The SM2refPrivateKey data is null.");
		checkArgument((dataInput==null || dataInput.length!=32),"Illegal input data length:"+((dataInput==null)?0:dataInput.length));

		SM2refSignature sm2refSignature=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			sm2refSignature =new SM2refSignature();
			byte[] signVal=new byte[sm2refSignature.size(config.isGm0018())];
					
			// The caller's private key is encoded in the configured layout and used with the
			// translated SM2 signing id. The 32-byte input rule is the same as in the slot-based
			// sign.
			code =instanseSDF.SDF_ExternalSign_ECC(pSessionHandle,
					swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_SIGN),refPrivateKey.encode(config.isGm0018()),dataInput,dataInput.length,signVal);

			checkSuccess(code,"SDF_ExternalSign_ECC");
			
			sm2refSignature.decode(signVal,config.isGm0018());
			
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("sm2refSignature:"+sm2refSignature);
		}
		logger.info("-> LIBCrypto.sm2Sign() end.");
		return sm2refSignature;
	}

	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] dataInput, String hsmIP) throws CryptoException {
		// Delegates without using hsmIP.
		return sm2Sign(refPrivateKey, dataInput);
	}



	
	//-----------------------------------------------------------------------------------
	//  SM2
	//-----------------------------------------------------------------------------------
	@Override
	public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Verify()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("refPublicKey:" + refPublicKey);
			logger.fine("input:" + BytesUtil.bytes2hex(input));
			logger.fine("refSig:" + refSig);
		}
		
		checkArgument( refPublicKey == null,"The SM2refPublicKey data is null.");
		checkArgument( input==null||input.length!=32,"Illegal input data length:"+(input==null? 0:input.length));
		checkArgument( refSig==null,"The SM2refSignature data is null.");
		
		int code = -1;
		Pointer pSessionHandle = openSession();
		try {
			// Uses the translated SM2 signing id. The public key and the signature are both
			// encoded with the GM/T 0018 layout flag.
			code = instanseSDF.SDF_ExternalVerify_ECC(
					pSessionHandle, 
					swAlgId2gmAlgId(GBAlgorithmID_SGD.SGD_SM2_SIGN), 
					refPublicKey.encode(config.isGm0018()), 
					input, 
					input.length, 
					refSig.encode(config.isGm0018())
			);
		} finally {
			closeSession(pSessionHandle);
		}
		
		logger.info("-> LIBCrypto.sm2Verify() end.");
		// As in the slot form, a zero code gives true and every other code gives false, with no
		// exception.
		return code == 0;
	}

	@Override
	public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] dataInput, SM2refSignature refSig, String hsmIP) throws CryptoException {
		return sm2Verify(refPublicKey, dataInput, refSig);
	}
	
	/**
	 * SM2 key agreement is not provided; the hsmIP overload below ends in the same throw.
	 */
	@Override
	public byte[] keyAgreement_SM2(int code, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey, SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] keyAgreement_SM2(int code, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey, SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId, String hsmIP) throws CryptoException {
		return keyAgreement_SM2(code, keyIndex, ownTmpPubKey, ownTmpPriKey, opPubKey, opTmpPubKey, keyBits, ownId, opId);
	}
	
	/**
	 * Importing SM2 pairs into slots is not provided, directly or through the hsmIP overload.
	 */
	@Override
	public void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String hsmIP) throws CryptoException {
		sm2ImportKeyPair(keyIndex, keyType, refPublicKey, refPrivateKey);
	}

	
	
	//-----------------------------------------------------------------------------------
	//  ECDSA
	//-----------------------------------------------------------------------------------
	@Override
	public void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType) throws CryptoException {
		// Slot-based ECDSA generation and ECDSA import are not provided; these throw, and their
		// hsmIP overloads forward to them.
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType, String hsmIP) throws CryptoException {
		generateECDSAKeyPair(index, keyType, keySize, cureType);
	}
	
	@Override
	public void ecdsaImportKeyPair(int index, int keyType, ECDSArefPublicKey ecdsArefPublicKey, ECDSArefPrivateKey ecdsArefPrivateKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void ecdsaImportKeyPair(int index, int keyType, ECDSArefPublicKey ecdsArefPublicKey, ECDSArefPrivateKey ecdsArefPrivateKey, String hsmIP) throws CryptoException {
		ecdsaImportKeyPair(index, keyType, ecdsArefPublicKey, ecdsArefPrivateKey);
	}
	
	/**
	 * Generates an ECDSA pair in the device for a curve and size accepted by ECDSAUtil. Curve type
	 * 0x00080001 is sent to the device as 0, and a key whose decoded curve type is 0 has both
	 * halves relabelled 0x00080001, so the caller sees the value it passed in.
	 */
	@Override
	public ECDSArefKeyPair generateECDSAKeyPair(int keySize, int curveType) throws CryptoException {
		logger.info("-> LIBCrypto.generateECDSAKeyPair()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keySize:" + keySize);
			logger.fine("curveType:" + curveType);
		}
		
		// Both ECDSAUtil checks run before a session is opened: first the curve type alone, then
		// the key length for that curve.
		checkArgument(!ECDSAUtil.checkCurveType(curveType),"Illegal ECDSA curve parameters( " + curveType + " )");
		checkArgument(!ECDSAUtil.checkKeyLength(curveType, keySize),"Illegal ECDSA curve parameters( " + curveType + " ),key modulus( " + keySize + " )");
		
		Pointer pSessionHandle = openSession();
		ECDSArefPublicKey pucPublicKey;
		ECDSArefPrivateKey pucPrivateKey;
		try {
			pucPublicKey = new ECDSArefPublicKey();
			pucPrivateKey = new ECDSArefPrivateKey();
			
			// the device expects curve type 0 instead of 0x00080001
			if( curveType == 0x00080001) {
				curveType = 0x00000000;
			}
			
			byte[] pubKey=new byte[pucPublicKey.size()];
			byte[] priKey=new byte[pucPrivateKey.size()];
			
			// The algorithm id 0x00080000 is passed literally, not through swAlgId2gmAlgId.
			int code = instanseSDF.SDF_GenerateKeyPair_ECDSA(
					pSessionHandle,
					0x00080000, 
					keySize, 
					curveType, 
					pubKey, 
					priKey);
			
			checkSuccess(code,"SDF_GenerateKeyPair_ECDSA");
			
			// The private key is decoded first, then the public key; both use fixed structure
			// sizes that do not depend on the GM/T 0018 flag.
			pucPrivateKey.decode(priKey);
			pucPublicKey.decode(pubKey);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		// The check reads the public key only, and when it matches, both halves receive
		// 0x00080001.
		if( pucPublicKey.getCurvetype() == 0x00000000 ) {
			pucPublicKey.setCurvetype(0x00080001);
			pucPrivateKey.setCurvetype(0x00080001);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucPublicKey:" + pucPublicKey);
			logger.fine("pucPrivateKey:" + pucPrivateKey);
		}
		logger.info("-> LIBCrypto.generateECDSAKeyPair() end.");
		return new ECDSArefKeyPair(pucPublicKey, pucPrivateKey);
	}
	
	@Override
	public ECDSArefKeyPair generateECDSAKeyPair(int keySize, int cureType, String hsmIP) throws CryptoException {
		return generateECDSAKeyPair(keySize, cureType);
	}
	
	/**
	 * Exports the ECDSA public key in slot keyIndex. As in generation, a decoded curve type of 0
	 * is reported as 0x00080001.
	 */
	@Override
	public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
		logger.info("-> LIBCrypto.getECDSAPublicKey()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keyIndex:" + keyIndex);
			logger.fine("keyType:" + keyType);
		}
		
		checkArgument(keyIndex,Integer.valueOf(1),(Integer)null,"Illegal key index( " + keyIndex + " )");
		checkArgument(keyType, new int[] {1,2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		
		Pointer pSessionHandle = openSession();
		ECDSArefPublicKey pucPublicKey;
		try {
			pucPublicKey = new ECDSArefPublicKey();
			
			byte[] pubKey=new byte[pucPublicKey.size()];
			
			int code = 0;
			
			// Kind 1 exports the signing key and kind 2 the encryption key.
			if( keyType == 1) {
				code = instanseSDF.SDF_ExportSignPublicKey_ECDSA(pSessionHandle, keyIndex, pubKey);
			} else {
				code = instanseSDF.SDF_ExportEncPublicKey_ECDSA(pSessionHandle, keyIndex, pubKey);
			}
			
			// Both branches report failure under the encryption export's name.
			checkSuccess(code,"SDF_ExportEncPublicKey_ECDSA");
			
			pucPublicKey.decode(pubKey);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		// Relabels the curve type the device returned as 0, matching what generateECDSAKeyPair
		// does.
		if( pucPublicKey.getCurvetype() == 0x00000000 ) {
			pucPublicKey.setCurvetype(0x00080001);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("publicKey:" + pucPublicKey);
		}
		logger.info("-> LIBCrypto.getECDSAPublicKey() end.");
		return pucPublicKey;
	}
	
	@Override
	public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException {
		return getECDSAPublicKey(keyIndex, keyType);
	}
	
	/**
	 * Encrypts with the ECDSA key in slot keyIndex and returns the decoded ECIES cipher structure.
	 */
	@Override
	public ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaEncrypt()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keyIndex:" + keyIndex);
			logger.fine("keyType:" + keyType);
			logger.fine("input :" + BytesUtil.bytes2hex(input));
		}
		
		checkArgument(keyIndex,Integer.valueOf(1),(Integer)null,"Illegal key index( " + keyIndex + " )");
		checkArgument(keyType, new int[] {1,2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(input,Integer.valueOf(1),(Integer)null,"Input data is null");
		
		ECIESrefCipher eciesrefCipher = new ECIESrefCipher();
		Pointer pSessionHandle = openSession();
		try {
			IntByReference uiCipherDataLength = new IntByReference(0);
			// The cipher buffer is the input length plus the ECIES structure size, minus one. For
			// example, 20 bytes of input with a structure size of S gives 19+S bytes.
			byte[] pucCipher = new byte[input.length + eciesrefCipher.size() - 1];
			int code = 0;
			// Kind 1 passes SGD_ECDSA_SIGN and kind 2 SGD_ECDSA_ENC as literal ids; unlike the SM2
			// paths, neither passes through swAlgId2gmAlgId.
			if( keyType == 1 ) {
				code = instanseSDF.SDF_InternalEncrypt_ECDSA(pSessionHandle, keyIndex, GBAlgorithmID_SGD.SGD_ECDSA_SIGN, input, input.length, pucCipher, uiCipherDataLength);
			} else {
				code = instanseSDF.SDF_InternalEncrypt_ECDSA(pSessionHandle, keyIndex, GBAlgorithmID_SGD.SGD_ECDSA_ENC, input, input.length, pucCipher, uiCipherDataLength);
			}
			
			checkSuccess(code, "SDF_InternalEncrypt_ECDSA");
			
			// The whole buffer is decoded; the cipher length reported in uiCipherDataLength is not
			// read.
			eciesrefCipher.decode(pucCipher);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsa encrypted data:" + eciesrefCipher);
		}
		logger.info("-> LIBCrypto.ecdsaEncrypt() end.");
		return eciesrefCipher;
	}
	
	@Override
	public ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
		return ecdsaEncrypt(keyIndex, keyType, input);
	}
	
	@Override
	public ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException {
		return ecdsaEncrypt(refPublicKey, input);
	}
	
	/**
	 * Encrypts with a caller-supplied ECDSA public key, encoded with encode(); no key slot is
	 * involved.
	 */
	@Override
	public ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaEncrypt()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("publicKey :" + refPublicKey);
			logger.fine("input :" + BytesUtil.bytes2hex(input));
		}
		
		checkArgument(refPublicKey==null, "ECDSA publicKey is null");
		checkArgument(input,Integer.valueOf(1),(Integer)null,"Input data is null");
		
		ECIESrefCipher eciesrefCipher = new ECIESrefCipher();
		Pointer pSessionHandle = openSession();
		try {
			IntByReference uiCipherDataLength = new IntByReference(0);
			// Uses the same buffer-size rule as the slot-based form: input length plus structure
			// size, minus one.
			byte[] pucCipher = new byte[input.length + eciesrefCipher.size() - 1];
			
			// Always passes SGD_ECDSA_SIGN as the algorithm id, together with the encoded public
			// key.
			int code = instanseSDF.SDF_ExternalEncrypt_ECDSA(pSessionHandle, GBAlgorithmID_SGD.SGD_ECDSA_SIGN, refPublicKey.encode(), input, input.length, pucCipher, uiCipherDataLength);
			
			checkSuccess(code, "SDF_ExternalEncrypt_ECDSA");
			
			eciesrefCipher.decode(pucCipher);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsa encrypted data:" + eciesrefCipher);
		}
		logger.info("-> LIBCrypto.ecdsaEncrypt() end.");
		return eciesrefCipher;
	}
	
	/**
	 * Decrypts an ECIES cipher with the ECDSA key in slot keyIndex. Kind 1 passes SGD_ECDSA_SIGN
	 * and kind 2 SGD_ECDSA_ENC.
	 */
	@Override
	public byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaDecrypt()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keyIndex:" + keyIndex);
			logger.fine("keyType:" + keyType);
			logger.fine("cipher:" + cipher);
		}
		
		checkArgument(keyIndex,Integer.valueOf(1),(Integer)null,"Illegal key index( " + keyIndex + " )");
		checkArgument(keyType, new int[] {1,2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(cipher==null, "Input cipher is null");
		
		Pointer pSessionHandle = openSession();
		byte[] data;
		try {
			IntByReference uiDataLength = new IntByReference(0);
			// The plaintext buffer is sized from the cipher's C length and returned whole. The
			// native call also receives the encoded cipher, with cipher.size() as its length.
			data = new byte[cipher.getCLength()];
			
			int code = 0;
			
			if( keyType == 1 ) {
				code = instanseSDF.SDF_InternalDecrypt_ECDSA(pSessionHandle, keyIndex, GBAlgorithmID_SGD.SGD_ECDSA_SIGN, cipher.encode(), cipher.size(), data, uiDataLength);
			} else {
				code = instanseSDF.SDF_InternalDecrypt_ECDSA(pSessionHandle, keyIndex, GBAlgorithmID_SGD.SGD_ECDSA_ENC, cipher.encode(), cipher.size(), data, uiDataLength);
			}
			
			checkSuccess(code, "SDF_InternalDecrypt_ECDSA");
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsa decrypt data:" + BytesUtil.bytes2hex(data));
		}
		logger.info("-> LIBCrypto.ecdsaDecrypt() end.");
		return data;
	}
	
	@Override
	public byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher, String hsmIP) throws CryptoException {
		return ecdsaDecrypt(keyIndex, keyType, cipher);
	}
	
	@Override
	public byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher, String hsmIP) throws CryptoException {
		return ecdsaDecrypt(refPrivateKey, cipher);
	}
	
	/**
	 * Decrypts with a caller-supplied ECDSA private key, serialised with encode(); slots are not
	 * used.
	 */
	@Override
	public byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaDecrypt()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("refPrivateKey:" + refPrivateKey);
			logger.fine("cipher:" + cipher);
		}
		
		checkArgument( refPrivateKey==null,"The ECDSArefPrivateKey data is null.");
		checkArgument( cipher==null, "Input cipher is null");
		
		Pointer pSessionHandle = openSession();
		byte[] data;
		try {
			// The output is sized from the cipher's C length, exactly as in the slot-based
			// decrypt, and is not trimmed.
			data = new byte[cipher.getCLength()];
			IntByReference uiDataLength = new IntByReference(0);
			
			// Uses SGD_ECDSA_SIGN as the algorithm id, as the external encrypt does.
			int code = instanseSDF.SDF_ExternalDecrypt_ECDSA(pSessionHandle, GBAlgorithmID_SGD.SGD_ECDSA_SIGN, refPrivateKey.encode(), cipher.encode(), cipher.size(), data, uiDataLength);
			
			checkSuccess(code,"SDF_ExternalDecrypt_ECDSA");
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsa decrypt data:" + BytesUtil.bytes2hex(data));
		}
		logger.info("-> LIBCrypto.ecdsaDecrypt() end.");
		return data;
	}
	
	/**
	 * Signs input with the ECDSA key in slot keyIndex and returns the decoded signature. Kind 1
	 * uses SGD_ECDSA_SIGN and kind 2 SGD_ECDSA_ENC.
	 */
	@Override
	public ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaSign()...");
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keyIndex:" + keyIndex);
			logger.fine("keyType:" + keyType);
			logger.fine("input:" + BytesUtil.bytes2hex(input));
		}
		
		checkArgument(keyIndex,Integer.valueOf(1),(Integer)null,"Illegal key index( " + keyIndex + " )");
		checkArgument(keyType, new int[] {1,2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(input==null || input.length<1, "Input data is null");
		
		Pointer pSessionHandle = openSession();
		ECDSArefSignature refSignature;
		try {
			refSignature = new ECDSArefSignature();
			IntByReference uiSignatureDataLength = new IntByReference(0);
			// The device writes into a fixed 160-byte buffer.
			byte[] signOut=new byte[160];
			
			int code = 0;
			
			if( keyType == 1 ) {
				code = instanseSDF.SDF_InternalSign_ECDSA(pSessionHandle, keyIndex, GBAlgorithmID_SGD.SGD_ECDSA_SIGN, input, input.length, signOut, uiSignatureDataLength);
			} else {
				code = instanseSDF.SDF_InternalSign_ECDSA(pSessionHandle, keyIndex, GBAlgorithmID_SGD.SGD_ECDSA_ENC, input, input.length, signOut, uiSignatureDataLength);
			}
			
			checkSuccess(code, "SDF_InternalSign_ECDSA");
			
			// Only as many bytes as the device reports are copied and decoded; a reported length
			// of 72 yields a 72-byte array.
			int signLen = uiSignatureDataLength.getValue();
			byte[] signResult = new byte[signLen];
			System.arraycopy(signOut, 0, signResult, 0, signLen);
			
			refSignature.decode(signResult);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsaRefSignature:" + refSignature);
		}
		logger.info("-> LIBCrypto.ecdsaSign() end.");
		return refSignature;
	}
	
	@Override
	public ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
		return ecdsaSign(keyIndex, keyType, input);
	}
	
	@Override
	public ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException {
		return ecdsaSign(refPrivateKey, input);
	}
	
	/**
	 * Signs with a caller-supplied ECDSA private key, using the same 160-byte buffer and
	 * reported-length copy as the slot form.
	 */
	@Override
	public ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaSign()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("refPrivateKey:" + refPrivateKey);
			logger.fine("input:" + BytesUtil.bytes2hex(input));
		}
		
		checkArgument( refPrivateKey==null,"The ECDSArefPrivateKey data is null.");
		checkArgument( input==null||input.length<1, "Input data is null");
		
		Pointer pSessionHandle = openSession();
		ECDSArefSignature refSignature;
		try {
			refSignature = new ECDSArefSignature();
			IntByReference uiSignatureDataLength = new IntByReference(0);
			
			// Curve type 0x00080001 is sent as 0, as in key generation. setCurvetype changes the
			// caller's key object itself, and the change remains after the method returns.
			if( refPrivateKey.getCurvetype() == 0x00080001 ) {
				refPrivateKey.setCurvetype(0x00000000);
			}
			
			byte[] signOut=new byte[160];
			
			// The key is encoded after the curve type has been replaced, so the device sees 0.
			int code = instanseSDF.SDF_ExternalSign_ECDSA(pSessionHandle, GBAlgorithmID_SGD.SGD_ECDSA_SIGN, refPrivateKey.encode(), input, input.length, signOut, uiSignatureDataLength);
			
			checkSuccess(code, "SDF_ExternalSign_ECDSA");
			
			int signLen = uiSignatureDataLength.getValue();
			byte[] signResult = new byte[signLen];
			System.arraycopy(signOut, 0, signResult, 0, signLen);
			
			refSignature.decode(signResult);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsaRefSignature:" + refSignature);
		}
		logger.info("-> LIBCrypto.sm2Sign() end.");
		return refSignature;
	}
	
	/**
	 * Verifies against the ECDSA key in slot keyIndex. The encoded signature is passed with
	 * refSig.size() as its length.
	 */
	@Override
	public boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaVerify()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keyIndex:" + keyIndex);
			logger.fine("dataInput:" + BytesUtil.bytes2hex(dataInput));
			logger.fine("refSig:" + refSig);
		}
		
		checkArgument(keyIndex,Integer.valueOf(1),(Integer)null,"Illegal key index( " + keyIndex + " )");
		checkArgument(keyType, new int[] {1,2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(dataInput==null || dataInput.length<1, "Input data is null");
		checkArgument( refSig==null,"The ECDSArefSignature data is null.");
		
		int code = -1;
		Pointer pSessionHandle = openSession();
		try {
			
			if( keyType == 1 ) {
				code = instanseSDF.SDF_InternalVerify_ECDSA(pSessionHandle, keyIndex, GBAlgorithmID_SGD.SGD_ECDSA_SIGN, dataInput, dataInput.length, refSig.encode(), refSig.size());
			} else {
				code = instanseSDF.SDF_InternalVerify_ECDSA(pSessionHandle, keyIndex, GBAlgorithmID_SGD.SGD_ECDSA_ENC, dataInput, dataInput.length, refSig.encode(), refSig.size());
			}
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if( logger.isLoggable(Level.FINE)) {
			logger.info(GBErrorCode_SDR.toErrorInfo(code));
		}
		logger.info("-> LIBCrypto.ecdsaVerify() end.");
		// True only for a zero return code; every other code gives false without an exception.
		return code==0;
	}


	
	@Override
	public boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig, String hsmIP) throws CryptoException {
		return this.ecdsaVerify(keyIndex, keyType, dataInput, refSig);
	}
	
	@Override
    public boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput, ECDSArefSignature refSig, String hsmIP) throws CryptoException {
        return this.ecdsaVerify(refPublicKey, dataInput, refSig);
    }

	/**
	 * Verifies with a caller-supplied ECDSA public key. No slot is read, and the algorithm id is
	 * always SGD_ECDSA_SIGN.
	 */
	@Override
	public boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput, ECDSArefSignature refSig) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaVerify()..." );
		if(logger.isLoggable(Level.FINE)) {
		    logger.fine("refPublicKey:"+refPublicKey);
	        logger.fine("dataInput:"+BytesUtil.bytes2hex(dataInput));
	        logger.fine("refSig:"+refSig);
        }
		
		// check argument
        checkArgument(null==refPublicKey  , "The ECDSArefPublicKey data is null.");
        checkArgument(null==dataInput || dataInput.length<1 , "Input data is null");
        checkArgument(null==refSig        , "The ECDSArefSignature data is null.");
        
        int code = -1;
        Pointer pSessionHandle = this.openSession();
        try {
	        	// curve type 524289 is passed to the device as 0
	        	if (refPublicKey.getCurvetype() == GBAlgorithmID_SGD.SGD_ECDSA_P) {
	        		// setCurvetype changes the caller's public key object, so it still holds 0
	        		// after this method returns.
	        		refPublicKey.setCurvetype(0);
	        	} 
	        	// The key is encoded after the relabelling, so the device receives curve type 0.
	        	code = this.instanseSDF.SDF_ExternalVerify_ECDSA(pSessionHandle,
	        			GBAlgorithmID_SGD.SGD_ECDSA_SIGN, refPublicKey.encode(), dataInput, dataInput.length, refSig.encode(), refSig.size());
        }finally {
            this.closeSession(pSessionHandle);
        }
        if(logger.isLoggable(Level.FINE)) {
            logger.info(GBErrorCode_SDR.toErrorInfo(code));
        }
        logger.info("-> LIBCrypto.ecdsaVerify() end." );
        return 0==code;
	}
	
	/**
	 * DSA key generation, key export, signing and verification are not provided. Every DSA method
	 * from here on throws CryptoException, either directly or through its hsmIP overload.
	 */
	@Override
	public DSArefKeyPair generateDSAKeyPair(int keysize) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public DSArefKeyPair generateDSAKeyPair(int keySize, String hsmIP) throws CryptoException {
		return this.generateDSAKeyPair(keySize);
	}
	
	@Override
	public IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException {
		return this.getDSAPublicKey(keyIndex, keyType);
	}
	
	@Override
	public DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
		return this.dsaSign(keyIndex, keyType, input);
	}
	
	@Override
    public DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
    }
	
	@Override
	public DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException {
		return this.dsaSign(refPrivateKey, input);
	}
	
	@Override
	public boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig, String hsmIP) throws CryptoException {
		return this.dsaVerify(keyIndex, keyType, dataInput, refSig);
	}
	
    @Override
    public boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }
	
	@Override
	public boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig, String hsmIP) throws CryptoException {
		return this.dsaVerify(refPublicKey, dataInput, refSig);
	}
	
	/**
	 * Generating a symmetric key into a slot is not provided; the hsmIP overload forwards here.
	 */
	@Override
	public void generateKey(int keyIndex, int keysize) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void generateKey(int keyIndex, int keySize, String hsmIP) throws CryptoException {
		this.generateKey(keyIndex, keySize);
	}
	
	/**
	 * Encrypts with a caller-supplied symmetric key, which is imported into the session as a
	 * temporary handle, used once, and destroyed. The algorithm id goes through swAlgId2gmAlgId.
	 * The IV and input must satisfy SymmetryUtil for the untranslated id before any session is
	 * opened.
	 */
	@Override
	public byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.encrypt()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("key length:"+(null==key ? 0 : key.length));
			logger.fine("iv:"+BytesUtil.bytes2hex(iv));
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(null==key||0==key.length, "The Key data is null.");
		checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal GBAlgorithmID_SGD:"+Integer.toHexString(algId));
		checkArgument(!SymmetryUtil.isRightIV(algId, iv), "IV data length error.");
		checkArgument(!SymmetryUtil.isRightInput(algId, input), "Input data length error.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
			IntByReference puiOutputLength = new IntByReference(0);
			// If the import fails, checkSuccess throws before any key handle exists, and only the
			// session needs closing.
			int code = instanseSDF.SDF_ImportKey(pSessionHandle, key, key.length, phKeyHandle);
			this.checkSuccess(code, "SDF_ImportKey");
			// The output has the same length as the input; the length reported in puiOutputLength
			// is not used.
			pucDataOutput = new byte[input.length];
			code = instanseSDF.SDF_Encrypt(pSessionHandle, phKeyHandle.getValue(), this.swAlgId2gmAlgId(algId), iv, input, input.length, pucDataOutput, puiOutputLength);
			// The key handle is destroyed before the encrypt result is checked, so a failed
			// encryption still releases it. The destroy call's own return code is ignored.
			instanseSDF.SDF_DestroyKey(pSessionHandle, phKeyHandle.getValue());
			this.checkSuccess(code, "SDF_Encrypt");
		}finally {
			this.closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.encrypt() end." );
		
		return pucDataOutput;
	}
	
	@Override
	public byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] input, String hsmIP) throws CryptoException {
		return this.encrypt(algId, key, iv, input);
	}
	
	/**
	 * Decryption counterpart of the key-based encrypt, following the same import, use, destroy
	 * order and the same output sized to the input.
	 */
	@Override
	public byte[] decrypt(int algId, byte[] key,byte[] iv, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.decrypt()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("key length:"+(null==key ? 0 : key.length));
			logger.fine("iv:"+BytesUtil.bytes2hex(iv));
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(null==key||0==key.length, "The Key data is null.");
		checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal GBAlgorithmID_SGD:"+Integer.toHexString(algId));
		checkArgument(!SymmetryUtil.isRightIV(algId, iv), "IV data length error.");
		checkArgument(!SymmetryUtil.isRightInput(algId, input), "Input data length error.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
			IntByReference puiOutputLength = new IntByReference(0);
			int code = instanseSDF.SDF_ImportKey(pSessionHandle, key, key.length, phKeyHandle);
			this.checkSuccess(code, "SDF_ImportKey");
			pucDataOutput = new byte[input.length];
			// As in encryption, SDF_DestroyKey runs before the result is checked, so the imported
			// key is released on both success and failure.
			code = instanseSDF.SDF_Decrypt(pSessionHandle, phKeyHandle.getValue(), this.swAlgId2gmAlgId(algId), iv, input, input.length, pucDataOutput, puiOutputLength);
			instanseSDF.SDF_DestroyKey(pSessionHandle, phKeyHandle.getValue());
			this.checkSuccess(code, "SDF_Decrypt");
		}finally {
			this.closeSession(pSessionHandle);
		}

		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.decrypt() end." );
		
		return pucDataOutput;
	}
	
	@Override
	public byte[] decrypt(int algId, byte[] key, byte[] iv, byte[] input, String hsmIP) throws CryptoException {
		return this.decrypt(algId, key, iv, input);
	}
	
	/**
	 * Encrypts with the symmetric key stored in slot keyIndex. A handle for that slot is obtained,
	 * used once, and destroyed; the output has the input's length.
	 */
	@Override
	public byte[] encrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.encrypt()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("iv:"+BytesUtil.bytes2hex(iv));
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(keyIndex, 1, (Integer) null, "Illegal key index( "+keyIndex+" )");
		checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal GBAlgorithmID_SGD:"+Integer.toHexString(algId));
		checkArgument(!SymmetryUtil.isRightIV(algId, iv), "IV data length error.");
		checkArgument(!SymmetryUtil.isRightInput(algId, input), "Input data length error.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
			IntByReference puiOutputLength = new IntByReference(0);
			int code = 0;
			// The QUATETIX.SYMM.EX system property is read on every call. When its value is true,
			// in any letter case, the _Ex handle call is used with an extra argument of 0;
			// otherwise the plain call is used. Both report failure as SDF_GetSymmKeyHandle.
			if ("true".equalsIgnoreCase(System.getProperty("QUATETIX.SYMM.EX", null))) {
				code = instanseSDF.SDF_GetSymmKeyHandle_Ex(pSessionHandle, keyIndex, 0, phKeyHandle);
			} else {
				code = instanseSDF.SDF_GetSymmKeyHandle(pSessionHandle, keyIndex, phKeyHandle);
			}
			
			this.checkSuccess(code, "SDF_GetSymmKeyHandle");
			pucDataOutput = new byte[input.length];
			code = instanseSDF.SDF_Encrypt(pSessionHandle, phKeyHandle.getValue(), this.swAlgId2gmAlgId(algId), iv, input, input.length, pucDataOutput, puiOutputLength);
			// The slot's handle is destroyed right after use, before the encrypt result is
			// checked.
			instanseSDF.SDF_DestroyKey(pSessionHandle, phKeyHandle.getValue());
			this.checkSuccess(code, "SDF_Encrypt");
		}finally {
			this.closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.encrypt() end." );
		
		return pucDataOutput;
	}
	
	@Override
	public byte[] encrypt(int algoType, int keyIndex, byte[] iv, byte[] input, String hsmIP) throws CryptoException {
		return this.encrypt(algoType, keyIndex, iv, input);
	}
	
	/**
	 * Decryption counterpart of the slot-based encrypt, with the same system property choosing
	 * between the two handle calls.
	 */
	@Override
	public byte[] decrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.decrypt()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("iv:"+BytesUtil.bytes2hex(iv));
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(keyIndex, 1, (Integer) null, "Illegal key index( "+keyIndex+" )");
		checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal GBAlgorithmID_SGD:"+Integer.toHexString(algId));
		checkArgument(!SymmetryUtil.isRightIV(algId, iv), "IV data length error.");
		checkArgument(!SymmetryUtil.isRightInput(algId, input), "Input data length error.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
			IntByReference puiOutputLength = new IntByReference(0);
			int code = 0;
			if ("true".equalsIgnoreCase(System.getProperty("QUATETIX.SYMM.EX", null))) {
				code = instanseSDF.SDF_GetSymmKeyHandle_Ex(pSessionHandle, keyIndex, 0, phKeyHandle);
			} else {
				code = instanseSDF.SDF_GetSymmKeyHandle(pSessionHandle, keyIndex, phKeyHandle);
			}
			this.checkSuccess(code, "SDF_GetSymmKeyHandle");
			pucDataOutput = new byte[input.length];
			code = instanseSDF.SDF_Decrypt(pSessionHandle, phKeyHandle.getValue(), this.swAlgId2gmAlgId(algId), iv, input, input.length, pucDataOutput, puiOutputLength);
			instanseSDF.SDF_DestroyKey(pSessionHandle, phKeyHandle.getValue());
			this.checkSuccess(code, "SDF_Decrypt");
		}finally {
			this.closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.decrypt() end." );
		
		return pucDataOutput;
	}
	
	@Override
	public byte[] decrypt(int algoType, int keyIndex, byte[] iv, byte[] input, String hsmIP) throws CryptoException {
		return this.decrypt(algoType, keyIndex, iv, input);
	}
	
	/**
	 * Encryption and decryption with additional data are not provided in any form; the key, slot
	 * and hsmIP variants all end in a throw.
	 */
	@Override
	public byte[] encrypt_add(int algId, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException {
		return this.encrypt_add(algoType, key, iv, input, addInput);
	}
	
	@Override
	public byte[] decrypt_add(int algId, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException {
		return this.decrypt_add(algoType, key, iv, input, addInput);
	}
	
	@Override
	public byte[] encrypt_add(int algId, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException {
		return this.encrypt_add(algoType, keyIndex, iv, input, addInput);
	}
	
	@Override
	public byte[] decrypt_add(int algId, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException {
		return this.decrypt_add(algoType, keyIndex, iv, input, addInput);
	}
	
	/**
	 * Importing a key-encryption key is not provided.
	 */
	@Override
	public void inputKEK(int keyIndex, byte[] key) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void inputKEK(int keyIndex, byte[] key, String hsmIP) throws CryptoException {
		this.inputKEK(keyIndex, key);
	}
	
	/**
	 * Enveloped ECC pair import is not provided; neither this method nor importEncKeyPair_ECC
	 * calls the device.
	 */
	@Override
	public void importKeyPair_ECC(int keyIndex, int keyType, int keyPriKeyIndex, byte[] eccPairEnvelopedKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void importEncKeyPair_ECC(int keyIndex, byte[] eccPairEnvelopedKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	/**
	 * Key check values are not provided.
	 */
	@Override
	public byte[] genKCV(int keyIndex) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	/**
	 * Computes an HMAC with the key in slot keyIndex. Card devices and other devices take
	 * different native paths, and the result is trimmed to the length the device reports.
	 */
	@Override
	public byte[] generateHMAC(int algId, int keyIndex, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.generateHMAC()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(!HashUtil.isRightHmacAlg(algId), "Illegal hash alg: %08x", algId);
		// The algorithm is checked by HashUtil first, then the index, then the input, which must
		// be non-empty.
		checkArgument(keyIndex, 1, (Integer) null, "KeyIndex should be more than 0");
		checkArgument(null==input||0==input.length, "Input operation data is null.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			// A 128-byte scratch buffer, trimmed after the call to the length the device reports.
			pucDataOutput = new byte[128];
    		IntByReference puiOutputLength = new IntByReference(0);
			// Card devices stream the HMAC through three calls on this session; other devices
			// compute it in one call with a key handle.
			if(isCard){
				// the card only supports SM3 HMAC (algorithm id 1)
				if(algId==1) {
					// On cards the key is referenced by index in SDF_HMAC_Init, with an empty byte
					// array and length 0 as the remaining arguments. The whole input is then fed
					// in one Update before Final.
					int code = instanseSDF.SDF_HMAC_Init(pSessionHandle, algId, keyIndex, new byte[0], 0);
					this.checkSuccess(code, "SDF_HMAC_Init");
					code = instanseSDF.SDF_HMAC_Update(pSessionHandle, input, input.length);
					this.checkSuccess(code, "SDF_HMAC_Update");
					code = instanseSDF.SDF_HMAC_Final(pSessionHandle, pucDataOutput, puiOutputLength);
					this.checkSuccess(code, "SDF_HMAC_Final");
				}
				else throw new CryptoException("Only support SM3Hmac in card");
			}else{    	    		
    	    		// Other devices first get a handle for the symmetric key in the slot and then
    	    		// compute the HMAC with it in a single call.
    	    		PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
		        int code = instanseSDF.SDF_GetSymmKeyHandle(pSessionHandle, keyIndex, phKeyHandle);
		        this.checkSuccess(code, "SDF_GetSymmKeyHandle");
        			code = instanseSDF.SDF_HMAC(pSessionHandle, phKeyHandle.getValue(), algId, input, input.length, pucDataOutput, puiOutputLength);
        			this.checkSuccess(code, "SDF_HMAC");
        	}
			// For example, an HMAC reported as 32 bytes returns the first 32 bytes of the buffer.
			pucDataOutput = Arrays.copyOfRange(pucDataOutput, 0, puiOutputLength.getValue());
		}finally {
			this.closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.generateHMAC() end." );
		
		return pucDataOutput;
	}
	
	/**
	 * Computes an HMAC with caller-supplied key bytes, again trimmed from a 128-byte buffer to the
	 * reported length.
	 */
	@Override
	public byte[] generateHMAC(int algId, byte[] key, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.generateHMAC()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("key length:"+(null==key ? 0 : key.length));
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(!HashUtil.isRightHmacAlg(algId), "Illegal hash alg: %08x", algId);
		checkArgument(key, 1, (Integer) null, "Key is null");
		checkArgument(null==input||0==input.length, "Input operation data is null.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			// The same 128-byte scratch buffer and reported-length trim are used on both device
			// kinds.
			pucDataOutput = new byte[128];
    		IntByReference puiOutputLength = new IntByReference(0);
			if(isCard){
				// Cards take the raw key bytes directly in SDF_CalculateHMAC, with no algorithm
				// restriction beyond the HashUtil check above.
				int code = instanseSDF.SDF_CalculateHMAC(pSessionHandle, algId, key, key.length, input, input.length, pucDataOutput, puiOutputLength);
				this.checkSuccess(code, "SDF_CalculateHMAC");
			}else{
	    	    // Other devices import the raw key to get a session handle and then call SDF_HMAC
	    	    // with that handle.
	    	    PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
			    int code = instanseSDF.SDF_ImportKey(pSessionHandle, key, key.length, phKeyHandle);
			    this.checkSuccess(code, "SDF_ImportKey");
    			code = instanseSDF.SDF_HMAC(pSessionHandle, phKeyHandle.getValue(), algId, input, input.length, pucDataOutput, puiOutputLength);
    			this.checkSuccess(code, "SDF_HMAC");
	        }
			pucDataOutput = Arrays.copyOfRange(pucDataOutput, 0, puiOutputLength.getValue());
		}finally {
			this.closeSession(pSessionHandle);
		}

		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.generateHMAC() end." );
		
		return pucDataOutput;
	}

	/**
	 * CMAC, PBKDF2 derivation, ECDH agreement, device file storage and every label-addressed key
	 * method below are not provided; each throws CryptoException without opening a session.
	 */
	@Override
	public byte[] generateCMAC(int algId, int keyIndex, byte[] input) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}



	@Override
	public byte[] generateCMAC(int algId, byte[] key, byte[] input)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	/**
	 * PBKDF2 derivation is not provided in either the plain or the slot form.
	 */
	@Override
	public byte[] genPBKDF2Key(int hashAlg, int iteraCount, int outLength, char[] pwd, byte[] salt) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] genPBKDF2KeyExt(int hashAlg, int iteraCount, int outLength, char[] pwd, byte[] salt, int keyIndex) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	/**
	 * ECDH agreement by slot and by raw key bytes is not provided.
	 */
	@Override
	public byte[] ecdhAgreement(int ecdsIndex,int keyType, byte[] pubKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] ecdhAgreement(byte[] priKey, byte[] pubKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	/**
	 * The device file operations (create, read, write, delete) all throw.
	 */
	@Override
	public int hsmCreateFile(String fileName,int maxLength) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] hsmReadFile(String fileName, int startPosition,
                              int readLength) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public int hsmWriteFile(String fileName, int startPosition, byte[] data)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public int hsmDeleteFile(String fileName) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	/**
	 * Label-addressed RSA keys are not provided; lookup, generation, operations, import and delete
	 * all throw.
	 */
	@Override
	public IRSArefPublicKey getRSAPublicKey(String keyLabel)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public void generateRSAKeyPair(String keyLabel, int keysize)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] rsaPublicKeyOperation(String keyLabel, byte[] input)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] rsaPrivateKeyOperation(String keyLabel, byte[] input)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public void rsaImportKeyPair(String keyLabel,IRSArefPublicKey refPublicKey,IRSArefPrivateKey refPrivateKey) throws CryptoException{
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public void rsaDeleteKeyPair(String keyLabel) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public void generateKey(String keyLabel, int keysize)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] encrypt(int algId, String keyLabel, byte[] iv, byte[] input)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] decrypt(int algId, String keyLabel, byte[] iv,
						  byte[] input) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] encrypt_add(int algId, String keyLabel, byte[] iv,
							  byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] decrypt_add(int algId, String keyLabel, byte[] iv,
							  byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] genPBKDF2KeyExt(int hashAlg, int iteraCount, int outLength, char[] pwd, byte[] salt, String keyLabel) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	/**************************************************************************************************/
	@Override
	public List<byte[]> SDF_GenerateEncKeyPairWithKEK(int alg, int bits, int kekIndex, int kekAlg) throws CryptoException{
		// The KEK-wrapped key operations and key derivation helpers in this block are not
		// provided; each throws.
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_SignWithEncPrivateKey(int signAlg, int hashAlg, int kekAlg, int kekIndex, byte[] encPrivateKey,
			byte[] data) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_GeneratSymEncKey(int alg, int kekIndex, int keyBits) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] SDF_SymEncryptWithEncKey(int alg, byte[] encKey,int paddingType,byte[] iv,int kekAlg, int kekIndex,byte[] data) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] SDF_SymDecryptWithEncKey(int alg, byte[] encKey,int paddingType,byte[] iv,int kekAlg, int kekIndex,byte[] data) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
    }
	@Override
	public byte[] SDF_HMACWithKEK(int alg, int kekIndex,byte[] data) throws CryptoException{
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] SDF_DecryptWithEncPrivateKey(int kekAlg, int kekIndex, byte[] encPrivateKey,byte[] data,int decDataAlg) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_SymEncryptWithKek(int kekAlg, int kekIndex,byte[] data,int paddingType,byte[] iv) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_SymDecryptWithKek(int kekAlg, int kekIndex,byte[] data,int paddingType,byte[] iv) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	/**
	 * Derivation of public and private key components is not provided.
	 */
	@Override
	public byte[] SDF_DerivativePubSign(byte[] A,byte[] kS, int i, int j)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_DerivativePubEnc(byte[] A,byte[] kS, int i, int j)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_DerivativePriSign(byte[] A,byte[] kS, int i, int j)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_DerivativePriEnc(byte[] p,byte[] kE, int i, int j)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[]  SDF_MakeFullPubKey(byte[] Bij,byte[] C)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_MakeFullPriKey(byte[] bij,byte[] c)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	/**************************************************************************************************/


	@Override
	public void deleteKey(String keyLabel) throws CryptoException {
		// Label-based key deletion and import are not provided.
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public void importKey(String keyLabel, byte[] key) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	/**
	 * Runs a single initialisation call on a fresh session and throws on a nonzero result. No
	 * state is kept in this object.
	 */
	@Override
	public void SDF_InitECC_Secp256k1() throws CryptoException {
		logger.info("-> LIBCrypto.SDF_InitECC_Secp256k1()...");
		Pointer pSessionHandle = openSession();
		try{
			// The session is closed in finally whether or not the call succeeds.
			int code = instanseSDF.SDF_InitECC_Secp256k1(pSessionHandle);
			checkSuccess(code,"SDF_InitECC_Secp256k1");
		}finally{
			closeSession(pSessionHandle);
		}
		logger.info("-> LIBCrypto.SDF_InitECC_Secp256k1() end.");
	}

	/**
	 * Generates an ECC pair into slot keyIndex from the caller's curve parameters. The parameters
	 * are encoded into a buffer for the native call, and after success that same buffer is decoded
	 * back into pECCParam, so the caller's object reflects what the device left in it.
	 */
	@Override
	public void SWCSM_GenerateECCKeyPair_ECDSA(int keyIndex,ECCrefCurveParam pECCParam) throws CryptoException {
		logger.info("-> LIBCrypto.SWCSM_GenerateECCKeyPair_ECDSA()...");
		if(logger.isLoggable(Level.INFO)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("ECCrefCurveParam:"+pECCParam);
		}

		// The curve parameters are checked before the index, and both checks run before a session
		// is opened.
		checkArgument(pECCParam == null, "Illegal pECCParam(null).");
		checkArgument(keyIndex, Integer.valueOf(1),null, "Illegal key index( " + keyIndex + " )", new Object[0]);

		Pointer pSessionHandle = openSession();
		try {
			// This array is the one JNA passes to the native call; its contents after the call are
			// what the decode uses.
			byte[] eccParam= pECCParam.encode();

			// Failure throws before the decode, so pECCParam is only updated after a successful
			// call.
			int code = instanseSDF.SWCSM_GenerateECCKeyPair_ECDSA(pSessionHandle,keyIndex,eccParam);
			checkSuccess(code, "SWCSM_GenerateECCKeyPair_ECDSA");
			//利用后台生成结果同步参数到前台
			pECCParam.decode(eccParam);

		} finally {
			closeSession(pSessionHandle);
		}
		logger.info("-> LIBCrypto.SWCSM_GenerateECCKeyPair_ECDSA() end.");
	}

	/**
	 * Generates an ECC pair for the caller's curve parameters and returns both halves; uiAlgID is
	 * passed to the device untranslated. Unlike SWCSM_GenerateECCKeyPair_ECDSA, pECCParam is only
	 * encoded here and is not updated.
	 */
	@Override
	public ECCrefKeyPair SDF_GenerateKeyPair_ECDSA(int uiAlgID, int uiKeyBits, ECCrefCurveParam pECCParam)
			throws CryptoException {
		logger.info("-> LIBCrypto.SDF_GenerateKeyPair_ECDSA()...");
		if(logger.isLoggable(Level.INFO)){
			logger.fine("uiAlgID:"+uiAlgID);
			logger.fine("uiKeyBits:"+uiKeyBits);
			logger.fine("ECCrefCurveParam:"+pECCParam);
		}
		// Only algorithm ids 0x00020100 and 0x00020400 are accepted.
		checkArgument(uiAlgID != GBAlgorithmID_SGD.SGD_SM2_SIGN &&
				uiAlgID != GBAlgorithmID_SGD.SGD_SM2_ENC,
				"Illegal uiAlgID parameter(" + uiAlgID + ")");
		checkArgument(uiKeyBits, Integer.valueOf(1),null, "Illegal uiKeyBits.",
				new Object[0]);
		checkArgument(pECCParam == null, "Illegal pECCParam(null).");
		// Open device session.
		Pointer pSessionHandle = openSession();
		ECCrefPublicKey pucPublicKey;
		ECCrefPrivateKey pucPrivateKey;
		try {
			pucPublicKey=new ECCrefPublicKey();
			pucPrivateKey=new ECCrefPrivateKey();

			byte[] priKey=new byte[pucPrivateKey.size()];
			byte[] pubKey=new byte[pucPublicKey.size()];

			// The parameters go in as a temporary encoding, so changes the device makes to them
			// are not copied back.
			int code =instanseSDF.SDF_GenerateKeyPair_ECDSA(pSessionHandle, uiAlgID, uiKeyBits,pECCParam.encode(),pubKey,priKey);
			checkSuccess(code, "SDF_GenerateKeyPair_ECDSA");
			//利用后台生成结果同步参数到前台
			pucPrivateKey.decode(priKey);
			pucPublicKey.decode(pubKey);

		} finally {
			// Close device session.
			closeSession(pSessionHandle);
		}
		if(logger.isLoggable(Level.INFO)){
			logger.fine("pucPublicKey:"+pucPublicKey);
		}
		logger.info("-> LIBCrypto.SDF_GenerateKeyPair_ECDSA() end.");
		return new ECCrefKeyPair(pucPublicKey, pucPrivateKey);
	}

	/**
	 * Signs uiDataLength bytes of pucData with the caller's encoded private key. uiDataLength is
	 * passed to the device as given and is only checked to be positive.
	 */
	@Override
	public ECCSignature SDF_ExternalSign_ECDSA(int uiAlgID, ECCrefPrivateKey pucPrivateKey, byte[] pucData,
			int uiDataLength) throws CryptoException {
		logger.info("-> LIBCrypto.SDF_ExternalSign_ECDSA()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("uiAlgID:"+uiAlgID);
			logger.fine("pucData:"+BytesUtil.bytes2hex(pucData));
			logger.fine("uiDataLength:"+uiDataLength);
		}
		checkArgument(uiAlgID != GBAlgorithmID_SGD.SGD_SM2_SIGN &&
				uiAlgID != GBAlgorithmID_SGD.SGD_SM2_ENC,
				"Illegal uiAlgID parameter(" + uiAlgID + ")");
		checkArgument(pucPrivateKey == null, "Illegal pucPrivateKey(null).");
		checkArgument((pucData == null || pucData.length == 0), "Illegal pucData(null).");
		checkArgument(uiDataLength <= 0, "Illegal uiDataLength(<0).");
		// Open device session.
		Pointer pSessionHandle = openSession();
		ECCSignature refSignature;
		try {
			refSignature=new ECCSignature();
			// The signature buffer is sized by ECCSignature.size() and decoded whole after the
			// call.
			byte[] signVal=new byte[refSignature.size()];

			// uiAlgID is passed untranslated, and must be one of the two SM2 ids accepted above.
			int code =instanseSDF.SDF_ExternalSign_ECDSA(pSessionHandle, uiAlgID, pucPrivateKey.encode(), pucData,uiDataLength, signVal);
			checkSuccess(code, "SDF_ExternalSign_ECDSA");
			//利用后台生成结果同步参数到前台
			refSignature.decode(signVal);
		} finally {
			// Close device session.
			closeSession(pSessionHandle);
		}
		if(logger.isLoggable(Level.FINE)){
			logger.fine("eccRefSignature:"+refSignature);
		}
		logger.info("-> LIBCrypto.SDF_ExternalSign_ECDSA() end.");
		return refSignature;
	}

	/**
	 * Verifies with a caller-supplied ECC public key. uiInputLength is passed as given and is not
	 * validated; only the data array is checked to be non-empty.
	 */
	@Override
	public boolean SDF_ExternalVerify_ECDSA(int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucDataInput,
			int uiInputLength, ECCSignature pucSignature) throws CryptoException {
		logger.info("-> LIBCrypto.SDF_ExternalVerify_ECDSA()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucPublicKey:"+pucPublicKey);
			logger.fine("pucDataInput:"+BytesUtil.bytes2hex(pucDataInput));
			logger.fine("pucSignature:"+pucSignature);
		}

		checkArgument(uiAlgID != GBAlgorithmID_SGD.SGD_SM2_SIGN &&
				uiAlgID != GBAlgorithmID_SGD.SGD_SM2_ENC,
				"Illegal uiAlgID parameter(" + uiAlgID + ")");
		checkArgument(pucPublicKey == null, "The ECCrefPublicKey data is null.");
		checkArgument((pucDataInput == null || pucDataInput.length < 1), "The pucDataInput data is null.");
		checkArgument(pucSignature == null, "The pucSignature data is null.");

		int code = -1;
		// Open device session.
		Pointer pSessionHandle = openSession();
		try {
			// The native result is stored without checkSuccess, so a nonzero code becomes false
			// instead of an exception.
			code=instanseSDF.SDF_ExternalVerify_ECDSA(pSessionHandle, uiAlgID, pucPublicKey.encode(), pucDataInput,uiInputLength, pucSignature.encode());
		} finally {
			// Close device session.
			closeSession(pSessionHandle);
		}
		// The error text for the code is logged at INFO whatever its value, including the success
		// text for 0.
		if(logger.isLoggable(Level.INFO)){
			logger.info(GBErrorCode_SDR.toErrorInfo(code));
		}
		logger.info("-> LIBCrypto.SDF_ExternalVerify_ECDSA() end.");
		return code == 0;
	}

	/**
	 * Signs with the key in slot keyIndex and returns the decoded signature.
	 */
	@Override
	public ECCSignature SDF_InternalSign_ECDSA_Ex(int keyIndex, int uiAlgID, byte[] pucData, int uiDataLength)
			throws CryptoException {
		logger.info("-> LIBCrypto.SDF_InternalSign_ECDSA_Ex()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("uiAlgID:"+uiAlgID);
			logger.fine("pucData:"+BytesUtil.bytes2hex(pucData));
			logger.fine("uiDataLength:"+uiDataLength);
		}
		checkArgument(keyIndex, Integer.valueOf(1),null, "Illegal key index( " + keyIndex + " )", new Object[0]);
		checkArgument(uiAlgID != GBAlgorithmID_SGD.SGD_SM2_SIGN &&
				uiAlgID != GBAlgorithmID_SGD.SGD_SM2_ENC,
				"Illegal uiAlgID parameter(" + uiAlgID + ")");
		checkArgument((pucData == null || pucData.length < 1), "The pucDataInput data is null.");
		checkArgument(uiDataLength <= 0, "Illegal uiDataLength(<0).");
		ECCSignature refSignature;
		// Open device session.
		Pointer pSessionHandle = openSession();
		try {
			refSignature=new ECCSignature();
			// The output buffer is the encoding of an empty ECCSignature, so its length equals the
			// structure's encoded size.
			byte[] signVal=refSignature.encode();

			// The native call receives pucData.length; uiDataLength is only checked to be
			// positive.
			int code = instanseSDF.SDF_InternalSign_ECDSA_Ex(pSessionHandle, keyIndex, uiAlgID, pucData,pucData.length, signVal);
			checkSuccess(code, "SDF_InternalSign_ECDSA_Ex");

			refSignature.decode(signVal);
		} finally {
			// Close device session.
			closeSession(pSessionHandle);
		}
		if(logger.isLoggable(Level.FINE)){
			logger.fine("ecdsaRefSignature:"+refSignature);
		}
		logger.info("-> LIBCrypto.SDF_InternalSign_ECDSA_Ex() end.");
		return refSignature;
	}

	/**
	 * Verifies against the key in slot keyIndex. As in the signing form, the data length sent to
	 * the device is pucData.length.
	 */
	@Override
	public boolean SDF_InternalVerify_ECDSA_Ex(int keyIndex, int uiAlgID, byte[] pucData, int uiDataLength,
			ECCSignature pucSignature) throws CryptoException {
		logger.info("-> LIBCrypto.SDF_InternalVerify_ECDSA_Ex()...");
		if(logger.isLoggable(Level.INFO)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("uiAlgID:"+uiAlgID);
			logger.fine("pucData:"+BytesUtil.bytes2hex(pucData));
			logger.fine("uiDataLength:"+uiDataLength);
			logger.fine("pucSignature:"+pucSignature);
		}

		checkArgument(keyIndex, Integer.valueOf(1),null, "Illegal key index( " + keyIndex + " )", new Object[0]);
		checkArgument(uiAlgID != GBAlgorithmID_SGD.SGD_SM2_SIGN &&
				uiAlgID != GBAlgorithmID_SGD.SGD_SM2_ENC,
				"Illegal uiAlgID parameter(" + uiAlgID + ")");
		checkArgument((pucData == null || pucData.length < 1), "Input data is null");
		checkArgument(uiDataLength <= 0, "Illegal uiDataLength(<0).");
		checkArgument(pucSignature == null, "The ECCSignature data is null.");
		int code = -1;
		// Open device session.
		Pointer pSessionHandle = openSession();
		try {
			// The code is compared with 0 at the end; no exception is raised for a failed
			// verification.
			code=instanseSDF.SDF_InternalVerify_ECDSA_Ex(pSessionHandle, keyIndex, uiAlgID, pucData,pucData.length, pucSignature.encode());
		} finally {
			// Close device session.
			closeSession(pSessionHandle);
		}
		if(logger.isLoggable(Level.INFO)){
			logger.info(GBErrorCode_SDR.toErrorInfo(code));
		}
		logger.info("-> LIBCrypto.SDF_InternalVerify_ECDSA_Ex() end.");
		return  code == 0;
	}

	/**
	 * EdDSA generation, export, signing and verification are not provided. Each method in this
	 * group throws, and each hsmIP overload forwards to a throwing method.
	 */
	@Override
	public EdDSArefKeyPair generateEdDSAKeyPair(int keysize, int curetype)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public EdDSArefKeyPair generateEdDSAKeyPair(int keysize, int curetype, String hsmIP)
			throws CryptoException {
		return generateEdDSAKeyPair(keysize, curetype);
	}

	@Override
	public EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException {
		return getEdDSAPublicKey(keyIndex, keyType);
	}

	@Override
	public EdDSArefSignature eddsaSign(int keyIndex,int keyType,byte[] input)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public EdDSArefSignature eddsaSign(int keyIndex,int keyType,byte[] input,String hsmIP)
			throws CryptoException {
		return eddsaSign(keyIndex,keyType,input);
	}

	@Override
	public EdDSArefSignature eddsaSign(EdDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public EdDSArefSignature eddsaSign(EdDSArefPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException {
		return eddsaSign(refPrivateKey,input);
	}

	@Override
	public boolean eddsaVerify(int keyIndex, int keyType,byte[] dataInput, EdDSArefSignature refSig)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public boolean eddsaVerify(int keyIndex, int keyType,byte[] dataInput, EdDSArefSignature refSig,String hsmIP)
			throws CryptoException {
		return eddsaVerify(keyIndex,keyType,dataInput,refSig);
	}

	@Override
	public boolean eddsaVerify(EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public boolean eddsaVerify(EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig,String hsmIP)
			throws CryptoException {
		return eddsaVerify(refPublicKey,dataInput,refSig);
	}

	/**
	 * Synchronised key import to another address is not provided; the ipAddress argument is never
	 * read.
	 */
	@Override
	public SyncInfoDataSt rsaSyncImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey,
			IRSArefPrivateKey refPrivateKey,String ipAddress)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}



    /**
     * The SM2, ECDSA and symmetric sync-import variants throw the same way.
     */
    @Override
    public SyncInfoDataSt sm2SyncImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey,
                                         String ipAddress) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public SyncInfoDataSt ecdsaSyncImportKeyPair(int keyIndex, int keyType, ECDSArefPublicKey refPublicKey, ECDSArefPrivateKey refPrivateKey,
                                         String ipAddress) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public SyncInfoDataSt syncImportKey(int keyIndex, byte[] key, String ipAddress) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    /**
     * The BC and BIP signing, verification and key-export variants are not provided.
     */
    @Override
    public byte[] ecdsaSign_BC(int keyIndex, int keyType, int mod, byte[] pin, byte[] input) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] ecdsaSign_BC(ECDSArefPrivateKey refPrivateKey, int mod, byte[] input) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public boolean ecdsaVerify_BC(int keyIndex, int keyType, int mod, byte[] dataInput, byte[] signature)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public boolean ecdsaVerify_BC(ECDSArefPublicKey refPublicKey, int mod, byte[] dataInput, byte[] signature)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] ecdsaSign_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] pin, byte[] input)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public boolean ecdsaVerify_BC_Bip(int keyIndex, byte[] keyPath, int mod, byte[] input, byte[] signature)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] getECDSAPublicKey_BC_Bip(int keyIndex, byte[] keyPath) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] getECDSAPublicKey_BC_Bip_Ex(int keyIndex, int mod, byte[] keyPath) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    /**
     * PIN-protected generation, deletion, access-right changes and ECDSA import are not provided.
     */
    @Override
    public void generateECDSAKeyPair(int keyIndex, int keyType, int keySize, int curveType, byte[] pin)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void generateKey(int keyIndex, int keySize, byte[] paswd) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void deleteKey(int keyIndex, byte[] pin) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void deleteECDSAKeyPair(int keyIndex, int keyType, byte[] pin) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void setKeyAccessRight(int keyIndex, int keyType, byte[] pinOld, byte[] pinNew)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void importECDSAKeyPair(int version, int rsaKeyIndex, int rsaKeyType, int ecdsaKeyIndex, int ecdsaKeyType, byte[] pin,
                                   int symAlgorithm, byte[] symEncryptedECDSAPrivateKey, byte[] ecdsaPublicKey, byte[] rsaEncryptedSymKey) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    /**
     * Computes a digest in three native steps on one session: HashInit with the algorithm and the
     * optional public key and identifier, one HashUpdate over all of data, and HashFinal into a
     * 128-byte buffer that is trimmed to the reported length.
     */
    @Override
    public byte[] hash(int hashAlg, byte[] pubKey, byte[] id, byte[] data) throws CryptoException {
        logger.info("-> LIBCrypto.hash()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("algId:" + hashAlg);
            logger.fine("pubKey:" + BytesUtil.bytes2hex(pubKey));
            logger.fine("id:" + BytesUtil.bytes2hex(id));
            logger.fine("data:" + BytesUtil.bytes2hex(data));
        }
        checkArgument(!HashUtil.isRightAlg(hashAlg),
                "Illegal GBAlgorithmID_SGD:" + Integer.toHexString(hashAlg));
        checkArgument(data == null || 0 == data.length, "The Key data is null.");
        byte[] pucDataOutput = null;

        Pointer pSessionHandle = openSession();
        try {
            // A null id is sent with length 0. pubKey is passed as given, including null.
            int idLength = (id == null ? 0 : id.length);
            int code = instanseSDF.SDF_HashInit(pSessionHandle, hashAlg, pubKey, id, idLength);
            checkSuccess(code, "SDF_HashInit");

            code = instanseSDF.SDF_HashUpdate(pSessionHandle, data, data.length);
            checkSuccess(code, "SDF_HashUpdate");

            // The buffer is only allocated once both earlier steps have succeeded; any failure
            // throws and the session still closes in finally.
            pucDataOutput = new byte[128];
            IntByReference puiOutputLength = new IntByReference(0);
            code = instanseSDF.SDF_HashFinal(pSessionHandle, pucDataOutput, puiOutputLength);
            checkSuccess(code, "SDF_HashFinal");
            // For example, a reported length of 32 returns a 32-byte digest.
            pucDataOutput = Arrays.copyOfRange(pucDataOutput, 0, puiOutputLength.getValue());
        } finally {
            closeSession(pSessionHandle);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("pucDataOutput:" + BytesUtil.bytes2hex(pucDataOutput));
        }
        logger.info("-> LIBCrypto.hash() end.");
        return pucDataOutput;
    }

    /**
     * Streaming hash through separate init, update and final calls is not provided; all three
     * methods throw.
     */
    @Override
    public byte[] hashInit(int hashAlg, byte[] id, byte[] pubKey) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] hashUpdate(int hashAlg, byte[] data, byte[] hashHandle) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public byte[] hashFinal(int hashAlg, byte[] hashHandle) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    /**
     * Starts a decrypt-and-MAC stream on a new session and returns that session as the stream
     * handle. The caller passes it to SDF_DecAndCalculateMAC_Update as many times as needed, and
     * finally to SDF_DecAndCalculateMAC_Final, which closes it.
     */
    @Override
    public Pointer SDF_DecAndCalculateMAC_Init(int keyIndex, int uiMACFlag) throws CryptoException {
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Init()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("uiMACFlag:" + uiMACFlag);
        }
        checkArgument(keyIndex, 1, (Integer) null, "Illegal key index( " + keyIndex + " )");
        // uiMACFlag must be 0, 1 or 2, and the key index must be at least 1.
        checkArgument(uiMACFlag, new int[]{0, 1, 2}, "Illegal key uiMACFlag( " + uiMACFlag
                + " )");
        // The session stays open here; it is closed by SDF_DecAndCalculateMAC_Final.
        Pointer pSessionHandle = openSession();
        // The native init runs on the session that is returned; nothing here closes it on success.
        int code = instanseSDF.SDF_DecAndCalculateMAC_Init(pSessionHandle, keyIndex, uiMACFlag);
        checkSuccess(code, "SDF_DecAndCalculateMAC_Init");
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Init() end.");
        return pSessionHandle;
    }

    /**
     * Feeds one chunk into the stream on the session from Init and returns that same pointer, so
     * calls can be chained. This method neither opens nor closes a session.
     */
    @Override
    public Pointer SDF_DecAndCalculateMAC_Update(Pointer pSessionHandle, byte[] pucEncData)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Update()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("pucEncData:" + BytesUtil.bytes2hex(pucEncData));
        }
        // The chunk must be a multiple of 16 bytes: 48 bytes is accepted and 50 is rejected.
        checkArgument(pucEncData, 16,
                "The length of input pucEncData data is  not  multiple of 16");
        int code = instanseSDF.SDF_DecAndCalculateMAC_Update(pSessionHandle, pucEncData, pucEncData.length);
        checkSuccess(code, "SDF_DecAndCalculateMAC_Update");
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Update() end.");
        // Returns the caller's session pointer unchanged.
        return pSessionHandle;
    }

    /**
     * Reads the MAC from the stream and ends it. The session passed in is closed in finally, so it
     * is closed even if the final call fails and must not be used again afterwards.
     */
    @Override
    public byte[] SDF_DecAndCalculateMAC_Final(Pointer pSessionHandle) throws CryptoException {
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Final()...");
        byte[] mac = new byte[1024];
        // The length starts at the 1024-byte capacity and holds the MAC length afterwards; a
        // 16-byte MAC returns 16 bytes.
        IntByReference puiOutputLength = new IntByReference(mac.length);
        try {
            int code = instanseSDF.SDF_DecAndCalculateMAC_Final(pSessionHandle, mac, puiOutputLength);
            checkSuccess(code, "SDF_DecAndCalculateMAC_Final");
        } finally {
            // Closing happens here, not in Init or Update, which ties the session's lifetime to
            // the stream.
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC_Final() end.");
        // Trimming happens after the session is closed, using the length captured from the native
        // call.
        return Arrays.copyOfRange(mac, 0, puiOutputLength.getValue());
    }

    /**
     * One-shot form of the three stream methods: a single native call on its own session, with the
     * same argument rules, returning the MAC trimmed from a 1024-byte buffer.
     */
    @Override
    public byte[] SDF_DecAndCalculateMAC(int keyIndex, int uiMACFlag, byte[] pucEncData)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("uiMACFlag:" + uiMACFlag);
            logger.fine("pucEncData:" + BytesUtil.bytes2hex(pucEncData));
        }
        checkArgument(keyIndex, 1, (Integer) null, "Illegal key index( " + keyIndex + " )");
        checkArgument(uiMACFlag, new int[]{0, 1, 2}, "Illegal key uiMACFlag( " + uiMACFlag
                + " )");
        checkArgument(pucEncData, 16,
                "The length of input pucEncData data is  not  multiple of 16");
        // The buffer size is passed in as the initial length and replaced by the MAC length the
        // device reports.
        byte[] mac = new byte[1024];
        IntByReference puiOutputLength = new IntByReference(mac.length);
        Pointer pSessionHandle = openSession();
        try {
            int code = instanseSDF.SDF_DecAndCalculateMAC(pSessionHandle, keyIndex, pucEncData, pucEncData.length,
                    uiMACFlag, mac, puiOutputLength);
            checkSuccess(code, "SDF_DecAndCalculateMAC");
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_DecAndCalculateMAC() end.");
        return Arrays.copyOfRange(mac, 0, puiOutputLength.getValue());
    }

    /**
     * The combined GCM encryption helper is not provided.
     */
    @Override
    public byte[] SWC_AML_Encrypt_GCM(int asymmetricAlg, int asymmetricKeyIndex, byte[] asymmetricPrivateKey, int mode,
                                      byte[] encryptedPin, byte[] encryptedRandomClient, byte[] randomServer, byte[] userName, int symmetricAlg,
                                      int symmetricKeyIndex, byte[] symmetricKey, byte[] iv, byte[] aad) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    /**
     * Generates a session key of 64, 128, 192 or 512 bits protected by the SM2 key in slot
     * keyIndex. The wrapped key is decoded into keyCipher and the key handle is written into
     * keyHandle. The return value is always 0, because failures throw.
     */
    @Override
    public int SDF_GenerateKeyWithIPK_ECC(int keyIndex, int uiKeyBits, SM2refCipher keyCipher, byte[] keyHandle)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_GenerateKeyWithIPK_ECC()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("uiKeyBits:" + uiKeyBits);
            logger.fine("keyCipher:" + keyCipher);
            logger.fine("keyHandle:" + BytesUtil.bytes2hex(keyHandle));
        }
        checkArgument(keyIndex, 1, (Integer) null, "Illegal key index( " + keyIndex + " )");
        // Only these four sizes pass; the message reports the rejected value.
        checkArgument(uiKeyBits, new int[]{64,
                128, 192, 512}, "Key bits should be 64 or 128 or 192 or 512"
                + ",but is " + uiKeyBits);
        checkArgument(keyCipher == null, "Key cipher should not be null");
        // keyHandle must be exactly 8 bytes, since the handle is written into it as a long.
        checkArgument((keyHandle == null) || keyHandle.length != 8,
                "Key handle size should be 8");

        Pointer pSessionHandle = openSession();
        try {
            // The cipher buffer is sized and decoded with the GM/T 0018 flag.
            byte[] cipher = new byte[keyCipher.size(config.isGm0018())];
            PointerByReference ppKeyHandle = new PointerByReference(Pointer.NULL);
            int code = instanseSDF.SDF_GenerateKeyWithIPK_ECC(pSessionHandle, keyIndex, uiKeyBits, cipher, ppKeyHandle);
            checkSuccess(code, "SDF_GenerateKeyWithIPK_ECC");
            // keyCipher is filled only after a zero return code.
            keyCipher.decode(cipher, config.isGm0018());
            // The native key handle is handed back as its 8-byte address.
            System.arraycopy(BytesUtil.longToBytes(Pointer.nativeValue(ppKeyHandle.getValue())), 0, keyHandle, 0,
                    8);
        } finally {
            // The session closes here while the handle value stays in keyHandle. SDF_Encrypt,
            // SDF_Decrypt and SDF_DestroyKey below turn those 8 bytes back into a pointer and use
            // it in a session they open themselves.
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_GenerateKeyWithIPK_ECC() end.");
        // Always 0 on return.
        return 0;
    }

    /**
     * Imports a session key wrapped under the SM2 key in slot keyIndex and writes the resulting
     * handle into the caller's 8-byte keyHandle, in the same format as SDF_GenerateKeyWithIPK_ECC.
     */
    @Override
    public int SDF_ImportKeyWithISK_ECC(int keyIndex, SM2refCipher keyCipher, byte[] keyHandle)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_ImportKeyWithISK_ECC()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("keyCipher:" + keyCipher);
            logger.fine("keyHandle:" + BytesUtil.bytes2hex(keyHandle));
        }
        checkArgument(keyIndex, 1, (Integer) null, "Illegal key index( " + keyIndex + " )");
        checkArgument(keyCipher == null, "Key cipher should not be null");
        checkArgument((keyHandle == null) || keyHandle.length != 8,
                "Key handle size should be 8");
        Pointer pSessionHandle = openSession();
        try {
            // The cipher is encoded in the configured layout; keyCipher is not changed.
            byte[] cipher = keyCipher.encode(config.isGm0018());
            PointerByReference phKeyHandleEx = new PointerByReference(Pointer.NULL);
            int code = instanseSDF.SDF_ImportKeyWithISK_ECC(pSessionHandle, keyIndex, cipher, phKeyHandleEx);
            checkSuccess(code, "SDF_ImportKeyWithISK_ECC");
            // The pointer's native value is written as 8 bytes through BytesUtil.longToBytes.
            System.arraycopy(BytesUtil.longToBytes(Pointer.nativeValue(phKeyHandleEx.getValue())), 0, keyHandle, 0,
                    8);
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_ImportKeyWithISK_ECC() end.");
        return 0;
    }

    /**
     * Rebuilds the native pointer from the 8 bytes with BytesUtil.bytes2Long and destroys that
     * key. keyHandle must be exactly 8 bytes, in the format the two key-handle methods above
     * write.
     */
    @Override
    public int SDF_DestroyKey(byte[] keyHandle) throws CryptoException {
        logger.info("-> LIBCrypto.SDF_DestroyKey()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyHandle:" + BytesUtil.bytes2hex(keyHandle));
        }
        checkArgument((keyHandle == null) || keyHandle.length != 8,
                "Key handle size should be 8");
        Pointer pSessionHandle = openSession();
        try {
            // The pointer is rebuilt with the inverse of the conversion the handle-producing
            // methods use.
            Pointer phKeyHandleEx = new Pointer(BytesUtil.bytes2Long(keyHandle));
            int code = instanseSDF.SDF_DestroyKey(pSessionHandle, phKeyHandleEx);
            checkSuccess(code, "SDF_DestroyKey");
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_DestroyKey() end.");
        return 0;
    }

    /**
     * Encrypts with a key handle held as 8 bytes and writes the result into the caller's encData,
     * which must be exactly as long as data. uiAlgID is passed untranslated, unlike encrypt(int,
     * byte[], ...), and the method returns 0 on success.
     */
    @Override
    public int SDF_Encrypt(byte[] keyHandle, int uiAlgID, byte[] iv, byte[] data, byte[] encData)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_Encrypt()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyHandle:" + BytesUtil.bytes2hex(keyHandle));
            logger.fine("uiAlgID:" + uiAlgID);
            logger.fine("iv:" + BytesUtil.bytes2hex(iv));
            logger.fine("data:" + BytesUtil.bytes2hex(data));
            logger.fine("encData:" + BytesUtil.bytes2hex(encData));
        }
        checkArgument((keyHandle == null) || keyHandle.length != 8,
                "Key handle size should be 8");
        checkArgument(!SymmetryUtil.isRightAlg(uiAlgID),
                "Illegal GBAlgorithmID_SGD:" + Integer.toHexString(uiAlgID));
        checkArgument(!SymmetryUtil.isRightIV(uiAlgID, iv), "IV data length error.");
        checkArgument(!SymmetryUtil.isRightInput(uiAlgID, data), "Input data length error.");
        // The output array is filled in place, so its length has to match the input exactly.
        checkArgument((encData == null) || encData.length != data.length,
                "The encData's length should be equals the data's length");
        Pointer pSessionHandle = openSession();
        try {
            IntByReference enDataLen = new IntByReference(0);
            // The same bytes-to-pointer conversion as in SDF_DestroyKey. The handle is not
            // destroyed after use; releasing it is left to SDF_DestroyKey.
            Pointer phKeyHandleEx = new Pointer(BytesUtil.bytes2Long(keyHandle));
            int code = instanseSDF.SDF_Encrypt(pSessionHandle, phKeyHandleEx, uiAlgID, iv, data, data.length,
                    encData, enDataLen);
            checkSuccess(code, "SDF_Encrypt");
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_Encrypt() end.");
        return 0;
    }

    /**
     * Decrypts encData into the caller's data array of equal length using the 8-byte key handle.
     * The IV and input-length checks apply to encData, and the method returns 0 on success.
     */
    @Override
    public int SDF_Decrypt(byte[] keyHandle, int uiAlgID, byte[] iv, byte[] encData, byte[] data)
            throws CryptoException {
        logger.info("-> LIBCrypto.SDF_Decrypt()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyHandle:" + BytesUtil.bytes2hex(keyHandle));
            logger.fine("uiAlgID:" + uiAlgID);
            logger.fine("iv:" + BytesUtil.bytes2hex(iv));
            logger.fine("data:" + BytesUtil.bytes2hex(data));
            logger.fine("encData:" + BytesUtil.bytes2hex(encData));
        }
        checkArgument((keyHandle == null) || keyHandle.length != 8,
                "Key handle size should be 8");
        checkArgument(!SymmetryUtil.isRightAlg(uiAlgID),
                "Illegal GBAlgorithmID_SGD:" + Integer.toHexString(uiAlgID));
        checkArgument(!SymmetryUtil.isRightIV(uiAlgID, iv), "IV data length error.");
        checkArgument(!SymmetryUtil.isRightInput(uiAlgID, encData), "Input data length error.");
        // data must be non-null and exactly as long as encData.
        checkArgument((data == null) || encData.length != data.length,
                "The encData's length should be equals the data's length");
        Pointer pSessionHandle = openSession();
        try {
            IntByReference puiExtDataLength = new IntByReference(0);
            Pointer phKeyHandleEx = new Pointer(BytesUtil.bytes2Long(keyHandle));
            int code = instanseSDF.SDF_Decrypt(pSessionHandle, phKeyHandleEx, uiAlgID, iv, encData, encData.length,
                    data, puiExtDataLength);
            checkSuccess(code, "SDF_Decrypt");
        } finally {
            closeSession(pSessionHandle);
        }
        logger.info("-> LIBCrypto.SDF_Decrypt() end.");
        return 0;
    }

    /**
     * Batch encryption and decryption over lists are not provided, for raw keys or for slots.
     */
    @Override
    public List<byte[]> encrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public List<byte[]> decrypt(int algId, byte[] key, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public List<byte[]> encrypt(int algoType, int keyIndex, List<byte[]> ivList, List<byte[]> inputList) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public List<byte[]> decrypt(int algoType, int keyIndex, List<byte[]> ivList, List<byte[]> inputList)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }



	/**
	 * Generates an SM9 signing master pair of 256 bits in the device and returns it together with
	 * the pairG bytes. Up to 1536 bytes of pairG are written, and the reported length trims the
	 * copy kept in the key pair.
	 */
	@Override
	public SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(final int keyBits) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignMasterPrivateKey_SM9()...");
		// Any key size other than 256 is rejected.
		checkArgument(keyBits, 256, "The key bits should be %d", 256);

		Pointer pSessionHandle = openSession();
		SM9refSignMasterKeyPair keyPair;
		try {
			SM9refSignMasterPublicKey publicKey = new SM9refSignMasterPublicKey();
			SM9refSignMasterPrivateKey privateKey = new SM9refSignMasterPrivateKey();

			// pairG capacity for the signing master pair; the encryption pair uses 384 bytes
			// instead.
			byte[] pairG = new byte[1536];
			byte[] pucPublicKey = new byte[publicKey.size()];
			byte[] pucPrivateKey = new byte[privateKey.size()];
			IntByReference pairGLength = new IntByReference(0);

			int code = instanseSDF.SDF_GenerateSignMasterPrivateKey_SM9(pSessionHandle, keyBits, pucPublicKey,
					pucPrivateKey, pairG, pairGLength);
			checkSuccess(code, "SDF_GenerateSignMasterPrivateKey_SM9");

			publicKey.decode(pucPublicKey);
			privateKey.decode(pucPrivateKey);
			// For example, if the device reports 1536, all 1536 bytes are kept; a smaller length
			// keeps only that prefix.
			keyPair = new SM9refSignMasterKeyPair(publicKey, privateKey, Arrays.copyOfRange(pairG, 0, pairGLength.getValue()));

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignMasterPrivateKey_SM9() end.");
		return keyPair;
	}

	@Override
	public SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(final int keyBits, final String hsmIP)
			throws CryptoException {
		return generateSM9SignMasterKeyPair(keyBits);
	}

	/**
	 * Same flow as the signing master pair, with a 384-byte pairG buffer and the encryption master
	 * structures.
	 */
	@Override
	public SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(final int keyBits) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncMasterPrivateKey_SM9()...");
		checkArgument(keyBits, 256, "The key bits should be %d", 256);

		Pointer pSessionHandle = openSession();
		SM9refEncMasterKeyPair keyPair;
		try {
			SM9refEncMasterPublicKey publicKey = new SM9refEncMasterPublicKey();
			SM9refEncMasterPrivateKey privateKey = new SM9refEncMasterPrivateKey();

			// 384-byte pairG capacity, trimmed to the reported length below.
			byte[] pairG = new byte[384];
			byte[] pucPublicKey = new byte[publicKey.size()];
			byte[] pucPrivateKey = new byte[privateKey.size()];
			IntByReference pairGLength = new IntByReference(0);

			int code = instanseSDF.SDF_GenerateEncMasterPrivateKey_SM9(pSessionHandle, keyBits, pucPublicKey,
					pucPrivateKey, pairG, pairGLength);
			checkSuccess(code, "SDF_GenerateEncMasterPrivateKey_SM9");

			publicKey.decode(pucPublicKey);
			privateKey.decode(pucPrivateKey);
			keyPair = new SM9refEncMasterKeyPair(publicKey, privateKey, Arrays.copyOfRange(pairG, 0, pairGLength.getValue()));

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncMasterPrivateKey_SM9() end.");
		return keyPair;
	}

	@Override
	public SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(final int keyBits, final String hsmIP)
			throws CryptoException {
		return generateSM9EncMasterKeyPair(keyBits);
	}

	/**
	 * Exports the signing master public key from slot keyIndex, sized and decoded with the fixed
	 * SM9 structure.
	 */
	@Override
	public SM9refSignMasterPublicKey getSM9SignMasterPublicKey(final int keyIndex) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportSignMasterPublicKey_SM9()...");
		checkArgument(keyIndex, 1, (Integer) null, "The key index should be more than %d", 1);

		Pointer pSessionHandle = openSession();
		SM9refSignMasterPublicKey publicKey = new SM9refSignMasterPublicKey();
		try {
			byte[] pucPublicKey = new byte[publicKey.size()];
			int code = instanseSDF.SDF_ExportSignMasterPublicKey_SM9(pSessionHandle, keyIndex, pucPublicKey);
			checkSuccess(code, "SDF_ExportSignMasterPublicKey_SM9");

			publicKey.decode(pucPublicKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportSignMasterPublicKey_SM9() end.");
		return publicKey;
	}

	@Override
	public SM9refSignMasterPublicKey getSM9SignMasterPublicKey(final int keyIndex, final String hsmIP)
			throws CryptoException {
		return getSM9SignMasterPublicKey(keyIndex);
	}

	/**
	 * Exports the encryption master public key from slot keyIndex.
	 */
	@Override
	public SM9refEncMasterPublicKey getSM9EncMasterPublicKey(final int keyIndex) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportEncMasterPublicKey_SM9()...");
		checkArgument(keyIndex, 1, (Integer) null, "The key index should be more than %d", 1);

		Pointer pSessionHandle = openSession();
		SM9refEncMasterPublicKey publicKey = new SM9refEncMasterPublicKey();
		try {
			byte[] pucPublicKey = new byte[publicKey.size()];
			int code = instanseSDF.SDF_ExportEncMasterPublicKey_SM9(pSessionHandle, keyIndex, pucPublicKey);
			checkSuccess(code, "SDF_ExportEncMasterPublicKey_SM9");

			publicKey.decode(pucPublicKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportEncMasterPublicKey_SM9() end.");
		return publicKey;
	}

	@Override
	public SM9refEncMasterPublicKey getSM9EncMasterPublicKey(final int keyIndex, final String hsmIP)
			throws CryptoException {
		return getSM9EncMasterPublicKey(keyIndex);
	}

	/**
	 * Exports the stored pairG for the signing master key in slot keyIndex, trimmed from a
	 * 1536-byte buffer.
	 */
	@Override
	public byte[] getSM9SignMasterKeyPairG(final int keyIndex) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportSignMasterKeyPairG_SM9()...");
		checkArgument(keyIndex, 1, (Integer) null, "The key index should be more than %d", 1);

		Pointer pSessionHandle = openSession();
		// The variable is replaced by the trimmed copy after a successful call.
		byte[] pairG = new byte[1536];

		try {
			IntByReference pairGLength = new IntByReference(0);
			int code = instanseSDF.SDF_ExportSignMasterKeyPairG_SM9(pSessionHandle, keyIndex, pairG, pairGLength);
			checkSuccess(code, "SDF_ExportSignMasterKeyPairG_SM9");

			// The array returned has exactly the length the device reports.
			pairG = Arrays.copyOfRange(pairG, 0, pairGLength.getValue());

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportSignMasterKeyPairG_SM9() end.");
		return pairG;
	}

	@Override
	public byte[] getSM9SignMasterKeyPairG(final int keyIndex, final String hsmIP)
			throws CryptoException {
		return getSM9SignMasterKeyPairG(keyIndex);
	}

	/**
	 * Exports the encryption master key's pairG, trimmed from a 384-byte buffer.
	 */
	@Override
	public byte[] getSM9EncMasterKeyPairG(final int keyIndex) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportEncMasterKeyPairG_SM9()...");
		checkArgument(keyIndex, 1, (Integer) null, "The key index should be more than %d", 1);

		Pointer pSessionHandle = openSession();
		byte[] pairG = new byte[384];

		try {
			IntByReference pairGLength = new IntByReference(0);
			int code = instanseSDF.SDF_ExportEncMasterKeyPairG_SM9(pSessionHandle, keyIndex, pairG, pairGLength);
			checkSuccess(code, "SDF_ExportEncMasterKeyPairG_SM9");

			pairG = Arrays.copyOfRange(pairG, 0, pairGLength.getValue());

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportEncMasterKeyPairG_SM9() end.");
		return pairG;
	}

	@Override
	public byte[] getSM9EncMasterKeyPairG(final int keyIndex, final String hsmIP)
			throws CryptoException {
		return getSM9EncMasterKeyPairG(keyIndex);
	}

	/**
	 * Derives a signing user private key from the master key in slot signMasterKeyIndex for the
	 * given hid and an identifier of 1 to 128 bytes. The key is returned to the caller and is not
	 * stored in the device.
	 */
	@Override
	public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(final int signMasterKeyIndex, final byte hid,
			final byte[] userId) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignUserPrivateKey_SM9()...");
		checkArgument(signMasterKeyIndex, 1, (Integer) null, "The key index should be more than %d", 1);
		// An identifier of 0 or more than 128 bytes is rejected.
		checkArgument(userId, 1, 128, "The userId length should be 1-128");

		Pointer pSessionHandle = openSession();
		SM9refSignUserPrivateKey privateKey = new SM9refSignUserPrivateKey();
		try {
			byte[] pucPrivateKey = new byte[privateKey.size()];

			int code = instanseSDF.SDF_GenerateSignUserPrivateKey_SM9(pSessionHandle, signMasterKeyIndex, hid, userId,
					userId.length, pucPrivateKey);
			checkSuccess(code, "SDF_GenerateSignUserPrivateKey_SM9");

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignUserPrivateKey_SM9() end.");
		return privateKey;
	}

	@Override
	public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(final int signMasterKeyIndex, final byte hid,
			final byte[] userId, final String hsmIP) throws CryptoException {
		return generateSM9SignUserPrivateKey(signMasterKeyIndex, hid, userId);
	}

	/**
	 * Derives a signing user private key from a master private key supplied by the caller instead
	 * of a slot.
	 */
	@Override
	public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(final SM9refSignMasterPrivateKey signMasterPrivateKey,
			final byte hid, final byte[] userId) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignUserPrivateKey_SM9()...");
		checkArgument((signMasterPrivateKey == null), "The ksignMasterPrivateKey is null");
		checkArgument(userId, 1, 128, "The userId length should be 1-128");

		Pointer pSessionHandle = openSession();
		SM9refSignUserPrivateKey privateKey = new SM9refSignUserPrivateKey();
		try {
			byte[] pucPrivateKey = new byte[privateKey.size()];

			int code = 0;
			// Cards take the master key through their Ex entry point with 0 in place of a slot
			// index. Other devices use the _SM9_Ex call, which has no index argument.
			if (isCard) {
				code = instanseSDF.SDF_GenerateSignUserPrivateKeyEx_SM9(pSessionHandle, 0,
						signMasterPrivateKey.encode(), hid, userId, userId.length, pucPrivateKey);
				checkSuccess(code, "SDF_GenerateSignUserPrivateKeyEx_SM9");
			} else {
				code = instanseSDF.SDF_GenerateSignUserPrivateKey_SM9_Ex(pSessionHandle, signMasterPrivateKey.encode(),
						hid, userId, userId.length, pucPrivateKey);
				checkSuccess(code, "SDF_GenerateSignUserPrivateKey_SM9_Ex");
			}

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignUserPrivateKey_SM9() end.");
		return privateKey;
	}

	@Override
	public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(final SM9refSignMasterPrivateKey signMasterPrivateKey,
			final byte hid, final byte[] userId, final String hsmIP) throws CryptoException {
		return generateSM9SignUserPrivateKey(signMasterPrivateKey, hid, userId);
	}

	/**
	 * Derives an encryption user private key from the master key in the given slot, with the same
	 * identifier rule of 1 to 128 bytes.
	 */
	@Override
	public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(final int signMasterKeyIndex, final byte hid,
			final byte[] userId) throws CryptoException {
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncUserPrivateKey_SM9()...");
		checkArgument(signMasterKeyIndex, 1, (Integer) null, "The key index should be more than %d", 1);
		checkArgument(userId, 1, 128, "The userId length should be 1-128");

		Pointer pSessionHandle = openSession();
		SM9refEncUserPrivateKey privateKey = new SM9refEncUserPrivateKey();
		try {
			byte[] pucPrivateKey = new byte[privateKey.size()];

			int code = instanseSDF.SDF_GenerateEncUserPrivateKey_SM9(pSessionHandle, signMasterKeyIndex, hid, userId,
					userId.length, pucPrivateKey);
			checkSuccess(code, "SDF_GenerateEncUserPrivateKey_SM9");

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncUserPrivateKey_SM9() end.");
		return privateKey;
	}

	@Override
	public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(final int signMasterKeyIndex, final byte hid,
			final byte[] userId, final String hsmIP) throws CryptoException {
		return generateSM9EncUserPrivateKey(signMasterKeyIndex, hid, userId);
	}

	/**
	 * Derives an encryption user private key from a caller-supplied master private key.
	 */
	@Override
	public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(final SM9refEncMasterPrivateKey encMasterPrivateKey,
			final byte hid, final byte[] userId) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncUserPrivateKey_SM9()...");
		checkArgument((encMasterPrivateKey == null), "The encMasterPrivateKey is null");
		checkArgument(userId, 1, 128, "The userId length should be 1-128");

		Pointer pSessionHandle = openSession();
		SM9refEncUserPrivateKey privateKey = new SM9refEncUserPrivateKey();
		try {
			byte[] pucPrivateKey = new byte[privateKey.size()];

			int code = 0;
			// The same card split as the signing variant: cards use the Ex entry point with slot
			// 0, other devices use the _SM9_Ex call.
			if (isCard) {
				code = instanseSDF.SDF_GenerateEncUserPrivateKeyEx_SM9(pSessionHandle, 0, encMasterPrivateKey.encode(),
						hid, userId, userId.length, pucPrivateKey);
				checkSuccess(code, "SDF_GenerateEncUserPrivateKeyEx_SM9");
			} else {
				code = instanseSDF.SDF_GenerateEncUserPrivateKey_SM9_Ex(pSessionHandle, encMasterPrivateKey.encode(),
						hid, userId, userId.length, pucPrivateKey);
				checkSuccess(code, "SDF_GenerateEncUserPrivateKey_SM9_Ex");
			}

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncUserPrivateKey_SM9() end.");
		return privateKey;
	}

	@Override
	public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(final SM9refEncMasterPrivateKey encMasterPrivateKey,
			final byte hid, final byte[] userId, final String hsmIP) throws CryptoException {
		return generateSM9EncUserPrivateKey(encMasterPrivateKey, hid, userId);
	}

	/**
	 * Stores the caller's signing user private key in slot signUserKeyIndex.
	 */
	@Override
	public void sm9ImportSignUserPrivateKey(final int signUserKeyIndex, final SM9refSignUserPrivateKey privateKey)
			throws CryptoException {
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ImportUserSignPrivateKey_SM9()...");
		checkArgument(signUserKeyIndex, 1, (Integer) null, "The key index should be more than %d", 1);
		checkArgument((privateKey == null), "The private key is null");

		Pointer pSessionHandle = openSession();
		try {
			byte[] pucPrivateKey = privateKey.encode();
			int code = instanseSDF.SDF_ImportUserSignPrivateKey_SM9(pSessionHandle, signUserKeyIndex, pucPrivateKey);
			checkSuccess(code, "SDF_ImportUserSignPrivateKey_SM9");

			// The encoded bytes are decoded back into privateKey after the call, so the object
			// takes on whatever the native call left in the buffer.
			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ImportUserSignPrivateKey_SM9() end.");
	}

	@Override
	public void sm9ImportSignUserPrivateKey(final int signUserKeyIndex, final SM9refSignUserPrivateKey privateKey,
			final String hsmIP) throws CryptoException {
		sm9ImportSignUserPrivateKey(signUserKeyIndex, privateKey);
	}

	/**
	 * Stores an encryption user private key in slot encUserKeyIndex and, as with the signing
	 * import, decodes the buffer back into privateKey afterwards.
	 */
	@Override
	public void sm9ImportEncUserPrivateKey(final int encUserKeyIndex, final SM9refEncUserPrivateKey privateKey)
			throws CryptoException {
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ImportUserEncPrivateKey_SM9()...");
		checkArgument(encUserKeyIndex, 1, (Integer) null, "The key index should be more than %d", 1);
		checkArgument((privateKey == null), "The private key is null");

		Pointer pSessionHandle = openSession();
		try {
			byte[] pucPrivateKey = privateKey.encode();
			int code = instanseSDF.SDF_ImportUserEncPrivateKey_SM9(pSessionHandle, encUserKeyIndex, pucPrivateKey);
			checkSuccess(code, "SDF_ImportUserEncPrivateKey_SM9");

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ImportUserEncPrivateKey_SM9() end.");
	}

	@Override
	public void sm9ImportEncUserPrivateKey(final int encUserKeyIndex, final SM9refEncUserPrivateKey privateKey,
			final String hsmIP) throws CryptoException {
		sm9ImportEncUserPrivateKey(encUserKeyIndex, privateKey);
	}

	/**
	 * Signs data with the user key stored at signUserKeyIndex and the caller's master public key,
	 * and returns the decoded signature. data may be empty but not null.
	 */
	@Override
	public SM9refSignature sm9Sign(final int signUserKeyIndex, final SM9refSignMasterPublicKey signMasterPublicKey,
			final byte[] data) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_Sign_SM9()...");
		checkArgument(signUserKeyIndex, 1, (Integer) null, "The key index should be more than %d", 1);
		checkArgument((signMasterPublicKey == null), "The master public key is null");
		checkArgument((data == null), "The data is null");

		Pointer pSessionHandle = openSession();
		SM9refSignature signature = new SM9refSignature();
		try {
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = new byte[signature.size()];

			// No user private key is passed: the device signs with the key stored at signUserKeyIndex
			int code = instanseSDF.SDF_Sign_SM9(pSessionHandle, signUserKeyIndex, null, masterPublicKey, data,
					data.length, pucSignature);
			checkSuccess(code, "SDF_Sign_SM9");

			signature.decode(pucSignature);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_Sign_SM9() end.");
		return signature;
	}

	@Override
	public SM9refSignature sm9Sign(final int signUserKeyIndex, final SM9refSignMasterPublicKey signMasterPublicKey,
			final byte[] data, final String hsmIP) throws CryptoException {
		return sm9Sign(signUserKeyIndex, signMasterPublicKey, data);
	}

	/**
	 * Signs with a caller-supplied user private key; the slot index is passed as 0.
	 */
	@Override
	public SM9refSignature sm9Sign(final SM9refSignUserPrivateKey signUserPrivateKey,
			final SM9refSignMasterPublicKey signMasterPublicKey, final byte[] data) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_Sign_SM9()...");
		checkArgument((signUserPrivateKey == null), "The user private key is null");
		checkArgument((signMasterPublicKey == null), "The master public key is null");
		checkArgument((data == null), "The data is null");

		Pointer pSessionHandle = openSession();
		SM9refSignature signature = new SM9refSignature();
		try {
			byte[] userPrivateKey = signUserPrivateKey.encode();
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = new byte[signature.size()];

			// The encoded user key and master public key go to the same SDF_Sign_SM9 call used by
			// the slot form.
			int code = instanseSDF.SDF_Sign_SM9(pSessionHandle, 0, userPrivateKey, masterPublicKey, data, data.length,
					pucSignature);
			checkSuccess(code, "SDF_Sign_SM9");

			signature.decode(pucSignature);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_Sign_SM9() end.");
		return signature;
	}



	@Override
	public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data, String hsmIP) throws CryptoException {
		return sm9Sign(signUserPrivateKey, signMasterPublicKey, data);
	}


	/**
	 * Variant that also passes precomputed pairG bytes through SDF_SignEx_SM9, with the caller's
	 * user key and slot 0.
	 */
	@Override
	public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Sign_SM9()...");

		//数据有效性检验
		checkArgument(signUserPrivateKey == null,"The user private key is null");
		checkArgument(signMasterPublicKey == null,"The master public key is null");
		checkArgument(pairG == null,"The pairG is null");
		checkArgument(data == null,"The data is null");

		Pointer pSessionHandle = openSession();
		SM9refSignature signature = new SM9refSignature();
		try {
			byte[] userPrivateKey = signUserPrivateKey.encode();
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = new byte[signature.size()];
			// pairG is passed with its own length, which is not checked here.
			int code = instanseSDF.SDF_SignEx_SM9(pSessionHandle, 0, userPrivateKey, masterPublicKey,
					pairG,pairG.length, data, data.length, pucSignature);
			checkSuccess(code, "SDF_SignEx_SM9");
			signature.decode(pucSignature);
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Sign_SM9() end.");
		return signature;
	}

	@Override
	public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
		return sm9Sign(signUserPrivateKey, signMasterPublicKey, pairG, data);
	}

	/**
	 * pairG variant of the slot-based sign: a null user key and the slot index go to
	 * SDF_SignEx_SM9.
	 */
	@Override
	public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Sign_SM9()...");

		//数据有效性检验
		checkArgument(signUserKeyIndex,1,(Integer) null,"The key index should be more than %d",1);
		checkArgument(signMasterPublicKey == null,"The master public key is null");
		checkArgument(pairG == null,"The pairG is null");
		checkArgument(data == null,"The data is null");

		Pointer pSessionHandle = openSession();
		SM9refSignature signature = new SM9refSignature();
		try {
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = new byte[signature.size()];
			// The user key is taken from the slot, so null goes in its place.
			int code = instanseSDF.SDF_SignEx_SM9(pSessionHandle, signUserKeyIndex, null, masterPublicKey,
					pairG,pairG.length, data, data.length, pucSignature);
			checkSuccess(code, "SDF_SignEx_SM9");
			signature.decode(pucSignature);
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Sign_SM9() end.");
		return signature;
	}

	@Override
	public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
		return sm9Sign(signUserKeyIndex, signMasterPublicKey, pairG, data);
	}

	/**
	 * Verifies with the signer's hid and identifier and the master public key. Code 16778585 gives
	 * false; any other nonzero code throws through checkSuccess, so a device failure raises an
	 * exception instead of returning false.
	 */
	@Override
	public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data,
			SM9refSignature signature) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Verify_SM9()...");

		//数据有效性检验
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(signMasterPublicKey == null,"The master public key is null");
		checkArgument(data == null,"The data is null");
		checkArgument(signature == null,"The signature is null");

		Pointer pSessionHandle = openSession();
		try {
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = signature.encode();
			int code = instanseSDF.SDF_Verify_SM9(pSessionHandle, hid, userId, userId.length, masterPublicKey, data,
					data.length, pucSignature);

			//验签失败的错误码
			if (code == 16778585) {
				// Returning from inside try still runs the finally block, so the session is closed
				// on this path too.
				return false;
			}
			// Reaching this line with code 0 leads to the true result below.
			checkSuccess(code, "SDF_Verify_SM9");

		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Verify_SM9() end.");
		return true;
	}

	@Override
	public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data,
			SM9refSignature signature, String hsmIP) throws CryptoException {
		return sm9Verify(hid, userId, signMasterPublicKey, data, signature);
	}

	/**
	 * Same result rules as the form without pairG, using SDF_VerifyEx_SM9 with the supplied pairG
	 * and its length.
	 */
	@Override
	public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG,
			byte[] data, SM9refSignature signature) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Verify_SM9()...");

		//数据有效性检验
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(signMasterPublicKey == null,"The master public key is null");
		checkArgument(pairG == null,"The pairG is null");
		checkArgument(data == null,"The data is null");
		checkArgument(signature == null,"The signature is null");

		Pointer pSessionHandle = openSession();
		try {
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = signature.encode();
			int code = instanseSDF.SDF_VerifyEx_SM9(pSessionHandle, hid, userId, userId.length, masterPublicKey,
					pairG,pairG.length, data, data.length, pucSignature);

			//验签失败的错误码
			if (code == 16778585) {
				return false;
			}
			checkSuccess(code, "SDF_VerifyEx_SM9");

		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Verify_SM9() end.");
		return true;
	}

	@Override
	public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG,
			byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException {
		return sm9Verify(hid, userId, signMasterPublicKey, pairG, data, signature);
	}

	/**
	 * Encrypts data for the identity given by hid and userId under the encryption master public
	 * key, with encMode 0 or 1. The cipher buffer has the fixed size() of the structure and is
	 * decoded whole.
	 */
	@Override
	public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
			byte[] data) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Encrypt_SM9()...");

		//数据有效性检验
		checkArgument(encMode,new int[] {0,1},"The encMode should be 0 or 1");
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(encMasterPublicKey == null,"The master public key is null");
		checkArgument(data == null,"The data is null");

		Pointer pSessionHandle = openSession();
		SM9refCipher cipher = new SM9refCipher();
		try {
			byte[] masterPublicKey = encMasterPublicKey.encode();
			// Buffer sized by the SM9 cipher structure, with no GM/T 0018 variant.
			byte[] pucCipher = new byte[cipher.size()];

			//两类设备的参数顺序不同
			if (isCard) {
				//先传用户ID，后传加密模式
				int code = instanseSDF.SDF_Encrypt_SM9(pSessionHandle, hid, userId, userId.length, masterPublicKey, encMode,
						data,data.length, pucCipher);
				checkSuccess(code, "SDF_Encrypt_SM9");
			} else {
				//先传加密模式，后传用户ID
				int code = instanseSDF.SDF_Encrypt_SM9(pSessionHandle, encMode, hid, userId, userId.length, masterPublicKey,
						data,data.length, pucCipher);
				checkSuccess(code, "SDF_Encrypt_SM9");
			}

			// Decoded only after the chosen branch has reported success.
			cipher.decode(pucCipher);
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Encrypt_SM9() end.");
		return cipher;
	}

	@Override
	public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
			byte[] data, String hsmIP) throws CryptoException {
		return sm9Encrypt(hid, encMode, userId, encMasterPublicKey, data);
	}

	/**
	 * pairG variant of SM9 encryption, with the same card-dependent argument order, through
	 * SDF_EncryptEx_SM9.
	 */
	@Override
	public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
			byte[] pairG, byte[] data) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Encrypt_SM9()...");

		//数据有效性检验
		checkArgument(encMode,new int[] {0,1},"The encMode should be 0 or 1");
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(encMasterPublicKey == null,"The master public key is null");
		checkArgument(pairG == null,"The pairG is null");
		checkArgument(data == null,"The data is null");

		Pointer pSessionHandle = openSession();
		SM9refCipher cipher = new SM9refCipher();
		try {
			byte[] masterPublicKey = encMasterPublicKey.encode();
			byte[] pucCipher = new byte[cipher.size()];

			//两类设备的参数顺序不同
			if (isCard) {
				//先传用户ID，后传加密模式
				int code = instanseSDF.SDF_EncryptEx_SM9(pSessionHandle, hid, userId, userId.length, masterPublicKey,pairG,pairG.length,
						encMode, data,data.length, pucCipher);
				checkSuccess(code, "SDF_EncryptEx_SM9");
			} else {
				//先传加密模式，后传用户ID
				int code = instanseSDF.SDF_EncryptEx_SM9(pSessionHandle, encMode, hid, userId, userId.length, masterPublicKey,pairG,pairG.length,
						data,data.length, pucCipher);
				checkSuccess(code, "SDF_EncryptEx_SM9");
			}

			cipher.decode(pucCipher);
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Encrypt_SM9() end.");
		return cipher;
	}

	@Override
	public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
			byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
		return sm9Encrypt(hid, encMode, userId, encMasterPublicKey, pairG, data);
	}


	/**
	 * Decrypts with the user key in slot encUserKeyIndex, passing null for the key bytes. The
	 * plaintext buffer is sized from cipher.getL() and trimmed to the length the device reports.
	 */
	@Override
	public byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher)
			throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Decrypt_SM9()...");

		//数据有效性检验
		checkArgument(encMode,new int[] {0,1},"The encMode should be 0 or 1");
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(encUserKeyIndex,1,(Integer) null,"The key index should be more than %d",1);
		checkArgument(cipher == null,"The cipher is null");

		Pointer pSessionHandle = openSession();
		byte[] pucPlainData = null;
		try {
			byte[] pucCipher = cipher.encode();
			// getL sets the plaintext capacity; the reported length below sets the final size.
			pucPlainData = new byte[cipher.getL()];
			IntByReference puiPlainDataLength = new IntByReference(0);

			// Cards take encMode after the identifier, index and key; other devices take it first.
			if (isCard) {
				int code = instanseSDF.SDF_Decrypt_SM9(pSessionHandle, userId, userId.length,encUserKeyIndex, null,
						 encMode, pucCipher,  pucPlainData,puiPlainDataLength);
				checkSuccess(code, "SDF_Decrypt_SM9");
			} else {
				int code = instanseSDF.SDF_Decrypt_SM9(pSessionHandle, encMode, userId, userId.length,encUserKeyIndex, null,
						 pucCipher,pucPlainData,puiPlainDataLength);
				checkSuccess(code, "SDF_Decrypt_SM9");
			}

			// For example, if the device reports 10 plaintext bytes, the first 10 are returned.
			pucPlainData = Arrays.copyOfRange(pucPlainData, 0, puiPlainDataLength.getValue());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Decrypt_SM9() end.");
		return pucPlainData;
	}

	@Override
	public byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher, String hsmIP)
			throws CryptoException {
		return sm9Decrypt(encMode, userId, encUserKeyIndex, cipher);
	}

	/**
	 * Same as the slot form, but the caller's user key is encoded and passed with slot 0.
	 */
	@Override
	public byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey,
			SM9refCipher cipher) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Decrypt_SM9()...");

		//数据有效性检验
		checkArgument(encMode,new int[] {0,1},"The encMode should be 0 or 1");
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(encUserPrivateKey == null,"The user private key is null");
		checkArgument(cipher == null,"The cipher is null");

		Pointer pSessionHandle = openSession();
		byte[] pucPlainData = null;
		try {
			byte[] pucPrivate = encUserPrivateKey.encode();
			byte[] pucCipher = cipher.encode();
			pucPlainData = new byte[cipher.getL()];
			IntByReference puiPlainDataLength = new IntByReference(0);

			if (isCard) {
				// The card order places the index 0 and the key bytes before encMode, as in the
				// slot form.
				int code = instanseSDF.SDF_Decrypt_SM9(pSessionHandle, userId, userId.length,0, pucPrivate,
						encMode, pucCipher, pucPlainData, puiPlainDataLength);
				checkSuccess(code, "SDF_Decrypt_SM9");
			} else {
				int code = instanseSDF.SDF_Decrypt_SM9(pSessionHandle, encMode, userId, userId.length,0, pucPrivate,
						pucCipher, pucPlainData, puiPlainDataLength);
				checkSuccess(code, "SDF_Decrypt_SM9");
			}

			pucPlainData = Arrays.copyOfRange(pucPlainData, 0, puiPlainDataLength.getValue());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Decrypt_SM9() end.");
		return pucPlainData;
	}

	@Override
	public byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey,
			SM9refCipher cipher, String hsmIP) throws CryptoException {
		return sm9Decrypt(encMode, userId, encUserPrivateKey, cipher);
	}


	/**
	 * Point arithmetic on the device using scalar k and public points a and b. b is optional and
	 * is sent as null when absent. k must be at least 0 and a must be given; the result point is
	 * decoded with the configured SM2 layout.
	 */
	@Override
	public SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd()...");

		//数据有效性检验
		checkArgument(k,0,(Integer) null,"The key index should be more than %d",0);
		checkArgument(a == null,"The a public key should not be null");

		Pointer pSessionHandle = openSession();
		SM2refPublicKey c = new SM2refPublicKey();
		try {
			byte[] aData = a.encode(config.isGm0018());
			// An absent b becomes null instead of an encoding.
			byte[] bData = b == null ? null : b.encode(config.isGm0018());
			byte[] cData = new byte[c.size(config.isGm0018())];

			// The private-key argument is null, so the device uses the integer k.
			int code = instanseSDF.SDF_ECCMultAdd(pSessionHandle,k,null,aData,bData, cData);
			checkSuccess(code, "SDF_ECCMultAdd");
			c.decode(cData,config.isGm0018());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd() end.");
		return c;
	}

	@Override
	public SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b, String hsmIP) throws CryptoException {
		return sm2MultAdd(k, a, b);
	}

	/**
	 * Variant where the scalar comes as an encoded private key e, optional like b, and the integer
	 * argument is 0.
	 */
	@Override
	public SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b)
			throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd()...");

		//数据有效性检验
		checkArgument(a == null,"The a public key should not be null");

		Pointer pSessionHandle = openSession();
		SM2refPublicKey c = new SM2refPublicKey();
		try {
			// e and b are each encoded only when present.
			byte[] eData = e == null ? null : e.encode(config.isGm0018());
			byte[] aData = a.encode(config.isGm0018());
			byte[] bData = b == null ? null : b.encode(config.isGm0018());
			byte[] cData = new byte[c.size(config.isGm0018())];

			// Integer 0 together with eData; both e and b may be null, and a is always sent.
			int code = instanseSDF.SDF_ECCMultAdd(pSessionHandle, 0, eData, aData, bData, cData);
			checkSuccess(code, "SDF_ECCMultAdd");
			c.decode(cData,config.isGm0018());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd() end.");
		return c;
	}

	@Override
	public SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b, String hsmIP)
			throws CryptoException {
		return sm2MultAdd(e, a, b);
	}

	/**
	 * Private-key counterpart: k and b are optional and sent as null when absent, a is required,
	 * and the result is decoded as an SM2 private key in the configured layout.
	 */
	@Override
	public SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b)
			throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2ModMultAdd()...");

		//数据有效性检验
		checkArgument(a == null,"The private key a should not be null");

		Pointer pSessionHandle = openSession();
		SM2refPrivateKey c = new SM2refPrivateKey();
		try {
			// Each optional operand is encoded in the configured layout or passed as null.
			byte[] kData = k == null ? null : k.encode(config.isGm0018());
			byte[] aData = a.encode(config.isGm0018());
			byte[] bData = b == null ? null : b.encode(config.isGm0018());
			byte[] cData = new byte[c.size(config.isGm0018())];

			// The result buffer is sized as an SM2 private key for the configured layout.
			int code = instanseSDF.SDF_ECCModMultAdd(pSessionHandle, kData, aData, bData, cData);
			checkSuccess(code, "SDF_ECCModMultAdd");
			c.decode(cData,config.isGm0018());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2ModMultAdd() end.");
		return c;
	}

	@Override
	public SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b, String hsmIP)
			throws CryptoException {
		return sm2ModMultAdd(k, a, b);
	}

	/**
	 * Combines two scalar-and-point pairs and an extra point in one device call, and returns the
	 * result as an SM2 public key.
	 */
	@Override
	public SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1,
			SM2refPrivateKey e2, SM2refPublicKey a2,SM2refPublicKey b) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd2()...");

		//数据有效性检验 (e1,a1)、(e2,a2)、b 至少填一项
		checkArgument(((e1==null || a1 ==null)
				&& (e2==null || a2 ==null) && b==null)
				,"e1,a1,e2,a2,b should not be all empty");

		// A pair counts only when both of its halves are present; for example, e1 without a1, no
		// second pair and no b is rejected. Each argument is encoded with the configured layout,
		// or passed as null when absent.
		Pointer pSessionHandle = openSession();
		SM2refPublicKey c = new SM2refPublicKey();
		try {
			byte[] e1Data = e1 == null ? null : e1.encode(config.isGm0018());
			byte[] a1Data = a1 == null ? null : a1.encode(config.isGm0018());
			byte[] e2Data = e2 == null ? null : e2.encode(config.isGm0018());
			byte[] a2Data = a2 == null ? null : a2.encode(config.isGm0018());
			byte[] bData = b == null ? null : b.encode(config.isGm0018());
			byte[] cData = new byte[c.size(config.isGm0018())];

			System.out.println("a1:" + BytesUtil.bytes2hex(a1Data));
			System.out.println("a2:" + BytesUtil.bytes2hex(a2Data));
			System.out.println("b:" + BytesUtil.bytes2hex(bData));
			// A single native call receives both pairs and b; the result is decoded as an SM2
			// point in the configured layout.
			int code = instanseSDF.SDF_ECCMultAdd2(pSessionHandle, e1Data,a1Data,e2Data,a2Data,bData, cData);
			checkSuccess(code, "SDF_ECCMultAdd2");
			c.decode(cData,config.isGm0018());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd2() end.");
		return c;
	}

	@Override
	public SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1,
			SM2refPrivateKey e2, SM2refPublicKey a2,SM2refPublicKey b, String hsmIP) throws CryptoException {
		return sm2MultAdd2(e1, a1, e2, a2, b);
	}
}
