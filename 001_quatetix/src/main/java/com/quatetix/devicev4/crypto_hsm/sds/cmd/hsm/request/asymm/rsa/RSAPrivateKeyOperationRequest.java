package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.rsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * RSA私钥运算请求
 *
 */
public class RSAPrivateKeyOperationRequest extends Request {
  private int keyIndex; // 密钥索引，使用外部密钥时为0
  private int keyUsage; // 密钥类型及用途
  private int reserved = 0; // 值0
  private byte[] privateKey; // 外部私钥（RSArefPrivateKey编码），使用内部密钥时为null
  private byte[] dataInput; // 输入数据

  public RSAPrivateKeyOperationRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] dataInput) {
    super(524290);
    this.keyIndex = keyIndex;
    this.keyUsage = keyUsage;
    this.privateKey = privateKey;
    this.dataInput = dataInput;
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddBytes(privateKey);
    calcAddBytes(dataInput);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(keyIndex);
    writeInt(keyUsage);
    writeInt(reserved);
    writeBytes(privateKey);
    writeBytes(dataInput);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> keyIndex=" + keyIndex);
    logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
    logger.fine("=> reserved=" + reserved);
    // private key material is not written to the log, only its length
    logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
    logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
  }
}
