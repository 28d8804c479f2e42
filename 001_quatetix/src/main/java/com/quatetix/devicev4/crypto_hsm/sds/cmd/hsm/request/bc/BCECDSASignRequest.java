/*
 * Builds the ECDSA signing command, which signs hash with either the device key at keyIndex or an
 * external ECDSArefPrivateKey. When keyIndex is 0, privateKey is used and pin is null; otherwise
 * privateKey is null and pin unlocks the stored key. The constructor registers three ints and
 * three byte arrays. encode writes keyIndex, keyUsage, mode, privateKey, hash and pin after the
 * base request in that order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * BC-ECDSA签名请求包
 */
public class BCECDSASignRequest extends Request {

    //密钥索引，为0时使用外部私钥privateKey
    private int keyIndex;
    //密钥用途：0x00080100 签名，0x00080200 加密
    private int keyUsage;
    //模式（hash算法）
    private int mode;
    //外部私钥（ECDSArefPrivateKey编码），使用内部密钥时为null
    private byte[] privateKey;
    //待签名数据
    private byte[] hash;
    //密钥密码，使用外部私钥时为null
    private byte[] pin;

    /**
     * BC-ECDSA签名
     *
     * @param keyIndex    密钥索引，为0时使用外部私钥privateKey
     * @param keyUsage    密钥用途：0x00080100 签名，0x00080200 加密
     * @param mode        模式（hash算法）
     * @param privateKey  外部私钥（ECDSArefPrivateKey编码），使用内部密钥时为null
     * @param hash        待签名数据
     * @param pin         密钥密码，使用外部私钥时为null
     */
    public BCECDSASignRequest(int keyIndex, int keyUsage, int mode, byte[] privateKey, byte[] hash, byte[] pin) {
        super(GBCMDConst_SWC.SWC_ECDSA_SIGN_BC);
        this.keyIndex = keyIndex;
        this.keyUsage = keyUsage;
        this.mode = mode;
        this.privateKey = privateKey;
        this.hash = hash;
        this.pin = pin;
        // There are three calcAddInt calls, for keyIndex, keyUsage and mode, followed by the
        // arrays in encode's order. privateKey and pin are registered even when one of them is
        // null, so the field layout is the same in both key modes.
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddBytes(privateKey);
        calcAddBytes(hash);
        calcAddBytes(pin);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyIndex);
        writeInt(keyUsage);
        writeInt(mode);
        writeBytes(privateKey);
        writeBytes(hash);
        writeBytes(pin);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
        logger.fine("=> mode=" + mode);
        // 私钥与密码不写入日志，只记录长度
        logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
        logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));
        // A pin length of 0 shows that no password was sent, which is the case when the external
        // private key is used.
        logger.fine("=> pin length=" + (pin == null ? 0 : pin.length));
    }
}
