package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.eddsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * EdDSA验签请求
 *
 */
public class EdDSAVerifyRequest extends Request {
  private int keyIndex; // 密钥索引
  private int keyUsage; // 密钥用途
  private int reserved = 0; // 值0
  private byte[] publicKey; // 外部公钥，使用内部密钥时为null
  private byte[] hash; // 杂凑值
  private byte[] signature; // 签名值

  public EdDSAVerifyRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] hash, byte[] signature) {
    super(524303);
    this.keyIndex = keyIndex;
    this.keyUsage = keyUsage;
    this.publicKey = publicKey;
    this.hash = hash;
    this.signature = signature;
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddBytes(publicKey);
    calcAddBytes(hash);
    calcAddBytes(signature);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(keyIndex);
    writeInt(keyUsage);
    writeInt(reserved);
    writeBytes(publicKey);
    writeBytes(hash);
    writeBytes(signature);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> keyIndex=" + keyIndex);
    logger.fine("=> keyUsage=" + keyUsage);
    logger.fine("=> reserved=" + reserved);
    logger.fine("=> publicKey=" + BytesUtil.bytes2hex(publicKey));
    logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));
    logger.fine("=> signature=" + BytesUtil.bytes2hex(signature));
  }
}
