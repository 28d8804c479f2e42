package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm;

import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 带附加数据的密钥加密请求包（GCM/CCM）
 */
public class EncryptAdditionalRequest extends CipherRequest {

    /**
     * 带附加数据的密钥加密
     *
     * @param algoType       算法类型，SGD_SM4_CCM(1184)使用CCM加密命令 1048582，其余使用GCM加密命令 1048580
     * @param keyIndex       密钥索引
     * @param key            密钥密文
     * @param iv             初始化向量
     * @param additionalData 附加认证数据
     * @param dataInput      待加密数据
     */
    public EncryptAdditionalRequest(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] additionalData,
            byte[] dataInput) {
        // Only SGD_SM4_CCM selects the CCM command. Every other algoType is sent with the GCM
        // encrypt command.
        super(false, algoType == GBAlgorithmID_SGD.SGD_SM4_CCM ? GBCMDConst_SWC.SWC_SYMM_ENCRYPT_CCM : GBCMDConst_SWC.SWC_SYMM_ENCRYPT_GCM, algoType, keyIndex, key, iv, additionalData, dataInput);
    }

}
