package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * V2X组装私钥请求包
 */
public class V2XMakeFullPriKeyRequest extends V2XMakeFullKeyRequest {

    /**
     * V2X组装私钥，响应为[完整私钥]
     *
     * @param bij 派生私钥bij
     * @param c   私钥重构值c
     */
    public V2XMakeFullPriKeyRequest(byte[] bij, byte[] c) {
        // true for the private key. V2XMakeFullPubKeyRequest passes false.
        super(GBCMDConst_SWC.SWC_MAKEFULL_PRIKEY, true, bij, c);
    }
}
