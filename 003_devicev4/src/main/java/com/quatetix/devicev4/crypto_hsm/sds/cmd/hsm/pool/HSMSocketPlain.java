/*
 * Gives the base socket class a new, unconnected java.net.Socket, so connections to the cipher
 * machine use plain TCP with no TLS.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;

import java.net.Socket;

/**
 * 明文TCP连接的密码机Socket
 */
public class HSMSocketPlain extends HSMSocketBasic {

    public HSMSocketPlain(HSMInfo hsmInfo) {
        super(hsmInfo);
    }

    @Override
    protected Socket createSocket() {
        return new Socket();
    }
}
