/*
 * Sets the SM2 decrypt command code and flags the optional external key as private, so the shared
 * request logs only its length and labels the input "cipher".
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricKeyRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * SM2私钥解密请求<br>
 * 外部私钥为SM2refPrivateKey编码，密文为SM2refCipher编码
 *
 */
public class SM2DecryptRequest extends AsymmetricKeyRequest {

  public SM2DecryptRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] cipher) {
    super(GBCMDConst_SWC.SWC_ECC_DECRYPT, keyIndex, keyUsage, true, privateKey, "cipher", cipher);
  }
}
