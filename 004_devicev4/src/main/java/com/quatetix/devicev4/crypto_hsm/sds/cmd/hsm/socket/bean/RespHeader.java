/*
 * Parses the fixed 12-byte response header into three four-byte integers at offsets 0, 4 and 8;
 * Response uses size() to find where the reply data starts.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean;

import com.quatetix.devicev4.util.BytesUtil;

/**
 * 响应报文头：[nTotalLength][nTaskSN][nErrorCode]，每项4字节
 */
public class RespHeader {
    private static final int SIZE = 12;

    private int nTotalLength;
    private int nTaskSN;
    private int nErrorCode;

    /**
     * @param buf 以报文头开始的数据，至少12字节
     */
    public RespHeader(byte[] buf) {
        // The offsets match the Request layout, so the task serial number sits at offset 4 in both
        // frames.
        this.nTotalLength = BytesUtil.bytes2int(buf, 0);
        this.nTaskSN = BytesUtil.bytes2int(buf, 4);
        this.nErrorCode = BytesUtil.bytes2int(buf, 8);
    }

    /**
     * @return 报文总长度（含报文头）
     */
    public int getTotalLength() {
        return nTotalLength;
    }

    public int getTaskSN() {
        return nTaskSN;
    }

    public int getErrorCode() {
        return nErrorCode;
    }

    /**
     * @return 报文头长度
     */
    public int size() {
        return SIZE;
    }
}
