package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 密钥解密请求包
 */
public class DecryptRequest extends CipherRequest {

    /**
     * 密钥加解密
     *
     * @param algoType  算法类型
     * @param keyIndex  密钥索引
     * @param key       密钥密文
     * @param iv        初始化向量
     * @param dataInput 待解密数据
     */
    public DecryptRequest(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput) {
        // Uses the decrypt command. A null key makes keyIndex select the key.
        super(GBCMDConst_SWC.SWC_SYMM_DECRYPT, algoType, keyIndex, key, iv, dataInput);
    }

    /**
     * 密钥加解密
     *
     * @param algoType  算法类型
     * @param keyHandle 密钥句柄
     * @param iv        初始化向量
     * @param dataInput 待解密数据
     */
    public DecryptRequest(int algoType, byte[] keyHandle, byte[] iv, byte[] dataInput) {
        // The handle is sent as an int in the keyIndex slot with key type 2.
        super(GBCMDConst_SWC.SWC_SYMM_DECRYPT, algoType, keyHandle, iv, dataInput);
    }

}
