package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricKeyRequest;

/**
 * ECIES解密请求
 *
 */
public class ECDSADecryptRequest extends AsymmetricKeyRequest {

  public ECDSADecryptRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] cipher) {
    super(524305, keyIndex, keyUsage, true, privateKey, "cipher", cipher);
  }
}
