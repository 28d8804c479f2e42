/*
 * Builds an unconnected SSLSocket from the SSL settings in a DeviceInfo. It registers optional
 * providers by reflection, takes a cached SSLContext from TLSManagers, limits the socket to the
 * configured protocol and narrows its cipher suites with regex include and exclude filters. Any
 * failure comes back as SocketException. handshakeCompleted is a static helper that logs the
 * negotiated session and certificates.
 */
package com.quatetix.net.pool.socket;

import com.quatetix.net.SocketException;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.log.ConsoleLogger;

import java.lang.reflect.Constructor;
import java.net.Socket;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 提供创建SSL socket的具体实现
 */
public class DeviceSocketSSL {
    private static Logger logger = ConsoleLogger.getLogger();

    public static Socket createSocket(DeviceInfo deviceInfo) throws SocketException {
        try {

            String jsseProvider = deviceInfo.getJsseProvider();
            String jceProvider = deviceInfo.getJceProvider();
            String keyManagerType = deviceInfo.getKeyManagerType();
            String trustManagerType = deviceInfo.getTrustManagerType();
            String protocol = deviceInfo.getProtocol();
            String keyStoreType = deviceInfo.getKeyStoreType();
            String keyStore = deviceInfo.getKeyStore();
            String keyStorePassword = deviceInfo.getKeyStorePassword();
            String trustKeyStoreType = deviceInfo.getTrustKeyStoreType();
            String trustKeyStore = deviceInfo.getTrustKeyStore();
            String trustKeyStorePassword = deviceInfo.getTrustKeyStorePassword();
            String includeCipherSuiteFilter = deviceInfo.getIncludeCipherSuiteFilter();
            String excludeCipherSuiteFilter = deviceInfo.getExcludeCipherSuiteFilter();
            // Providers are registered before the context is requested, because TLSManagers looks
            // them up by name.
            loadJsseAndJce(jsseProvider, jceProvider);

            // Equal settings reuse one context; key or trust store errors arrive as NetException
            // and are wrapped below.
            SSLContext context = TLSManagers.getSSLContext(jsseProvider, jceProvider, keyManagerType, trustManagerType,
                    protocol, keyStoreType, keyStore, keyStorePassword, trustKeyStoreType, trustKeyStore,
                    trustKeyStorePassword);

            SSLSocketFactory factory = context.getSocketFactory();
            SSLSocket sslSocket = (SSLSocket) factory.createSocket();
            // Only the single configured protocol is enabled, the same string that selected the
            // SSLContext.
            sslSocket.setEnabledProtocols(new String[]{protocol});
            ArrayList<String> enableCipherSuiteList = new ArrayList<String>();
            String[] supportedCipherSuites = sslSocket.getSupportedCipherSuites();

            // Include step: keep supported suites whose name matches the regex; for example
            // ".*_GCM_.*" keeps TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 and drops CBC suites.
            if (includeCipherSuiteFilter != null && !includeCipherSuiteFilter.equals("")) {

                for (String supportedCipherSuite : supportedCipherSuites) {
                    if (isMatch(includeCipherSuiteFilter, supportedCipherSuite)) {
                        enableCipherSuiteList.add(supportedCipherSuite);
                    }
                }

                supportedCipherSuites = enableCipherSuiteList.toArray(new String[0]);

            }

            // Exclude step: removes matching suites from the included list, or from the socket's
            // default enabled suites when no include filter is set.
            if (excludeCipherSuiteFilter != null && !excludeCipherSuiteFilter.equals("")) {

                enableCipherSuiteList.clear();

                if (includeCipherSuiteFilter == null || includeCipherSuiteFilter.equals("")) {
                    supportedCipherSuites = sslSocket.getEnabledCipherSuites();
                }

                for (String supportedCipherSuite : supportedCipherSuites) {
                    if (!isMatch(excludeCipherSuiteFilter, supportedCipherSuite)) {
                        enableCipherSuiteList.add(supportedCipherSuite);
                    }
                }

            }

            // An empty result, because no filter is set or nothing matched, leaves the socket's
            // default suites in place rather than enabling none.
            if (!enableCipherSuiteList.isEmpty()) {
                sslSocket.setEnabledCipherSuites(enableCipherSuiteList.toArray(new String[0]));
            }
            return sslSocket;
        } catch (Exception e) {
            throw new SocketException("Create SSLSocket error :" + e.getMessage(), e);
        }
    }

    /**
     * Pattern.matches needs the whole suite name to match, so a bare "GCM" matches nothing while
     * ".*GCM.*" does; the pattern is compiled again on each call.
     */
    private static boolean isMatch(String pattern, String cipherSuite) {
        return Pattern.matches(pattern, cipherSuite);
    }

    /**
     * Runs only when INFO is enabled and logs the first certificate of the peer chain and of the
     * local chain; an unverified peer is logged, not thrown.
     */
    public static void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {

        if (logger.isLoggable(Level.INFO)) {
            try {
                logger.info("Use SSL protocol is " + handshakeCompletedEvent.getSession().getProtocol());
                logger.info("Use SSL cipher suite is " + handshakeCompletedEvent.getSession().getCipherSuite());
                X509Certificate certs = (X509Certificate) handshakeCompletedEvent.getPeerCertificates()[0];
                logger.info("Server certificate issuer is " + certs.getIssuerDN());
                logger.info("Server certificate subject is " + certs.getSubjectDN());
                X509Certificate localCerts = (X509Certificate) handshakeCompletedEvent.getLocalCertificates()[0];
                logger.info("Client certificate issuer is " + localCerts.getIssuerDN());
                logger.info("Client certificate subject is " + localCerts.getSubjectDN());
            } catch (SSLPeerUnverifiedException ex) {

                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Get Server certifiacte error: " + ex.getMessage());
                }
            }
        }

    }

    /**
     * Each provider is added only when its name is configured and it is not yet registered. The
     * JSSE provider is built around the JCE provider instance made in this same call, so it is
     * registered only in a call that also registers the JCE provider.
     */
    private static void loadJsseAndJce(String jsseProvider, String jceProvider) throws SocketException {
        Provider localJce = null;
        // add common jce by reflection
        if ("CommonJCE".equals(jceProvider) && Security.getProvider(jceProvider) == null) {
            try {
                Class jceProviderClass = Class.forName("com.common.jce.provider.CommonProvider");
                if (jceProviderClass == null) {
                    throw new SocketException("Init CommonJCE instance failed,the object is null.");
                }
                Constructor c = jceProviderClass.getConstructor(String.class, String.class);
                localJce = (Provider) c.newInstance(null, null);
                Security.addProvider(localJce);
                System.setProperty("COMMON.SSL", "TRUE");
            } catch (Exception e) {
                throw new SocketException("Init CommonJCE instance failed", e);
            }
        }

        // add tlcp jsse by reflection
        if ("SwxaJSSE".equals(jsseProvider) && Security.getProvider(jsseProvider) == null && localJce != null) {// 判断当前安全提供者对象列表中是否已经有该安全提供者注册
            try {
                Class jsseProviderClass = Class.forName("com.quatetix.tlcp.jsse.provider.SwxaJsseProvider");
                if (jsseProviderClass == null) {
                    throw new SocketException("Init SwxaJSSE instance failed,the object is null");
                }
                Constructor c = jsseProviderClass.getConstructor(Provider.class);
                Security.addProvider((Provider) c.newInstance(localJce));
            } catch (Exception e) {
                throw new SocketException("Init SwxaJSSE instance failed", e);
            }
        }

    }
}
