/*
 * Packs a request to import an ECDSA key pair delivered in a digital envelope. The private key
 * arrives encrypted under a symmetric key, and that symmetric key arrives encrypted under the RSA
 * key stored at rsaKeyIndex. The constructor stores ten values and registers five ints, the PIN,
 * one int and three byte arrays. encode writes the same values in exactly that order after the
 * base fields. recordLog prints type and algorithm codes in hex, the PIN only as its length, and
 * the three key blobs as hex.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * BC-导入数字信封保护的ECDSA密钥对请求包
 */
public class BCImportECDSAKeyPairRequest extends Request {

    //版本号，目前为1
    private int version;
    //RSA密钥索引值
    private int rsaKeyIndex;
    //RSA密钥类型 SGD_RSA SGD_RSA_SIGN SGD_RSA_ENC
    private int rsaKeyType;
    //ECDSA密钥索引值
    private int ecdsaKeyIndex;
    //ECDSA密钥类型 SGD_ECDSA SGD_ECDSA_SIGN SGD_ECDSA_ENC
    private int ecdsaKeyType;
    //用于权限保护的PIN码
    private byte[] pin;
    //symEncryptedECDSAPrivateKey 用到的对称算法（SGD_AES_ECB）
    private int symAlgorithm;
    //使用对称密钥加密的ECDSA私钥
    private byte[] symEncryptedECDSAPrivateKey;
    //ECDSA公钥
    private byte[] ecdsaPublicKey;
    //使用RSA加密的对称密钥
    private byte[] rsaEncryptedSymKey;

    /**
     * BC-导入数字信封保护的ECDSA密钥对
     *
     * @param version                      版本号，目前为1
     * @param rsaKeyIndex                  RSA密钥索引值
     * @param rsaKeyType                   RSA密钥类型 SGD_RSA SGD_RSA_SIGN SGD_RSA_ENC
     * @param ecdsaKeyIndex                ECDSA密钥索引值
     * @param ecdsaKeyType                 ECDSA密钥类型 SGD_ECDSA SGD_ECDSA_SIGN SGD_ECDSA_ENC
     * @param pin                          用于权限保护的PIN码
     * @param symAlgorithm                 symEncryptedECDSAPrivateKey 用到的对称算法（SGD_AES_ECB）
     * @param symEncryptedECDSAPrivateKey  使用对称密钥加密的ECDSA私钥
     * @param ecdsaPublicKey               ECDSA公钥
     * @param rsaEncryptedSymKey           使用RSA加密的对称密钥
     */
    public BCImportECDSAKeyPairRequest(int version, int rsaKeyIndex, int rsaKeyType, int ecdsaKeyIndex,
            int ecdsaKeyType, byte[] pin, int symAlgorithm, byte[] symEncryptedECDSAPrivateKey, byte[] ecdsaPublicKey,
            byte[] rsaEncryptedSymKey) {
        super(GBCMDConst_SWC.SWC_IMPORT_ENVELOPED_ECDSA_BC);
        this.version = version;
        this.rsaKeyIndex = rsaKeyIndex;
        this.rsaKeyType = rsaKeyType;
        this.ecdsaKeyIndex = ecdsaKeyIndex;
        this.ecdsaKeyType = ecdsaKeyType;
        this.pin = pin;
        this.symAlgorithm = symAlgorithm;
        this.symEncryptedECDSAPrivateKey = symEncryptedECDSAPrivateKey;
        this.ecdsaPublicKey = ecdsaPublicKey;
        this.rsaEncryptedSymKey = rsaEncryptedSymKey;
        // Size registration follows encode's order exactly. It registers five ints (version,
        // rsaKeyIndex, rsaKeyType, ecdsaKeyIndex, ecdsaKeyType), then the pin bytes, the
        // symAlgorithm int, and the three byte arrays. A field inserted in one list but not the
        // other would put every later field out of step.
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddInt();
        calcAddBytes(pin);
        // This lone calcAddInt stands for symAlgorithm, which sits between the PIN and the
        // encrypted private key in the layout.
        calcAddInt();
        calcAddBytes(symEncryptedECDSAPrivateKey);
        calcAddBytes(ecdsaPublicKey);
        calcAddBytes(rsaEncryptedSymKey);
    }

    @Override
    public void encode() {
        super.encode();
        // The field order here is the request layout, and it matches the constructor's calc
        // sequence one for one.
        writeInt(version);
        writeInt(rsaKeyIndex);
        writeInt(rsaKeyType);
        writeInt(ecdsaKeyIndex);
        writeInt(ecdsaKeyType);
        writeBytes(pin);
        writeInt(symAlgorithm);
        writeBytes(symEncryptedECDSAPrivateKey);
        writeBytes(ecdsaPublicKey);
        writeBytes(rsaEncryptedSymKey);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> version=" + version);
        logger.fine("=> rsaKeyIndex=" + rsaKeyIndex);
        // Type and algorithm codes are shown in hex. Integer.toHexString treats the int as
        // unsigned, so a negative value prints as eight hex digits.
        logger.fine("=> rsaKeyType=" + Integer.toHexString(rsaKeyType));
        logger.fine("=> ecdsaKeyIndex=" + ecdsaKeyIndex);
        logger.fine("=> ecdsaKeyType=" + Integer.toHexString(ecdsaKeyType));
        // 密码不写入日志，只记录长度
        logger.fine("=> pin length=" + (pin == null ? 0 : pin.length));
        logger.fine("=> symAlgorithm=" + Integer.toHexString(symAlgorithm));
        logger.fine("=> symEncryptedECDSAPrivateKey=" + BytesUtil.bytes2hex(symEncryptedECDSAPrivateKey));
        logger.fine("=> ecdsaPublicKey=" + BytesUtil.bytes2hex(ecdsaPublicKey));
        logger.fine("=> rsaEncryptedSymKey=" + BytesUtil.bytes2hex(rsaEncryptedSymKey));
    }
}
