/*
 * Packs a request to write data into a named device file at startPosition. The name is copied with
 * a trailing zero byte and sent before the data. Registration and encode both follow the order
 * int, name, data. recordLog prints the name without its terminator and the data as hex.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * 写设备内文件请求
 */
public class HSMWriteFileRequest extends Request {

    // 写入的起始位置
    private int startPosition;
    // 文件名，以'\0'结尾
    private byte[] fileName;
    // 写入的数据
    private byte[] data;

    /**
     * 写文件
     *
     * @param startPosition 文件写入的起始地址
     * @param fileName      文件名（UTF-8），发送时在末尾补'\0'
     * @param data          文件内容
     */
    public HSMWriteFileRequest(int startPosition, byte[] fileName, byte[] data) {
        super(GBCMDConst_SWC.SWC_WRITE_FILE);
        this.startPosition = startPosition;
        // Only the name is copied and padded. data is kept as the same array reference, so changes
        // the caller makes before encode runs are what gets written.
        this.fileName = Arrays.copyOf(fileName, fileName.length + 1);
        this.data = data;
        calcAddInt();
        calcAddBytes(this.fileName);
        calcAddBytes(data);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(startPosition);
        writeBytes(fileName);
        writeBytes(data);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> startPosition=" + startPosition);
        logger.fine("=> fileName=" + new String(fileName, 0, fileName.length - 1, StandardCharsets.UTF_8));
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));
    }
}
