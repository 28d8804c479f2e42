package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * V2X派生签名私钥请求包
 */
public class V2XDerivativePriSignRequest extends V2XDerivativeRequest {

    /**
     * V2X派生签名私钥，响应为[派生的签名私钥]
     *
     * @param a 签名种子私钥a
     * @param ks 签名扩展密钥kS
     * @param i 派生参数i，不大于65535
     * @param j 派生参数j，不大于255
     */
    public V2XDerivativePriSignRequest(byte[] a, byte[] ks, int i, int j) {
        // true marks the private-key derivation. Per the doc, i ≤ 65535 and j ≤ 255.
        super(GBCMDConst_SWC.SWC_DERIVATIVE_PRISIGN, true, "a", a, "ks", ks, i, j);
    }
}
