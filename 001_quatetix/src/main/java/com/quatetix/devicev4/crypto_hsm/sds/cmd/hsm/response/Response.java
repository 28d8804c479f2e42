package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response;

import com.quatetix.devicev4.gb.GBErrorCode_SDR;
import com.quatetix.devicev4.util.BytesUtil;
import com.quatetix.net.response.IResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * 响应包
 */
public class Response implements IResponse {

    /**
     * 消息总长度
     */
    protected Integer nTotalLength;
    /**
     * 任务序列号
     */
    protected Integer nTaskSN;
    /**
     * 错误码
     */
    protected Integer nResponseCode;
    /**
     * Up to three length-prefixed blocks follow the header. Any absent block stays null.
     */
    protected byte[] responseData;
    protected byte[] responseData2;
    protected byte[] responseData3;

    /**
     * When false, the body is one int that is read and discarded, so all responseData fields stay
     * null.
     */
    protected boolean commonCase = true;

    /**
     * request is the command code of the request sent. Codes not listed keep the common block
     * layout.
     */
    public Response(int request) {
        // 这些命令的响应体只有一个整数
        switch (request) {
            case 524299:
            case 524296:
            case 524303:
            case 524292:
            case 524420:
            case 524418:
                commonCase = false;
                break;
        }
    }

    @Override
    public void decode(InputStream inputStream) throws IOException {
        // 消息总长度
        nTotalLength = readInt(inputStream);
        // 任务序列号
        nTaskSN = readInt(inputStream);
        // 错误码
        nResponseCode = readInt(inputStream);

        // 消息体
        if (nTotalLength > 12) {
            // The header is three ints, 12 bytes, so a larger total means a body follows.
            if (commonCase) {
                responseData = readBytes(inputStream);
                // 16 is the 12-byte header plus the first block's 4-byte length. For example,
                // total 40 with an 8-byte first block gives 24 < 40, so a second block is read. An
                // 8-byte second block gives 24 + 4 + 8 = 36 < 40, so a third is read.
                if (nTotalLength > 16 + responseData.length) {
                    responseData2 = readBytes(inputStream);
                    if (nTotalLength > 16 + responseData.length + 4 + responseData2.length) {
                        responseData3 = readBytes(inputStream);
                    }
                }
            } else {
                readInt(inputStream);
            }
        }
    }

    @Override
    public int getTotalLength() {
        // Valid only after decode. Before decode the field is null and unboxing throws
        // NullPointerException.
        return nTotalLength;
    }

    @Override
    public int getResponseCode() {
        return nResponseCode;
    }

    @Override
    public boolean isSuccess() {
        return nResponseCode == 0;
    }

    @Override
    public byte[] getResponseData() {
        return responseData;
    }

    @Override
    public byte[] getResponseData2() {
        return responseData2;
    }

    @Override
    public byte[] getResponseData3() {
        return responseData3;
    }

    @Override
    public int getTaskSN() {
        return nTaskSN;
    }

    @Override
    public String getErrorInfo() {
        return GBErrorCode_SDR.toErrorInfo(nResponseCode);
    }

    @Override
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

    /**
     * 读取4字节
     */
    public int readInt(InputStream inputStream) throws IOException {
        byte[] data = new byte[4];
        int length = 0;
        int readLength;
        // read may return fewer bytes than asked, so it loops until 4 bytes arrive or the stream
        // ends.
        while (length < data.length && (readLength = inputStream.read(data, length, data.length - length)) != -1) {
            length += readLength;
        }
        if (length != data.length) {
            throw new IOException("Fail to read int data,except " + data.length + ",but read " + length);
        }

        return BytesUtil.bytes2int(data);
    }

    public byte[] readBytes(InputStream inputStream) throws IOException {
        // 读取消息体长度
        int length = readInt(inputStream);
        // A negative length cannot be a byte count. A length of 0 returns an empty array.
        if (length < 0) {
            throw new IOException("Fail to read bytes data,invalid length " + length);
        }
        // 读取消息体
        int bufferSize = Math.min(length, 8192);
        // The buffer is capped at 8192 bytes, so a large declared length does not allocate all at
        // once before the data arrives.
        ByteArrayOutputStream data = new ByteArrayOutputStream(bufferSize);
        byte[] buffer = new byte[bufferSize];
        int readLength = 0;
        int index = 0;
        int leftLength = length;

        while (leftLength > 0) {
            readLength = inputStream.read(buffer, 0, Math.min(leftLength, buffer.length));
            // End of stream before the declared length is reached is an error, never a short
            // result.
            if (readLength == -1) {
                throw new IOException("Fail to read bytes data,already read " + index + ",and left " + leftLength);
            }

            data.write(buffer, 0, readLength);
            index += readLength;
            leftLength -= readLength;
        }

        return data.toByteArray();
    }

}
