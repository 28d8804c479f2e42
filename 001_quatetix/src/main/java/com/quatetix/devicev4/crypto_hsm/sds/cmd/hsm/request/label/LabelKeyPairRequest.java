/*
 * Base request naming a key pair by label, shared by public key export, import, deletion and key
 * operations. The constructor counts the label and two ints, and encode writes keyLabel, keyIndex
 * and keyType right after the header. Subclasses append their own fields after these.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * 按标签指定密钥对的请求包（导出公钥、导入、删除密钥对及公私钥运算共用），子类传入命令码
 */
public abstract class LabelKeyPairRequest extends Request {

    //密钥标签
    private byte[] keyLabel;
    //密钥索引，按标签使用密钥时为0
    private int keyIndex;
    //密钥类型
    private int keyType;

    /**
     * @param nCommand  命令码
     * @param keyLabel  密钥标签（UTF-8字节）
     * @param keyIndex  密钥索引，按标签使用密钥时为0
     * @param keyType   密钥类型，RSA为4
     */
    protected LabelKeyPairRequest(int nCommand, byte[] keyLabel, int keyIndex, int keyType) {
        super(nCommand);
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
        // The label is decoded as UTF-8 for the log, while the index and type are printed in
        // decimal.
        logger.fine("=> keyLabel=" + (keyLabel == null ? null : new String(keyLabel, StandardCharsets.UTF_8)));
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyType=" + keyType);
    }
}
