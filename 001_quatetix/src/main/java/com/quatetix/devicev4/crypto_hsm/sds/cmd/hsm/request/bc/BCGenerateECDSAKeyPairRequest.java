/*
 * Builds the command that generates an ECDSA key pair at keyIndex, with keyUsage choosing signing,
 * encryption or both, keyBits and curveType describing the key, and pin setting its password. The
 * constructor registers four ints and then the pin bytes. encode writes keyUsage, keyBits,
 * keyIndex, curveType and pin after the base request in that order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * BC-生成ECDSA密钥对请求包
 */
public class BCGenerateECDSAKeyPairRequest extends Request {

    //密钥用途：0x00080000 签名与加密，0x00080100 签名，0x00080200 加密
    private int keyUsage;
    //密钥位数
    private int keyBits;
    //密钥索引
    private int keyIndex;
    //椭圆曲线类型
    private int curveType;
    //密钥密码
    private byte[] pin;

    /**
     * BC-生成ECDSA密钥对
     *
     * @param keyUsage   密钥用途：0x00080000 签名与加密，0x00080100 签名，0x00080200 加密
     * @param keyBits    密钥位数
     * @param keyIndex   密钥索引
     * @param curveType  椭圆曲线类型
     * @param pin        密钥密码
     */
    public BCGenerateECDSAKeyPairRequest(int keyUsage, int keyBits, int keyIndex, int curveType, byte[] pin) {
        super(GBCMDConst_SWC.SWC_GEN_ECDSA_BC);
        this.keyUsage = keyUsage;
        this.keyBits = keyBits;
        this.keyIndex = keyIndex;
        this.curveType = curveType;
        this.pin = pin;
        // There is one calcAddInt for each of the four int fields, in encode's order, followed by
        // the pin.
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddBytes(pin);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyUsage);
        writeInt(keyBits);
        writeInt(keyIndex);
        writeInt(curveType);
        writeBytes(pin);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
        logger.fine("=> keyBits=" + keyBits);
        logger.fine("=> keyIndex=" + keyIndex);
        // curveType is logged in decimal while keyUsage is logged in hex.
        logger.fine("=> curveType=" + curveType);
        // 密码不写入日志，只记录长度
        logger.fine("=> pin length=" + (pin == null ? 0 : pin.length));
    }
}
