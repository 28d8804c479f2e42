package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm;

import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import java.util.logging.Logger;

/**
 * 口令派生密钥扩展（PBKDF2，指定密钥索引）请求包
 */
public class GeneratePBKDF2KeyExRequest extends GeneratePBKDF2KeyRequest {

    /**
     * 密钥索引
     */
    private int keyIndex;

    /**
     * 口令派生密钥扩展
     *
     * @param hashAlg        派生算法
     * @param iterationCount 迭代次数
     * @param outLength      输出密钥长度
     * @param pwd            口令
     * @param salt           盐值
     * @param keyIndex       密钥索引
     */
    public GeneratePBKDF2KeyExRequest(int hashAlg, int iterationCount, int outLength, byte[] pwd, byte[] salt,
            int keyIndex) {
        // The base constructor accounts for its five fields first, then keyIndex is added. encode
        // follows the same order via super.encode().
        super(GBCMDConst_SWC.SWC_PBKDF2_EXT, hashAlg, iterationCount, outLength, pwd, salt);
        this.keyIndex = keyIndex;

        // 累加密钥索引
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();

        // Must come after super.encode(), so that keyIndex is the last field.
        writeInt(keyIndex);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        logger.fine("=> keyIndex=" + keyIndex);
    }

}
