/*
 * Sets the ECIES decrypt command code and marks the external key as private, so the shared request
 * logs only its length and labels the input "cipher".
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricKeyRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * ECIES解密请求
 *
 */
public class ECDSADecryptRequest extends AsymmetricKeyRequest {

  public ECDSADecryptRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] cipher) {
    super(GBCMDConst_SWC.SWC_ECIES_DECRYPT, keyIndex, keyUsage, true, privateKey, "cipher", cipher);
  }
}
