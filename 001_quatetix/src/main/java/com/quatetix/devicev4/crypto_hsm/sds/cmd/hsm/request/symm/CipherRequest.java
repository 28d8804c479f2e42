package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * 密钥加解密请求包
 */
public class CipherRequest extends Request {

    /**
     * 算法
     */
    private int algoType;
    /**
     * 密钥使用类型<br/>
     * 0 - 密钥密文<br/>
     * 1 - 密钥索引<br/>
     * 2 - 密钥句柄<br/>
     */
    private int type;
    /**
     * 密钥索引
     */
    private int keyIndex;
    /**
     * 密文密钥
     */
    private byte[] key;
    /**
     * 初始化向量
     */
    private byte[] iv;
    /**
     * 附加认证数据
     */
    private byte[] additionalData;
    /**
     * 数据
     */
    private byte[] dataInput;

    /**
     * mac值
     */
    private byte[] mac;

    /**
     * AEAD
     */
    private boolean additional = false;

    /**
     * 解密
     */
    private boolean isDec = false;

    /**
     * 密钥加解密
     *
     * @param nCommand 区分加解密的命令
     *                 输入：
     *                 <ul>
     *                 <li>加密 1048577</li>
     *                 <li>解密 1048578</li>
     *                 </ul>
     * @param algoType 算法类型
     * @param keyIndex 密钥索引，密钥类型为密钥密文时无效
     * @param key      密钥密文，密钥类型为密钥索引时无效
     * @param iv       初始化向量
     * @param dataIn   待加解密数据
     */
    public CipherRequest(int nCommand, int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataIn) {
        // A null key selects type 1, where keyIndex picks the key. Otherwise type 0 is used, and
        // keyIndex is still sent.
        super(nCommand);
        this.algoType = algoType;
        this.type = 0;
        if (key == null) {
            this.type = 1;
        }
        this.keyIndex = keyIndex;
        this.key = key;
        this.iv = iv;
        this.dataInput = dataIn;

        // 累加算法类型
        calcAddInt();
        // 累加密钥使用类型
        calcAddInt();
        // 累加密钥索引
        calcAddInt();
        // 累加密钥密文
        calcAddBytes(key);
        // 累加初始向量
        calcAddBytes(iv);
        // 累加数据
        calcAddBytes(dataIn);
    }

    /**
     * 密钥加解密
     *
     * @param nCommand  区分加解密的命令
     *                  输入：
     *                  <ul>
     *                  <li>加密 1048577</li>
     *                  <li>解密 1048578</li>
     *                  </ul>
     * @param algoType  算法类型
     * @param keyHandle 密钥句柄
     * @param iv        初始化向量
     * @param dataIn    待加解密数据
     */
    public CipherRequest(int nCommand, int algoType, byte[] keyHandle, byte[] iv, byte[] dataIn) {
        // Type 2 uses the handle in place of a ciphertext. The key field stays null and is still
        // counted and written as a null block.
        super(nCommand);
        this.algoType = algoType;
        this.type = 2;
        // The handle bytes are turned into an int and sent in the keyIndex slot.
        this.keyIndex = BytesUtil.bytes2int(keyHandle);
        this.iv = iv;
        this.dataInput = dataIn;

        // 累加算法类型
        calcAddInt();
        // 累加密钥使用类型
        calcAddInt();
        // 累加密钥索引
        calcAddInt();
        // 累加密钥密文
        calcAddBytes(key);
        // 累加初始向量
        calcAddBytes(iv);
        // 累加数据
        calcAddBytes(dataIn);
    }

    /**
     * 密钥加解密
     *
     * @param isDec          加解密标识
     * @param nCommand       区分加解密的命令
     *                       输入：
     *                       <ul>
     *                       <li>加密 1048577</li>
     *                       <li>解密 1048578</li>
     *                       </ul>
     * @param algoType       算法类型
     * @param keyIndex       密钥索引，密钥类型为密钥密文时无效
     * @param key            密钥密文，密钥类型为密钥索引时无效
     * @param iv             初始化向量
     * @param additionalData 附加认证数据
     * @param dataIn         待加解密数据
     */
    public CipherRequest(boolean isDec, int nCommand, int algoType, int keyIndex, byte[] key, byte[] iv,
            byte[] additionalData, byte[] dataIn) {
        // The delegated constructor already counted algorithm, type, index, key, iv and the whole
        // dataIn. Only the AEAD parts are added here. This path always sets additional, even when
        // additionalData is null.
        this(nCommand, algoType, keyIndex, key, iv, dataIn);
        this.additionalData = additionalData;
        this.additional = true;
        this.isDec = isDec;

        if (isDec) {
            // 累加mac长度
            calcAddInt();

            // 拆分解密数据，重新赋值
            int tmpLength = dataIn.length - 16;
            // The last 16 bytes of dataIn are the MAC tag. For example, 48 bytes split into 32
            // bytes of data and a 16-byte mac. dataIn must hold at least 16 bytes, or copyOfRange
            // throws IllegalArgumentException. The extra int counted above covers the second
            // length field that this split adds.
            this.dataInput = Arrays.copyOfRange(dataIn, 0, tmpLength);
            this.mac = Arrays.copyOfRange(dataIn, tmpLength, dataIn.length);
        }
        // 累加附加认证数据
        calcAddBytes(additionalData);
    }

    @Override
    public void encode() {
        super.encode();

        writeInt(algoType);
        writeInt(type);
        writeInt(keyIndex);
        writeBytes(key);
        writeBytes(iv);
        // AEAD fields come after iv and before the data. For decryption the mac follows
        // additionalData. dataInput is always written last.
        if (additional){
            writeBytes(additionalData);
            if (isDec){
                writeBytes(mac);
            }
        }
        writeBytes(dataInput);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        logger.fine("=> algoType=" + Integer.toHexString(algoType));
        logger.fine("=> type=" + Integer.toHexString(type));
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> key=" + BytesUtil.bytes2hex(key));
        logger.fine("=> iv=" + BytesUtil.bytes2hex(iv));
        if (additional){
            logger.fine("=> additionalData=" + BytesUtil.bytes2hex(additionalData));
            if (isDec){
                logger.fine("=> mac=" + BytesUtil.bytes2hex(mac));
            }
        }
        logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
    }

}
