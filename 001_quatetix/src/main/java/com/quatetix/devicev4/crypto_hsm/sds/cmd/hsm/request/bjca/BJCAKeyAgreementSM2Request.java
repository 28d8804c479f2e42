/*
 * Packs an SM2 key agreement request. It carries this side's role flag, stored key index and
 * wanted key length as three ints. Six byte arrays follow: own temporary public and private keys,
 * the peer's public and temporary public keys, and both IDs. The constructor registers the sizes
 * in the same order that encode writes the values. recordLog prints every array as hex except the
 * temporary private key, which it reports only by length.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * SM2密钥协商请求包
 */
public class BJCAKeyAgreementSM2Request extends Request {

    // 密钥协商标识 0为发起方,1为响应方
    private int flag;
    // 本方SM2密钥索引
    private int keyIndex;
    // 协商密钥长度
    private int keyBits;
    // 本方临时公钥
    private byte[] ownTmpPubKey;
    // 本方临时私钥
    private byte[] ownTmpPriKey;
    // 对方公钥
    private byte[] opPubKey;
    // 对方临时公钥
    private byte[] opTmpPubKey;
    // 本方ID
    private byte[] ownId;
    // 对方ID
    private byte[] opId;

    /**
     * SM2密钥协商，响应为[协商密钥]
     *
     * @param flag         密钥协商标识 0为发起方,1为响应方
     * @param keyIndex     本方SM2密钥索引
     * @param keyBits      协商密钥长度
     * @param ownTmpPubKey 本方临时公钥
     * @param ownTmpPriKey 本方临时私钥
     * @param opPubKey     对方公钥
     * @param opTmpPubKey  对方临时公钥
     * @param ownId        本方ID
     * @param opId         对方ID
     */
    public BJCAKeyAgreementSM2Request(int flag, int keyIndex, int keyBits, byte[] ownTmpPubKey, byte[] ownTmpPriKey,
            byte[] opPubKey, byte[] opTmpPubKey, byte[] ownId, byte[] opId) {
        super(GBCMDConst_SWC.SWC_GEN_AGMT_DATA);
        this.flag = flag;
        this.keyIndex = keyIndex;
        this.keyBits = keyBits;
        this.ownTmpPubKey = ownTmpPubKey;
        this.ownTmpPriKey = ownTmpPriKey;
        this.opPubKey = opPubKey;
        this.opTmpPubKey = opTmpPubKey;
        this.ownId = ownId;
        this.opId = opId;
        // The three calcAddInt calls cover flag, keyIndex and keyBits. The six calcAddBytes calls
        // then follow encode's array order exactly, so any reordering in one list has to be
        // mirrored in the other.
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddBytes(ownTmpPubKey);
        calcAddBytes(ownTmpPriKey);
        calcAddBytes(opPubKey);
        calcAddBytes(opTmpPubKey);
        calcAddBytes(ownId);
        calcAddBytes(opId);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(flag);
        writeInt(keyIndex);
        writeInt(keyBits);
        writeBytes(ownTmpPubKey);
        writeBytes(ownTmpPriKey);
        writeBytes(opPubKey);
        writeBytes(opTmpPubKey);
        // The IDs are written last, own before peer. Each is sent as the caller's raw bytes, with
        // no terminator added, unlike the file-name requests.
        writeBytes(ownId);
        writeBytes(opId);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        // flag, keyIndex and keyBits are printed in decimal, unlike the algorithm codes elsewhere,
        // which go through Integer.toHexString.
        logger.fine("=> flag=" + flag);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyBits=" + keyBits);
        logger.fine("=> ownTmpPubKey=" + BytesUtil.bytes2hex(ownTmpPubKey));
        // private key material is not written to the log, only its length
        logger.fine("=> ownTmpPriKey length=" + (ownTmpPriKey == null ? 0 : ownTmpPriKey.length));
        logger.fine("=> opPubKey=" + BytesUtil.bytes2hex(opPubKey));
        logger.fine("=> opTmpPubKey=" + BytesUtil.bytes2hex(opTmpPubKey));
        logger.fine("=> ownId=" + BytesUtil.bytes2hex(ownId));
        logger.fine("=> opId=" + BytesUtil.bytes2hex(opId));
    }
}
