/*
 * Builds the BIP32-style ECDSA signing command, which signs hash with the key selected by keyIndex
 * and keyPath, with pin supplied as the key password. The constructor registers two ints and three
 * byte arrays. encode writes keyIndex, mode, keyPath, hash and pin after the base request in that
 * order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * BC-BIP32方式ECDSA签名请求包
 */
public class BCBipECDSASignRequest extends Request {

    //密钥索引
    private int keyIndex;
    //模式（hash算法）
    private int mode;
    //密钥路径
    private byte[] keyPath;
    //待签名数据
    private byte[] hash;
    //密钥密码
    private byte[] pin;

    /**
     * BC-BIP32方式ECDSA签名
     *
     * @param keyIndex  密钥索引
     * @param mode      模式（hash算法）
     * @param keyPath   密钥路径
     * @param hash      待签名数据
     * @param pin       密钥密码
     */
    public BCBipECDSASignRequest(int keyIndex, int mode, byte[] keyPath, byte[] hash, byte[] pin) {
        super(GBCMDConst_SWC.SWC_ECDSA_SIGN_BC_BIP);
        this.keyIndex = keyIndex;
        this.mode = mode;
        this.keyPath = keyPath;
        this.hash = hash;
        this.pin = pin;
        // There are two calcAddInt calls, for keyIndex and mode, followed by one calcAddBytes per
        // array in encode's order. Adding a field means adding both a calcAdd call here and a
        // matching write call in encode.
        calcAddInt();
        calcAddInt();
        calcAddBytes(keyPath);
        calcAddBytes(hash);
        calcAddBytes(pin);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyIndex);
        writeInt(mode);
        writeBytes(keyPath);
        writeBytes(hash);
        writeBytes(pin);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyIndex=" + keyIndex);
        // mode is logged in decimal and keyPath in hex. The pin is the only field kept out of the
        // log.
        logger.fine("=> mode=" + mode);
        logger.fine("=> keyPath=" + BytesUtil.bytes2hex(keyPath));
        logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));
        // 密码不写入日志，只记录长度
        logger.fine("=> pin length=" + (pin == null ? 0 : pin.length));
    }
}
