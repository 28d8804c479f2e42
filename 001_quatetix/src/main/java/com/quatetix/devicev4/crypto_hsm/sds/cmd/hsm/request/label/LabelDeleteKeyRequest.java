/*
 * Builds a request to delete a symmetric key addressed by label and index. The constructor
 * registers the label bytes and the index with the base Request, encode() writes them in that
 * order, and recordLog() prints the label as UTF-8 text.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * 按标签删除对称密钥请求包
 */
public class LabelDeleteKeyRequest extends Request {

    //密钥标签
    private byte[] keyLabel;
    //密钥索引，按标签使用密钥时为0
    private int keyIndex;

    /**
     * 按标签删除对称密钥
     *
     * @param keyLabel  密钥标签（UTF-8字节）
     * @param keyIndex  密钥索引，按标签使用密钥时为0
     */
    public LabelDeleteKeyRequest(byte[] keyLabel, int keyIndex) {
        super(GBCMDConst_SWC.SWC_DEL_SYNC_KEY);
        this.keyLabel = keyLabel;
        this.keyIndex = keyIndex;
        calcAddBytes(keyLabel);
        // calcAddInt takes no value, so only the presence of keyIndex is registered here; its
        // value is written in encode().
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(keyLabel);
        writeInt(keyIndex);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyLabel=" + (keyLabel == null ? null : new String(keyLabel, StandardCharsets.UTF_8)));
        logger.fine("=> keyIndex=" + keyIndex);
    }
}
