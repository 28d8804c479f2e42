package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * V2X组装公钥请求包
 */
public class V2XMakeFullPubKeyRequest extends Request {

    // 派生公钥Bij
    private byte[] bij;
    // 公钥重构值C
    private byte[] c;

    /**
     * V2X组装公钥，响应为[完整公钥]
     *
     * @param bij 派生公钥Bij
     * @param c   公钥重构值C
     */
    public V2XMakeFullPubKeyRequest(byte[] bij, byte[] c) {
        super(524372);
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
        logger.fine("=> bij=" + BytesUtil.bytes2hex(bij));
        logger.fine("=> c=" + BytesUtil.bytes2hex(c));
    }
}
