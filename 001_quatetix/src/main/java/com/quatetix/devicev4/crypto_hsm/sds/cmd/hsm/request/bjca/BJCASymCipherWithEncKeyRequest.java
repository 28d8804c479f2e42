/*
 * Base request for symmetric encryption or decryption with a session key that arrives wrapped by a
 * KEK; subclasses only choose the command code. The constructor stores the seven fields and adds
 * each one's size to the running length. encode then writes them after the parent header in the
 * same order: alg, encKey, paddingType, iv, kekAlg, kekIndex, data. recordLog writes the same
 * fields at FINE level, with the algorithm identifiers in hex.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 使用KEK加密的对称密钥加解密请求包，子类传入区分加解密的命令
 */
public abstract class BJCASymCipherWithEncKeyRequest extends Request {

    // 对称算法
    private int alg;
    // 被KEK加密的对称密钥
    private byte[] encKey;
    // 填充方式 0-无填充 1-PKCS#5
    private int paddingType;
    // 初始化向量，ECB模式可为null
    private byte[] iv;
    // 加密对称密钥的KEK算法
    private int kekAlg;
    // 加密对称密钥的KEK索引
    private int kekIndex;
    // 待加解密数据
    private byte[] data;

    /**
     * 使用KEK加密的对称密钥加解密
     *
     * @param nCommand    区分加解密的命令
     * @param alg         对称算法
     * @param encKey      被KEK加密的对称密钥
     * @param paddingType 填充方式 0-无填充 1-PKCS#5
     * @param iv          初始化向量
     * @param kekAlg      加密对称密钥的KEK算法
     * @param kekIndex    加密对称密钥的KEK索引
     * @param data        待加解密数据
     */
    protected BJCASymCipherWithEncKeyRequest(int nCommand, int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg,
            int kekIndex, byte[] data) {
        super(nCommand);
        this.alg = alg;
        this.encKey = encKey;
        this.paddingType = paddingType;
        this.iv = iv;
        this.kekAlg = kekAlg;
        this.kekIndex = kekIndex;
        this.data = data;
        // Each calcAdd call matches one write in encode, int for int and byte array for byte
        // array. Adding or reordering a field means changing both places, or the announced length
        // will disagree with the bytes actually sent.
        calcAddInt();
        calcAddBytes(encKey);
        calcAddInt();
        calcAddBytes(iv);
        calcAddInt();
        calcAddInt();
        calcAddBytes(data);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(alg);
        writeBytes(encKey);
        writeInt(paddingType);
        writeBytes(iv);
        writeInt(kekAlg);
        writeInt(kekIndex);
        writeBytes(data);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> alg=" + Integer.toHexString(alg));
        logger.fine("=> encKey=" + BytesUtil.bytes2hex(encKey));
        logger.fine("=> paddingType=" + paddingType);
        logger.fine("=> iv=" + BytesUtil.bytes2hex(iv));
        logger.fine("=> kekAlg=" + Integer.toHexString(kekAlg));
        logger.fine("=> kekIndex=" + kekIndex);
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));
    }
}
