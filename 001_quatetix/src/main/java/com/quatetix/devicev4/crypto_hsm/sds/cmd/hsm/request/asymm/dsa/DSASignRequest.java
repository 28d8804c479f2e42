/*
 * Sets the DSA signing command code and passes the key index, the usage, an optional external
 * private key and the hash to the shared signing request.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.dsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricSignRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * DSA签名请求
 *
 */
public class DSASignRequest extends AsymmetricSignRequest {

  public DSASignRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(GBCMDConst_SWC.SWC_DSA_SIGN, keyIndex, keyUsage, privateKey, hash);
  }
}
