package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.eddsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricSignRequest;

/**
 * EdDSA签名请求
 *
 */
public class EdDSASignRequest extends AsymmetricSignRequest {

  public EdDSASignRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(524301, keyIndex, keyUsage, privateKey, hash);
  }
}
