/*
 * Sets the SM2 verify command code. The optional external public key, the hash and the
 * SM2refSignature-encoded signature go to the shared verify request, which writes the signature
 * last.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricVerifyRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * SM2验签请求<br>
 * 外部公钥为SM2refPublicKey编码，签名值为SM2refSignature编码
 *
 */
public class SM2VerifyRequest extends AsymmetricVerifyRequest {

  public SM2VerifyRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] hash, byte[] signature) {
    super(GBCMDConst_SWC.SWC_ECC_VERIFY, keyIndex, keyUsage, publicKey, hash, signature);
  }
}
