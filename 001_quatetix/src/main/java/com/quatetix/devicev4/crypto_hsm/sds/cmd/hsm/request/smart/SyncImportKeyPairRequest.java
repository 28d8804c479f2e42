package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.smart;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 同步导入密钥对请求包（导入指定设备并同步到集群）
 */
public class SyncImportKeyPairRequest extends Request {

    // 密钥用途（算法及签名/加密类型）
    private int algoType;
    // 密钥长度
    private int keySize;
    // 密钥索引
    private int keyIndex;
    // 公钥
    private byte[] publicKey;
    // 私钥
    private byte[] privateKey;

    /**
     * 同步导入密钥对，响应为[4字节返回值 + 各设备同步结果SyncInfoDataSt]
     *
     * @param algoType   密钥用途（算法及签名/加密类型）
     * @param keySize    密钥长度
     * @param keyIndex   密钥索引
     * @param publicKey  公钥
     * @param privateKey 私钥
     */
    public SyncImportKeyPairRequest(int algoType, int keySize, int keyIndex, byte[] publicKey, byte[] privateKey) {
        super(524389);
        this.algoType = algoType;
        this.keySize = keySize;
        this.keyIndex = keyIndex;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddBytes(publicKey);
        calcAddBytes(privateKey);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(algoType);
        writeInt(keySize);
        writeInt(keyIndex);
        writeBytes(publicKey);
        writeBytes(privateKey);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> algoType=" + Integer.toHexString(algoType));
        logger.fine("=> keySize=" + keySize);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> publicKey=" + BytesUtil.bytes2hex(publicKey));
        // private key material is not written to the log, only its length
        logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
    }
}
