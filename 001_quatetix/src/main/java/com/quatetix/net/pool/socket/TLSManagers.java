/*
 * Builds and caches SSLContexts for client sockets. getSSLContext keys the cache on all eleven
 * settings; on a miss it clears the shared key and trust manager fields, loads the key store and
 * trust store from files and initializes a new context. The loaders keep their managers in static
 * fields, so they give correct results only when called from getSSLContext, whose class-level lock
 * guards that shared state.
 */
package com.quatetix.net.pool.socket;

import com.quatetix.net.NetException;
import com.quatetix.net.log.ConsoleLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TLSManagers {

    private static Logger logger = ConsoleLogger.getLogger();
    /**
     * A non-null value makes its loader return it without reading the file; getSSLContext clears
     * both before loading.
     */
    private static KeyManager[] kms = null;
    private static TrustManager[] tms = null;
    /**
     * Written only inside the synchronized getSSLContext and returned from it.
     */
    private static SSLContext context = null;
    /**
     * Lists from Arrays.asList compare element by element, so calls with equal settings share one
     * context.
     */
    private static final Map<List<String>, SSLContext> contexts = new ConcurrentHashMap<List<String>, SSLContext>();

    private static final KeyManager[] getClientKeyManagers(String jsseProvider, String jceProvider, String keyManagerType, String keystoreType, String keyStore,
                                                           String keyStorePassword) throws IOException, NetException {

        if (kms == null) {

            File keyStoreFile = new File(keyStore);

            // A missing or unreadable key store is only logged and null is returned, so the
            // context is initialized without client key managers instead of failing.
            if (!keyStoreFile.exists() || !keyStoreFile.isFile() || !keyStoreFile.canRead()) {

                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("KeyStore file is not existing, file path is " + keyStore);
                }
                return kms;
            }

            FileInputStream kin = new FileInputStream(keyStoreFile);
            try {

                // A null provider name selects the platform's default provider.
                KeyManagerFactory kmf = jsseProvider == null ? KeyManagerFactory.getInstance(keyManagerType) : KeyManagerFactory
                        .getInstance(keyManagerType, jsseProvider);
                KeyStore ks = jceProvider == null ? KeyStore.getInstance(keystoreType) : KeyStore.getInstance(keystoreType,
                        jceProvider);
                // The same password opens the store and recovers its private keys.
                ks.load(kin, keyStorePassword.toCharArray());
                kmf.init(ks, keyStorePassword.toCharArray());
                kms = kmf.getKeyManagers();

            } catch (Exception e) {

                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Load keystore fail :" + e.getMessage());
                }
                throw new NetException(e);

            } finally {

                // Closed whether loading succeeds or throws.
                kin.close();

            }

        }
        return kms;
    }

    private static final TrustManager[] getClientTrustManagers(String jsseProvider, String jceProvider, String trustManagerType, String keystoreType,
                                                               String trustKeyStore, String trustKeyStorePassword) throws NetException, IOException {

        if (tms == null) {
            File trustKeyStoreFile = new File(trustKeyStore);

            // Unlike the key store, a missing trust store is an error, which getSSLContext wraps
            // into NetException.
            if (!trustKeyStoreFile.exists() || !trustKeyStoreFile.isFile() || !trustKeyStoreFile.canRead()) {

                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("TrustKeyStore file is not existing, file path is " + trustKeyStore);
                }
                throw new FileNotFoundException("Trust keystore file is not found");
            }

            FileInputStream tin = new FileInputStream(trustKeyStoreFile);
            try {
                TrustManagerFactory tmf = jsseProvider == null ? TrustManagerFactory.getInstance(trustManagerType) : TrustManagerFactory
                        .getInstance(trustManagerType, jsseProvider);

                KeyStore tks = jceProvider == null ? KeyStore.getInstance(keystoreType) : KeyStore.getInstance(keystoreType,
                        jceProvider);
                tks.load(tin, trustKeyStorePassword.toCharArray());
                tmf.init(tks);
                tms = tmf.getTrustManagers();
            } catch (Exception e) {

                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Load trustkeystore fail :" + e.getMessage());
                }
                throw new NetException(e);

            } finally {
                tin.close();
            }
        }

        return tms;
    }

    /**
     * Synchronized on the class, so concurrent cache misses never interleave on the static manager
     * fields.
     */
    public static final synchronized SSLContext getSSLContext(String jsseProvider, String jceProvider, String keyManagerType, String trustManagerType, String protocol,
                                                 String keyStoreType, String keyStore, String keyStorePassword, String trustKeyStoreType, String trustKeyStore, String trustKeyStorePassword)
            throws NetException {
        List<String> key = Arrays.asList(jsseProvider, jceProvider, keyManagerType, trustManagerType, protocol, keyStoreType, keyStore,
                keyStorePassword, trustKeyStoreType, trustKeyStore, trustKeyStorePassword);
        context = contexts.get(key);
        if (context == null) {
            // Cleared so the loaders read the files for these settings instead of returning
            // managers loaded for another key.
            TLSManagers.kms = null;
            TLSManagers.tms = null;
            try {

                SSLContext sslContext = jsseProvider == null ? SSLContext.getInstance(protocol) : SSLContext.getInstance(protocol, jsseProvider);

                // These locals shadow the static fields, which the loaders fill as a side effect.
                KeyManager[] kms = getClientKeyManagers(jsseProvider, jceProvider, keyManagerType, keyStoreType, keyStore, keyStorePassword);
                TrustManager[] tms = getClientTrustManagers(jsseProvider, jceProvider, trustManagerType, trustKeyStoreType, trustKeyStore,
                        trustKeyStorePassword);
                sslContext.init(kms, tms, new SecureRandom());
                // cache the context only once it is fully initialized
                context = sslContext;
                contexts.put(key, sslContext);

            } catch (Exception e) {
                throw new NetException(e);
            }

        }
        return context;
    }
}
