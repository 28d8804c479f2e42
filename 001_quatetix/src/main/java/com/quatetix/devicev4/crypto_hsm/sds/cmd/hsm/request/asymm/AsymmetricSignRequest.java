package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm;

/**
 * 签名请求（DSA、ECDSA、EdDSA、SM2共用），子类传入命令码
 *
 */
public abstract class AsymmetricSignRequest extends AsymmetricKeyRequest {

  /**
   * @param nCommand   命令码
   * @param keyIndex   密钥索引，使用外部密钥时为0
   * @param keyUsage   密钥类型及用途
   * @param privateKey 外部私钥，使用内部密钥时为null
   * @param hash       待签名的杂凑值
   */
  protected AsymmetricSignRequest(int nCommand, int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(nCommand, keyIndex, keyUsage, true, privateKey, "hash", hash);
  }
}
