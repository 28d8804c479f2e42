package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricKeyRequest;

/**
 * ECIES加密请求
 *
 */
public class ECDSAEncryptRequest extends AsymmetricKeyRequest {

  public ECDSAEncryptRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] data) {
    super(524304, keyIndex, keyUsage, false, publicKey, "data", data);
  }
}
