/*
 * Builds the extended BIP32-style public key request. It differs from the plain form by an extra
 * int, mode, placed between keyIndex and keyPath. The constructor registers two ints and then the
 * path, and encode writes keyIndex, mode and keyPath after the base request in that order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * BC-BIP32方式获取ECDSA公钥（扩展）请求包
 */
public class BCBipGetECDSAPubKeyRequestEx extends Request {

    //密钥索引
    private int keyIndex;
    //类型
    private int mode;
    //密钥路径
    private byte[] keyPath;

    /**
     * BC-BIP32方式获取ECDSA公钥（扩展）
     *
     * @param keyIndex  密钥索引
     * @param mode      类型
     * @param keyPath   密钥路径
     */
    public BCBipGetECDSAPubKeyRequestEx(int keyIndex, int mode, byte[] keyPath) {
        super(GBCMDConst_SWC.SWC_ECDSA_EXPORTPUB_BC_BIP_EX);
        this.keyIndex = keyIndex;
        this.mode = mode;
        this.keyPath = keyPath;
        // There are two calcAddInt calls because mode adds a second int before keyPath. Dropping
        // one would leave the registrations out of step with encode.
        calcAddInt();
        calcAddInt();
        calcAddBytes(keyPath);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyIndex);
        writeInt(mode);
        writeBytes(keyPath);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> mode=" + mode);
        logger.fine("=> keyPath=" + BytesUtil.bytes2hex(keyPath));
    }
}
