/*
 * Sends the extended key-pair command for RSA as six 4-byte ints after the header, 36 bytes in
 * all. Only keyBits and exponent come from the caller; the other four fields keep fixed values.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.rsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

public class RSAGeneratePairExRequest extends Request {
  private int algType = 0x00010000;
  private int keyBits;
  private int keyIndex = 0;
  private int exponent; // 指数
  private int curveType = 0; // 0或椭圆曲线类型
  private int overFlag = 0; // 值0
  
  public RSAGeneratePairExRequest(int keyBits, int exponent) {
    super(GBCMDConst_SWC.SWC_GEN_KEY_PAIR_EX);
    this.keyBits = keyBits;
    this.exponent = exponent;
    // One calcAddInt for each of the six ints that encode writes. Adding a field needs both a call
    // here and a write there.
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddInt();
  }
  
  @Override
  public void encode() {
    super.encode();
    // The order of these writes is the frame layout.
    writeInt(algType);
    writeInt(keyBits);
    writeInt(keyIndex);
    writeInt(exponent);
    writeInt(curveType);
    writeInt(overFlag);
  }
  
  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> algType=" + Integer.toHexString(algType));
    logger.fine("=> keyBits=" + keyBits);
    logger.fine("=> keyIndex=" + keyIndex); 
    logger.fine("=> exponent=" + exponent);
    logger.fine("=> curveType=" + curveType); 
    logger.fine("=> overFlag=" + overFlag); 
  }
}
