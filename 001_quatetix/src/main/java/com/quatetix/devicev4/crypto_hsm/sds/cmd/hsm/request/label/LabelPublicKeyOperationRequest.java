package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 按标签RSA公钥运算请求包
 */
public class LabelPublicKeyOperationRequest extends LabelKeyOperationRequest {

    /**
     * 按标签RSA公钥运算
     *
     * @param keyLabel   密钥标签（UTF-8字节）
     * @param keyIndex   密钥索引，按标签使用密钥时为0
     * @param keyType    密钥类型，RSA为4
     * @param dataInput  输入数据
     */
    public LabelPublicKeyOperationRequest(byte[] keyLabel, int keyIndex, int keyType, byte[] dataInput) {
        // Same layout as LabelPrivateKeyOperationRequest. Only the command code differs.
        super(GBCMDConst_SWC.SWC_SYNC_PUBKEY_OPER, keyLabel, keyIndex, keyType, dataInput);
    }
}
