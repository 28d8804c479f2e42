package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.smart;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.ImportKeyRequest;

/**
 * 同步导入KEK请求包（导入指定设备并同步到集群），与导入KEK同一命令与字段
 */
public class SyncImportKEKRequest extends ImportKeyRequest {

    /**
     * 同步导入KEK，响应为[4字节返回值 + 各设备同步结果SyncInfoDataSt]
     *
     * @param keyIndex 密钥索引
     * @param key      密钥明文
     */
    public SyncImportKEKRequest(int keyIndex, byte[] key) {
        super(keyIndex, key);
    }
}
