/*
 * Builds a request to import a key pair under a label. LabelKeyPairRequest handles the label,
 * index and key type, and this class appends the encoded public key and the optional private key.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 按标签导入密钥对请求包
 */
public class LabelImportKeyPairRequest extends LabelKeyPairRequest {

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
        // The parent constructor runs first, so these two arrays are registered after anything it
        // adds, just as encode() writes them after super.encode().
        super(GBCMDConst_SWC.SWC_IMP_SYNC_KEYPAIR, keyLabel, keyIndex, keyType);
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        calcAddBytes(publicKey);
        calcAddBytes(privateKey);
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(publicKey);
        writeBytes(privateKey);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> publicKey=" + BytesUtil.bytes2hex(publicKey));
        // 私钥不写入日志，只记录长度
        logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
    }
}
