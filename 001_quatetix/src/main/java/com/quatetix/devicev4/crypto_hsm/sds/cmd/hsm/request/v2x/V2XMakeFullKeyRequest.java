package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * V2X组装密钥请求包（组装公钥、私钥共用），子类传入命令码
 */
public abstract class V2XMakeFullKeyRequest extends Request {

    // 是否为私钥（私钥只记录长度）
    private boolean privateKey;
    // 派生公钥Bij或私钥bij
    private byte[] bij;
    // 公钥重构值C或私钥重构值c
    private byte[] c;

    /**
     * @param nCommand   命令码
     * @param privateKey 是否组装私钥
     * @param bij        派生公钥Bij或私钥bij
     * @param c          公钥重构值C或私钥重构值c
     */
    protected V2XMakeFullKeyRequest(int nCommand, boolean privateKey, byte[] bij, byte[] c) {
        super(nCommand);
        this.privateKey = privateKey;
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
        if (privateKey) {
            // private key material is not written to the log, only its length
            logger.fine("=> bij length=" + (bij == null ? 0 : bij.length));
            logger.fine("=> c length=" + (c == null ? 0 : c.length));
        } else {
            logger.fine("=> bij=" + BytesUtil.bytes2hex(bij));
            logger.fine("=> c=" + BytesUtil.bytes2hex(c));
        }
    }
}
