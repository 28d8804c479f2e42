package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;

import java.util.logging.Logger;

/**
 * V2X派生签名私钥请求包
 */
public class V2XDerivativePriSignRequest extends Request {

    // 签名种子私钥a
    private byte[] a;
    // 签名扩展密钥kS
    private byte[] ks;
    // 派生参数i，不大于65535
    private int i;
    // 派生参数j，不大于255
    private int j;

    /**
     * V2X派生签名私钥，响应为[派生的签名私钥]
     *
     * @param a 签名种子私钥a
     * @param ks 签名扩展密钥kS
     * @param i 派生参数i，不大于65535
     * @param j 派生参数j，不大于255
     */
    public V2XDerivativePriSignRequest(byte[] a, byte[] ks, int i, int j) {
        super(524370);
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
        // private key material is not written to the log, only its length
        logger.fine("=> a length=" + (a == null ? 0 : a.length));
        logger.fine("=> ks length=" + (ks == null ? 0 : ks.length));
        logger.fine("=> i=" + i);
        logger.fine("=> j=" + j);
    }
}
