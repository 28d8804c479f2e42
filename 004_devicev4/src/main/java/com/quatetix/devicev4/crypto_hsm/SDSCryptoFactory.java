/*
 * Builds and caches one process-wide ISDSCrypto for the encryption device. The object it builds
 * depends on the device type read from the loaded configuration. Each creating overload uses
 * double-checked locking on the class over the volatile static instance, so only the first
 * successful call loads configuration, and later calls return the cached object whatever arguments
 * they pass. The path-based overloads go through newInstance: for type 1 it initializes the shared
 * HSMPool and returns a CMDCrypto, and for type 2 it returns a LIBCrypto. A device initialization
 * failure calls releaseInstance, which resets the config, the pool and the cache so that a later
 * call can retry.
 */
package com.quatetix.devicev4.crypto_hsm;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.api.ISDSCryptoFactory;
import com.quatetix.devicev4.crypto_hsm.config.ConfigFile;
import com.quatetix.devicev4.crypto_hsm.config.ConfigFileException;
import com.quatetix.devicev4.crypto_hsm.sds.CMDCrypto;
import com.quatetix.devicev4.crypto_hsm.sds.LIBCrypto;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.HSMPool;
import com.quatetix.devicev4.log.CryptoLogger;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * 加解密设备工厂类.
 */
public class SDSCryptoFactory implements ISDSCryptoFactory {

    private Logger logger = CryptoLogger.logger;
    /**
     * Volatile, so the unlocked first null check in each overload sees a fully built object; it is
     * static, so every factory object shares one cached device.
     */
    private static volatile ISDSCrypto instance = null;
    /**
     * Holds the ConfigFile loaded by newInstance or by the stream overload, which is the same
     * object handed to HSMPool.initialize.
     */
    private static ConfigFile configFile = null;

    /**
     * Banner text with the release version, logged at INFO by the creating overloads.
     */
    private static String getVersion() {
        return "\n  ____    _    _   _ ____  _____ ____    ____                  _                   \n"
                + " / ___|  / \\  | \\ | / ___|| ____/ ___|  / ___|_ __ _   _ _ __ | |_ ___           \n"
                + " \\___ \\ / _ \\ |  \\| \\___ \\|  _|| |     | |   | '__| | | | '_ \\| __/ _ \\    \n"
                + "  ___) / ___ \\| |\\  |___) | |__| |___  | |___| |  | |_| | |_) | || (_) |         \n"
                + " |____/_/   \\_|_| \\_|____/|_____\\____|  \\____|_|   \\__, | .__/ \\__\\___/     \n"
                + "                                                   |___/|_|                        \n"
                + " Version:        <v5.3.3.RELEASE> " + " Release-5.3.3.1\n";
    }

    public SDSCryptoFactory() {
    }

    @Override
    public ISDSCrypto getInstance() throws CryptoException {
        // Passes null passwords, so on a fresh pool HSMPool.initialize stores nulls for login and
        // both keystores.
        return getInstance(null, null, null);
    }

