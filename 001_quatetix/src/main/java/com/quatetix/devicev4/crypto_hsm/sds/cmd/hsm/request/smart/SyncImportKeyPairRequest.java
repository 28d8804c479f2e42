package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.smart;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ImportKeyPairRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 同步导入密钥对请求包（导入指定设备并同步到集群），字段同导入密钥对
 */
public class SyncImportKeyPairRequest extends ImportKeyPairRequest {

    /**
     * 同步导入密钥对，响应为[4字节返回值 + 各设备同步结果SyncInfoDataSt]
     *
     * @param algoType   密钥用途（算法及签名/加密类型）
     * @param keySize    密钥长度
     * @param keyIndex   密钥索引
     * @param publicKey  公钥
     * @param privateKey 私钥
     */
    public SyncImportKeyPairRequest(int algoType, int keySize, int keyIndex, byte[] publicKey, byte[] privateKey) {
        // Reuses the ImportKeyPairRequest fields unchanged. The command code alone makes the
        // device sync the import across the cluster.
        super(GBCMDConst_SWC.SWC_IMP_KEY_PAIR_SYNC, algoType, keySize, keyIndex, publicKey, privateKey);
    }
}
