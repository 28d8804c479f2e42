/*
 * Keeps one process-wide ISDSCrypto and builds it on first demand. It loads a factory class by
 * name through reflection, then asks that factory for an instance from one kind of settings:
 * defaults, a config file, an ini stream, passwords, or HSM host info with a pool size. Each
 * getInstance overload uses double-checked locking on the class monitor over the volatile instance
 * field. Only the first call that succeeds decides the arguments; later calls get the same object
 * whatever they pass. releaseInstance destroys the held object and clears the field so the next
 * getInstance builds a new one.
 */
package com.quatetix.devicev4;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.api.ISDSCryptoFactory;
import com.quatetix.devicev4.api.ISDSCryptoInternal;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.log.CryptoLogger;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwxaDeviceFactory {
    private static Logger logger = CryptoLogger.logger;
    /**
     * Volatile so that the unlocked null checks in the getInstance overloads see a fully
     * constructed object once another thread has published it.
     */
    private static volatile ISDSCrypto instance = null;
    /**
     * Default factory class name, loaded by reflection whenever an overload takes no name or gets
     * a null or empty one where that fallback applies.
     */
    private static volatile String DEVICE_FACTORY_NAME = "com.quatetix.devicev4.crypto_hsm.SDSCryptoFactory";

    public SwxaDeviceFactory() {
    }

    /**
     * Only reads the field: returns null before any getInstance succeeds or after releaseInstance,
     * and never triggers creation.
     */
    public static ISDSCrypto getExistInstance() {
        return instance;
    }

    public static ISDSCrypto getInstance() throws CryptoException {
        if (instance == null) {
            synchronized (SwxaDeviceFactory.class) {
                // Second check under the lock: another thread may have built the instance while
                // this one waited, and without it a second device object would be created and the
                // first overwritten.
                if (instance == null) {
                    instance = getCryptoFactory(DEVICE_FACTORY_NAME).getInstance();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.info("deviceFactoryName=" + DEVICE_FACTORY_NAME);
                    }
                }
            }
        }

        return instance;
    }

    /**
     * The name goes to the reflective loader exactly as given; unlike the config-file overloads,
     * an empty name is not replaced by the default here.
     */
    public static ISDSCrypto getInstance(String deviceFactoryName) throws CryptoException {
        if (instance == null) {
            synchronized (SwxaDeviceFactory.class) {
                if (instance == null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.info("deviceFactoryName=" + deviceFactoryName);
                    }

                    instance = getCryptoFactory(deviceFactoryName).getInstance();
                }
            }
        }

        return instance;
    }

    public static ISDSCrypto getInstance(String deviceFactoryName, String userConfigFile) throws CryptoException {
        if (instance == null) {
            synchronized (SwxaDeviceFactory.class) {
                if (instance == null) {
                    // Null or empty name falls back to the default, e.g. getInstance("",
                    // "cfg.ini") loads the default factory and hands it "cfg.ini".
                    if (deviceFactoryName == null || deviceFactoryName.length() == 0) {
                        deviceFactoryName = DEVICE_FACTORY_NAME;
                    }

                    if (logger.isLoggable(Level.FINE)) {
                        logger.info("deviceFactoryName=" + deviceFactoryName);
                        logger.info("userConfigFile=" + userConfigFile);
                    }

                    // If the factory throws, instance stays null, so a later call may retry with
                    // other arguments.
                    instance = getCryptoFactory(deviceFactoryName).getInstance(userConfigFile);
                }
            }
        }

        return instance;
    }

    public static ISDSCrypto getInstance(InputStream iniInputStream) throws CryptoException {
        // The null check runs before the cached-instance check, so a null stream throws even when
        // an instance already exists.
        if (iniInputStream == null) {
            throw new CryptoException("iniInputStream cannot be null.");
        } else {
            if (instance == null) {
                synchronized (SwxaDeviceFactory.class) {
                    if (instance == null) {
                        instance = getCryptoFactory(DEVICE_FACTORY_NAME).getInstance(iniInputStream);
                    }
                }
            }

            return instance;
        }
    }

    public static ISDSCrypto getInstance(String loginPass, String keyStorePass, String trustStorePass) throws CryptoException {
        if (instance == null) {
            synchronized (SwxaDeviceFactory.class) {
                if (instance == null) {
                    instance = getCryptoFactory(DEVICE_FACTORY_NAME).getInstance(loginPass, keyStorePass, trustStorePass);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.info("deviceFactoryName=" + DEVICE_FACTORY_NAME);
                    }
                }
            }
        }

        return instance;
    }

    public static ISDSCrypto getInstance(String deviceFactoryName, String loginPass, String keyStorePass, String trustStorePass) throws CryptoException {
        if (instance == null) {
            synchronized (SwxaDeviceFactory.class) {
                if (instance == null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.info("deviceFactoryName=" + deviceFactoryName);
                    }

                    instance = getCryptoFactory(deviceFactoryName).getInstance(loginPass, keyStorePass, trustStorePass);
                }
            }
        }

        return instance;
    }

    public static ISDSCrypto getInstance(String deviceFactoryName, String userConfigFile, String loginPass, String keyStorePass, String trustStorePass) throws CryptoException {
        if (instance == null) {
            synchronized (SwxaDeviceFactory.class) {
                if (instance == null) {
                    // Same fallback to the default factory name as the two-argument config
                    // overload.
                    if (deviceFactoryName == null || deviceFactoryName.length() == 0) {
                        deviceFactoryName = DEVICE_FACTORY_NAME;
                    }

                    if (logger.isLoggable(Level.FINE)) {
                        logger.info("deviceFactoryName=" + deviceFactoryName);
                        logger.info("userConfigFile=" + userConfigFile);
                    }

                    instance = getCryptoFactory(deviceFactoryName).getInstance(userConfigFile, loginPass, keyStorePass, trustStorePass);
                }
            }
        }

        return instance;
    }

    public static ISDSCrypto getInstance(HSMInfo hsmInfo, int poolSize) throws CryptoException {
        if (instance == null) {
            synchronized (SwxaDeviceFactory.class) {
                if (instance == null) {
                    // hsmInfo and poolSize are forwarded unchanged; any range checking belongs to
                    // the loaded factory.
                    instance = getCryptoFactory(DEVICE_FACTORY_NAME).getInstance(hsmInfo, poolSize);
                }
            }
        }

        return instance;
    }

    public static ISDSCrypto getInstance(List<HSMInfo> hsmInfoList, int poolSize) throws CryptoException {
        if (instance == null) {
            synchronized (SwxaDeviceFactory.class) {
                if (instance == null) {
                    instance = getCryptoFactory(DEVICE_FACTORY_NAME).getInstance(hsmInfoList, poolSize);
                }
            }
        }

        return instance;
    }

    /**
     * Tears down the shared instance; it is cast to ISDSCryptoInternal, so whatever the factory
     * returned must implement that interface as well.
     */
    public static void releaseInstance() {
        if (instance != null) {
            try {
                ((ISDSCryptoInternal)instance).destroyCrypto();
            } catch (CryptoException e) {
                // A failure to destroy is logged and printed but not rethrown, so callers of
                // releaseInstance never see it.
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Device initialization failed:" + e.getMessage());
                }

                e.printStackTrace();
            }
        }

        // Cleared even when destroyCrypto failed, so the next getInstance always builds a fresh
        // object rather than reusing a half-released one.
        instance = null;
    }

    /**
     * Loads the named class and creates a new factory object through its no-argument constructor
     * on every call; the factory is used once and not cached.
     */
    private static ISDSCryptoFactory getCryptoFactory(String deviceFactoryName) throws CryptoException {
        Class<?> factoryClass = null;

        ISDSCryptoFactory cryptoFactory;
        try {
            factoryClass = Class.forName(deviceFactoryName);
            cryptoFactory = null;
        } catch (ClassNotFoundException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Reflex class railed:cannot find[" + deviceFactoryName + "]class" + e.getMessage());
            }

            // The missing-class case becomes a CryptoException whose message carries the requested
            // name and the loader's message.
            throw new CryptoException("Reflex class railed:cannot find[" + deviceFactoryName + "]class" + e.getMessage());
        }

        try {
            // Needs an accessible no-argument constructor; a class that does not implement
            // ISDSCryptoFactory fails the cast with a ClassCastException, which is not wrapped.
            cryptoFactory = (ISDSCryptoFactory)factoryClass.newInstance();
        } catch (InstantiationException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Instantiate factory failed:[" + deviceFactoryName + "]" + e.getMessage());
            }

            // InstantiationException arises for abstract classes, interfaces or a throwing
            // constructor; it is wrapped with the original as cause.
            throw new CryptoException("Instantiate factory failed:[" + deviceFactoryName + "]" + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Instantiate factory failed:[" + deviceFactoryName + "]" + e.getMessage());
            }

            throw new CryptoException("Instantiate factory failed:[" + deviceFactoryName + "]" + e.getMessage(), e);
        }

        return cryptoFactory;
    }
}
