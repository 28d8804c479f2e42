package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.dsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricVerifyRequest;

/**
 * DSA验签请求
 *
 */
public class DSAVerifyRequest extends AsymmetricVerifyRequest {

  public DSAVerifyRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] hash, byte[] signature) {
    super(524299, keyIndex, keyUsage, publicKey, hash, signature);
  }
}
