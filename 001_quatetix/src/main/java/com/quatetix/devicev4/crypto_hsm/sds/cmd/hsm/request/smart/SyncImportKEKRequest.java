package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.smart;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;

import java.util.logging.Logger;

/**
 * 同步导入KEK请求包（导入指定设备并同步到集群）
 */
public class SyncImportKEKRequest extends Request {

    // 密钥索引
    private int keyIndex;
    // 密钥明文
    private byte[] key;

    /**
     * 同步导入KEK，响应为[4字节返回值 + 各设备同步结果SyncInfoDataSt]
     *
     * @param keyIndex 密钥索引
     * @param key      密钥明文
     */
    public SyncImportKEKRequest(int keyIndex, byte[] key) {
        super(262162);
        this.keyIndex = keyIndex;
        this.key = key;
        calcAddInt();
        calcAddBytes(key);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyIndex);
        writeBytes(key);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyIndex=" + keyIndex);
        // key material is not written to the log, only its length
        logger.fine("=> key length=" + (key == null ? 0 : key.length));
    }
}
