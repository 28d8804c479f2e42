/*
 * Builds the BIP32-style ECDSA verify command, which checks signature over hash using the key
 * selected by keyIndex and keyPath, with mode naming the hash algorithm. The constructor registers
 * two ints and three byte arrays. encode writes keyIndex, mode, keyPath, hash and signature after
 * the base request in the same order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * BC-BIP32方式ECDSA验签请求包
 */
public class BCBipECDSAVerifyRequest extends Request {

    //密钥索引
    private int keyIndex;
    //模式（hash算法）
    private int mode;
    //密钥路径
    private byte[] keyPath;
    //原文数据
    private byte[] hash;
    //签名数据
    private byte[] signature;

    /**
     * BC-BIP32方式ECDSA验签
     *
     * @param keyIndex   密钥索引
     * @param mode       模式（hash算法）
     * @param keyPath    密钥路径
     * @param hash       原文数据
     * @param signature  签名数据
     */
    public BCBipECDSAVerifyRequest(int keyIndex, int mode, byte[] keyPath, byte[] hash, byte[] signature) {
        super(GBCMDConst_SWC.SWC_ECDSA_VERIFY_BC_BIP);
        this.keyIndex = keyIndex;
        this.mode = mode;
        this.keyPath = keyPath;
        this.hash = hash;
        this.signature = signature;
        calcAddInt();
        calcAddInt();
        // The byte arrays are registered in encode's order: keyPath, then hash, then signature.
        // The two lists must stay aligned field by field.
        calcAddBytes(keyPath);
        calcAddBytes(hash);
        calcAddBytes(signature);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyIndex);
        writeInt(mode);
        writeBytes(keyPath);
        writeBytes(hash);
        writeBytes(signature);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> mode=" + mode);
        logger.fine("=> keyPath=" + BytesUtil.bytes2hex(keyPath));
        logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));
        // No password is sent with this request, and every field, including the signature, is
        // logged in full.
        logger.fine("=> signature=" + BytesUtil.bytes2hex(signature));
    }
}
