/*
 * Sets the SM2 signing command code. The optional external private key, in SM2refPrivateKey
 * encoding, and the hash go to the shared signing request.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricSignRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * SM2签名请求<br>
 * 外部私钥为SM2refPrivateKey编码
 *
 */
public class SM2SignRequest extends AsymmetricSignRequest {

  public SM2SignRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(GBCMDConst_SWC.SWC_ECC_SIGN, keyIndex, keyUsage, privateKey, hash);
  }
}
