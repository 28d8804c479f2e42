/*
 * Builds a request that has the device generate a symmetric key and keep it at the given index.
 * Two ints, the index and then the length in bytes, are registered in the constructor and written
 * by encode() in that order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * 生成对称密钥（存于设备内部）请求包
 */
public class GenerateKeyRequest extends Request {

    /**
     * 密钥索引
     */
    private int keyIndex;
    /**
     * 密钥长度（字节）
     */
    private int keyLength;

    /**
     * 生成对称密钥，存在设备内部指定索引
     *
     * @param keyIndex  密钥索引
     * @param keyLength 密钥长度（字节）
     */
    public GenerateKeyRequest(int keyIndex, int keyLength) {
        super(GBCMDConst_SWC.SWC_GEN_KEK);
        this.keyIndex = keyIndex;
        this.keyLength = keyLength;

        // 累加密钥索引
        calcAddInt();
        // 累加密钥长度
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();

        // Swapping these two lines would still match the registration, since both are ints, but
        // would send the length in the index position.
        writeInt(keyIndex);
        writeInt(keyLength);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyLength=" + keyLength);
    }

}
