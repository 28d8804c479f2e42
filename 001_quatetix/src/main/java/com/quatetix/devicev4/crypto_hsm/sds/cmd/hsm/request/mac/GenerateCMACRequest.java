package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.mac;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * CMAC运算请求包
 */
public class GenerateCMACRequest extends GenerateMACRequest {

    /**
     * CMAC运算
     *
     * @param algType  算法类型
     * @param keyIndex 密钥索引
     * @param key      密钥，为null时使用密钥索引
     * @param data     数据
     */
    public GenerateCMACRequest(int algType, int keyIndex, byte[] key, byte[] data) {
        // Only the command code separates this from GenerateHMACRequest. Per the doc, a null key
        // makes the device use keyIndex.
        super(GBCMDConst_SWC.SWC_CMAC, algType, keyIndex, key, data);
    }

}
