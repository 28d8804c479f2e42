package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * V2X派生加密公钥请求包
 */
public class V2XDerivativePubEncRequest extends Request {

    // 加密种子公钥P
    private byte[] p;
    // 加密扩展密钥kE
    private byte[] ke;
    // 派生参数i，不大于65535
    private int i;
    // 派生参数j，不大于255
    private int j;

    /**
     * V2X派生加密公钥，响应为[派生的加密公钥]
     *
     * @param p 加密种子公钥P
     * @param ke 加密扩展密钥kE
     * @param i 派生参数i，不大于65535
     * @param j 派生参数j，不大于255
     */
    public V2XDerivativePubEncRequest(byte[] p, byte[] ke, int i, int j) {
        super(524369);
        this.p = p;
        this.ke = ke;
        this.i = i;
        this.j = j;
        calcAddBytes(p);
        calcAddBytes(ke);
        calcAddInt();
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(p);
        writeBytes(ke);
        writeInt(i);
        writeInt(j);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> p=" + BytesUtil.bytes2hex(p));
        logger.fine("=> ke length=" + (ke == null ? 0 : ke.length));
        logger.fine("=> i=" + i);
        logger.fine("=> j=" + j);
    }
}
