/*
 * Builds the BIP32-style command that asks the device for the ECDSA public key selected by
 * keyIndex and keyPath. The constructor registers one int and one byte array. encode writes
 * keyIndex and then keyPath after the base request, in that same order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * BC-BIP32方式获取ECDSA公钥请求包
 */
public class BCBipGetECDSAPubKeyRequest extends Request {

    //密钥索引
    private int keyIndex;
    //密钥路径
    private byte[] keyPath;

    /**
     * BC-BIP32方式获取ECDSA公钥
     *
     * @param keyIndex  密钥索引
     * @param keyPath   密钥路径
     */
    public BCBipGetECDSAPubKeyRequest(int keyIndex, byte[] keyPath) {
        super(GBCMDConst_SWC.SWC_ECDSA_EXPORTPUB_BC_BIP);
        this.keyIndex = keyIndex;
        this.keyPath = keyPath;
        // The int is registered before the byte array, mirroring encode.
        calcAddInt();
        calcAddBytes(keyPath);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyIndex);
        writeBytes(keyPath);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyPath=" + BytesUtil.bytes2hex(keyPath));
    }
}
