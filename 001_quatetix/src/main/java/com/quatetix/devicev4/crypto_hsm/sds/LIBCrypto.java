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

public final class LIBCrypto extends AbstractCrypto {

    private Logger logger = CryptoLogger.logger;

    private volatile SDFInterface instanseSDF = null;
    /**
     * SDF设备句柄
     */
    private volatile PointerByReference phDeviceHandle = null;

    private ConfigFileWatchDog watchDog;

    /**
     * 配置信息
     */
    private Config config;

    private boolean isCard = false;

    @Override
    public void initCrypto(Config config) throws CryptoException {
        logger.info("-> LIBCrypto.initCrypto()...");

        if (phDeviceHandle == null) {
            synchronized (LIBCrypto.class) {
                if (phDeviceHandle == null) {

                    JarUtil util = new JarUtil(JarUtil.class);
                    String jnaLibPath = util.getJarPath();
                    System.setProperty("jna.library.path", jnaLibPath);
                    logger.fine("jna.library.path:" + jnaLibPath);

                    this.instanseSDF = SDFInterface.instanseLib;
                    logger.fine("DeviceType.LIB");
                    logger.info("LIB ConfigFile use lib's default read path.");
                    //打开设备
                    PointerByReference ppDevice = new PointerByReference(Pointer.NULL);
                    int code = this.instanseSDF.SDF_OpenDevice(ppDevice);
                    checkSuccess(code, "SDF_OpenDevice");
                    phDeviceHandle = ppDevice;

                    //设置配置文件监控
                    String configFilePath = config.getConfigFilePath();
                    if (configFilePath != null) {
                        long delay = 5000;
                        long period = 30000;
                        this.watchDog = new ConfigFileWatchDog(this, configFilePath, delay, period, null, null, null);
                        this.watchDog.startWatch();
                    }

                    this.config = config;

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

    private Pointer openSession() throws CryptoException {
        logger.info("-> LIBCrypto.openSession()...");

        Pointer hDeviceHandle = phDeviceHandle.getValue();
        PointerByReference ppSessionHandle = new PointerByReference(Pointer.NULL);
        int openFlag = this.instanseSDF.SDF_OpenSession(hDeviceHandle, ppSessionHandle);
        checkSuccess(openFlag, "SDF_OpenSession");

        return ppSessionHandle.getValue();
    }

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
        if (!this.config.isGm0018()) {
            return srcAlgId;
        }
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

    @Override
    public void destroyCrypto() throws CryptoException {
        if (this.phDeviceHandle != null) {
            this.instanseSDF.SDF_CloseDevice(this.phDeviceHandle.getValue());
            this.phDeviceHandle = null;
            this.instanseSDF = null;
        }
        if (this.watchDog != null) {
            this.watchDog.releaseWatch();
            this.watchDog = null;
        }
    }

    @Override
    public Config getConfig() {
        return config;
    }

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

    @Override
    public void setLog(int level, String logFile, int maxSize, int count) throws CryptoException {
        try {
            config.setLogInfo(level, logFile, maxSize, count);
            CryptoLogger.initLogger(config);
        } catch (ConfigException e) {
            throw new CryptoException("Fail to set log HSM", e);
        }
    }

    @Override
    public void setPackageSize(int type) throws CryptoException {
        throw new CryptoException("Not support this function!");
    }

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

    @Override
    public int[] getKeyStatus(int keyType)
            throws CryptoException {
        logger.info("-> LIBCrypto.getKeyStatus()...");
        logger.fine("keyType:" + keyType);

        int[] keyTypes = new int[]{1, 4, 3, 6, 7, 8, 9, 10, 10, 12, 11, 13};

        checkArgument(keyType, keyTypes, "Illegal keyType parameter(%s)", keyType);

        Pointer pSessionHandle = openSession();

        int[] puiKeyStatus;
        try {
            puiKeyStatus = new int[10000];
            IntByReference puiKeyMax = new IntByReference(10000);
            int code = instanseSDF.SDF_GetKeyStatus(pSessionHandle, keyType, puiKeyStatus, puiKeyMax);
            checkSuccess(code, "SDF_GetKeyStatus");

            int length = puiKeyMax.getValue();
            // Card devices pack four key status bytes into each returned int
            if (isCard && keyType == 1) {
                int[] tmp = new int[length * 4];
                for (int index = 0; index < length; index++) {
                    byte[] statusBytes = BytesUtil.int2bytes(puiKeyStatus[index]);
                    for (int index2 = 0; index2 < 4; index2++) {
                        tmp[index * 4 + index2] = statusBytes[index2];
                    }
                }
                puiKeyStatus = tmp;
            } else {
                puiKeyStatus = Arrays.copyOfRange(puiKeyStatus, 0, length);
            }
        } finally {
            closeSession(pSessionHandle);
        }

        logger.info("-> LIBCrypto.getKeyStatus() end.");

        return puiKeyStatus;
    }

    @Override
    public int[] getKeyStatus(int keyType, String hsmIP) throws CryptoException {
        return getKeyStatus(keyType);
    }

    @Override
    public boolean isKeyExisting(int keyIndex, int keyType) throws CryptoException {
        int type;
        int index;

        // Paired key types occupy two adjacent slots (odd, then even) of a base key type
        switch (keyType) {
            case 10:
                if (isCard) {
                    type = keyType;
                    index = keyIndex;
                } else {
                    type = 9;
                    index = keyIndex * 2 - 1;
                }
                break;
            case 11:
                if (isCard) {
                    type = keyType;
                    index = keyIndex;
                } else {
                    type = 10;
                    index = keyIndex * 2 - 1;
                }
                break;
            case 12:
                if (isCard) {
                    type = keyType;
                    index = keyIndex;
                } else {
                    type = 9;
                    index = keyIndex * 2;
                }
                break;
            case 13:
                if (isCard) {
                    type = keyType;
                    index = keyIndex;
                } else {
                    type = 10;
                    index = keyIndex * 2;
                }
                break;
            case 65792:
                type = 4;
                index = keyIndex * 2 - 1;
                break;
            case 66048:
                type = 4;
                index = keyIndex * 2;
                break;
            case 131328:
                type = 3;
                index = keyIndex * 2 - 1;
                break;
            case 132096:
                type = 3;
                index = keyIndex * 2;
                break;
            case 262400:
                type = 6;
                index = keyIndex * 2 - 1;
                break;
            case 262656:
                type = 6;
                index = keyIndex * 2;
                break;
            case 524544:
                type = 7;
                index = keyIndex * 2 - 1;
                break;
            case 524800:
                type = 7;
                index = keyIndex * 2;
                break;
            case 2097664:
                type = 8;
                index = keyIndex * 2 - 1;
                break;
            case 2098176:
                type = 8;
                index = keyIndex * 2;
                break;
            default:
                type = keyType;
                index = keyIndex;
        }

        int[] status = getKeyStatus(type);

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

    @Override
    public byte[] generateRandom(int randomLength) throws CryptoException {
        logger.info("-> LIBCrypto.generateRandom()...");
        logger.fine("randomLength:" + randomLength);

        checkArgument(randomLength, 1, null, "Illegal Random Length.");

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

    @Override
    public byte[] generateRandom(int randomLength, String hsmIP) throws CryptoException {
        return generateRandom(randomLength);
    }

    @Override
    public IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType) throws CryptoException {
        logger.info("-> LIBCrypto.getRSAPublicKey()...");
        logger.fine("keyIndex:" + keyIndex);
        logger.fine("keyType:" + keyType);

        checkArgument(keyIndex, 1, null, "KeyIndex should be more than 0");

        checkArgument(keyType, new int[]{1, 2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):%s", keyType);

        Pointer pSessionHandle = openSession();

        int code = 0;
        RSArefPublicKeyEx pRsaPubKey = null;

        try {
            pRsaPubKey = new RSArefPublicKeyEx();
            byte[] pubKey = new byte[pRsaPubKey.size()];

            if (keyType == 2) {
                code = instanseSDF.SDF_ExportEncPublicKey_RSA(pSessionHandle, keyIndex, pubKey);
                checkSuccess(code, "SDF_ExportEncPublicKey_RSA");
            } else {
                code = instanseSDF.SDF_ExportSignPublicKey_RSA(pSessionHandle, keyIndex, pubKey);
                checkSuccess(code, "SDF_ExportSignPublicKey_RSA");
            }
            pRsaPubKey.decode(pubKey);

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

    @Override
    public IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException {
        return getRSAPublicKey(keyIndex, keyType);
    }

    @Override
    public RSArefKeyPair generateRSAKeyPair(int keySize)
            throws CryptoException {
        logger.info("-> LIBCrypto.generateRSAKeyPair()...");
        logger.fine("keySize:" + keySize);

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
            if (isCard && keySize > 2048) {
                code = instanseSDF.SDF_GenerateKeyPair_RSAEx(pSessionHandle, keySize, pubKey, priKey);
            } else {
                code = instanseSDF.SDF_GenerateKeyPair_RSA(pSessionHandle, keySize, pubKey, priKey);
            }
            checkSuccess(code, "SDF_GenerateKeyPair_RSA");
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

    @Override
    public RSArefKeyPair generateRSAKeyPair(int keySize, String hsmIP) throws CryptoException {
        return generateRSAKeyPair(keySize);
    }

    @Override
    public RSArefKeyPair generateRSAKeyPair(int keysize, int exponent)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public RSArefKeyPair generateRSAKeyPair(int keySize, int exponent, String hsmIP) throws CryptoException {
        return generateRSAKeyPair(keySize, exponent);
    }

    @Override
    public void generateRSAKeyPair(int keyIndex, int keyType, int keysize)
            throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }

    @Override
    public void generateRSAKeyPair(int keyIndex, int keyType, int keySize, String hsmIP) throws CryptoException {
        generateRSAKeyPair(keyIndex, keyType, keySize);
    }

    @Override
    public byte[] rsaPublicKeyOperation(int keyIndex, int keyType, byte[] input) throws CryptoException {
        logger.info("-> LIBCrypto.rsaPublicKeyOperation()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("keyType:" + keyType);
            logger.fine("input:" + BytesUtil.bytes2hex(input));
        }

        checkArgument(keyIndex, 1, null, "KeyIndex should be more than 0,but is " + keyIndex);
        checkArgument(keyType, new int[]{1, 2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):" + keyType);
        checkArgument(input, 1, null, "The input data is null.");

        byte[] pucDataOutput = null;

        Pointer pSessionHandle = openSession();

        try {
            pucDataOutput = new byte[input.length];
            IntByReference puiOutputLength = new IntByReference(0);

            keyType = (keyType == 1 ? 65792 : 66048);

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

    @Override
    public byte[] rsaPrivateKeyOperation(int keyIndex, int keyType, byte[] input) throws CryptoException {
        logger.info("-> LIBCrypto.rsaPrivateKeyOperation()...");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("keyIndex:" + keyIndex);
            logger.fine("keyType:" + keyType);
            logger.fine("input:" + BytesUtil.bytes2hex(input));
        }

        checkArgument(keyIndex, 1, null, "Illegal key index( " + keyIndex + " )");
        checkArgument(keyType, new int[]{1, 2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):" + keyType);
        checkArgument(input, 1, null, "The input data is null.");

        byte[] pucDataOutput = null;

        Pointer pSessionHandle = openSession();

        try {
            pucDataOutput = new byte[input.length];
            IntByReference puiOutputLength = new IntByReference(0);

            keyType = (keyType == 1 ? 65792 : 66048);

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

}
