/*
 * Packs a request in which the device uses the KEK at kekIndex to unwrap a private key, then
 * decrypts data with that key using decDataAlg. Fields are registered and written as int, int,
 * bytes, bytes, int. recordLog shows the algorithm codes in hex, the index in decimal, and both
 * arrays as hex.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 用KEK解密被保护的私钥，再用该私钥解密数据的请求包
 */
public class BJCADecryptWithEncPrivateKeyRequest extends Request {

    // KEK算法
    private int kekAlg;
    // KEK索引
    private int kekIndex;
    // 被KEK保护的私钥
    private byte[] encPrivateKey;
    // 待解密数据
    private byte[] data;
    // 明文私钥解密数据的算法
    private int decDataAlg;

    /**
     * 用KEK解密被保护的私钥，再用该私钥解密数据，响应为[明文数据]
     *
     * @param kekAlg        KEK算法
     * @param kekIndex      KEK索引
     * @param encPrivateKey 被KEK保护的私钥
     * @param data          待解密数据，RSA 为 128 或 256 字节，SM2 为 236 字节
     * @param decDataAlg    明文私钥解密数据的算法
     */
    public BJCADecryptWithEncPrivateKeyRequest(int kekAlg, int kekIndex, byte[] encPrivateKey, byte[] data,
            int decDataAlg) {
        super(GBCMDConst_SWC.SWC_SYMM_CIPHER_PR_KEY_DECRYPT);
        this.kekAlg = kekAlg;
        this.kekIndex = kekIndex;
        this.encPrivateKey = encPrivateKey;
        this.data = data;
        this.decDataAlg = decDataAlg;
        // kekAlg and kekIndex come first, so the two leading calcAddInt calls cover them in that
        // order.
        calcAddInt();
        calcAddInt();
        calcAddBytes(encPrivateKey);
        calcAddBytes(data);
        // decDataAlg is registered last, not next to the other ints, because encode writes it
        // after the two variable-length arrays.
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(kekAlg);
        writeInt(kekIndex);
        writeBytes(encPrivateKey);
        writeBytes(data);
        writeInt(decDataAlg);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> kekAlg=" + Integer.toHexString(kekAlg));
        logger.fine("=> kekIndex=" + kekIndex);
        logger.fine("=> encPrivateKey=" + BytesUtil.bytes2hex(encPrivateKey));
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));
        logger.fine("=> decDataAlg=" + Integer.toHexString(decDataAlg));
    }
}
