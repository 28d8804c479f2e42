/*
 * Sets the RSA private-key operation code. The optional external key is flagged as private, so the
 * shared request logs only its length, and the input is logged under the name "dataInput".
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.rsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricKeyRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * RSA私钥运算请求<br>
 * 外部私钥为RSArefPrivateKey编码
 *
 */
public class RSAPrivateKeyOperationRequest extends AsymmetricKeyRequest {

  public RSAPrivateKeyOperationRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] dataInput) {
    super(GBCMDConst_SWC.SWC_RSA_PRI_KEY_OPT, keyIndex, keyUsage, true, privateKey, "dataInput", dataInput);
  }
}
