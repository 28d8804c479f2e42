/*
 * Packs an SM2 AML encryption request in GCM mode with thirteen parameters. These are an
 * asymmetric key given by index or inline bytes, the AML mode, the client PIN and random value,
 * and the server random. Then come the user name, a symmetric key given by index or inline bytes,
 * the IV and the additional authenticated data. The constructor registers sizes and encode writes
 * values in one fixed order that interleaves ints and byte arrays. recordLog prints most arrays as
 * hex but reports both raw key arrays only by length.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.cfca;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * SM2 AML GCM加密请求包
 */
public class SwcAmlEncryptGCMRequest extends Request {

    // 非对称算法标识
    private int asymmetricAlg;
    // 非对称私钥索引，为0时使用asymmetricPrivateKey
    private int asymmetricKeyIndex;
    // 非对称私钥（SM2refPrivateKey），索引不为0时为null
    private byte[] asymmetricPrivateKey;
    // AML模式，258、514、1026、2050、8194之一
    private int mode;
    // 客户端公钥加密的PIN
    private byte[] encryptedPin;
    // 客户端随机数R，用设备公钥加密（已Base64解码）
    private byte[] encryptedRandomClient;
    // 服务端随机数S
    private byte[] randomServer;
    // 用户名，1-64字节
    private byte[] userName;
    // 对称算法标识
    private int symmetricAlg;
    // 对称密钥索引，为0时使用symmetricKey
    private int symmetricKeyIndex;
    // 对称密钥，索引不为0时为null
    private byte[] symmetricKey;
    // 初始化向量
    private byte[] iv;
    // 附加认证数据
    private byte[] aad;

    /**
     * SM2 AML GCM加密，响应为[密文]、[GCM认证码]
     *
     * @param asymmetricAlg         非对称算法标识
     * @param asymmetricKeyIndex    非对称私钥索引，或0
     * @param asymmetricPrivateKey  非对称私钥，asymmetricKeyIndex为0时使用，否则为null
     * @param mode                  AML模式，258、514、1026、2050、8194之一
     * @param encryptedPin          客户端公钥加密的PIN
     * @param encryptedRandomClient 客户端随机数R，用设备公钥加密（已Base64解码）
     * @param randomServer          服务端随机数S
     * @param userName              用户名，1-64字节
     * @param symmetricAlg          对称算法标识
     * @param symmetricKeyIndex     对称密钥索引，或0
     * @param symmetricKey          对称密钥，symmetricKeyIndex为0时使用，否则为null
     * @param iv                    初始化向量
     * @param aad                   附加认证数据
     */
    public SwcAmlEncryptGCMRequest(int asymmetricAlg, int asymmetricKeyIndex, byte[] asymmetricPrivateKey, int mode,
            byte[] encryptedPin, byte[] encryptedRandomClient, byte[] randomServer, byte[] userName, int symmetricAlg,
            int symmetricKeyIndex, byte[] symmetricKey, byte[] iv, byte[] aad) {
        super(GBCMDConst_SWC.SWC_Encrypt_AML);
        this.asymmetricAlg = asymmetricAlg;
        this.asymmetricKeyIndex = asymmetricKeyIndex;
        this.asymmetricPrivateKey = asymmetricPrivateKey;
        this.mode = mode;
        this.encryptedPin = encryptedPin;
        this.encryptedRandomClient = encryptedRandomClient;
        this.randomServer = randomServer;
        this.userName = userName;
        this.symmetricAlg = symmetricAlg;
        this.symmetricKeyIndex = symmetricKeyIndex;
        this.symmetricKey = symmetricKey;
        this.iv = iv;
        this.aad = aad;
        // The sequence is int, int, bytes, int, four byte arrays, int, int, then three byte
        // arrays, matching encode's writes field for field. Both key arrays are registered
        // unconditionally, whatever their index value.
        calcAddInt();
        calcAddInt();
        calcAddBytes(asymmetricPrivateKey);
        // This calcAddInt is mode, which sits between the private key and the encrypted PIN, as in
        // encode.
        calcAddInt();
        calcAddBytes(encryptedPin);
        calcAddBytes(encryptedRandomClient);
        calcAddBytes(randomServer);
        calcAddBytes(userName);
        // These two calcAddInt calls are symmetricAlg and symmetricKeyIndex, the second pair of
        // ints, placed after userName.
        calcAddInt();
        calcAddInt();
        calcAddBytes(symmetricKey);
        calcAddBytes(iv);
        calcAddBytes(aad);
    }

    @Override
    public void encode() {
        super.encode();
        writeInt(asymmetricAlg);
        writeInt(asymmetricKeyIndex);
        // asymmetricPrivateKey is written whether or not asymmetricKeyIndex is 0. The choice
        // between index and inline key rests entirely on the arguments the caller passes.
        writeBytes(asymmetricPrivateKey);
        writeInt(mode);
        writeBytes(encryptedPin);
        writeBytes(encryptedRandomClient);
        writeBytes(randomServer);
        writeBytes(userName);
        writeInt(symmetricAlg);
        writeInt(symmetricKeyIndex);
        // The symmetric key follows the same pattern: its array is written unconditionally, right
        // after its index.
        writeBytes(symmetricKey);
        writeBytes(iv);
        writeBytes(aad);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> asymmetricAlg=" + Integer.toHexString(asymmetricAlg));
        logger.fine("=> asymmetricKeyIndex=" + asymmetricKeyIndex);
        // key material is not written to the log, only its length
        logger.fine("=> asymmetricPrivateKey length="
                + (asymmetricPrivateKey == null ? 0 : asymmetricPrivateKey.length));
        // mode is printed in decimal, so it appears as one of the listed values, such as 258,
        // rather than as hex.
        logger.fine("=> mode=" + mode);
        logger.fine("=> encryptedPin=" + BytesUtil.bytes2hex(encryptedPin));
        logger.fine("=> encryptedRandomClient=" + BytesUtil.bytes2hex(encryptedRandomClient));
        logger.fine("=> randomServer=" + BytesUtil.bytes2hex(randomServer));
        logger.fine("=> userName=" + BytesUtil.bytes2hex(userName));
        logger.fine("=> symmetricAlg=" + Integer.toHexString(symmetricAlg));
        logger.fine("=> symmetricKeyIndex=" + symmetricKeyIndex);
        // symmetricKey, like the private key, is logged only by its length, with null shown as 0.
        logger.fine("=> symmetricKey length=" + (symmetricKey == null ? 0 : symmetricKey.length));
        logger.fine("=> iv=" + BytesUtil.bytes2hex(iv));
        logger.fine("=> aad=" + BytesUtil.bytes2hex(aad));
    }
}
