/*
 * Builds a request to import a session key encrypted under a private key, under a fixed command
 * code. It sends the private key index type and index as ints, then the key ciphertext as a byte
 * field. Each calcAdd call in the constructor matches one write in encode, in the same order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.sessionkey;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

public class ImportSessionKeyRequest extends Request {

    // 私钥索引类型
    private int priKeyType;
    // 私钥索引
    private int priKeyIndex;
    // 密钥密文
    private byte[] keyCipher;

    /**
     * 导入会话密钥句柄 输入：
     * 
     * <ul>
     * <li>私钥索引类型</li>
     * <li>私钥索引</li>
     * <li>密钥密文</li>
     * </ul>
     * 
     * @param priKeyType  私钥索引类型
     * @param priKeyIndex 私钥索引
     * @param keyCipher   密钥密文
     */
    public ImportSessionKeyRequest(int priKeyType, int priKeyIndex, byte[] keyCipher) {
        super(GBCMDConst_SWC.SWC_IMP_KEY_WITH_PRK);
        this.priKeyType = priKeyType;
        this.priKeyIndex = priKeyIndex;
        this.keyCipher = keyCipher;

        // 累加私钥索引类型
        calcAddInt();
        // 累加私钥索引
        calcAddInt();
        // 累加密钥密文
        calcAddBytes(keyCipher);
    }

    @Override
    public void encode() {
        super.encode();

        writeInt(priKeyType);
        writeInt(priKeyIndex);
        writeBytes(keyCipher);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        // The type is logged as 0x-prefixed hex, the index in decimal, and the ciphertext through
        // BytesUtil.bytes2hex.
        logger.fine("=> priKeyType=0x" + Integer.toHexString(priKeyType));
        logger.fine("=> priKeyIndex=" + priKeyIndex);
        logger.fine("=> keyCipher=" + BytesUtil.bytes2hex(keyCipher));
    }

}
