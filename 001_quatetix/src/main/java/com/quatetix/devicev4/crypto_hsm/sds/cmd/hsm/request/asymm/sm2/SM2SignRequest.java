package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.AsymmetricSignRequest;

/**
 * SM2签名请求<br>
 * 外部私钥为SM2refPrivateKey编码
 *
 */
public class SM2SignRequest extends AsymmetricSignRequest {

  public SM2SignRequest(int keyIndex, int keyUsage, byte[] privateKey, byte[] hash) {
    super(524291, keyIndex, keyUsage, privateKey, hash);
  }
}
