/*
 * Builds the SM9 decryption command. The constructor stores the inputs and makes one calcAdd call
 * for each field that encode later writes after the base header, in the same order. recordLog
 * prints the fields at FINE level. The user private key is included only when encUserKeyIndex is
 * 0; any other index leaves it out of both the calcAdd pass and the encoded body.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

public class SM9DecryptRequest extends Request {

    //被解密用户可辨别标识，公钥标识，以字节数组形式输入
    private byte[] userId;
    //被解密用户私钥在内部存储空间中的存储序号，当取值为0时，使用encUserPrivateKey输入的被解密用户私钥
    private int encUserKeyIndex;
    private byte[] encUserPrivateKey;
    //待解密的密文
    private byte[] data;
    //加密模式
    private int encMode;

    /**
     * SM9解密请求
     *
     * @param userId             被解密用户可辨别标识，公钥标识，以字节数组形式输入
     * @param encUserKeyIndex    被解密用户私钥在内部存储空间中的存储序号，当取值为0时，使用encUserPrivateKey输入的被解密用户私钥
     * @param encUserPrivateKey  被解密用户私钥，仅在encUserKeyIndex为0时发送
     * @param data               待解密的密文
     * @param encMode            加密模式
     */
    public SM9DecryptRequest(byte[] userId, int encUserKeyIndex, byte[] encUserPrivateKey, byte[] data, int encMode) {
        super(GBCMDConst_SWC.SWC_SM9_DEC);
        this.userId = userId;
        this.encUserKeyIndex = encUserKeyIndex;
        this.encUserPrivateKey = encUserPrivateKey;
        this.data = data;
        this.encMode = encMode;
        calcAddBytes(userId);
        calcAddInt();
        // This is the same test as in encode. With index 5, for example, the key is skipped in
        // both places, so the two checks have to change together.
        if (encUserKeyIndex == 0) {
            calcAddBytes(encUserPrivateKey);
        }
        calcAddBytes(data);
        // This accounts for encMode, which encode writes last as an int.
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(userId);
        writeInt(encUserKeyIndex);
        if (encUserKeyIndex == 0) {
            writeBytes(encUserPrivateKey);
        }
        // The ciphertext follows the index, or follows the key bytes when the index is 0.
        writeBytes(data);
        writeInt(encMode);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> userId=" + BytesUtil.hexEncode(userId));
        logger.fine("=> encUserKeyIndex=" + encUserKeyIndex);
        // The private key is always masked, whether or not it was sent.
        logger.fine("=> encUserPrivateKey=***");
        logger.fine("=> data=" + BytesUtil.hexEncode(data));
        logger.fine("=> encMode=" + encMode);
    }
}
