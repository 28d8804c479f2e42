/*
 * Packs a request to change the control PIN of a stored key. The key is named by a usage code and
 * an index, and the request carries both the old and the new PIN. Two ints and two byte arrays are
 * registered in the constructor and written by encode in that order. recordLog prints the usage
 * code in hex and reports each PIN only by its length, with a null PIN counted as 0.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * BC-设置密钥控制密码请求包
 */
public class BCSetKeyAccessRightRequest extends Request {

    //密钥类型：0x00080000 ECDSA密钥对，1 KEK
    private int keyUsage;
    //密钥索引
    private int keyIndex;
    //原密钥控制密码
    private byte[] pinOld;
    //新的密钥控制密码
    private byte[] pinNew;

    /**
     * BC-设置密钥控制密码
     *
     * @param keyUsage  密钥类型：0x00080000 ECDSA密钥对，1 KEK
     * @param keyIndex  密钥索引
     * @param pinOld    原密钥控制密码
     * @param pinNew    新的密钥控制密码
     */
    public BCSetKeyAccessRightRequest(int keyUsage, int keyIndex, byte[] pinOld, byte[] pinNew) {
        super(GBCMDConst_SWC.SWC_SET_PIN_BC);
        this.keyUsage = keyUsage;
        this.keyIndex = keyIndex;
        this.pinOld = pinOld;
        this.pinNew = pinNew;
        calcAddInt();
        calcAddInt();
        calcAddBytes(pinOld);
        calcAddBytes(pinNew);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyUsage);
        writeInt(keyIndex);
        // pinOld goes out before pinNew. Swapping these two writes would swap their meaning
        // without changing any size.
        writeBytes(pinOld);
        writeBytes(pinNew);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
        logger.fine("=> keyIndex=" + keyIndex);
        // 密码不写入日志，只记录长度
        logger.fine("=> pinOld length=" + (pinOld == null ? 0 : pinOld.length));
        logger.fine("=> pinNew length=" + (pinNew == null ? 0 : pinNew.length));
    }
}
