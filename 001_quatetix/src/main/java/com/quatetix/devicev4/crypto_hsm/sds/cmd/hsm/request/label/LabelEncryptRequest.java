package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * 按标签对称加密请求包
 */
public class LabelEncryptRequest extends Request {

    //密钥标签
    private byte[] keyLabel;
    //密钥索引，按标签使用密钥时为0
    private int keyIndex;
    //算法
    private int algoType;
    //初始化向量
    private byte[] iv;
    //数据
    private byte[] dataInput;

    /**
     * 按标签对称加密
     *
     * @param keyLabel   密钥标签（UTF-8字节）
     * @param keyIndex   密钥索引，按标签使用密钥时为0
     * @param algoType   算法类型
     * @param iv         初始化向量
     * @param dataInput  待加密数据
     */
    public LabelEncryptRequest(byte[] keyLabel, int keyIndex, int algoType, byte[] iv, byte[] dataInput) {
        super(10485768);
        this.keyLabel = keyLabel;
        this.keyIndex = keyIndex;
        this.algoType = algoType;
        this.iv = iv;
        this.dataInput = dataInput;
        calcAddBytes(keyLabel);
        calcAddInt();
        calcAddInt();
        calcAddBytes(iv);
        calcAddBytes(dataInput);
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(keyLabel);
        writeInt(keyIndex);
        writeInt(algoType);
        writeBytes(iv);
        writeBytes(dataInput);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyLabel=" + (keyLabel == null ? null : new String(keyLabel, StandardCharsets.UTF_8)));
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> algoType=" + Integer.toHexString(algoType));
        logger.fine("=> iv=" + BytesUtil.bytes2hex(iv));
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
    }
}
