/*
 * Builds the command that deletes the ECDSA key pair at keyIndex, with keyUsage choosing which
 * part is removed and pin supplying the key password. The constructor registers two ints and the
 * pin bytes. encode writes keyUsage, keyIndex and pin after the base request in that order.
 * keyUsage comes first here, unlike in the signing requests.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * BC-删除ECDSA密钥对请求包
 */
public class BCDeleteECDSAKeyPairRequest extends Request {

    //密钥用途：0x00080000 签名与加密，0x00080100 签名，0x00080200 加密
    private int keyUsage;
    //密钥索引
    private int keyIndex;
    //密钥密码
    private byte[] pin;

    /**
     * BC-删除ECDSA密钥对
     *
     * @param keyUsage  密钥用途：0x00080000 签名与加密，0x00080100 签名，0x00080200 加密
     * @param keyIndex  密钥索引
     * @param pin       密钥密码
     */
    public BCDeleteECDSAKeyPairRequest(int keyUsage, int keyIndex, byte[] pin) {
        super(GBCMDConst_SWC.SWC_DEL_ECDSA_BC);
        this.keyUsage = keyUsage;
        this.keyIndex = keyIndex;
        this.pin = pin;
        calcAddInt();
        calcAddInt();
        calcAddBytes(pin);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyUsage);
        writeInt(keyIndex);
        writeBytes(pin);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        // keyUsage is logged in hex so it matches the documented usage codes, such as 0x00080100.
        logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
        logger.fine("=> keyIndex=" + keyIndex);
        // 密码不写入日志，只记录长度
        logger.fine("=> pin length=" + (pin == null ? 0 : pin.length));
    }
}
