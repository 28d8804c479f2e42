/*
 * Extends the external key-pair request with a curve type. Each constructor reserves four more
 * bytes, and encode appends curveType as an int after the superclass fields.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.GenerateExternalKeyPairRequest;
import com.quatetix.devicev4.gb.struct.key.ecdsa.V3V4HSMECDSAConstant;

import java.util.logging.Logger;

/**
 * v4版的ECDSA对等的命令 
 *
 */
public class ECDSAGenerateExternalKeyPairRequest extends GenerateExternalKeyPairRequest {
  private int curveType;
  
  public ECDSAGenerateExternalKeyPairRequest(int algType, int keyBits, int curveType) {
    super(algType, keyBits);
    this.curveType = curveType;
    calcAddInt();
  }
  
  public ECDSAGenerateExternalKeyPairRequest(int algType, int keyBits, int curveType, boolean v4) {
    super(algType, keyBits);
    // This overload stores the curve type after mapping it through v5ToV4CurveType.
    this.curveType = V3V4HSMECDSAConstant.v5ToV4CurveType(curveType);
    calcAddInt();
  }
  
  @Override
  public void encode() {
    super.encode();
    // Must follow super.encode so the curve type lands after the fields the superclass wrote.
    writeInt(curveType);
  }
  
  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> curveType=" + curveType);
  }
}
