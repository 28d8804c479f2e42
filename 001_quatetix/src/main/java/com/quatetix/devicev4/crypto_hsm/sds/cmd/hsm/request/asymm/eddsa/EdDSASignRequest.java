/*
 * Sets the EdDSA signing command code and passes the key index, the usage, an optional external
 * private key and the hash to the shared signing request.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.eddsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricSignRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * EdDSA签名请求
 *
 */
public class EdDSASignRequest extends AsymmetricSignRequest {

  public EdDSASignRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(GBCMDConst_SWC.SWC_EDDSA_SIGN, keyIndex, keyUsage, privateKey, hash);
  }
}
