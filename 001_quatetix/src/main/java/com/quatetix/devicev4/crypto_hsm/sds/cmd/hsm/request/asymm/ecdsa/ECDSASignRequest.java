package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricSignRequest;

/**
 * ECDSA签名请求
 *
 */
public class ECDSASignRequest extends AsymmetricSignRequest {

  public ECDSASignRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(524295, keyIndex, keyUsage, privateKey, hash);
  }
}
