/*
 * Packs a request for the device to generate a key pair whose private half comes back encrypted
 * under a KEK. The request is made of four ints only: pair algorithm, bit length, KEK index and
 * KEK algorithm. The constructor registers four ints, and encode writes them in the same order
 * after the base fields.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * 生成由KEK加密保护的密钥对请求包
 */
public class BJCAGenerateEncKeyPairWithKEKRequest extends Request {

    // 密钥对算法
    private int alg;
    // 密钥长度
    private int bits;
    // 保护密钥对的KEK索引
    private int kekIndex;
    // 保护密钥对的KEK算法
    private int kekAlg;

    /**
     * 生成由KEK加密保护的密钥对，响应为[公钥]、[KEK加密的私钥]
     *
     * @param alg      密钥对算法
     * @param bits     密钥长度
     * @param kekIndex 保护密钥对的KEK索引
     * @param kekAlg   保护密钥对的KEK算法
     */
    public BJCAGenerateEncKeyPairWithKEKRequest(int alg, int bits, int kekIndex, int kekAlg) {
        super(GBCMDConst_SWC.SWC_GEN_CIPHER_KEY_PAIR);
        this.alg = alg;
        this.bits = bits;
        this.kekIndex = kekIndex;
        this.kekAlg = kekAlg;
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        // Here kekIndex precedes kekAlg, which is the reverse of the decrypt and sign requests.
        // Code for these fields cannot be copied between those classes unchanged.
        writeInt(alg);
        writeInt(bits);
        writeInt(kekIndex);
        writeInt(kekAlg);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> alg=" + Integer.toHexString(alg));
        logger.fine("=> bits=" + bits);
        logger.fine("=> kekIndex=" + kekIndex);
        logger.fine("=> kekAlg=" + Integer.toHexString(kekAlg));
    }
}
