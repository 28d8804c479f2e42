/*
 * Splits a complete response frame into its parsed header and the bytes that follow it, and
 * exposes the task number, the error code with its readable text, and the reply data.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean;

import com.quatetix.devicev4.gb.GBErrorCode_SDR;
import com.quatetix.devicev4.util.BytesUtil;

/**
 * 响应报文：报文头 + 应答数据
 */
public class Response {
    private RespHeader header;
    private byte[] data;

    /**
     * @param buffer 完整的响应报文
     */
    public Response(byte[] buffer) {
        this.header = new RespHeader(buffer);
        // The data length comes from the actual buffer length, not from nTotalLength; for example,
        // a 40-byte buffer yields 28 data bytes.
        this.data = BytesUtil.subbytes(buffer, header.size(), buffer.length - header.size());
    }

    public int getTaskSN() {
        return header.getTaskSN();
    }

    /**
     * @return 错误码，0为成功
     */
    public int getErrorCode() {
        return header.getErrorCode();
    }

    public String getErrorInfo() {
        // The readable text is looked up by GBErrorCode_SDR from the header's error code.
        return GBErrorCode_SDR.toErrorInfo(header.getErrorCode());
    }

    /**
     * @return 报文头之后的应答数据
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // The error code is printed in hex, the same way Request.toString prints the command code.
        return "nTotalLength=" + header.getTotalLength() + ",nTaskSN=" + header.getTaskSN()
                + ",nErrorCode=0x" + Integer.toHexString(header.getErrorCode()) + ",dataLength=" + data.length;
    }
}
