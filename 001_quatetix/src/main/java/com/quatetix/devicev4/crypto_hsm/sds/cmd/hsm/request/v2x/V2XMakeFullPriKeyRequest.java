package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;

import java.util.logging.Logger;

/**
 * V2X组装私钥请求包
 */
public class V2XMakeFullPriKeyRequest extends Request {

    // 派生私钥bij
    private byte[] bij;
    // 私钥重构值c
    private byte[] c;

    /**
     * V2X组装私钥，响应为[完整私钥]
     *
     * @param bij 派生私钥bij
     * @param c   私钥重构值c
     */
    public V2XMakeFullPriKeyRequest(byte[] bij, byte[] c) {
        super(524373);
        this.bij = bij;
        this.c = c;
        calcAddBytes(bij);
        calcAddBytes(c);
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(bij);
        writeBytes(c);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        // private key material is not written to the log, only its length
        logger.fine("=> bij length=" + (bij == null ? 0 : bij.length));
        logger.fine("=> c length=" + (c == null ? 0 : c.length));
    }
}
