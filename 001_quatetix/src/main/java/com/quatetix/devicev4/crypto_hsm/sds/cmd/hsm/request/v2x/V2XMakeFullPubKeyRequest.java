package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * V2X组装公钥请求包
 */
public class V2XMakeFullPubKeyRequest extends V2XMakeFullKeyRequest {

    /**
     * V2X组装公钥，响应为[完整公钥]
     *
     * @param bij 派生公钥Bij
     * @param c   公钥重构值C
     */
    public V2XMakeFullPubKeyRequest(byte[] bij, byte[] c) {
        // false for the public key. V2XMakeFullPriKeyRequest passes true.
        super(GBCMDConst_SWC.SWC_MAKEFULL_PUBKEY, false, bij, c);
    }
}
