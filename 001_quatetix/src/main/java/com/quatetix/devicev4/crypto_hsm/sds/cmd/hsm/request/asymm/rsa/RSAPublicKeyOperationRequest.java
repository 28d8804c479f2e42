/*
 * Sets the RSA public-key operation code. The optional external key is flagged as public, so the
 * shared request logs it in hex, and the input is logged under the name "dataInput".
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.rsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricKeyRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * RSA公钥运算请求<br>
 * 外部公钥为RSArefPublicKey编码
 *
 */
public class RSAPublicKeyOperationRequest extends AsymmetricKeyRequest {

  public RSAPublicKeyOperationRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] dataInput) {
    super(GBCMDConst_SWC.SWC_RSA_PUB_KEY_OPT, keyIndex, keyUsage, false, publicKey, "dataInput", dataInput);
  }
}
