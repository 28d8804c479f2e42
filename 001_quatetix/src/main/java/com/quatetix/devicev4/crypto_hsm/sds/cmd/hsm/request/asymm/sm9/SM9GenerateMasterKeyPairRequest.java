/*
 * Builds the request that asks the device to generate an SM9 master key pair. After the base
 * header, the request writes two ints, algType then keyBits, and the two calcAddInt calls account
 * for them. recordLog prints the algorithm in hex and the bit length in decimal.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

public class SM9GenerateMasterKeyPairRequest extends Request {
    //算法标识
    private int algType;
    //密钥模长
    private int keyBits;

    /**
     * 生成SM9主密钥
     *
     * @param algType   算法标识
     * @param keyBits   密钥的模长
     */
    public SM9GenerateMasterKeyPairRequest(int algType, int keyBits) {
        super(GBCMDConst_SWC.SWC_GEN_SM9_KEY_MASTER);
        this.algType = algType;
        this.keyBits = keyBits;
        calcAddInt();
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        // algType is written before keyBits, the same order as the constructor parameters.
        writeInt(algType);
        writeInt(keyBits);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> algType=" + Integer.toHexString(algType));
        // keyBits is printed in decimal, so 256 shows as 256.
        logger.fine("=> keyBits=" + keyBits);
    }
}
