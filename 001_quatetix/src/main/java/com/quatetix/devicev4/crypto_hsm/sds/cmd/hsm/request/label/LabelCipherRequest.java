/*
 * Base request for symmetric encryption or decryption with a key selected by label, optionally
 * with additional authenticated data. The first constructor stores and counts the plain fields.
 * The second delegates to it and, for decryption, splits the trailing 16-byte mac off the input.
 * encode writes keyLabel, keyIndex, algoType and iv. In the additional-data form it then writes
 * the additional data and, when decrypting, the mac. The data itself comes last.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * 按标签对称加解密请求包（可带附加认证数据），子类传入区分加解密的命令
 */
public abstract class LabelCipherRequest extends Request {

    //密钥标签
    private byte[] keyLabel;
    //密钥索引，按标签使用密钥时为0
    private int keyIndex;
    //算法
    private int algoType;
    //初始化向量
    private byte[] iv;
    //附加认证数据
    private byte[] additionalData;
    //mac值（带附加数据的解密）
    private byte[] mac;
    //数据（带附加数据的解密时不含mac）
    private byte[] dataInput;
    //带附加数据
    private boolean additional = false;
    //解密
    private boolean isDec = false;

    /**
     * 按标签对称加解密
     *
     * @param nCommand   区分加解密的命令
     * @param keyLabel   密钥标签（UTF-8字节）
     * @param keyIndex   密钥索引，按标签使用密钥时为0
     * @param algoType   算法类型
     * @param iv         初始化向量
     * @param dataInput  待加解密数据
     */
    protected LabelCipherRequest(int nCommand, byte[] keyLabel, int keyIndex, int algoType, byte[] iv, byte[] dataInput) {
        super(nCommand);
        this.keyLabel = keyLabel;
        this.keyIndex = keyIndex;
        this.algoType = algoType;
        this.iv = iv;
        this.dataInput = dataInput;
        calcAddBytes(keyLabel);
        calcAddInt();
        calcAddInt();
        calcAddBytes(iv);
        calcAddBytes(dataInput);
    }

    /**
     * 按标签带附加数据的对称加解密
     *
     * @param isDec           加解密标识
     * @param nCommand        区分加解密的命令
     * @param keyLabel        密钥标签（UTF-8字节）
     * @param keyIndex        密钥索引，按标签使用密钥时为0
     * @param algoType        算法类型
     * @param iv              初始化向量
     * @param dataInput       待加解密数据，解密时末尾16字节为mac值
     * @param additionalData  附加认证数据
     */
    protected LabelCipherRequest(boolean isDec, int nCommand, byte[] keyLabel, int keyIndex, int algoType, byte[] iv,
            byte[] dataInput, byte[] additionalData) {
        // Delegating first counts the full dataInput, mac bytes included, so the steps below only
        // add what that count lacks.
        this(nCommand, keyLabel, keyIndex, algoType, iv, dataInput);
        this.additionalData = additionalData;
        this.additional = true;
        this.isDec = isDec;
        // For decryption the 16 mac bytes were already counted as part of dataInput, so the one
        // extra int covers the length field that writeBytes adds when the mac is written
        // separately in encode. dataInput must hold at least 16 bytes, or copyOfRange throws.
        // Example: 48 input bytes become 32 bytes of ciphertext and a 16-byte mac.
        if (isDec) {
            // 累加mac长度
            calcAddInt();
            // 拆分解密数据：密文与mac
            int tmpLength = dataInput.length - 16;
            // Both halves are new copies, so the caller's array is left unchanged and dataInput no
            // longer contains the mac.
            this.dataInput = Arrays.copyOfRange(dataInput, 0, tmpLength);
            this.mac = Arrays.copyOfRange(dataInput, tmpLength, dataInput.length);
        }
        // Counted for both encryption and decryption in this form, matching the
        // writeBytes(additionalData) that encode emits only when additional is set.
        calcAddBytes(additionalData);
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(keyLabel);
        writeInt(keyIndex);
        writeInt(algoType);
        writeBytes(iv);
        // The message layout fixes this order, with additional data and mac ahead of the data,
        // which differs from the order the fields are declared in. The first constructor leaves
        // additional false, so none of these are sent in that case.
        if (additional) {
            writeBytes(additionalData);
            if (isDec) {
                writeBytes(mac);
            }
        }
        writeBytes(dataInput);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        // The label is logged as UTF-8 text rather than hex, and a null label prints as null.
        logger.fine("=> keyLabel=" + (keyLabel == null ? null : new String(keyLabel, StandardCharsets.UTF_8)));
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> algoType=" + Integer.toHexString(algoType));
        logger.fine("=> iv=" + BytesUtil.bytes2hex(iv));
        if (additional) {
            logger.fine("=> additionalData=" + BytesUtil.bytes2hex(additionalData));
            if (isDec) {
                logger.fine("=> mac=" + BytesUtil.bytes2hex(mac));
            }
        }
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
    }
}
