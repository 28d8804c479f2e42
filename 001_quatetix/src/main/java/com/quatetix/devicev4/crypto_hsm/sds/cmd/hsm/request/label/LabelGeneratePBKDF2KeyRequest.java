/*
 * Builds a PBKDF2 key-derivation request for a key addressed by label and index, carrying the hash
 * algorithm, salt, password, iteration count and output length. The constructor registers the
 * seven fields with the base Request in the same order that encode() writes them. recordLog()
 * prints everything except the password, of which only the length appears. The field order differs
 * from the symmetric GeneratePBKDF2KeyRequest, which sends hashAlg, iterationCount, keyLength,
 * pwd, salt and no label.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * 按标签基于口令的密钥导出（PBKDF2）请求包
 */
public class LabelGeneratePBKDF2KeyRequest extends Request {

    //密钥标签
    private byte[] keyLabel;
    //密钥索引，按标签使用密钥时为0
    private int keyIndex;
    //哈希算法
    private int hashAlg;
    //盐值
    private byte[] salt;
    //口令
    private byte[] pwd;
    //迭代次数
    private int iterateCount;
    //导出的数据长度
    private int outLength;

    /**
     * 按标签基于口令的密钥导出（PBKDF2）
     *
     * @param keyLabel      密钥标签（UTF-8字节）
     * @param keyIndex      密钥索引，按标签使用密钥时为0
     * @param hashAlg       哈希算法
     * @param salt          盐值
     * @param pwd           口令
     * @param iterateCount  迭代次数
     * @param outLength     导出的数据长度
     */
    public LabelGeneratePBKDF2KeyRequest(byte[] keyLabel, int keyIndex, int hashAlg, byte[] salt, byte[] pwd,
            int iterateCount, int outLength) {
        super(GBCMDConst_SWC.SWC_SYNC_KEY_PBKDF2);
        this.keyLabel = keyLabel;
        this.keyIndex = keyIndex;
        this.hashAlg = hashAlg;
        this.salt = salt;
        this.pwd = pwd;
        this.iterateCount = iterateCount;
        this.outLength = outLength;
        // The registration order is bytes, int, int, bytes, bytes, int, int. It matches keyLabel,
        // keyIndex, hashAlg, salt, pwd, iterateCount and outLength in encode(), so moving one
        // field means moving it in both places.
        calcAddBytes(keyLabel);
        calcAddInt();
        calcAddInt();
        calcAddBytes(salt);
        calcAddBytes(pwd);
        calcAddInt();
        calcAddInt();
    }

    @Override
    public void encode() {
        super.encode();
        writeBytes(keyLabel);
        writeInt(keyIndex);
        writeInt(hashAlg);
        writeBytes(salt);
        writeBytes(pwd);
        writeInt(iterateCount);
        writeInt(outLength);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        // A null label prints as the word null; non-null bytes are decoded as UTF-8.
        logger.fine("=> keyLabel=" + (keyLabel == null ? null : new String(keyLabel, StandardCharsets.UTF_8)));
        logger.fine("=> keyIndex=" + keyIndex);
        logger.fine("=> hashAlg=" + Integer.toHexString(hashAlg));
        logger.fine("=> salt=" + BytesUtil.bytes2hex(salt));
        // 口令不写入日志，只记录长度
        logger.fine("=> pwd length=" + (pwd == null ? 0 : pwd.length));
        logger.fine("=> iterateCount=" + iterateCount);
        logger.fine("=> outLength=" + outLength);
    }
}
