/*
 * Builds the byte frame of a command request. A subclass constructor first grows nTotalLength with
 * the calcAdd* methods, once for each field it will send. encode then allocates a buffer of
 * exactly that size, writes the three header ints, and lets the subclass append its fields with
 * the write* methods in the same order. The counted length and the written bytes must agree, or
 * arraycopy runs past the buffer or leaves unwritten zero bytes at its end.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request;

import com.quatetix.devicev4.util.BytesUtil;
import com.quatetix.net.request.IRequest;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public abstract class Request implements IRequest {
  protected byte[] requestMsg;
  protected int requestIndex;
  /**
   * Starts at 12, the three 4-byte header ints that encode writes: total length, task number and
   * command.
   */
  protected Integer nTotalLength = 2 + 2 + 2 + 2 + 2 + 2;
  protected Integer nTaskSN;// 临时编号
  protected Integer nCommand;
  /**
   * Shared by all requests. Because of incrementAndGet, the first request gets number 2, and the
   * value wraps to negative past Integer.MAX_VALUE.
   */
  private static AtomicInteger count = new AtomicInteger(1);
  
  public Request(int nCommand) {
    super();
    this.nCommand = nCommand;
    this.nTaskSN = count.incrementAndGet();
  }
  
  @Override
  public int getTotalLength() {
    return nTotalLength;
  }
  
  @Override
  public int getCommand() {
    return nCommand;
  }
  
  @Override
  public int getTaskSN() {
    return nTaskSN;
  }
  
  @Override
  public void encode() {
    // Each call makes a new buffer and resets the index, so calcAdd* calls made after encode do
    // not change the frame already built.
    requestMsg = new byte[nTotalLength];
    requestIndex = 0;
    writeInt(nTotalLength);
    writeInt(nTaskSN);
    writeInt(nCommand);
  }
  
  @Override
  public void recordLog(Logger logger) {
    logger.fine("=> nTotalLength=" + nTotalLength);
    logger.fine("=> nTaskSN=" + nTaskSN);
    logger.fine("=> nCommand=" + Integer.toHexString(nCommand));
  }
  
  public void calcAddInt() {
    nTotalLength += 2 + 2;
  }
  
  public void calcAddByte() {
    nTotalLength += 1;
  }
  
  public void calcAddBytes(byte[] data) {
    // Four bytes for the length prefix that writeBytes adds, which is written even when data is
    // null.
    nTotalLength += 2 + 2;
    if (data != null)
      nTotalLength += data.length;
  }
  
  public void calcAddBytesNoLength(byte[] data) {
    if (data != null)
      nTotalLength += data.length;
  }
  
  public void writeByte(byte data) {
    requestMsg[requestIndex] = data;
    requestIndex++;
  }
  
  public void writeBytes(byte[] data) {
    if (data == null) {
      writeInt(0);
    } else {
      writeInt(data.length);
      writeBytesNoLength(data);
    }
  }
  
  public void writeBytesNoLength(byte[] data) {
    if (data == null)
      throw new IllegalArgumentException("data con not be null");
    System.arraycopy(data, 0, requestMsg, requestIndex, data.length);
    requestIndex += data.length;
  }
  
  public void writeInt(int data) {
    System.arraycopy(BytesUtil.int2bytes(data), 0, requestMsg, requestIndex, 4);
    requestIndex += 4;
  }
  
  @Override
  public byte[] getRequestMsg() {
    return requestMsg;
  }

}
