/*
 * Sets the DSA verify command code and passes an optional external public key, the hash and the
 * signature to the shared verify request, which appends the signature last.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.dsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricVerifyRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * DSA验签请求
 *
 */
public class DSAVerifyRequest extends AsymmetricVerifyRequest {

  public DSAVerifyRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] hash, byte[] signature) {
    super(GBCMDConst_SWC.SWC_DSA_VERIFY, keyIndex, keyUsage, publicKey, hash, signature);
  }
}
