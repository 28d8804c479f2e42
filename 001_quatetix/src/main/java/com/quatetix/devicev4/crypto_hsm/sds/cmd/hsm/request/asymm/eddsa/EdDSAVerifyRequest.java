package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.eddsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricVerifyRequest;

/**
 * EdDSA验签请求
 *
 */
public class EdDSAVerifyRequest extends AsymmetricVerifyRequest {

  public EdDSAVerifyRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] hash, byte[] signature) {
    super(524303, keyIndex, keyUsage, publicKey, hash, signature);
  }
}
