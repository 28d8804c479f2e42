package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricVerifyRequest;

/**
 * ECDSA验签请求
 *
 */
public class ECDSAVerifyRequest extends AsymmetricVerifyRequest {

  public ECDSAVerifyRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] hash, byte[] signature) {
    super(524296, keyIndex, keyUsage, publicKey, hash, signature);
  }
}
