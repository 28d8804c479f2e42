/*
 * Builds an SSLContext by passing the work to the shared net-library TLSManagers, with the
 * platform's default key-manager and trust-manager algorithms filled in.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket;

import com.quatetix.net.NetException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * 创建TLS上下文：使用默认的JSSE/JCE提供者和默认的密钥、信任管理器算法
 */
public class TLSManagers {

    /**
     * The caller supplies only the protocol and the key store and trust store types, paths and
     * passwords; they are passed on unchanged and in the same order.
     */
    public static SSLContext getSSLContext(String protocol, String keyStoreType, String keyStore, String keyStorePassword,
                                           String trustKeyStoreType, String trustKeyStore, String trustKeyStorePassword)
            throws NetException {
        return com.quatetix.net.pool.socket.TLSManagers.getSSLContext(null, null,
                KeyManagerFactory.getDefaultAlgorithm(), TrustManagerFactory.getDefaultAlgorithm(), protocol,
                keyStoreType, keyStore, keyStorePassword, trustKeyStoreType, trustKeyStore, trustKeyStorePassword);
    }
}
