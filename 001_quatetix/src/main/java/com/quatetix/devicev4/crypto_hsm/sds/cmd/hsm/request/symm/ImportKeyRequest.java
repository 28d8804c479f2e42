/*
 * Builds a request that stores a given symmetric key at a device index, registering the index and
 * the key in the constructor and writing them in that order. SyncImportKEKRequest reuses this
 * class unchanged, so both send the same command and fields.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * 导入对称密钥（KEK）到设备内部请求包
 */
public class ImportKeyRequest extends Request {

    /**
     * 密钥索引
     */
    private int keyIndex;
    /**
     * 密钥
     */
    private byte[] key;

    /**
     * 导入KEK
     *
     * @param keyIndex 密钥索引
     * @param key      密钥
     */
    public ImportKeyRequest(int keyIndex, byte[] key) {
        super(GBCMDConst_SWC.SWC_IMP_KEK);
        this.keyIndex = keyIndex;
        this.key = key;

        // 累加密钥索引
        calcAddInt();
        // 累加密钥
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
        // Only the key length is logged, and it shows 0 when the key is null.
        logger.fine("=> key length=" + (key == null ? 0 : key.length));
    }

}
