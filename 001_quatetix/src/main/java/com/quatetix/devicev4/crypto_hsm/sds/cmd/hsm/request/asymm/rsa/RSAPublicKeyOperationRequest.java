package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.rsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * RSA公钥运算请求
 *
 */
public class RSAPublicKeyOperationRequest extends Request {
  private int keyIndex; // 密钥索引，使用外部密钥时为0
  private int keyUsage; // 密钥类型及用途
  private int reserved = 0; // 值0
  private byte[] publicKey; // 外部公钥（RSArefPublicKey编码），使用内部密钥时为null
  private byte[] dataInput; // 输入数据

  public RSAPublicKeyOperationRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] dataInput) {
    super(524289);
    this.keyIndex = keyIndex;
    this.keyUsage = keyUsage;
    this.publicKey = publicKey;
    this.dataInput = dataInput;
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddBytes(publicKey);
    calcAddBytes(dataInput);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(keyIndex);
    writeInt(keyUsage);
    writeInt(reserved);
    writeBytes(publicKey);
    writeBytes(dataInput);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> keyIndex=" + keyIndex);
    logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
    logger.fine("=> reserved=" + reserved);
    logger.fine("=> publicKey=" + BytesUtil.bytes2hex(publicKey));
    logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
  }
}
