/*
 * Specializes the generic device socket for HSM endpoints by supplying the login and heartbeat
 * request and response objects, with the login request built from the HSMInfo settings. It assumes
 * its DeviceInfo is an HSMInfo, which getHSMInfo and createLoginRequest both cast to.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.login.LoginRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.random.RandomRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.Response;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.pool.socket.DeviceSocketBasic;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.response.IResponse;

public class HSMSocket extends DeviceSocketBasic {

    public HSMSocket(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    /**
     * The cast throws ClassCastException if the socket was built with a DeviceInfo that is not an
     * HSMInfo.
     */
    public HSMInfo getHSMInfo() {
        return (HSMInfo) deviceInfo;
    }

    public void setHSMInfo(HSMInfo hsmInfo) {
        this.deviceInfo = hsmInfo;
    }

    @Override
    public IRequest createLoginRequest(DeviceInfo deviceInfo) {
        return new LoginRequest((HSMInfo) deviceInfo);
    }

    @Override
    public IResponse createLoginResponse(DeviceInfo deviceInfo) {
        return new Response(0);
    }

    /**
     * The heartbeat ignores the device settings and always sends a RandomRequest built with
     * argument 1.
     */
    @Override
    public IRequest createHeartBeatRequest(DeviceInfo deviceInfo) {
        return new RandomRequest(1);
    }

    @Override
    public IResponse createHeartBeatResponse(DeviceInfo deviceInfo) {
        return new Response(131074);
    }

}
