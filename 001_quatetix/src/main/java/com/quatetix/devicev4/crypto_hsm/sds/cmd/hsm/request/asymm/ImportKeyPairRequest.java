/*
 * Builds the command that loads a caller-supplied key pair into the device at keyIndex. The
 * constructor registers three ints and two byte arrays. encode writes them in the same order:
 * algType, keySize, keyIndex, publicKey, privateKey. The log shows the public key in hex but gives
 * only the private key's length.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 导入密钥对到设备内部指定索引的请求
 *
 */
public class ImportKeyPairRequest extends Request {
  private int algType; // 密钥对算法标识
  private int keySize; // 模长
  private int keyIndex; // 存放的密钥索引
  private byte[] publicKey; // 公钥
  private byte[] privateKey; // 私钥

  public ImportKeyPairRequest(int algType, int keySize, int keyIndex, byte[] publicKey, byte[] privateKey) {
    // The public constructor fixes the plain import command code. Subclasses call the protected
    // constructor to send the same field layout under a different command code.
    this(GBCMDConst_SWC.SWC_IMP_KEY_PAIR, algType, keySize, keyIndex, publicKey, privateKey);
  }

  /**
   * @param nCommand 命令码（导入或同步导入密钥对）
   */
  protected ImportKeyPairRequest(int nCommand, int algType, int keySize, int keyIndex, byte[] publicKey,
      byte[] privateKey) {
    super(nCommand);
    this.algType = algType;
    this.keySize = keySize;
    this.keyIndex = keyIndex;
    this.publicKey = publicKey;
    this.privateKey = privateKey;
    calcAddInt();
    calcAddInt();
    calcAddInt();
    // The public key is registered before the private key because encode writes them in that
    // order. Any change to one list must be made to the other as well.
    calcAddBytes(publicKey);
    calcAddBytes(privateKey);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(algType);
    writeInt(keySize);
    writeInt(keyIndex);
    writeBytes(publicKey);
    writeBytes(privateKey);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> algType=" + Integer.toHexString(algType));
    logger.fine("=> keySize=" + keySize);
    logger.fine("=> keyIndex=" + keyIndex);
    logger.fine("=> publicKey=" + BytesUtil.bytes2hex(publicKey));
    // private key material is not written to the log, only its length
    logger.fine("=> privateKey length=" + (privateKey == null ? 0 : privateKey.length));
  }
}
