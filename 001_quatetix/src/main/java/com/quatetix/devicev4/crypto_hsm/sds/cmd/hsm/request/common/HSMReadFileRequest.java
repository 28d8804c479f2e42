/*
 * Packs a request to read readLength bytes from a named device file, starting at startPosition.
 * The constructor pads the name with a trailing zero byte and registers two ints and the padded
 * name. encode writes them in that order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * 读取设备内文件请求
 */
public class HSMReadFileRequest extends Request {

    // 读取的起始位置
    private int startPosition;
    // 读取长度
    private int readLength;
    // 文件名，以'\0'结尾
    private byte[] fileName;

    /**
     * 读文件
     *
     * @param startPosition 文件读取的起始地址
     * @param readLength    读取长度
     * @param fileName      文件名（UTF-8），发送时在末尾补'\0'
     */
    public HSMReadFileRequest(int startPosition, int readLength, byte[] fileName) {
        super(GBCMDConst_SWC.SWC_READ_FILE);
        this.startPosition = startPosition;
        this.readLength = readLength;
        // Copying into a length + 1 array adds the terminator and leaves the caller's array
        // untouched. An empty name becomes a single zero byte.
        this.fileName = Arrays.copyOf(fileName, fileName.length + 1);
        calcAddInt();
        calcAddInt();
        calcAddBytes(this.fileName);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(startPosition);
        writeInt(readLength);
        writeBytes(fileName);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> startPosition=" + startPosition);
        logger.fine("=> readLength=" + readLength);
        logger.fine("=> fileName=" + new String(fileName, 0, fileName.length - 1, StandardCharsets.UTF_8));
    }
}
