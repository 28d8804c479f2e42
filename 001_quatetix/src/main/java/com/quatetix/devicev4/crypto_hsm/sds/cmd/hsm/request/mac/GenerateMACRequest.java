/*
 * Builds a request to compute a MAC over data under the command code the caller passes in. The
 * constructor stores the algorithm, key index, encrypted key and data, and derives the key type.
 * It also makes one calcAdd call per field, and encode writes the same fields in the same order
 * and kind, so the two lists must change together.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.mac;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

public class GenerateMACRequest extends Request {

    // 算法类型
    private int algType;
    // 密钥类型
    private int keyType;
    // 密钥索引
    private int keyIndex;
    // 密钥密文
    private byte[] key;
    // 数据
    private byte[] data;

    /**
     * 申请计算MAC 输入：
     * 
     * 无限制
     * 
     * @param nCommand 命令
     * @param algType  算法类型
     * @param keyIndex 密钥索引
     * @param key      密钥密文
     * @param data     数据
     */
    public GenerateMACRequest(int nCommand, int algType, int keyIndex, byte[] key, byte[] data) {
        super(nCommand);
        this.algType = algType;
        this.keyIndex = keyIndex;
        this.key = key;
        this.data = data;

        // A non-null encrypted key gives key type 0 and a null key gives key type 1. For example,
        // passing key null with keyIndex 5 sends key type 1 and index 5.
        if (key != null) {
            keyType = 0;
        } else {
            keyType = 1;
        }

        // 累加算法类型
        calcAddInt();
        // 累加密钥类型
        calcAddInt();
        // 累加密钥索引
        calcAddInt();
        // 累加密钥密文
        calcAddBytes(key);
        // 累加数据
        calcAddBytes(data);
    }

    /**
     * The base class writes its part first, then the five fields follow in the order the
     * constructor counted them.
     */
    @Override
    public void encode() {
        super.encode();

        writeInt(algType);
        writeInt(keyType);
        writeInt(keyIndex);
        writeBytes(key);
        writeBytes(data);
    }

    /**
     * The algorithm and key type are logged as hex without a prefix, the key index in decimal, and
     * both byte arrays through BytesUtil.bytes2hex.
     */
    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        logger.fine("=> algType=" + Integer.toHexString(algType));
        logger.fine("=> keyType=" + Integer.toHexString(keyType));
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> key=" + BytesUtil.bytes2hex(key));
        logger.fine("=> data=" + BytesUtil.bytes2hex(data));
    }

}
