/*
 * Builds a request to destroy a session key handle under a fixed command code. The handle is
 * counted in the constructor and written in encode, both through the NoLength variants.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.sessionkey;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

public class DestroySessionKeyRequest extends Request {

    // 句柄
    private byte[] keyHandle;

    /**
     * 销毁会话密钥句柄 输入：
     * 
     * 无限制
     * 
     * @param keyHandle 会话密钥句柄
     */
    public DestroySessionKeyRequest(byte[] keyHandle) {
        super(GBCMDConst_SWC.SWC_DESTROY_KEY);
        this.keyHandle = keyHandle;

        // 累加密钥句柄长度
        calcAddBytesNoLength(keyHandle);
    }

    @Override
    public void encode() {
        super.encode();

        // This write must stay paired with calcAddBytesNoLength in the constructor, because
        // changing only one of them to the length-carrying form would make the count and the
        // written bytes disagree.
        writeBytesNoLength(keyHandle);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        logger.fine("=> keyHandle=" + BytesUtil.bytes2hex(keyHandle));
    }

}
