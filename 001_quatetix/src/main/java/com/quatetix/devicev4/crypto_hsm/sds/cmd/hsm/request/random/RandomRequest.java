/*
 * Builds a request asking the device for random bytes of the given length. The length is a single
 * int, registered in the constructor and written by encode().
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.random;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * 产生随机数请求（也用作心跳）
 */
public class RandomRequest extends Request {

    // 随机数长度
    private int length;

    /**
     * 产生随机数
     *
     * @param length 随机数长度
     */
    public RandomRequest(int length) {
        super(GBCMDConst_SWC.SWC_GEN_RANDOM);
        this.length = length;
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        // No bounds are checked here, so a zero or negative length is sent as is.
        writeInt(length);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> length=" + length);
    }
}
