/*
 * Sets the ECDSA verify command code and passes an optional external public key, the hash and the
 * signature to the shared verify request, which encodes the signature last.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricVerifyRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * ECDSA验签请求
 *
 */
public class ECDSAVerifyRequest extends AsymmetricVerifyRequest {

  public ECDSAVerifyRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] hash, byte[] signature) {
    super(GBCMDConst_SWC.SWC_ECDSA_VERIFY, keyIndex, keyUsage, publicKey, hash, signature);
  }
}
