package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * ECIES加密请求
 *
 */
public class ECDSAEncryptRequest extends Request {
  private int keyIndex; // 密钥索引
  private int keyUsage; // 密钥用途
  private int reserved = 0; // 值0
  private byte[] publicKey; // 外部公钥，使用内部密钥时为null
  private byte[] data; // 待加密数据

  public ECDSAEncryptRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] data) {
    super(524304);
    this.keyIndex = keyIndex;
    this.keyUsage = keyUsage;
    this.publicKey = publicKey;
    this.data = data;
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddBytes(publicKey);
    calcAddBytes(data);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(keyIndex);
    writeInt(keyUsage);
    writeInt(reserved);
    writeBytes(publicKey);
    writeBytes(data);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> keyIndex=" + keyIndex);
    logger.fine("=> keyUsage=" + keyUsage);
    logger.fine("=> reserved=" + reserved);
    logger.fine("=> publicKey=" + BytesUtil.bytes2hex(publicKey));
    logger.fine("=> data=" + BytesUtil.bytes2hex(data));
  }
}
