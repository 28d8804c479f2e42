/*
 * Builds the command that has the device generate a key pair and return both halves in its
 * response rather than keep it. The constructor registers two ints, and encode writes algType and
 * then keyBits after the base request, in that order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * 产生密钥对并返回给调用方的请求（公钥、私钥都在响应中）
 *
 */
public class GenerateExternalKeyPairRequest extends Request {
  private int algType; // 密钥对算法标识
  private int keyBits; // 模长

  public GenerateExternalKeyPairRequest(int algType, int keyBits) {
    super(GBCMDConst_SWC.SWC_GEN_KEY_PAIR);
    this.algType = algType;
    this.keyBits = keyBits;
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
