/*
 * Builds the key-pair generation request from algType and a bit length derived from keyBits and
 * curveType. The frame is 20 bytes: 12 header bytes plus two 4-byte ints.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.gb.struct.key.ecdsa.V3V4HSMECDSAConstant;

import java.util.logging.Logger;

public class ECDSAGenerateExternalKeyPairRequestV3 extends Request {
  private int algType;
  private int keyBits;
  
  public ECDSAGenerateExternalKeyPairRequestV3(int algType, int keyBits, int curveType) {
    super(GBCMDConst_SWC.SWC_GEN_KEY_PAIR);
    this.algType = algType;
    // The curve type is not sent on its own; v5ToV3Bits folds it into the bit length value.
    this.keyBits = V3V4HSMECDSAConstant.v5ToV3Bits(keyBits, curveType);
    calcAddInt();
    calcAddInt();
  }
  
  @Override
  public void encode() {
    super.encode();
    writeInt(algType);
    writeInt(keyBits);
  }
  
  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> algType=" + Integer.toHexString(algType));
    logger.fine("=> keyBits=" + keyBits);
  }
}
