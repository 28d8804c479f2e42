package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * 按标签RSA私钥运算请求包
 */
public class LabelPrivateKeyOperationRequest extends Request {

    //密钥标签
    private byte[] keyLabel;
    //密钥索引，按标签使用密钥时为0
    private int keyIndex;
    //密钥类型
    private int keyType;
    //输入数据
    private byte[] dataInput;

    /**
     * 按标签RSA私钥运算
     *
     * @param keyLabel   密钥标签（UTF-8字节）
     * @param keyIndex   密钥索引，按标签使用密钥时为0
     * @param keyType    密钥类型，RSA为4
     * @param dataInput  输入数据
     */
    public LabelPrivateKeyOperationRequest(byte[] keyLabel, int keyIndex, int keyType, byte[] dataInput) {
        super(10485765);
        this.keyLabel = keyLabel;
        this.keyIndex = keyIndex;
        this.keyType = keyType;
        this.dataInput = dataInput;
        calcAddBytes(keyLabel);
        calcAddInt();
        calcAddInt();
        calcAddBytes(dataInput);
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(keyLabel);
        writeInt(keyIndex);
        writeInt(keyType);
        writeBytes(dataInput);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyLabel=" + (keyLabel == null ? null : new String(keyLabel, StandardCharsets.UTF_8)));
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyType=" + keyType);
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
    }
}
