package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 按标签导出公钥请求包
 */
public class LabelExportPublicKeyRequest extends LabelKeyPairRequest {

    /**
     * 按标签导出公钥
     *
     * @param keyLabel  密钥标签（UTF-8字节）
     * @param keyIndex  密钥索引，按标签使用密钥时为0
     * @param keyType   密钥类型，RSA为4
     */
    public LabelExportPublicKeyRequest(byte[] keyLabel, int keyIndex, int keyType) {
        // Same fields as LabelDeleteKeyPairRequest. Only the command code differs.
        super(GBCMDConst_SWC.SWC_EXP_SYNC_PUBKEY, keyLabel, keyIndex, keyType);
    }
}
