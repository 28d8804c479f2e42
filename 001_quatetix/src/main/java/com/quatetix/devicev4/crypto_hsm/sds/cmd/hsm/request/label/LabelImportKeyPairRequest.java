package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * 按标签导入密钥对请求包
 */
public class LabelImportKeyPairRequest extends Request {

    //密钥标签
    private byte[] keyLabel;
    //密钥索引，按标签使用密钥时为0
    private int keyIndex;
    //密钥类型
    private int keyType;
    //公钥
    private byte[] publicKey;
    //私钥
    private byte[] privateKey;

    /**
     * 按标签导入密钥对
     *
     * @param keyLabel    密钥标签（UTF-8字节）
     * @param keyIndex    密钥索引，按标签使用密钥时为0
     * @param keyType     密钥类型，RSA为4
     * @param publicKey   公钥结构体编码
     * @param privateKey  私钥结构体编码，可为null
     */
    public LabelImportKeyPairRequest(byte[] keyLabel, int keyIndex, int keyType, byte[] publicKey, byte[] privateKey) {
        super(10485762);
        this.keyLabel = keyLabel;
        this.keyIndex = keyIndex;
        this.keyType = keyType;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        calcAddBytes(keyLabel);
        calcAddInt();
        calcAddInt();
        calcAddBytes(publicKey);
        calcAddBytes(privateKey);
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(keyLabel);
        writeInt(keyIndex);
        writeInt(keyType);
        writeBytes(publicKey);
        writeBytes(privateKey);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyLabel=" + (keyLabel == null ? null : new String(keyLabel, StandardCharsets.UTF_8)));
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyType=" + keyType);
        logger.fine("=> publicKey=" + BytesUtil.bytes2hex(publicKey));
        // 私钥不写入日志，只记录长度
        logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
    }
}
