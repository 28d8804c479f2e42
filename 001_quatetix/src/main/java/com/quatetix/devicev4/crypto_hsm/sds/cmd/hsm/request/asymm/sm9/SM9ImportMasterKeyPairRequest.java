/*
 * Builds the request that imports an SM9 master key pair into the device slot keyIndex. The
 * constructor registers two ints and three byte arrays through calcAdd calls. encode writes them
 * after the base header in the same order: keyIndex, algType, privateKey, publicKey and pairG.
 * recordLog masks the private key and prints the public key and pairG in hex.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

public class SM9ImportMasterKeyPairRequest extends Request {
    //密钥索引号
    private int keyIndex;
    //算法标识
    private int algType;
    //主私钥
    private byte[] privateKey;
    //主公钥
    private byte[] publicKey;
    //主公钥对应的椭圆曲线双线性对g值
    private byte[] pairG;

    /**
     * 导入SM9主密钥
     *
     * @param keyIndex      密钥索引号
     * @param algType       算法标识
     * @param privateKey    主私钥
     * @param publicKey     主公钥
     * @param pairG         主公钥对应的椭圆曲线双线性对g值
     */
    public SM9ImportMasterKeyPairRequest(int keyIndex, int algType, byte[] privateKey, byte[] publicKey, byte[] pairG) {
        super(GBCMDConst_SWC.SWC_IMP_SM9_KEY_MASTER);
        this.keyIndex = keyIndex;
        this.algType = algType;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.pairG = pairG;
        calcAddInt();
        calcAddInt();
        // The three arrays follow the two ints, in the same order that encode writes them.
        calcAddBytes(privateKey);
        calcAddBytes(publicKey);
        calcAddBytes(pairG);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(keyIndex);
        writeInt(algType);
        // The master private key is always part of the encoded body; no condition leaves it out.
        writeBytes(privateKey);
        writeBytes(publicKey);
        writeBytes(pairG);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> algType=" + Integer.toHexString(algType));
        // Only the private key is masked; publicKey and pairG are logged in full.
        logger.fine("=> privateKey=***");
        logger.fine("=> publicKey="  + BytesUtil.hexEncode(publicKey));
        logger.fine("=> pairG=" + BytesUtil.hexEncode(pairG));
    }
}
