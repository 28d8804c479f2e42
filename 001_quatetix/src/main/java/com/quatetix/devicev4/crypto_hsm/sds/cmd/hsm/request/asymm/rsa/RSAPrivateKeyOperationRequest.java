package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.rsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricKeyRequest;

/**
 * RSA私钥运算请求<br>
 * 外部私钥为RSArefPrivateKey编码
 *
 */
public class RSAPrivateKeyOperationRequest extends AsymmetricKeyRequest {

  public RSAPrivateKeyOperationRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] dataInput) {
    super(524290, keyIndex, keyUsage, true, privateKey, "dataInput", dataInput);
  }
}
