/*
 * Builds the ECDSA verify command, which checks signature over hash with either the device key at
 * keyIndex or an external ECDSArefPublicKey. When keyIndex is 0, publicKey is used; otherwise
 * publicKey is null. The constructor registers three ints and three byte arrays. encode writes
 * keyIndex, keyUsage, mode, publicKey, hash and signature after the base request in that order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * BC-ECDSA验签请求包
 */
public class BCECDSAVerifyRequest extends Request {

    //密钥索引，为0时使用外部公钥publicKey
    private int keyIndex;
    //密钥用途：0x00080100 签名，0x00080200 加密
    private int keyUsage;
    //模式（hash算法）
    private int mode;
    //外部公钥（ECDSArefPublicKey编码），使用内部密钥时为null
    private byte[] publicKey;
    //原文数据
    private byte[] hash;
    //签名数据
    private byte[] signature;

    /**
     * BC-ECDSA验签
     *
     * @param keyIndex   密钥索引，为0时使用外部公钥publicKey
     * @param keyUsage   密钥用途：0x00080100 签名，0x00080200 加密
     * @param mode       模式（hash算法）
     * @param publicKey  外部公钥（ECDSArefPublicKey编码），使用内部密钥时为null
     * @param hash       原文数据
     * @param signature  签名数据
     */
    public BCECDSAVerifyRequest(int keyIndex, int keyUsage, int mode, byte[] publicKey, byte[] hash, byte[] signature) {
        super(GBCMDConst_SWC.SWC_ECDSA_VERIFY_BC);
        this.keyIndex = keyIndex;
        this.keyUsage = keyUsage;
        this.mode = mode;
        this.publicKey = publicKey;
        this.hash = hash;
        this.signature = signature;
        // The three ints are registered first and the arrays after them, following encode exactly.
        // publicKey is registered even when it is null for an internal key.
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddBytes(publicKey);
        calcAddBytes(hash);
        calcAddBytes(signature);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyIndex);
        writeInt(keyUsage);
        writeInt(mode);
        writeBytes(publicKey);
        writeBytes(hash);
        writeBytes(signature);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
        logger.fine("=> mode=" + mode);
        // No password is sent with this request, so every field, including the public key, is
        // logged in full.
        logger.fine("=> publicKey=" + BytesUtil.bytes2hex(publicKey));
        logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));
        logger.fine("=> signature=" + BytesUtil.bytes2hex(signature));
    }
}
