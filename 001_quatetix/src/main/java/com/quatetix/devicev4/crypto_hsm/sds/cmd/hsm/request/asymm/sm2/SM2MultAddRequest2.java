/*
 * Builds the request carrying five length-prefixed byte arrays in the order privateKeyE1,
 * publicKeyA1, privateKeyE2, publicKeyA2, publicKeyB. The constructor counts the same five arrays
 * that encode writes. The log shows the public keys in hex but only the lengths of the private
 * ones.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * sm2数乘运算请求
 *
 */
public class SM2MultAddRequest2 extends Request {
  private byte[] privateKeyE1;
  private byte[] publicKeyA1;
  private byte[] privateKeyE2;
  private byte[] publicKeyA2;
  private byte[] publicKeyB;

  public SM2MultAddRequest2(byte[] privateKeyE1, byte[] publicKeyA1, byte[] privateKeyE2, byte[] publicKeyA2, byte[] publicKeyB) {
    super(GBCMDConst_SWC.SWC_ECC_MULT_ADD2);
    this.privateKeyE1 = privateKeyE1;
    this.publicKeyA1 = publicKeyA1;
    this.privateKeyE2 = privateKeyE2;
    this.publicKeyA2 = publicKeyA2;
    this.publicKeyB = publicKeyB;
    // With 32-byte E arrays and 64-byte public keys, the frame is 12 + 2 × 36 + 3 × 68 = 288
    // bytes.
    calcAddBytes(privateKeyE1);
    calcAddBytes(publicKeyA1);
    calcAddBytes(privateKeyE2);
    calcAddBytes(publicKeyA2);
    calcAddBytes(publicKeyB);
  }

  @Override
  public void encode() {
    super.encode();
    // The writes keep the interleaved order counted in the constructor.
    writeBytes(privateKeyE1);
    writeBytes(publicKeyA1);
    writeBytes(privateKeyE2);
    writeBytes(publicKeyA2);
    writeBytes(publicKeyB);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    // private key material is not written to the log, only its length
    logger.fine("=> privateKeyE1 length=" + (privateKeyE1 == null ? 0 : privateKeyE1.length));
    logger.fine("=> publicKeyA1=" + BytesUtil.bytes2hex(publicKeyA1));
    logger.fine("=> privateKeyE2 length=" + (privateKeyE2 == null ? 0 : privateKeyE2.length));
    logger.fine("=> publicKeyA2=" + BytesUtil.bytes2hex(publicKeyA2));
    logger.fine("=> publicKeyB=" + BytesUtil.bytes2hex(publicKeyB));
  }
}
