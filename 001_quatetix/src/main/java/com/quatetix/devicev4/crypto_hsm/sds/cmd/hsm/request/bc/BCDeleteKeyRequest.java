/*
 * Builds the command that deletes the symmetric key-encryption key at keyIndex, using pin as its
 * password. The constructor registers one int and the pin bytes. encode writes keyIndex and then
 * pin after the base request, in the same order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * BC-删除对称密钥（KEK）请求包
 */
public class BCDeleteKeyRequest extends Request {

    //密钥索引
    private int keyIndex;
    //密钥密码
    private byte[] pin;

    /**
     * BC-删除对称密钥（KEK）
     *
     * @param keyIndex  密钥索引
     * @param pin       密钥密码
     */
    public BCDeleteKeyRequest(int keyIndex, byte[] pin) {
        super(GBCMDConst_SWC.SWC_DEL_KEK_BC);
        this.keyIndex = keyIndex;
        this.pin = pin;
        calcAddInt();
        calcAddBytes(pin);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyIndex);
        writeBytes(pin);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        // The index is logged as it is, while the pin appears only as a length.
        logger.fine("=> keyIndex=" + keyIndex);
        // 密码不写入日志，只记录长度
        logger.fine("=> pin length=" + (pin == null ? 0 : pin.length));
    }
}
