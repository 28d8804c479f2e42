package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 使用KEK加密的对称密钥解密请求包
 */
public class BJCASymDecryptWithEncKeyRequest extends BJCASymCipherWithEncKeyRequest {

    /**
     * 使用KEK加密的对称密钥解密，响应为[明文数据]
     *
     * @param alg         对称算法
     * @param encKey      被KEK加密的对称密钥
     * @param paddingType 填充方式 0-无填充 1-PKCS#5
     * @param iv          初始化向量
     * @param kekAlg      加密对称密钥的KEK算法
     * @param kekIndex    加密对称密钥的KEK索引
     * @param data        待解密数据
     */
    public BJCASymDecryptWithEncKeyRequest(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex,
            byte[] data) {
        // Only the command code differs from the encrypt request. Every argument is passed
        // unchanged to BJCASymCipherWithEncKeyRequest, which owns the field layout.
        super(GBCMDConst_SWC.SWC_SYMM_CIPHER_KEY_DECRYPT, alg, encKey, paddingType, iv, kekAlg, kekIndex, data);
    }
}
