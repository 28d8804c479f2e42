/*
 * Builds a ready-to-use crypto instance from one of several configuration sources: built-in
 * defaults plus passwords, a config file path, an INI input stream, or one or several HSMInfo
 * entries with a socket count. Each public getInstance delegates to a private newInstance that
 * asks ConfigFactory for a Config and turns a ConfigException into a CryptoException carrying only
 * its message. All of them end in newInstance(Config), which picks the implementation from the
 * device number, initialises it, and destroys it again if initialisation fails. The static logger
 * is assigned once, when the class loads.
 */
package com.quatetix.devicev4.crypto_hsm;

import com.quatetix.devicev4.CryptoVersion;
import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.api.ISDSCryptoFactory;
import com.quatetix.devicev4.api.ISDSCryptoInternal;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.config.ConfigException;
import com.quatetix.devicev4.crypto_hsm.config.ConfigFactory;
import com.quatetix.devicev4.crypto_hsm.sds.CMDCrypto;
import com.quatetix.devicev4.crypto_hsm.sds.LIBCrypto;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.log.CryptoLogger;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDSCryptoFactory implements ISDSCryptoFactory {
    /**
     * Static and assigned in the static block at class load, so every factory object logs through
     * the same CryptoLogger logger.
     */
    private static Logger logger;

    private static String getVersion() {
        return CryptoVersion.VERSION;
    }

    @Override
    public ISDSCrypto getInstance() throws CryptoException {
        // Passes null for all three passwords and leaves ConfigFactory to resolve them.
        return getInstance(null, null, null);
    }

    @Override
    public ISDSCrypto getInstance(String loginPass, String keyStorePass, String trustStorePass) throws CryptoException {
        return newInstance(loginPass, keyStorePass, trustStorePass);
    }

    @Override
    public ISDSCrypto getInstance(String userConfigFile) throws CryptoException {
        // Routed through the four-argument overload with null passwords, so file loading follows
        // one path.
        return getInstance(userConfigFile, null, null, null);
    }

    @Override
    public ISDSCrypto getInstance(InputStream iniInputStream) throws CryptoException {
        // Goes straight to the private newInstance, because no public stream overload accepts
        // passwords.
        return newInstance(iniInputStream, null, null, null);
    }

    @Override
    public ISDSCrypto getInstance(String userConfigFile, String loginPass, String keyStorePass, String trustStorePass) throws CryptoException {
        return newInstance(userConfigFile, loginPass, keyStorePass, trustStorePass);
    }

    @Override
    public ISDSCrypto getInstance(HSMInfo hsmInfo, int socketCount) throws CryptoException {
        return newInstance(hsmInfo, socketCount);
    }

    @Override
    public ISDSCrypto getInstance(List<HSMInfo> hsmInfoList, int socketCount) throws CryptoException {
        return newInstance(hsmInfoList, socketCount);
    }

    private ISDSCryptoInternal newInstance(HSMInfo hsmInfo, int socketCount) throws CryptoException {
        Config config;

        try {
            // The cause is not attached to the rethrown CryptoException, so callers see only the
            // message text.
            config = ConfigFactory.getConfig(hsmInfo, socketCount);
        } catch (ConfigException ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(ex.getMessage());
            }

            throw new CryptoException(ex.getMessage());
        }

        return this.newInstance(config);
    }

    private ISDSCryptoInternal newInstance(List<HSMInfo> hsmInfoList, int socketCount) throws CryptoException {
        Config config;

        try {
            config = ConfigFactory.getConfig(hsmInfoList, socketCount);
        } catch (ConfigException ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(ex.getMessage());
            }

            throw new CryptoException(ex.getMessage());
        }

        return this.newInstance(config);
    }

    private ISDSCryptoInternal newInstance(String loginPass, String keyStorePass, String trustStorePass) throws CryptoException {
        Config config;

        try {
            config = ConfigFactory.getConfig(loginPass, keyStorePass, trustStorePass);
        } catch (ConfigException ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(ex.getMessage());
            }

            throw new CryptoException(ex.getMessage());
        }

        return this.newInstance(config);
    }

    private ISDSCryptoInternal newInstance(String path, String loginPass, String keyStorePass, String trustStorePass) throws CryptoException {
        Config config;

        try {
            config = ConfigFactory.getConfig(path, loginPass, keyStorePass, trustStorePass);
        } catch (ConfigException ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                // The path is prefixed to the logged message only; the thrown exception carries
                // just the ConfigException message.
                logger.severe(path + ex.getMessage());
            }

            throw new CryptoException(ex.getMessage());
        }


        return this.newInstance(config);
    }

    private ISDSCryptoInternal newInstance(InputStream inputStream, String loginPass, String keyStorePass, String trustStorePass) throws CryptoException {
        Config config;

        try {
            config = ConfigFactory.getConfig(inputStream, loginPass, keyStorePass, trustStorePass);
        } catch (ConfigException ex) {
            // Unlike the other loaders, this path rethrows without logging at SEVERE.
            throw new CryptoException(ex.getMessage());
        }

        return this.newInstance(config);
    }

    private ISDSCryptoInternal newInstance(Config config) throws CryptoException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info(getVersion());
        }

        ISDSCryptoInternal tmpInstance = null;

        try {
            // Device 1 yields CMDCrypto and device 2 yields LIBCrypto; any other number throws.
            switch (config.getDevice()) {
                case 1:
                    tmpInstance = new CMDCrypto();
                    break;
                case 2:
                    tmpInstance = new LIBCrypto();
                    break;
                default:
                    // This throw is inside the try, so the catch below rewraps it; for device 3
                    // the caller receives "Device initialization failed:Illegal Device Type.".
                    throw new CryptoException("Illegal Device Type.");
            }

            // The instance is returned only after initCrypto succeeds; if initCrypto throws, the
            // catch destroys the half-initialised object before rethrowing.
            tmpInstance.initCrypto(config);
            return tmpInstance;
        } catch (Exception ex) {
            if (tmpInstance != null) {
                // Skipped when construction never happened, as in the unknown-device case.
                tmpInstance.destroyCrypto();
            }

            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Device initialization failed:" + ex.toString());
            }

            ex.printStackTrace();
            throw new CryptoException("Device initialization failed:" + ex.getMessage());
        }
    }

    static {
        logger = CryptoLogger.logger;
    }
}
