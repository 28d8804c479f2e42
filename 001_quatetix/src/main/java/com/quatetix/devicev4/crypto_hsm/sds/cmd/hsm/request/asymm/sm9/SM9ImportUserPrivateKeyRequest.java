/*
 * Builds the request that imports an SM9 user private key into the device at keyIndex. The
 * constructor takes keyIndex before algType, but encode writes algType first. Both are ints, so
 * the two calcAddInt calls cover them in either order. The private key follows as a byte array,
 * and recordLog masks it.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

public class SM9ImportUserPrivateKeyRequest extends Request {
    //算法标识
    private int algType;
    //密钥索引
    private int keyIndex;
    //用户私钥
    private byte[] privateKey;
    //公钥
    private byte[] publicKey;
    //g值
    private byte[] pairG;

    /**
     * 导入SM9用户密钥
     *
     * @param keyIndex      导入密钥的索引号
     * @param algType       算法标识
     * @param privateKey    导入的用户私钥
     */
    public SM9ImportUserPrivateKeyRequest(int keyIndex, int algType, byte[] privateKey) {
        super(GBCMDConst_SWC.SWC_IMP_SM9_USER_KEY);
        this.keyIndex = keyIndex;
        this.algType = algType;
        this.privateKey = privateKey;
        calcAddInt();
        calcAddInt();
        calcAddBytes(privateKey);
    }

    @Override
    public void encode() {
        super.encode();
        // algType goes on the wire ahead of keyIndex, the reverse of the constructor parameter
        // order.
        writeInt(algType);
        writeInt(keyIndex);
        writeBytes(privateKey);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> algType=" + Integer.toHexString(algType));
        // The key bytes are never printed, only a mask.
        logger.fine("=> privateKey=***");
    }
}
