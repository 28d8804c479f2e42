/*
 * Builds initialized crypto instances from several kinds of input: nothing, API-supplied
 * passwords, a config file path, an input stream, or one or many HSMInfo entries with a pool size.
 * Each public getInstance overload reaches a private newInstance that asks ConfigFactory for a
 * Config and turns any ConfigException into a CryptoException with the same message. Every such
 * path ends in newInstance(Config), which logs the version banner, picks CMDCrypto or LIBCrypto
 * from the device number and initializes it. A failed initialization destroys the partly built
 * instance before the error is rethrown.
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
     * Shared by all factory instances; the SEVERE and INFO checks below avoid building messages
     * that would be dropped.
     */
    private static Logger logger = CryptoLogger.logger;

    /**
     * Returns the banner plus release line that is logged each time an instance is created.
     */
    private static String getVersion(){
        return CryptoVersion.VERSION;
    }

    public SDSCryptoFactory() {
    }

    @Override
    public ISDSCrypto getInstance() throws CryptoException {
        // Passes null for all three passwords; how null is treated is left to ConfigFactory.
        return this.getInstance(null, null, null);
    }

    @Override
    public ISDSCrypto getInstance(String loginPass, String keyStorePass,
                                  String trustStorePass)
            throws CryptoException {
        return this.newInstance(loginPass, keyStorePass, trustStorePass);
    }

    @Override
    public ISDSCrypto getInstance(String userConfigFile)
            throws CryptoException {
        // Leaves all three passwords null, so only the file at the given path shapes the
        // configuration.
        return this.getInstance(userConfigFile, null, null, null);
    }

    @Override
    public ISDSCrypto getInstance(InputStream iniInputStream) throws CryptoException {
        return this.newInstance(iniInputStream, null, null, null);
    }

    @Override
    public ISDSCrypto getInstance(String userConfigFile, String loginPass, String
            keyStorePass, String trustStorePass)
            throws CryptoException {
        return this.newInstance(userConfigFile, loginPass, keyStorePass,
                trustStorePass);
    }

    @Override
    public ISDSCrypto getInstance(HSMInfo hsmInfo, int poolsize)
            throws CryptoException {
        return this.newInstance(hsmInfo, poolsize);
    }

    @Override
    public ISDSCrypto getInstance(List<HSMInfo> hsmInfoList, int poolsize)
            throws CryptoException {
        return this.newInstance(hsmInfoList, poolsize);
    }

    /**
     * The single-HSM and list forms differ only in which ConfigFactory.getConfig overload builds
     * the Config.
     */
    private ISDSCryptoInternal newInstance(HSMInfo hsmInfo, int poolsize)
            throws CryptoException {
        Config config;

        try {
            config = ConfigFactory.getConfig(hsmInfo, poolsize);
        }
        catch (ConfigException ex) {
            // Only the message is passed on, so the ConfigException and its stack trace are not
            // attached as the cause.
            if (logger.isLoggable(Level.SEVERE)) logger.severe(ex.getMessage());
            throw new CryptoException(ex.getMessage());
        }

        return this.newInstance(config);
    }

    private ISDSCryptoInternal newInstance(List<HSMInfo> hsmInfoList, int poolsize)
            throws CryptoException {
        Config config;
        try {
            config = ConfigFactory.getConfig(hsmInfoList, poolsize);
        }
        catch (ConfigException ex) {
            if (logger.isLoggable(Level.SEVERE)) logger.severe(ex.getMessage());
            throw new CryptoException(ex.getMessage());
        }

        return this.newInstance(config);
    }

    private ISDSCryptoInternal newInstance(String loginPass, String keyStorePass,
                                           String trustStorePass)
            throws CryptoException {
        Config config;
        try {
            config = ConfigFactory.getConfig(loginPass, keyStorePass,
                    trustStorePass);
        }
        catch (ConfigException ex) {
            if (logger.isLoggable(Level.SEVERE)) logger.severe(ex.getMessage());
            throw new CryptoException(ex.getMessage());
        }

        return this.newInstance(config);
    }

    private ISDSCryptoInternal newInstance(String path, String loginPass, String
            keyStorePass,
                                           String trustStorePass)
            throws CryptoException {
        Config config;
        try {
            config = ConfigFactory.getConfig(path, loginPass, keyStorePass,
                    trustStorePass);
        }
        catch (ConfigException ex) {
            // The log line prefixes the path, but the thrown CryptoException carries only the
            // ConfigException's message.
            if (logger.isLoggable(Level.SEVERE)) logger.severe(path  + ex.getMessage());
            throw new CryptoException(ex.getMessage());
        }

        return this.newInstance(config);
    }

    private ISDSCryptoInternal newInstance(InputStream inputStream, String loginPass, String
            keyStorePass,
                                           String trustStorePass)
            throws CryptoException {
        Config config;
        try {
            config = ConfigFactory.getConfig(inputStream, loginPass, keyStorePass,
                    trustStorePass);
        }
        catch (ConfigException ex) {
            // Unlike the other config builders, this branch wraps the exception without logging it
            // first.
            throw new CryptoException(ex.getMessage());
        }

        return this.newInstance(config);
    }

    private ISDSCryptoInternal newInstance(Config config) throws CryptoException {
        if (logger.isLoggable(Level.INFO)) logger.info(getVersion());
        ISDSCryptoInternal tmpInstance = null;
        try {
            // Device 1 gives CMDCrypto and 2 gives LIBCrypto; Config.setDevice rejects other
            // values, and the default branch catches any Config that bypassed it.
            switch (config.getDevice()) {
                case 1:
                    tmpInstance = new CMDCrypto();
                    break;
                case 2:
                    tmpInstance = new LIBCrypto();
                    break;
                default:
                    // Thrown inside the try, so it is caught below and rethrown with the "Device
                    // initialization failed:" prefix.
                    throw new CryptoException("Illegal Device Type.");
            }
            tmpInstance.initCrypto(config);

        } catch (Exception ex) {

            // tmpInstance is non-null only once a constructor has returned, so a failure in
            // initCrypto calls destroyCrypto on the half-initialized instance, while a bad device
            // type has nothing to destroy.
            if (tmpInstance != null) tmpInstance.destroyCrypto();

            if (logger.isLoggable(Level.SEVERE))
                logger.log(Level.SEVERE, "Device initialization failed", ex);
            // Because the catch takes any Exception, runtime failures from initCrypto also leave
            // as CryptoException, with the original kept as the cause.
            throw new CryptoException("Device initialization failed:" + ex.getMessage(), ex);
        }
        return tmpInstance;
    }
}
