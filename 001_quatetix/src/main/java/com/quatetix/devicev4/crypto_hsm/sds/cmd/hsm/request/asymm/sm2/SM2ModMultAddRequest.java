/*
 * Builds the request that carries three byte arrays, K, A and B. Each is written as a 4-byte
 * length followed by its bytes, and a null array is sent as length 0 with no data.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * sm2数乘运算请求
 *
 */
public class SM2ModMultAddRequest extends Request {
  private byte[] privateKeyK;
  private byte[] privateKeyA;
  private byte[] privateKeyB;

  public SM2ModMultAddRequest(byte[] privateKeyK, byte[] privateKeyA, byte[] privateKeyB) {
    super(GBCMDConst_SWC.SWC_ECC_MODMULT_ADD);
    this.privateKeyK = privateKeyK;
    this.privateKeyA = privateKeyA;
    this.privateKeyB = privateKeyB;
    // Each call adds 4 plus the array length, so three 32-byte arrays give 12 + 3 × 36 = 120
    // bytes.
    calcAddBytes(privateKeyK);
    calcAddBytes(privateKeyA);
    calcAddBytes(privateKeyB);
  }

  @Override
  public void encode() {
    super.encode();
    // Same order as the counting in the constructor.
    writeBytes(privateKeyK);
    writeBytes(privateKeyA);
    writeBytes(privateKeyB);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    // private key material is not written to the log, only its length
    logger.fine("=> privateKeyK length=" + (privateKeyK == null ? 0 : privateKeyK.length));
    logger.fine("=> privateKeyA length=" + (privateKeyA == null ? 0 : privateKeyA.length));
    logger.fine("=> privateKeyB length=" + (privateKeyB == null ? 0 : privateKeyB.length));
  }
}
