/*
 * Sets the ECIES encrypt command code and marks the external key as public, so the shared request
 * logs it in hex and labels the input "data".
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricKeyRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * ECIES加密请求
 *
 */
public class ECDSAEncryptRequest extends AsymmetricKeyRequest {

  public ECDSAEncryptRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] data) {
    super(GBCMDConst_SWC.SWC_ECIES_ENCRYPT, keyIndex, keyUsage, false, publicKey, "data", data);
  }
}
