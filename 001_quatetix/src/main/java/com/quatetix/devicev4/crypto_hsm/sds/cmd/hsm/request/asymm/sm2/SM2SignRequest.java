package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * SM2签名请求
 *
 */
public class SM2SignRequest extends Request {
  private int keyIndex; // 密钥索引，使用外部密钥时为0
  private int keyUsage; // 密钥类型及用途
  private int reserved = 0; // 值0
  private byte[] privateKey; // 外部私钥（SM2refPrivateKey编码），使用内部密钥时为null
  private byte[] hash; // 待签名的杂凑值

  public SM2SignRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(524291);
    this.keyIndex = keyIndex;
    this.keyUsage = keyUsage;
    this.privateKey = privateKey;
    this.hash = hash;
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddBytes(privateKey);
    calcAddBytes(hash);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(keyIndex);
    writeInt(keyUsage);
    writeInt(reserved);
    writeBytes(privateKey);
    writeBytes(hash);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> keyIndex=" + keyIndex);
    logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
    logger.fine("=> reserved=" + reserved);
    // private key material is not written to the log, only its length
    logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
    logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));
  }
}
