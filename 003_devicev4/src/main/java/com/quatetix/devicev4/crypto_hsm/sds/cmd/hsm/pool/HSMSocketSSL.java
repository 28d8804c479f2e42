/*
 * Gives the base socket class a TLS socket that the shared DeviceSocketSSL factory builds from the
 * settings in HSMInfo.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMSocketException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.net.SocketException;
import com.quatetix.net.pool.socket.DeviceSocketSSL;

import java.net.Socket;

/**
 * TLS连接的密码机Socket，按HSMInfo中的SSL配置创建
 */
public class HSMSocketSSL extends HSMSocketBasic {

    public HSMSocketSSL(HSMInfo hsmInfo) {
        super(hsmInfo);
    }

    @Override
    protected Socket createSocket() throws HSMSocketException {
        try {
            return DeviceSocketSSL.createSocket(hsmInfo);
        } catch (SocketException e) {
            throw new HSMSocketException(e.getMessage(), e);
        }
    }
}
