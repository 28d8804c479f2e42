package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * ECDSA签名请求
 *
 */
public class ECDSASignRequest extends Request {
  private int keyIndex; // 密钥索引
  private int keyUsage; // 密钥用途
  private int reserved = 0; // 值0
  private byte[] privateKey; // 外部私钥，使用内部密钥时为null
  private byte[] hash; // 待签名的杂凑值

  public ECDSASignRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(524295);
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
    logger.fine("=> keyUsage=" + keyUsage);
    logger.fine("=> reserved=" + reserved);
    logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
    logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));
  }
}
