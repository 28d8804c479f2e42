package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request;

import com.quatetix.devicev4.util.BytesUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
   *报文头示结构报文数据结构.
  typedef struct{
 
 	int nTotalLen;      	报文总长度
  	int nTaskSN;		请求任务序号
	int nCommand;         报文请求指令
		
           
} REQUEST_HEAD ;
  
  */
    

public abstract class Request implements IRequest {

	/**
	 * 报文数据
	 */
	protected byte[] requestMsg;
	
	/**
	 * 报文数据逻辑写入指针
	 */
	protected int requestIndex;
	
	/**
	 * 报文总长度
	 */
	protected Integer nTotalLength = 12;

	/**
	 * 任务序列号
	 */
	protected Integer nTaskSN;    
	
	/**
	 * 报文请求指令 
	 */
	protected Integer nCommand;
	
	/**
	 * Shared by all requests; incrementAndGet runs first, so the first task number is 2, and it
	 * wraps negative past Integer.MAX_VALUE.
	 */
	private static AtomicInteger count = new AtomicInteger(1);           
		
	/**
	 * Request
	 * @param nCommand 请求指令
	 */
	public  Request(int nCommand) {
		this.nCommand = nCommand;
		this.nTaskSN =  count.incrementAndGet();
	}

	/**
	 * 获取报文总长度
	 * @return 报文总长度
	 */
	public int getTotalLength() {
		return this.nTotalLength;
	}
	/**
	 * 获取请求指令值
	 * @return 请求指令值
	 */
	public int getCommand() {
		return this.nCommand;
	}
	
	/**
	 * 获取任务序列号
	 * @return 任务序列号
	 */
	public int getTaskSN() {
		return this.nTaskSN;
	}
	
	/**
	 * 编码并生成报文
	 */
	public void encode() {
		// The buffer is sized from nTotalLength, so subclasses must add every field with
		// calcAddInt or calcAddBytes before encode. One int plus a 5-byte array: 12 + 4 + 4 + 5 =
		// 25.
		this.requestMsg = new byte[this.nTotalLength];
		this.requestIndex = 0;
		// Header order is total length, task number, command; body fields start at offset 12.
		this.writeInt(this.nTotalLength);
		this.writeInt(this.nTaskSN);
		this.writeInt(this.nCommand);
	}	
	/**
	 * 记录报文
	 */
	public void recordLog(Logger xlogger) {
		xlogger.fine("=> nTotalLength=" + this.nTotalLength);
		xlogger.fine("=> nTaskSN=" + this.nTaskSN);
		xlogger.fine("=> nCommand=" + Integer.toHexString(this.nCommand));
	}
	
	/**
	 * 计算int长度
	 */
	public void calcAddInt() {
		this.nTotalLength += 4;
	}

	/**
	 * 计算byte数据长度
	 * @param data 数据
	 */
	public void calcAddBytes(byte[] data) {
		// The 4-byte length prefix is counted even for null, matching the zero length writeBytes
		// writes.
		this.nTotalLength += 4;
		if (data != null) {
			this.nTotalLength += data.length;
		}
	}
	
	/**
	 * 写入byte数据
	 * @param data 数据 
	 */
	public void writeBytes(byte[] data) {
		  if (data == null) {
			writeInt(0);
		  }else{
			writeInt(data.length);
			writeBytesNoLength(data);
		  }
	}

	/**
	 * 写入byte数据(无长度信息)
	 * @param data 数据
	 */
	public void writeBytesNoLength(byte[] data) {
		if (data == null) {
			throw new IllegalArgumentException("data con not be null");
		}
		// Writing past the computed length throws IndexOutOfBoundsException.
		System.arraycopy(data, 0, this.requestMsg,  this.requestIndex, data.length);
		this.requestIndex +=  data.length;			
	}

	/**
	 * 写入int
	 * @param data 数据
	 */
	public void writeInt(int data) {
		
		System.arraycopy(BytesUtil.int2bytes(data),
				0, this.requestMsg, this.requestIndex, 4);
		this.requestIndex += 4;
	}	
		/**
		 * 获取报文数据(必须在编码后调用)
		 * @return 报文数据
		 * @see IRequest#encode()
		 */
		public byte[] getRequestMsg() {
			// Null until encode has run.
			return this.requestMsg;
		}
}
