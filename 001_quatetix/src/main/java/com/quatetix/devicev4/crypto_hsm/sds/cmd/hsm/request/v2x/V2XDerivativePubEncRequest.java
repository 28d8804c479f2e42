package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * V2X派生加密公钥请求包
 */
public class V2XDerivativePubEncRequest extends V2XDerivativeRequest {

    /**
     * V2X派生加密公钥，响应为[派生的加密公钥]
     *
     * @param p 加密种子公钥P
     * @param ke 加密扩展密钥kE
     * @param i 派生参数i，不大于65535
     * @param j 派生参数j，不大于255
     */
    public V2XDerivativePubEncRequest(byte[] p, byte[] ke, int i, int j) {
        // false marks the public-key derivation. Per the doc, i ≤ 65535 and j ≤ 255.
        super(GBCMDConst_SWC.SWC_DERIVATIVE_PUBENC, false, "p", p, "ke", ke, i, j);
    }
}
