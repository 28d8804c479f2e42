/*
 * Base request for RSA public or private key operations on a key chosen by label; it adds one
 * input buffer after the label, index and key type fields of LabelKeyPairRequest.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 按标签RSA公私钥运算请求包，子类传入区分公私钥运算的命令
 */
public abstract class LabelKeyOperationRequest extends LabelKeyPairRequest {

    //输入数据
    private byte[] dataInput;

    /**
     * @param nCommand   区分公私钥运算的命令
     * @param keyLabel   密钥标签（UTF-8字节）
     * @param keyIndex   密钥索引，按标签使用密钥时为0
     * @param keyType    密钥类型，RSA为4
     * @param dataInput  输入数据
     */
    protected LabelKeyOperationRequest(int nCommand, byte[] keyLabel, int keyIndex, int keyType, byte[] dataInput) {
        super(nCommand, keyLabel, keyIndex, keyType);
        this.dataInput = dataInput;
        // Counted after the parent's fields, in step with encode, which writes dataInput after the
        // parent's keyType.
        calcAddBytes(dataInput);
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(dataInput);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
    }
}
