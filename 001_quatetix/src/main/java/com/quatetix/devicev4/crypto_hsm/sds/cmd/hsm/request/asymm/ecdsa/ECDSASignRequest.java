/*
 * Sets the ECDSA signing command code and passes the key index, the usage, an optional external
 * private key and the hash to the shared signing request.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricSignRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * ECDSA签名请求
 *
 */
public class ECDSASignRequest extends AsymmetricSignRequest {

  public ECDSASignRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(GBCMDConst_SWC.SWC_ECDSA_SIGN, keyIndex, keyUsage, privateKey, hash);
  }
}
