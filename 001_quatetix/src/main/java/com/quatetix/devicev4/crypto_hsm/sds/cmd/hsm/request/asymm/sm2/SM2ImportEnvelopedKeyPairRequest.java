/*
 * Builds the command that imports an SM2 key pair delivered as an envelope. The envelope is opened
 * with the key-encryption key at keyPriKeyIndex under algorithm encAlg, and the pair is stored at
 * keyIndex. The constructor registers four ints and then the envelope bytes. encode writes encAlg,
 * keyPriKeyIndex, keyType, keyIndex and eccPairEnvelopedKey after the base request in that order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * SM2密钥对加密注入（数字信封）请求
 *
 */
public class SM2ImportEnvelopedKeyPairRequest extends Request {
  private int encAlg; // 密钥加密算法
  private int keyPriKeyIndex; // 密钥加密密钥索引
  private int keyType; // 密钥类型
  private int keyIndex; // 密钥在区域中的索引
  private byte[] eccPairEnvelopedKey; // 导入的密钥对信封

  public SM2ImportEnvelopedKeyPairRequest(int encAlg, int keyPriKeyIndex, int keyType, int keyIndex,
      byte[] eccPairEnvelopedKey) {
    super(GBCMDConst_SWC.SWC_ECC_IMP_ENVENLOP);
    this.encAlg = encAlg;
    this.keyPriKeyIndex = keyPriKeyIndex;
    this.keyType = keyType;
    this.keyIndex = keyIndex;
    this.eccPairEnvelopedKey = eccPairEnvelopedKey;
    // There is one calcAddInt for each of the four int fields, in the same order that encode
    // writes them.
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddBytes(eccPairEnvelopedKey);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(encAlg);
    writeInt(keyPriKeyIndex);
    writeInt(keyType);
    writeInt(keyIndex);
    writeBytes(eccPairEnvelopedKey);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> encAlg=" + Integer.toHexString(encAlg));
    logger.fine("=> keyPriKeyIndex=" + keyPriKeyIndex);
    logger.fine("=> keyType=" + Integer.toHexString(keyType));
    logger.fine("=> keyIndex=" + keyIndex);
    // The envelope is logged in full as hex and is not reduced to a length.
    logger.fine("=> eccPairEnvelopedKey=" + BytesUtil.bytes2hex(eccPairEnvelopedKey));
  }
}
