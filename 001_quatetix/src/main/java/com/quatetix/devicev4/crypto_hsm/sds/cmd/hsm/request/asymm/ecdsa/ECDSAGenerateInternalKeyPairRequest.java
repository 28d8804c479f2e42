/*
 * Adds a curve type to the internal key-pair request. The constructor reserves four bytes, and
 * encode writes curveType as an int after the fields the superclass writes.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.GenerateInternalKeyPairRequest;

import java.util.logging.Logger;

public class ECDSAGenerateInternalKeyPairRequest extends GenerateInternalKeyPairRequest {
  private int curveType;
  
  public ECDSAGenerateInternalKeyPairRequest(int algType, int keyBits, int keyIndex, int curveType) {
    super(algType, keyBits, keyIndex);
    this.curveType = curveType;
    // Matches the writeInt of curveType in encode.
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
