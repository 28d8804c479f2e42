/*
 * Builds the command that has the device generate a key pair and store it at keyIndex. The
 * constructor registers three ints with calcAddInt, one per field. encode writes algType, keyBits
 * and keyIndex after the base request in that same order, so the two lists must change together.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * 产生密钥对并存于设备内部指定索引的请求
 *
 */
public class GenerateInternalKeyPairRequest extends Request {
  private int algType; // 密钥对算法标识
  private int keyBits; // 模长
  private int keyIndex; // 存放的密钥索引

  public GenerateInternalKeyPairRequest(int algType, int keyBits, int keyIndex) {
    super(GBCMDConst_SWC.SWC_GEN_INT_KEY_PAIR);
    this.algType = algType;
    this.keyBits = keyBits;
    this.keyIndex = keyIndex;
    calcAddInt();
    calcAddInt();
    calcAddInt();
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(algType);
    writeInt(keyBits);
    writeInt(keyIndex);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> algType=" + Integer.toHexString(algType));
    logger.fine("=> keyBits=" + keyBits);
    logger.fine("=> keyIndex=" + keyIndex);
  }
}
