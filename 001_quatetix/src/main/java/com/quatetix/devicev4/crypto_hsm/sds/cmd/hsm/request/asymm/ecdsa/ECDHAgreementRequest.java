/*
 * Builds the ECDH key agreement command. The device combines a private key with the other party's
 * public key, and that private key is either stored at keyIndex or passed in as privateKey. encode
 * writes keyIndex, keyType, privateKey and publicKey after the base request, matching the order of
 * the calcAdd calls in the constructor.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * ECDH密钥协商请求
 *
 */
public class ECDHAgreementRequest extends Request {
  private int keyIndex; // 内部ECDSA私钥索引，使用外部私钥时为0
  private int keyType; // 密钥类型
  private byte[] privateKey; // 外部私钥，使用内部私钥时为null
  private byte[] publicKey; // 交换方公钥

  public ECDHAgreementRequest(int keyIndex, int keyType, byte[] privateKey, byte[] publicKey) {
    super(GBCMDConst_SWC.SWC_ECDH);
    this.keyIndex = keyIndex;
    this.keyType = keyType;
    this.privateKey = privateKey;
    this.publicKey = publicKey;
    calcAddInt();
    calcAddInt();
    // privateKey is registered even when it is null for an internal key, so the field list keeps
    // the same shape in both modes.
    calcAddBytes(privateKey);
    calcAddBytes(publicKey);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(keyIndex);
    writeInt(keyType);
    writeBytes(privateKey);
    writeBytes(publicKey);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> keyIndex=" + keyIndex);
    logger.fine("=> keyType=" + Integer.toHexString(keyType));
    // Only the private key's length is logged, so a value of 0 here means privateKey was null or
    // empty.
    logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
    logger.fine("=> publicKey=" + BytesUtil.bytes2hex(publicKey));
  }
}
