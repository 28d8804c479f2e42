/*
 * Builds the request frame sent to the cipher machine: a 12-byte header followed by the encoded
 * parameters. Each instance draws a fresh task serial number from one counter shared by all
 * requests.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean;

import com.quatetix.devicev4.util.BytesUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 请求报文：[nTotalLength][nTaskSN][nCommand] + 参数
 */
public class Request {
    /**
     * Shared across threads; because incrementAndGet runs before the value is read, the first
     * request gets serial number 2.
     */
    private static AtomicInteger count = new AtomicInteger(1);

    private int nTotalLength;
    private int nTaskSN;
    private int nCommand;
    private byte[] param;

    /**
     * @param nCommand 请求指令（无参数）
     */
    public Request(int nCommand) {
        this(nCommand, null);
    }

    /**
     * @param nCommand 请求指令
     * @param param    已编码的参数
     */
    public Request(int nCommand, byte[] param) {
        this.nCommand = nCommand;
        this.param = param;
        this.nTaskSN = count.incrementAndGet();
        // The 12 header bytes plus the parameter length. For example, a 20-byte parameter gives
        // 32, and a null parameter gives 12.
        this.nTotalLength = 12 + (param == null ? 0 : param.length);
    }

    public int getnTaskSN() {
        return nTaskSN;
    }

    /**
     * 是否为需要发往所有密码机的同步请求，此版本的请求均不是
     */
    public boolean forSync() {
        return false;
    }

    /**
     * @return 请求报文
     */
    public byte[] encode() {
        byte[] msg = new byte[nTotalLength];
        System.arraycopy(BytesUtil.int2bytes(nTotalLength), 0, msg, 0, 4);
        System.arraycopy(BytesUtil.int2bytes(nTaskSN), 0, msg, 4, 4);
        System.arraycopy(BytesUtil.int2bytes(nCommand), 0, msg, 8, 4);
        // With no parameter the frame is only the header, so nothing is copied after offset 12.
        if (param != null) {
            System.arraycopy(param, 0, msg, 12, param.length);
        }
        return msg;
    }

    @Override
    public String toString() {
        return "nTotalLength=" + nTotalLength + ",nTaskSN=" + nTaskSN + ",nCommand=0x" + Integer.toHexString(nCommand);
    }
}
