package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm;

import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 验签请求（DSA、ECDSA、EdDSA、SM2共用），子类传入命令码
 *
 */
public abstract class AsymmetricVerifyRequest extends AsymmetricKeyRequest {
  private byte[] signature; // 签名值

  /**
   * @param nCommand  命令码
   * @param keyIndex  密钥索引，使用外部密钥时为0
   * @param keyUsage  密钥类型及用途
   * @param publicKey 外部公钥，使用内部密钥时为null
   * @param hash      杂凑值
   * @param signature 签名值
   */
  protected AsymmetricVerifyRequest(int nCommand, int keyIndex, int keyUsage, byte[] publicKey, byte[] hash,
      byte[] signature) {
    super(nCommand, keyIndex, keyUsage, false, publicKey, "hash", hash);
    this.signature = signature;
    calcAddBytes(signature);
  }

  @Override
  public void encode() {
    super.encode();
    writeBytes(signature);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> signature=" + BytesUtil.bytes2hex(signature));
  }
}
