/*
 * Packs a signing request in which the device unwraps a KEK-encrypted private key and signs data
 * with it. Four ints come first: signature algorithm, hash algorithm, KEK algorithm and KEK index.
 * Two byte arrays follow: the encrypted key and the data. The constructor registers sizes in the
 * same order that encode writes values. recordLog shows the three algorithm codes in hex, the
 * index in decimal, and both arrays as hex.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 使用KEK加密的私钥签名请求包
 */
public class BJCASignWithEncPrivateKeyRequest extends Request {

    // 签名算法
    private int signAlg;
    // 哈希算法，0表示不做摘要
    private int hashAlg;
    // 加密私钥用的KEK算法
    private int kekAlg;
    // 加密私钥用的KEK索引
    private int kekIndex;
    // KEK加密的私钥
    private byte[] encPrivateKey;
    // 待签名数据
    private byte[] data;

    /**
     * 使用KEK加密的私钥签名，响应为[签名值]
     *
     * @param signAlg       签名算法
     * @param hashAlg       哈希算法
     * @param kekAlg        加密私钥用的KEK算法
     * @param kekIndex      加密私钥用的KEK索引
     * @param encPrivateKey KEK加密的私钥
     * @param data          待签名数据
     */
    public BJCASignWithEncPrivateKeyRequest(int signAlg, int hashAlg, int kekAlg, int kekIndex, byte[] encPrivateKey,
            byte[] data) {
        super(GBCMDConst_SWC.SWC_ECC_SIGN_CIPHER_KEY);
        this.signAlg = signAlg;
        this.hashAlg = hashAlg;
        this.kekAlg = kekAlg;
        this.kekIndex = kekIndex;
        this.encPrivateKey = encPrivateKey;
        this.data = data;
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddBytes(encPrivateKey);
        calcAddBytes(data);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(signAlg);
        // hashAlg travels second, between signAlg and kekAlg. A 0 here, which the field comment
        // defines as no digest, is written like any other value.
        writeInt(hashAlg);
        writeInt(kekAlg);
        writeInt(kekIndex);
        writeBytes(encPrivateKey);
        writeBytes(data);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> signAlg=" + Integer.toHexString(signAlg));
        logger.fine("=> hashAlg=" + Integer.toHexString(hashAlg));
        logger.fine("=> kekAlg=" + Integer.toHexString(kekAlg));
        logger.fine("=> kekIndex=" + kekIndex);
        logger.fine("=> encPrivateKey=" + BytesUtil.bytes2hex(encPrivateKey));
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));
    }
}
