package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 非对称密钥运算请求（签名、验签、加解密、RSA公私钥运算共用）<br>
 * 字段：密钥索引、密钥类型及用途、保留值0、外部公钥或私钥、输入数据；子类传入命令码
 *
 */
public abstract class AsymmetricKeyRequest extends Request {
  private int keyIndex; // 密钥索引，使用外部密钥时为0
  private int keyUsage; // 密钥类型及用途
  private int reserved = 0; // 值0
  private boolean privateKey; // 外部密钥是否为私钥（私钥只记录长度）
  private byte[] key; // 外部公钥或私钥，使用内部密钥时为null
  private String inputName; // 输入数据在日志中的名称
  private byte[] input; // 输入数据

  /**
   * @param nCommand   命令码
   * @param keyIndex   密钥索引，使用外部密钥时为0
   * @param keyUsage   密钥类型及用途
   * @param privateKey 外部密钥是否为私钥
   * @param key        外部公钥或私钥，使用内部密钥时为null
   * @param inputName  输入数据在日志中的名称
   * @param input      输入数据
   */
  protected AsymmetricKeyRequest(int nCommand, int keyIndex, int keyUsage, boolean privateKey, byte[] key,
      String inputName, byte[] input) {
    super(nCommand);
    this.keyIndex = keyIndex;
    this.keyUsage = keyUsage;
    this.privateKey = privateKey;
    this.key = key;
    this.inputName = inputName;
    this.input = input;
    calcAddInt();
    calcAddInt();
    calcAddInt();
    calcAddBytes(key);
    calcAddBytes(input);
  }

  @Override
  public void encode() {
    super.encode();
    writeInt(keyIndex);
    writeInt(keyUsage);
    writeInt(reserved);
    writeBytes(key);
    writeBytes(input);
  }

  @Override
  public void recordLog(Logger logger) {
    super.recordLog(logger);
    logger.fine("=> keyIndex=" + keyIndex);
    logger.fine("=> keyUsage=" + Integer.toHexString(keyUsage));
    logger.fine("=> reserved=" + reserved);
    if (privateKey) {
      // private key material is not written to the log, only its length
      logger.fine("=> privateKey length=" + (key == null ? 0 : key.length));
    } else {
      logger.fine("=> publicKey=" + BytesUtil.bytes2hex(key));
    }
    logger.fine("=> " + inputName + "=" + BytesUtil.bytes2hex(input));
  }
}
