package com.quatetix.net.util;

/**
 * 网络层的字节工具：报文以十六进制写入日志。
 */
public class BytesUtil {

	public static String bytes2hex(byte[] data) {
		return com.quatetix.devicev4.util.BytesUtil.bytes2hex(data);
	}
}
