/*
 * Holds one HSM's name, address, port and connection password, which are set only by the
 * constructor.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean;

public class HSMInfo {
    private String name;
    private String ip;
    private int port;
    private String connectPwd;



    public String getName() {
		return name;
	}
    
    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
    
    public String getConnectPwd() {
		return connectPwd;
	}

    public HSMInfo(String name,String ip, int port,String connectPwd) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.connectPwd = connectPwd;
    }

    /**
     * Prints only the address and port, so the name and password stay out of any text built from
     * it.
     */
    @Override
    public String toString() {
        return "IP:" + ip + " Port:" + port;
    }

}
