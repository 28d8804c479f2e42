/*
 * Builds the hash-init request. The constructor stores the algorithm, the optional SM2 public key
 * and the optional signer ID, and registers each field with the base Request. encode() writes the
 * fields after whatever super.encode() produces, and recordLog() prints them at FINE level.
 * HashRequest and HashUpdateRequest follow the same pattern with different fields.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.hash;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 杂凑初始化请求包
 */
public class HashInitRequest extends Request {

    /**
     * 杂凑算法
     */
    private int hashAlg;
    /**
     * SM2公钥，SM3计算Z值时使用，可为null
     */
    private byte[] pubKey;
    /**
     * 签名者ID，SM3计算Z值时使用，可为null
     */
    private byte[] id;

    /**
     * 杂凑初始化
     *
     * @param hashAlg 杂凑算法
     * @param pubKey  SM2公钥
     * @param id      签名者ID
     */
    public HashInitRequest(int hashAlg, byte[] pubKey, byte[] id) {
        super(GBCMDConst_SWC.SWC_HASH_INIT);
        this.hashAlg = hashAlg;
        this.pubKey = pubKey;
        this.id = id;

        // 累加杂凑算法
        calcAddInt();
        // 累加公钥
        calcAddBytes(pubKey);
        // 累加ID
        calcAddBytes(id);
    }

    @Override
    public void encode() {
        super.encode();

        // Written in the same order as the calcAdd calls in the constructor: one int, then pubKey,
        // then id. When a field is added, keep both sequences in step.
        writeInt(hashAlg);
        writeBytes(pubKey);
        writeBytes(id);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        logger.fine("=> hashAlg=" + Integer.toHexString(hashAlg));
        logger.fine("=> pubKey=" + BytesUtil.bytes2hex(pubKey));
        logger.fine("=> id=" + BytesUtil.bytes2hex(id));
    }

}
