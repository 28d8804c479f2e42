package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * SM2私钥解密请求
 *
 */
public class SM2DecryptRequest extends Request {
  private int keyIndex; // 密钥索引，使用外部密钥时为0
  private int keyUsage; // 密钥类型及用途
  private int reserved = 0; // 值0
  private byte[] privateKey; // 外部私钥（SM2refPrivateKey编码），使用内部密钥时为null
  private byte[] cipher; // 密文（SM2refCipher编码）

  public SM2DecryptRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] cipher) {
    super(524294);
    this.keyIndex = keyIndex;
    this.keyUsage = keyUsage;
    this.privateKey = privateKey;
    this.cipher = cipher;
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddBytes(privateKey);
    calcAddBytes(cipher);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(keyIndex);
    writeInt(keyUsage);
    writeInt(reserved);
    writeBytes(privateKey);
    writeBytes(cipher);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> keyIndex=" + keyIndex);
    logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
    logger.fine("=> reserved=" + reserved);
    // private key material is not written to the log, only its length
    logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
    logger.fine("=> cipher=" + BytesUtil.bytes2hex(cipher));
  }
}
