package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response;

import com.quatetix.devicev4.util.BytesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Header is three 4-byte ints (12 bytes, included in nTotalLength), then up to three blocks, each
 * a 4-byte length plus that many bytes.
 */
public class Response implements IResponse {
    protected Integer nTotalLength;     //总长度
    protected Integer nTaskSN;          //任务流水号
    protected Integer nResponseCode;    //应答值(状态码)
    protected byte[] responseData;   //应答数据
    protected byte[] responseData2;  //应答数据2
    protected byte[] responseData3;  //应答数据3
    protected boolean commonCase = true;

    public Response(int nCmd) {
        // these commands answer with a single int instead of length-prefixed data blocks
        if (nCmd == 0x8000B ||
                nCmd == 0x80008 ||
                nCmd == 0x8000f ||
                nCmd == 0x80004 ||
                nCmd == 0x80084 ||
                nCmd == 0x80082) {
            commonCase = false;
        }
    }

    public void decode(InputStream in) throws IOException {
        nTotalLength  = readInt(in);
        nTaskSN = readInt(in);
        nResponseCode = readInt(in);
        // A total of 12 or less means header only, so all data fields stay null.
        if (nTotalLength > 12) {
            if (commonCase) {
                responseData = readBytes(in);

                // More blocks follow only while bytes remain; e.g. total 30, first block 10:
                // 12+4+10 = 26 < 30, so a second is read.
                if (nTotalLength > 16 + responseData.length) {
                    responseData2 = readBytes(in);

                    if (nTotalLength > 16 + responseData.length + 4 + responseData2.length) {
                        responseData3 = readBytes(in);
                    }
                }
            } else {
                // This int is consumed but not kept.
                readInt(in);
            }
        }
    }

    /**
     * Throws NullPointerException if called before decode, since the field is an Integer that gets
     * unboxed.
     */
    public int getTotalLength() {
        return nTotalLength;
    }

    public int getResponseCode() {
        return nResponseCode;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public byte[] getResponseData2() {
        return responseData2;
    }

    public byte[] getResponseData3(){
        return responseData3;
    }

    public int getTaskSN() {
          return nTaskSN;
    }

    public void recordLog(Logger logger) {
        logger.fine("=> nTotalLength=" + nTotalLength);
        logger.fine("=> nTaskSN=" + nTaskSN);
        logger.fine("=> nResponseCode=" + Integer.toHexString(nResponseCode));

        if (responseData != null) {
            logger.fine("=> responseDataLength=" + responseData.length);
            logger.fine("=> responseData=" + BytesUtil.bytes2hex(responseData));
        }

        if (responseData2 != null) {
            logger.fine("=> responseData2Length=" + responseData2.length);
            logger.fine("=> responseData2=" + BytesUtil.bytes2hex(responseData2));
        }

        if (responseData3 != null) {
            logger.fine("=> responseData3Length=" + responseData3.length);
            logger.fine("=> responseData3=" + BytesUtil.bytes2hex(responseData3));
        }
    }

    public int readInt(InputStream in) throws IOException {
        byte[] data = new byte[4];
        int count = 0;
        // read may return fewer bytes than asked, so loop until all four arrive.
        while (count < data.length) {
            int n = in.read(data, count, data.length - count);
            if (n == -1) {
                throw new IOException("Fail to read int data,except " + data.length + ",but read " + count);
            }
            count += n;
        }
        return BytesUtil.bytes2int(data);
    }

    public byte[] readBytes(InputStream in) throws IOException {
        int totalLength = readInt(in);
        byte[] data = new byte[totalLength];
        int count = 0;
        // Length 0 gives an empty array without reading; a negative length throws on allocation.
        for (int offset = 0, leftLength = totalLength; leftLength > 0; leftLength -= count, offset += count) {
            count = in.read(data, offset, leftLength);

            if (count == -1) {
                throw new IOException("Fail to read bytes data,already read " + offset + ",and left " + leftLength);
            }
        }

        return data;
    }
}
