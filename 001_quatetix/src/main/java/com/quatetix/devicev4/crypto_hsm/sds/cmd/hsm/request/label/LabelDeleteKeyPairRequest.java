package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 按标签删除密钥对请求包
 */
public class LabelDeleteKeyPairRequest extends LabelKeyPairRequest {

    /**
     * 按标签删除密钥对
     *
     * @param keyLabel  密钥标签（UTF-8字节）
     * @param keyIndex  密钥索引，按标签使用密钥时为0
     * @param keyType   密钥类型，RSA为4
     */
    public LabelDeleteKeyPairRequest(byte[] keyLabel, int keyIndex, int keyType) {
        // Same label, index and type fields as the export request. Only the command code differs.
        super(GBCMDConst_SWC.SWC_DEL_SYNC_KEYPAIR, keyLabel, keyIndex, keyType);
    }
}
