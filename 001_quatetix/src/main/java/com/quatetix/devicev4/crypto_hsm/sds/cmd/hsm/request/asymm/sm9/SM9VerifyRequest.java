/*
 * Builds the SM9 signature verification command. It takes the signer's hid and identifier, the
 * signing master public key, the pairing g value, the signed data and the signature. The
 * constructor makes one calcAdd call per field: one byte for hid, then five byte arrays. encode
 * writes the fields after the base header in exactly that order. recordLog prints every field at
 * FINE level, with hid in decimal and the arrays in hex.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

public class SM9VerifyRequest extends Request {

    //用户标识符hid
    private byte hid;
    //签名用户可辨别标识，公钥标识，以字节数组形式输入
    private byte[] userId;
    //签名主公钥
    private byte[] signMasterPublicKey;
    //椭圆曲线双线性对g值
    private byte[] pairG;
    //待验证数据
    private byte[] data;
    //待验证的签名值
    private byte[] signature;

    /**
     * SM9 验证签名
     *
     * @param hid                   用户标识符hid
     * @param userId                签名用户可辨别标识，公钥标识，以字节数组形式输入
     * @param signMasterPublicKey   签名主公钥
     * @param pairG                 椭圆曲线双线性对g值
     * @param data                  待验证数据
     * @param signature             待验证的签名值
     */
    public SM9VerifyRequest(byte hid, byte[] userId, byte[] signMasterPublicKey, byte[] pairG, byte[] data, byte[] signature) {
        super(GBCMDConst_SWC.SWC_SM9_VERIFY);
        this.hid = hid;
        this.userId = userId;
        this.signMasterPublicKey = signMasterPublicKey;
        this.pairG = pairG;
        this.data = data;
        this.signature = signature;
        // hid is a single byte, matched by writeByte in encode, and it is registered before the
        // five arrays.
        calcAddByte();
        calcAddBytes(userId);
        calcAddBytes(signMasterPublicKey);
        calcAddBytes(pairG);
        calcAddBytes(data);
        calcAddBytes(signature);
    }

    @Override
    public void encode(){
        super.encode();
        // hid comes first, then userId, the master public key, pairG, the data and finally the
        // signature.
        writeByte(hid);
        writeBytes(userId);
        writeBytes(signMasterPublicKey);
        writeBytes(pairG);
        writeBytes(data);
        writeBytes(signature);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        // hid is printed as a signed decimal, so (byte)0x83 shows as -125.
        logger.fine("=> hid=" + hid);
        logger.fine("=> userId=" + BytesUtil.bytes2hex(userId));
        logger.fine("=> signMasterPublicKey=" + BytesUtil.bytes2hex(signMasterPublicKey));
        logger.fine("=> pairG=" + BytesUtil.bytes2hex(pairG));
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));
        // The signature is logged in hex alongside the data it covers.
        logger.fine("=> signature=" + BytesUtil.bytes2hex(signature));
    }
}
