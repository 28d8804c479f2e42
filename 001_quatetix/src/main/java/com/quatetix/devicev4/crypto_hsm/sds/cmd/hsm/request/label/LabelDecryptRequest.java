package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 按标签对称解密请求包
 */
public class LabelDecryptRequest extends LabelCipherRequest {

    /**
     * 按标签对称解密
     *
     * @param keyLabel   密钥标签（UTF-8字节）
     * @param keyIndex   密钥索引，按标签使用密钥时为0
     * @param algoType   算法类型
     * @param iv         初始化向量
     * @param dataInput  待解密数据
     */
    public LabelDecryptRequest(byte[] keyLabel, int keyIndex, int algoType, byte[] iv, byte[] dataInput) {
        // Same fields as LabelEncryptRequest. Only the command code decides that this decrypts.
        super(GBCMDConst_SWC.SWC_SYNC_KEY_DECRYPT, keyLabel, keyIndex, algoType, iv, dataInput);
    }
}
