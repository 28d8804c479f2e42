package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 按标签带附加数据的对称加密请求包
 */
public class LabelEncryptAdditionalRequest extends LabelCipherRequest {

    /**
     * 按标签带附加数据的对称加密
     *
     * @param keyLabel        密钥标签（UTF-8字节）
     * @param keyIndex        密钥索引，按标签使用密钥时为0
     * @param algoType        算法类型
     * @param iv              初始化向量
     * @param dataInput       待加密数据
     * @param additionalData  附加认证数据
     */
    public LabelEncryptAdditionalRequest(byte[] keyLabel, int keyIndex, int algoType, byte[] iv, byte[] dataInput,
            byte[] additionalData) {
        // false here and true in LabelDecryptAdditionalRequest is the only flag difference. The
        // command code picks GCM encryption.
        super(false, GBCMDConst_SWC.SWC_SYNC_KEY_ENCRYPT_GCM, keyLabel, keyIndex, algoType, iv, dataInput, additionalData);
    }
}