    @Override
    public ISDSCrypto getInstance(String loginPass, String keyStorePass, String trustStorePass)
            throws CryptoException {
        // The outer check skips the lock once an instance exists; the inner check inside the lock
        // stops a second thread that waited on the lock from building again.
        if (instance == null) {
            synchronized (SDSCryptoFactory.class) {
                // This log runs before the inner null check, so a thread that lost the race to
                // create the instance still prints the banner.
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(getVersion());
                }
                String path;
                if (instance == null) {
                    // A null result means no default file was located, and the error branch then
                    // handles it.
                    if ((path = ConfigFile.findCoinfigFilePath()) != null) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning("swsds.ini default path=" + path);
                        }
                        instance = newInstance(path, loginPass, keyStorePass, trustStorePass);
                    } else {
                        //默认的jar包同级的swsds.ini文件找不到，抛出异常
                        if (logger.isLoggable(Level.SEVERE)) {
                            // path is always null in this branch, so both this message and the
                            // exception text end in "null".
                            logger.severe("swsds.ini cannot find in default path(Jar):" + path);
                        }
                         throw new CryptoException("swsds.ini cannot find in default path(Jar):" + path);
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public ISDSCrypto getInstance(String userConfigFile) throws CryptoException {
        // A null userConfigFile makes the delegate throw rather than fall back to the default
        // path.
        return getInstance(userConfigFile,null,null,null);
    }

    @Override
    public ISDSCrypto getInstance(InputStream iniInputStream) throws CryptoException {
        // Repeats the logic of newInstance but reads the ini from a stream and always passes null
        // passwords to the pool.
        if (instance == null) {
            synchronized (SDSCryptoFactory.class) {
                if (instance == null) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info(getVersion());
                        logger.info("ini info from InputStream.");
                    }
                    configFile = ConfigFile.getInstance();
                    try {
                        configFile.loadConfig(iniInputStream);
                    } catch (ConfigFileException ex) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.severe(ex.getMessage());
                        }
                        // A config load failure is rethrown here without calling releaseInstance;
                        // only failures in the device step below reset state.
                        throw new CryptoException(ex.getMessage());
                    }
                    try {
                        int device = configFile.getDeviceType();
                        // Type 1 uses the socket HSM pool with CMDCrypto and type 2 uses
                        // LIBCrypto; any other value throws, and the catch below handles it like
                        // any other failure.
                        switch (device) {
                            case 1:
                                HSMPool hsmPool = HSMPool.getPool();
                                hsmPool.initialize(configFile, null, null, null);
                                instance = new CMDCrypto();
                                break;
                            case 2:
                                instance = new LIBCrypto(configFile.getDeviceType());
                                break;
                            default:
                                throw new CryptoException("Illegal Device Type.");
                        }
                    } catch (Exception ex) {
                        // Resets ConfigFile, HSMPool and instance before rethrowing, so the next
                        // getInstance starts from nothing.
                        releaseInstance();
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.severe("Device initialization failed:" + ex.toString());
                        }
                        ex.printStackTrace();
                        throw new CryptoException("Device initialization failed:" + ex.getMessage());
                    }
                }
            }
        }

        return instance;
    }

    @Override
    public ISDSCrypto getInstance(String userConfigFile, String loginPass, String keyStorePass, String trustStorePass)
            throws CryptoException {

        if (instance == null) {
            synchronized (SDSCryptoFactory.class) {
                if (instance == null) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info(getVersion());
                    }
                    String path;
                    // Only null is rejected here; any other string goes to loadConfig, which
                    // reports problems with the file.
                    if ((path = userConfigFile) != null) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning("swsds.ini path=" + path);
                        }
                        instance = newInstance(path, loginPass, keyStorePass, trustStorePass);
                    } else {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.severe("swsds.ini can not be null");
                        }
                        throw new CryptoException("swsds.ini can not be null");
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Replaces the pool with a new, uninitialized one and clears the cache, so the next
     * getInstance rebuilds everything from configuration.
     */
    public static void releaseInstance() {
        ConfigFile.releaseInstance();
        HSMPool.release();
        instance = null;
    }

    private ISDSCrypto newInstance(String path, String loginPass, String keyStorePass, String trustStorePass)
            throws CryptoException {
        // This local shadows the static field; the caller stores the returned value into the
        // cache.
        ISDSCrypto instance = null;
        configFile = ConfigFile.getInstance();
        try {
            configFile.loadConfig(path);
        } catch (ConfigFileException ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(path + ex.getMessage());
            }
            throw new CryptoException(ex.getMessage());
        }
        try {
            int device = configFile.getDeviceType();
            switch (device) {
                case 1:
                    HSMPool hsmPool = HSMPool.getPool();
                    // HSMPool.initialize returns at once on an already initialized pool, so these
                    // passwords take effect only on a fresh pool.
                    hsmPool.initialize(configFile, loginPass, keyStorePass, trustStorePass);
                    instance = new CMDCrypto();
                    break;
                case 2:
                    instance = new LIBCrypto(configFile.getDeviceType());
                    break;
                default:
                    throw new CryptoException("Illegal Device Type.");
            }
            return instance;
        } catch (Exception ex) {
            // Any exception, including the illegal-type one thrown just above, resets shared state
            // before being wrapped in a CryptoException that carries the original message.
            releaseInstance();
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Device initialization failed:" + ex.toString());
            }
            ex.printStackTrace();
            throw new CryptoException("Device initialization failed:" + ex.getMessage());
        }
    }
}
