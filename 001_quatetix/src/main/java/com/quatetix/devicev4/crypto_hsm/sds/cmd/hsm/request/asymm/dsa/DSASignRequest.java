package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.dsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricSignRequest;

/**
 * DSA签名请求
 *
 */
public class DSASignRequest extends AsymmetricSignRequest {

  public DSASignRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(524298, keyIndex, keyUsage, privateKey, hash);
  }
}
