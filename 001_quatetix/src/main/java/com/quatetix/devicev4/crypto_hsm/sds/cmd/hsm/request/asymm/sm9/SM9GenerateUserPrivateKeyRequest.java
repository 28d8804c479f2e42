/*
 * Builds the request that derives an SM9 user private key from a master key, given the user's hid
 * and identifier. The constructor registers two ints, the master private key, the hid byte and the
 * user identifier through calcAdd calls. encode writes the same set of fields but places
 * masterPrivateKey last, after hid and userId. recordLog prints the fields at FINE level and masks
 * the master key.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

public class SM9GenerateUserPrivateKeyRequest extends Request {
    //算法标识
    private int algType;
    //主私钥的存储索引值
    private int masterKeyIndex;
    //主私钥
    private byte[] masterPrivateKey;
    //用户标识符hid
    private byte hid;
    //用户可辨别标识
    private byte[] userId;

    /**
     * 生成SM9用户密钥
     *
     * @param algType           算法标识
     * @param masterKeyIndex    主私钥的存储索引值
     * @param masterPrivateKey  主私钥
     * @param hid               用户标识符hid
     * @param userId            用户可辨别标识，以字节数组形式输入
     */
    public SM9GenerateUserPrivateKeyRequest(int algType, int masterKeyIndex, byte[] masterPrivateKey, byte hid, byte[] userId) {
        super(GBCMDConst_SWC.SWC_GEN_SM9_KEY_USER);
        this.algType = algType;
        this.masterKeyIndex = masterKeyIndex;
        this.masterPrivateKey = masterPrivateKey;
        this.hid = hid;
        this.userId = userId;
        calcAddInt();
        calcAddInt();
        // The calcAdd sequence has masterPrivateKey before hid and userId. encode writes it after
        // them.
        calcAddBytes(masterPrivateKey);
        calcAddByte();
        calcAddBytes(userId);
    }

    @Override
    public void encode() {
        super.encode();
        // algType is written first, then masterKeyIndex, then hid, userId and masterPrivateKey.
        writeInt(algType);
        writeInt(masterKeyIndex);
        writeByte(hid);
        writeBytes(userId);
        // masterPrivateKey is sent whatever masterKeyIndex holds. Unlike the sign and decrypt
        // requests, there is no zero-index test here.
        writeBytes(masterPrivateKey);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> algType=" + Integer.toHexString(algType));
        logger.fine("=> masterKeyIndex=" + masterKeyIndex);
        logger.fine("=> masterPrivateKey=***");
        // hid is widened to int with sign extension, so (byte)0x83 prints as ffffff83, while 0x01
        // prints as 1.
        logger.fine("=> hid=" + Integer.toHexString(hid));
        logger.fine("=> userId=" + BytesUtil.hexEncode(userId));
    }
}
