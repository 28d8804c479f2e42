/*
 * Builds a request to import a symmetric key under a label and index. The constructor registers
 * the label, index and key with the base Request, and encode() writes them in that same order.
 * recordLog() prints the label as UTF-8 and only the key's length.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * 按标签导入对称密钥请求包
 */
public class LabelImportKeyRequest extends Request {

    //密钥标签
    private byte[] keyLabel;
    //密钥索引，按标签使用密钥时为0
    private int keyIndex;
    //密钥
    private byte[] key;

    /**
     * 按标签导入对称密钥
     *
     * @param keyLabel  密钥标签（UTF-8字节）
     * @param keyIndex  密钥索引，按标签使用密钥时为0
     * @param key       密钥
     */
    public LabelImportKeyRequest(byte[] keyLabel, int keyIndex, byte[] key) {
        super(GBCMDConst_SWC.SWC_IMP_SYNC_KEY);
        this.keyLabel = keyLabel;
        this.keyIndex = keyIndex;
        this.key = key;
        calcAddBytes(keyLabel);
        // The int entry for keyIndex sits between the two byte fields, mirroring
        // writeInt(keyIndex) between writeBytes(keyLabel) and writeBytes(key).
        calcAddInt();
        calcAddBytes(key);
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(keyLabel);
        writeInt(keyIndex);
        writeBytes(key);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyLabel=" + (keyLabel == null ? null : new String(keyLabel, StandardCharsets.UTF_8)));
        logger.fine("=> keyIndex=" + keyIndex);
        // 密钥不写入日志，只记录长度
        logger.fine("=> key length=" + (key == null ? 0 : key.length));
    }
}
