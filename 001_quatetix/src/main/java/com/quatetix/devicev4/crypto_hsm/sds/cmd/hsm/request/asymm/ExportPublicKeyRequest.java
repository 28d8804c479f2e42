/*
 * Builds the command that asks the device for the public key of a key pair held at an internal
 * index. The constructor registers its two int fields with calcAddInt, and encode writes the base
 * request first and then keyIndex and keyUsage in that order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

import java.util.logging.Logger;

/**
 * 导出设备内部密钥对的公钥请求
 *
 */
public class ExportPublicKeyRequest extends Request {
  private int keyIndex; // 密钥索引
  private int keyUsage; // 密钥类型及用途，如RSA签名0x00010100、RSA加密0x00010200、SM2签名0x00020100、SM2加密0x00020400

  public ExportPublicKeyRequest(int keyIndex, int keyUsage) {
    super(GBCMDConst_SWC.SWC_EXP_PUB_KEY);
    this.keyIndex = keyIndex;
    this.keyUsage = keyUsage;
    calcAddInt();
    calcAddInt();
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(keyIndex);
    writeInt(keyUsage);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> keyIndex=" + keyIndex);
    // keyUsage is logged in hex so it can be compared directly with usage codes such as
    // 0x00020100.
    logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
  }
}
