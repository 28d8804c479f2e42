package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * V2X派生密钥请求包（派生签名/加密的公钥/私钥共用），子类传入命令码
 */
public abstract class V2XDerivativeRequest extends Request {

    // 种子是否为私钥（私钥只记录长度）
    private boolean privateSeed;
    // 种子在日志中的名称
    private String seedName;
    // 种子公钥或私钥
    private byte[] seed;
    // 扩展密钥在日志中的名称
    private String expandName;
    // 扩展密钥
    private byte[] expandKey;
    // 派生参数i，不大于65535
    private int i;
    // 派生参数j，不大于255
    private int j;

    /**
     * @param nCommand    命令码
     * @param privateSeed 种子是否为私钥
     * @param seedName    种子在日志中的名称
     * @param seed        种子公钥或私钥
     * @param expandName  扩展密钥在日志中的名称
     * @param expandKey   扩展密钥
     * @param i           派生参数i，不大于65535
     * @param j           派生参数j，不大于255
     */
    protected V2XDerivativeRequest(int nCommand, boolean privateSeed, String seedName, byte[] seed, String expandName,
            byte[] expandKey, int i, int j) {
        super(nCommand);
        this.privateSeed = privateSeed;
        this.seedName = seedName;
        this.seed = seed;
        this.expandName = expandName;
        this.expandKey = expandKey;
        this.i = i;
        this.j = j;
        calcAddBytes(seed);
        calcAddBytes(expandKey);
        calcAddInt();
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(seed);
        writeBytes(expandKey);
        writeInt(i);
        writeInt(j);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        if (privateSeed) {
            // private key material is not written to the log, only its length
            logger.fine("=> " + seedName + " length=" + (seed == null ? 0 : seed.length));
        } else {
            logger.fine("=> " + seedName + "=" + BytesUtil.bytes2hex(seed));
        }
        logger.fine("=> " + expandName + " length=" + (expandKey == null ? 0 : expandKey.length));
        logger.fine("=> i=" + i);
        logger.fine("=> j=" + j);
    }
}
