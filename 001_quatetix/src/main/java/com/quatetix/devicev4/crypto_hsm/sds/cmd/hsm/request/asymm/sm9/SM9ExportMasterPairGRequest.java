/*
 * Builds the request that exports the g value of an SM9 master key held by the device. After the
 * base header come two ints, keyIndex then algType, and the two calcAddInt calls account for them.
 * recordLog prints algType in hex.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

public class SM9ExportMasterPairGRequest extends Request {
    //密钥索引
    private int keyIndex;
    //算法标识
    private int algType;

    /**
     * 导出SM9主密钥的g值
     *
     * @param keyIndex   主密钥索引
     * @param algType    算法标识
     */
    public SM9ExportMasterPairGRequest(int keyIndex, int algType) {
        super(GBCMDConst_SWC.SWC_EXP_SM9_PAIRG);
        this.keyIndex = keyIndex;
        this.algType = algType;
        calcAddInt();
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        // keyIndex goes before algType, the same order as the constructor parameters.
        writeInt(keyIndex);
        writeInt(algType);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyIndex=" + keyIndex);
        // Integer.toHexString prints, for example, 0x20100 as 20100, with no prefix.
        logger.fine("=> algType=" + Integer.toHexString(algType));
    }
}
