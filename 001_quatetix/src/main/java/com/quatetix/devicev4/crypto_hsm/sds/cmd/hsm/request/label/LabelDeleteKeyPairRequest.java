package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * 按标签删除密钥对请求包
 */
public class LabelDeleteKeyPairRequest extends Request {

    //密钥标签
    private byte[] keyLabel;
    //密钥索引，按标签使用密钥时为0
    private int keyIndex;
    //密钥类型
    private int keyType;

    /**
     * 按标签删除密钥对
     *
     * @param keyLabel  密钥标签（UTF-8字节）
     * @param keyIndex  密钥索引，按标签使用密钥时为0
     * @param keyType   密钥类型，RSA为4
     */
    public LabelDeleteKeyPairRequest(byte[] keyLabel, int keyIndex, int keyType) {
        super(10485763);
        this.keyLabel = keyLabel;
        this.keyIndex = keyIndex;
        this.keyType = keyType;
        calcAddBytes(keyLabel);
        calcAddInt();
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(keyLabel);
        writeInt(keyIndex);
        writeInt(keyType);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyLabel=" + (keyLabel == null ? null : new String(keyLabel, StandardCharsets.UTF_8)));
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyType=" + keyType);
    }
}
