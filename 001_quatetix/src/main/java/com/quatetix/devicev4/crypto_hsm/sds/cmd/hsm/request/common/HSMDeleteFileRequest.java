/*
 * Packs a request to delete a named file on the device. Its only parameter is the name, with a
 * zero byte appended.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * 删除设备内文件请求
 */
public class HSMDeleteFileRequest extends Request {

    // 文件名，以'\0'结尾
    private byte[] fileName;

    /**
     * 删除文件
     *
     * @param fileName 文件名（UTF-8），发送时在末尾补'\0'
     */
    public HSMDeleteFileRequest(byte[] fileName) {
        super(GBCMDConst_SWC.SWC_DELETE_FILE);
        this.fileName = Arrays.copyOf(fileName, fileName.length + 1);
        // This registers this.fileName, the padded copy, so the counted size includes the
        // terminator that the write sends.
        calcAddBytes(this.fileName);
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(fileName);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        // Decoding stops one byte short so the appended 0 stays out of the log line.
        logger.fine("=> fileName=" + new String(fileName, 0, fileName.length - 1, StandardCharsets.UTF_8));
    }
}
