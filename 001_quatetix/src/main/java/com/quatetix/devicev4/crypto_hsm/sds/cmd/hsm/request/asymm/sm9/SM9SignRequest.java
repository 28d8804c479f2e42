/*
 * Builds the SM9 signing command. It carries a stored key index or an inline user private key,
 * plus the signing master public key, the pairing g value and the data to sign. The constructor
 * makes one calcAdd call per field in the order encode writes them. The private key is included
 * only when signUserKeyIndex is 0, and the same test guards both the calcAdd pass and the encoded
 * body. recordLog masks the private key and hex-prints the other arrays.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

public class SM9SignRequest extends Request {

    //签名用户私钥在内部存储空间中的存储索引号，为0时使用signUserPrivateKey
    private int signUserKeyIndex;
    //签名用户私钥
    private byte[] signUserPrivateKey;
    //签名主公钥
    private byte[] signMasterPublicKey;
    //椭圆曲线双线性对g值
    private byte[] pairG;
    //待签名数据
    private byte[] data;

    /**
     * SM9 签名
     *
     * @param signUserKeyIndex      签名用户私钥在内部存储空间中的存储索引号，为0时使用signUserPrivateKey
     * @param signUserPrivateKey    签名用户私钥，仅在signUserKeyIndex为0时发送
     * @param signMasterPublicKey   签名主公钥
     * @param pairG                 椭圆曲线双线性对g值
     * @param data                  待签名数据
     */
    public SM9SignRequest(int signUserKeyIndex, byte[] signUserPrivateKey, byte[] signMasterPublicKey, byte[] pairG, byte[] data) {
        super(GBCMDConst_SWC.SWC_SM9_SIGN);
        this.signUserKeyIndex = signUserKeyIndex;
        this.signUserPrivateKey = signUserPrivateKey;
        this.signMasterPublicKey = signMasterPublicKey;
        this.pairG = pairG;
        this.data = data;
        calcAddInt();
        // With index 0 the key bytes are registered. With index 7, for example, they are skipped,
        // and encode must skip them too.
        if (signUserKeyIndex == 0) {
            calcAddBytes(signUserPrivateKey);
        }
        calcAddBytes(signMasterPublicKey);
        calcAddBytes(pairG);
        calcAddBytes(data);
    }

    @Override
    public void encode() {
        super.encode();
        // The index is always written, even when it is 0, so the receiver reads 0 right before the
        // inline key bytes.
        writeInt(signUserKeyIndex);
        if (signUserKeyIndex == 0) {
            writeBytes(signUserPrivateKey);
        }
        // The master public key, pairG and data follow whether or not a key was inlined.
        writeBytes(signMasterPublicKey);
        writeBytes(pairG);
        writeBytes(data);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> signUserKeyIndex=" + signUserKeyIndex);
        // The key is masked even when the index is nonzero and the key was not sent.
        logger.fine("=> signUserPrivateKey=***");
        // Public key material and the data are shown in hex.
        logger.fine("=> signMasterPublicKey=" + BytesUtil.bytes2hex(signMasterPublicKey));
        logger.fine("=> pairG=" + BytesUtil.bytes2hex(pairG));
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));
    }
}
