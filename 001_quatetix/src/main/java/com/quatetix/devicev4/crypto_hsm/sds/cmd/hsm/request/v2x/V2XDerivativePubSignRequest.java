package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * V2X派生签名公钥请求包
 */
public class V2XDerivativePubSignRequest extends Request {

    // 签名种子公钥A
    private byte[] a;
    // 签名扩展密钥kS
    private byte[] ks;
    // 派生参数i，不大于65535
    private int i;
    // 派生参数j，不大于255
    private int j;

    /**
     * V2X派生签名公钥，响应为[派生的签名公钥]
     *
     * @param a 签名种子公钥A
     * @param ks 签名扩展密钥kS
     * @param i 派生参数i，不大于65535
     * @param j 派生参数j，不大于255
     */
    public V2XDerivativePubSignRequest(byte[] a, byte[] ks, int i, int j) {
        super(524368);
        this.a = a;
        this.ks = ks;
        this.i = i;
        this.j = j;
        calcAddBytes(a);
        calcAddBytes(ks);
        calcAddInt();
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(a);
        writeBytes(ks);
        writeInt(i);
        writeInt(j);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> a=" + BytesUtil.bytes2hex(a));
        logger.fine("=> ks length=" + (ks == null ? 0 : ks.length));
        logger.fine("=> i=" + i);
        logger.fine("=> j=" + j);
    }
}
