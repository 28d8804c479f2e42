/*
 * Builds a one-shot hash request carrying the algorithm, the optional SM2 public key, the optional
 * signer ID and the data to hash. HashInitRequest carries no data, and HashUpdateRequest carries
 * data plus a handle. The constructor registers each field with the base Request in the order that
 * encode() later writes them, and recordLog() hex-dumps every field.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.hash;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 杂凑运算请求包
 */
public class HashRequest extends Request {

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
     * 数据
     */
    private byte[] data;

    /**
     * 杂凑运算
     *
     * @param hashAlg 杂凑算法
     * @param pubKey  SM2公钥
     * @param id      签名者ID
     * @param data    数据
     */
    public HashRequest(int hashAlg, byte[] pubKey, byte[] id, byte[] data) {
        super(GBCMDConst_SWC.SWC_HASH);
        this.hashAlg = hashAlg;
        this.pubKey = pubKey;
        this.id = id;
        this.data = data;

        // 累加杂凑算法
        calcAddInt();
        // 累加公钥
        calcAddBytes(pubKey);
        // 累加ID
        calcAddBytes(id);
        // 累加数据
        calcAddBytes(data);
    }

    @Override
    public void encode() {
        super.encode();

        // Matches the constructor's calcAdd sequence: an int, then pubKey, id and data as byte
        // arrays.
        writeInt(hashAlg);
        writeBytes(pubKey);
        writeBytes(id);
        writeBytes(data);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        // Integer.toHexString prints the algorithm in hex without padding, so 16 appears as 10.
        logger.fine("=> hashAlg=" + Integer.toHexString(hashAlg));
        logger.fine("=> pubKey=" + BytesUtil.bytes2hex(pubKey));
        logger.fine("=> id=" + BytesUtil.bytes2hex(id));
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));
    }

}
