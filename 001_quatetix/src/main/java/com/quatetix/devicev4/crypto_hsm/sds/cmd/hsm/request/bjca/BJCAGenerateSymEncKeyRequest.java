/*
 * Packs a request for a new symmetric key, returned encrypted under the KEK at kekIndex. It is
 * described by three ints: KEK algorithm, KEK index and key length in bits. The constructor
 * registers the three ints, and encode writes them in that order. recordLog shows the algorithm in
 * hex and the other two in decimal.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * 生成由KEK加密的对称密钥请求包
 */
public class BJCAGenerateSymEncKeyRequest extends Request {

    // KEK算法
    private int alg;
    // 加密该密钥的KEK索引
    private int kekIndex;
    // 密钥长度
    private int keyBits;

    /**
     * 生成由KEK加密的对称密钥，响应为[KEK加密的对称密钥]
     *
     * @param alg      KEK算法
     * @param kekIndex 加密该密钥的KEK索引
     * @param keyBits  密钥长度
     */
    public BJCAGenerateSymEncKeyRequest(int alg, int kekIndex, int keyBits) {
        super(GBCMDConst_SWC.SWC_GEN_CIPHER_KEK);
        this.alg = alg;
        this.kekIndex = kekIndex;
        this.keyBits = keyBits;
        calcAddInt();
        calcAddInt();
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(alg);
        writeInt(kekIndex);
        writeInt(keyBits);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> alg=" + Integer.toHexString(alg));
        logger.fine("=> kekIndex=" + kekIndex);
        logger.fine("=> keyBits=" + keyBits);
    }
}
