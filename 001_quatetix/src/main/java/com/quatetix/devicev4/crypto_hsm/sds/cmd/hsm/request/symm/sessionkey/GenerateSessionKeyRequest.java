/*
 * Builds a request to generate a session key tied to a public key under a fixed command code,
 * sending the public key index type, the index value and the key length. The constructor counts
 * four ints and encode writes four ints in the same order, the last one a constant 0.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.sessionkey;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

public class GenerateSessionKeyRequest extends Request {

    /**
     * 公钥索引类型
     */
    private int pubKeyType;
    /**
     * 公钥索引值
     */
    private int pubKeyIndex;
    /**
     * 密钥长度
     */
    private int keyLength;

    /**
     * 生成会话密钥 输入：
     * 
     * <ul>
     * <li>公钥索引类型</li>
     * <li>公钥索引值</li>
     * <li>密钥长度</li>
     * </ul>
     * 
     * @param pubKeyType  公钥索引类型
     * @param pubKeyIndex 公钥索引值
     * @param keyLength   密钥长度
     */
    public GenerateSessionKeyRequest(int pubKeyType, int pubKeyIndex, int keyLength) {
        super(GBCMDConst_SWC.SWC_GEN_KEY_WITH_PUK);
        this.pubKeyType = pubKeyType;
        this.pubKeyIndex = pubKeyIndex;
        this.keyLength = keyLength;

        // 累加公钥索引类型
        calcAddInt();
        // 累加公钥索引值
        calcAddInt();
        // 累加密钥长度
        calcAddInt();
        // 累加末尾固定为0的整数
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();

        writeInt(pubKeyType);
        writeInt(pubKeyIndex);
        writeInt(keyLength);
        // This fourth int matches the fourth calcAddInt in the constructor. It is kept in no field
        // and recordLog does not log it.
        writeInt(0);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        logger.fine("=> pubKeyType=" + pubKeyType);
        logger.fine("=> pubKeyIndex=" + pubKeyIndex);
        logger.fine("=> keyLength=" + keyLength);
    }

}
