/*
 * Packs a key status query carrying one int, the key type. The constructor registers it and encode
 * writes it after the base fields. recordLog prints the type in decimal.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * 查询密钥状态请求
 */
public class GetKeyStatusRequest extends Request {

    // 密钥类型
    private int keyType;

    /**
     * 查询密钥状态
     *
     * @param keyType 密钥类型
     */
    public GetKeyStatusRequest(int keyType) {
        super(GBCMDConst_SWC.SWC_GET_KEY_STATUS);
        this.keyType = keyType;
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyType);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyType=" + keyType);
    }
}
