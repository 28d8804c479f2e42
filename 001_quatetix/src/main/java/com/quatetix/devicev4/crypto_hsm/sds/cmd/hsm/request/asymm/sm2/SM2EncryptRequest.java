/*
 * Sets the SM2 encrypt command code and flags the optional external key as public, so the shared
 * request logs it in hex and labels the input "dataInput".
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricKeyRequest;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * SM2公钥加密请求<br>
 * 外部公钥为SM2refPublicKey编码
 *
 */
public class SM2EncryptRequest extends AsymmetricKeyRequest {

  public SM2EncryptRequest(int keyIndex, int keyUsage, byte[] publicKey, byte[] dataInput) {
    super(GBCMDConst_SWC.SWC_ECC_ENCRYPT, keyIndex, keyUsage, false, publicKey, "dataInput", dataInput);
  }
}
