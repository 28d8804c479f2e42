/*
 * Builds a hash-update request that feeds another chunk of data to the hash named by the handle,
 * together with the algorithm. The constructor registers the fields and encode() writes them in
 * the same order: algorithm, data, handle. They come after the base Request's own part.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.hash;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 杂凑更新请求包
 */
public class HashUpdateRequest extends Request {

    /**
     * 杂凑算法
     */
    private int hashAlg;
    /**
     * 数据
     */
    private byte[] data;
    /**
     * 杂凑句柄
     */
    private byte[] hashHandle;

    /**
     * 杂凑更新
     *
     * @param hashAlg    杂凑算法
     * @param data       数据
     * @param hashHandle 杂凑句柄
     */
    public HashUpdateRequest(int hashAlg, byte[] data, byte[] hashHandle) {
        super(GBCMDConst_SWC.SWC_HASH_UPDATE);
        this.hashAlg = hashAlg;
        this.data = data;
        this.hashHandle = hashHandle;

        // 累加杂凑算法
        calcAddInt();
        // 累加数据
        calcAddBytes(data);
        // 累加杂凑句柄
        calcAddBytes(hashHandle);
    }

    @Override
    public void encode() {
        super.encode();

        // The handle goes last here, after data, whereas HashRequest puts its data last. In each
        // class the calcAdd order follows that class's own encode order.
        writeInt(hashAlg);
        writeBytes(data);
        writeBytes(hashHandle);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        logger.fine("=> hashAlg=" + Integer.toHexString(hashAlg));
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));
        logger.fine("=> hashHandle=" + BytesUtil.bytes2hex(hashHandle));
    }

}
