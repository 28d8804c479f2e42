/*
 * Describes one HSM endpoint as a DeviceInfo extended with a login protocol, which defaults to
 * LOGIN_PROTOCOL_01 and can be switched to LOGIN_PROTOCOL_02 through the setter. Constructors
 * without a heartbeat derive one from the two timeouts, and equality and hashing cover only the
 * protocol, index, IP, port and password.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean;

import com.quatetix.net.bean.DeviceInfo;

import java.util.Objects;

public class HSMInfo extends DeviceInfo {
    /**
     * The two protocols are distinct single bits, 0x1000000 and 0x2000000, and the setter's error
     * message prints a rejected value in this hexadecimal form.
     */
    public static final int LOGIN_PROTOCOL_01 = 1 << 24;
    public static final int LOGIN_PROTOCOL_02 = 1 << 25;

    private Integer loginProtocol = LOGIN_PROTOCOL_01;

    /**
     * The heartbeat is one more than the larger timeout: connect 5 and service 10 give 11, and
     * equal timeouts of 10 also give 11 because the service branch is taken.
     */
    public HSMInfo(String ip, int port, String passwd, int connectTimeout, int serviceTimeout) {
        super(ip, port, passwd, connectTimeout, serviceTimeout,
                connectTimeout > serviceTimeout ? connectTimeout + 1 : serviceTimeout + 1);
    }

    public HSMInfo(int index, String ip, int port, String passwd, int connectTimeout, int serviceTimeout) {
        super(index, ip, port, passwd, connectTimeout, serviceTimeout,
                connectTimeout > serviceTimeout ? connectTimeout + 1 : serviceTimeout + 1);
    }

    public HSMInfo(String ip, int port, String passwd, int connectTimeout, int serviceTimeout, int heartbeat) {
        super(ip, port, passwd, connectTimeout, serviceTimeout, heartbeat);
    }

    public HSMInfo(int index, String ip, int port, String passwd, int connectTimeout, int serviceTimeout, int heartbeat) {
        super(index, ip, port, passwd, connectTimeout, serviceTimeout, heartbeat);
    }

    public Integer getLoginProtocol() {
        return loginProtocol;
    }

    public void setLoginProtocol(Integer loginProtocol) {
        if (loginProtocol != LOGIN_PROTOCOL_01 && loginProtocol != LOGIN_PROTOCOL_02) {
            throw new IllegalArgumentException("invalid login protocol : " + Integer.toString(loginProtocol, 16));
        }
        this.loginProtocol = loginProtocol;
    }

    /**
     * Timeouts and heartbeat are left out, so two entries differing only in those compare equal
     * and hash alike, matching hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HSMInfo hsmInfo = (HSMInfo) o;
        return Objects.equals(loginProtocol, hsmInfo.loginProtocol) &&
                Objects.equals(getIndex(), hsmInfo.getIndex()) &&
                Objects.equals(getIp(), hsmInfo.getIp()) &&
                Objects.equals(getPort(), hsmInfo.getPort()) &&
                Objects.equals(getPasswd(), hsmInfo.getPasswd());
    }

    @Override
    public int hashCode() {
        return Objects.hash(loginProtocol, getIndex(), getIp(), getPort(), getPasswd());
    }

}
