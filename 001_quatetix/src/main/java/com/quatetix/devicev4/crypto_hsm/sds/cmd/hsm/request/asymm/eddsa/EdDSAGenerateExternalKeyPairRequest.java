/*
 * Key pair generation request for EdDSA that appends a curve type after the algorithm and key size
 * fields written by GenerateExternalKeyPairRequest.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.eddsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.GenerateExternalKeyPairRequest;

import java.util.logging.Logger;

/**
 * 产生EdDSA外部密钥对请求
 *
 */
public class EdDSAGenerateExternalKeyPairRequest extends GenerateExternalKeyPairRequest {
  private int curveType;
  
  public EdDSAGenerateExternalKeyPairRequest(int algType, int keyBits, int curveType) {
    super(algType, keyBits);
    this.curveType = curveType;
    // Counted once here so the precomputed length matches the extra writeInt(curveType) that
    // encode emits after the parent's fields.
    calcAddInt();
  }
  
  @Override
  public void encode() {
    super.encode();
    writeInt(curveType);
  }
  
  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> curveType=" + curveType);
  }
}
