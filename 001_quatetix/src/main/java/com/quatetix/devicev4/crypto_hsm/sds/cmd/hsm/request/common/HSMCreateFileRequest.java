/*
 * Packs a request to create a file on the device with a maximum length, an access-control value
 * and a zero-terminated name. The two ints and then the name are registered and written in that
 * order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * 在设备内创建文件请求
 */
public class HSMCreateFileRequest extends Request {

    // 文件最大长度
    private int maxLength;
    // 访问控制，值0
    private int acl;
    // 文件名，以'\0'结尾
    private byte[] fileName;

    /**
     * 创建文件
     *
     * @param maxLength 创建文件的最大长度
     * @param acl       访问控制，值0
     * @param fileName  文件名（UTF-8），发送时在末尾补'\0'
     */
    public HSMCreateFileRequest(int maxLength, int acl, byte[] fileName) {
        super(GBCMDConst_SWC.SWC_CREATE_FILE);
        this.maxLength = maxLength;
        this.acl = acl;
        // Arrays.copyOf with length + 1 makes a new array whose extra last byte is 0. For example,
        // "ab" (2 bytes) becomes 3 bytes ending in 0. A null name throws NullPointerException
        // here.
        this.fileName = Arrays.copyOf(fileName, fileName.length + 1);
        calcAddInt();
        calcAddInt();
        calcAddBytes(this.fileName);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(maxLength);
        writeInt(acl);
        writeBytes(fileName);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> maxLength=" + maxLength);
        logger.fine("=> acl=" + acl);
        logger.fine("=> fileName=" + new String(fileName, 0, fileName.length - 1, StandardCharsets.UTF_8));
    }
}
