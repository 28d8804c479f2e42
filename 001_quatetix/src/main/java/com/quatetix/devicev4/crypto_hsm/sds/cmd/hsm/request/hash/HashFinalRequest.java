/*
 * Packs the closing step of a device hash, naming the hash algorithm and the hash handle. The
 * constructor registers an int and the handle bytes, and encode writes them in the same order.
 * recordLog prints the algorithm in hex and the handle as hex bytes.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.hash;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 杂凑结束请求包
 */
public class HashFinalRequest extends Request {

    /**
     * 杂凑算法
     */
    private int hashAlg;
    /**
     * 杂凑句柄
     */
    private byte[] hashHandle;

    /**
     * 杂凑结束
     *
     * @param hashAlg    杂凑算法
     * @param hashHandle 杂凑句柄
     */
    public HashFinalRequest(int hashAlg, byte[] hashHandle) {
        super(GBCMDConst_SWC.SWC_HASH_FINAL);
        this.hashAlg = hashAlg;
        this.hashHandle = hashHandle;

        // 累加杂凑算法
        calcAddInt();
        // 累加杂凑句柄
        calcAddBytes(hashHandle);
    }

    @Override
    public void encode() {
        super.encode();

        // hashAlg precedes the handle, matching the constructor's registration order.
        writeInt(hashAlg);
        writeBytes(hashHandle);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        logger.fine("=> hashAlg=" + Integer.toHexString(hashAlg));
        logger.fine("=> hashHandle=" + BytesUtil.bytes2hex(hashHandle));
    }

}
