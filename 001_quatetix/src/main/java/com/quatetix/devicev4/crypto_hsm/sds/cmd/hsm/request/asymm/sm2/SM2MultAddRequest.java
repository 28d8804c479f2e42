/*
 * Builds the request carrying a key index, then one private key and two public keys. Each key is
 * written as a 4-byte length plus its bytes, and the public keys are logged in hex.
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
public class SM2MultAddRequest extends Request {
  private int keyIndex;
  private byte[] privateKey;
  private byte[] publicKeyA;
  private byte[] publicKeyB;

  public SM2MultAddRequest(int keyIndex, byte[] privateKey, byte[] publicKeyA, byte[] publicKeyB) {
    super(GBCMDConst_SWC.SWC_ECC_MULT_ADD);
    this.keyIndex = keyIndex;
    this.privateKey = privateKey;
    this.publicKeyA = publicKeyA;
    this.publicKeyB = publicKeyB;
    // Four bytes for keyIndex, then each key adds 4 plus its length. A 32-byte private key and two
    // 64-byte public keys give 12 + 4 + 36 + 68 + 68 = 188 bytes.
    calcAddInt();
    calcAddBytes(privateKey);
    calcAddBytes(publicKeyA);
    calcAddBytes(publicKeyB);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(keyIndex);
    writeBytes(privateKey);
    writeBytes(publicKeyA);
    writeBytes(publicKeyB);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> keyIndex=" + keyIndex);
    // private key material is not written to the log, only its length
    logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
    logger.fine("=> publicKeyA=" + BytesUtil.bytes2hex(publicKeyA));
    logger.fine("=> publicKeyB=" + BytesUtil.bytes2hex(publicKeyB));
  }
}
