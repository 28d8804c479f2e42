/*
 * Builds the SM9 encryption command. The constructor keeps the hid byte, the user identifier, the
 * encryption master public key, the pairing g value, the plaintext and the mode. It makes one
 * calcAdd call per field, in the order encode later writes them. encode emits the base header
 * first, then hid as a single byte, the four byte arrays, and encMode as an int. recordLog prints
 * every field at FINE level and shows the arrays in hex.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

public class SM9EncryptRequest extends Request {

    //用户标识符hid
    private byte hid;
    //被加密用户可辨别标识，公钥标识，以字节数组形式输入
    private byte[] userId;
    //加密主公钥
    private byte[] encMasterPublicKey;
    //椭圆曲线双线性对g值
    private byte[] pairG;
    //待加密数据，对该数据加密并输出密文
    private byte[] data;
    //加密模式
    private int encMode;

    /**
     * SM9加密请求
     *
     * @param hid                 用户标识符hid
     * @param userId              被加密用户可辨别标识，公钥标识，以字节数组形式输入
     * @param encMasterPublicKey  加密主公钥
     * @param pairG               椭圆曲线双线性对g值
     * @param data                待加密数据，对该数据加密并输出密文
     * @param encMode             加密模式
     */
    public SM9EncryptRequest(byte hid, byte[] userId, byte[] encMasterPublicKey, byte[] pairG, byte[] data, int encMode) {
        super(GBCMDConst_SWC.SWC_SM9_ENC);
        this.hid = hid;
        this.userId = userId;
        this.encMasterPublicKey = encMasterPublicKey;
        this.pairG = pairG;
        this.data = data;
        this.encMode = encMode;
        // calcAddByte pairs with the single writeByte(hid) in encode, not with an int.
        calcAddByte();
        calcAddBytes(userId);
        calcAddBytes(encMasterPublicKey);
        calcAddBytes(pairG);
        calcAddBytes(data);
        calcAddInt();
    }

    @Override
    public void encode() {
        // The base header goes out before the fields. The order of the lines below must match the
        // calcAdd order in the constructor.
        super.encode();
        writeByte(hid);
        writeBytes(userId);
        writeBytes(encMasterPublicKey);
        writeBytes(pairG);
        writeBytes(data);
        writeInt(encMode);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        // hid is printed as a signed decimal, so (byte)0x83 shows as -125.
        logger.fine("=> hid=" + hid);
        logger.fine("=> userId=" + BytesUtil.bytes2hex(userId));
        logger.fine("=> encMasterPublicKey=" + BytesUtil.bytes2hex(encMasterPublicKey));
        logger.fine("=> pairG=" + BytesUtil.bytes2hex(pairG));
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));
        logger.fine("=> encMode=" + encMode);
    }
}
