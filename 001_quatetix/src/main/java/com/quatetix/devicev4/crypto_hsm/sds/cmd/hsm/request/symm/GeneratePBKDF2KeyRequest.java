package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 口令派生密钥（PBKDF2）请求包
 */
public class GeneratePBKDF2KeyRequest extends Request {

    /**
     * 派生算法（杂凑算法）
     */
    private int hashAlg;
    /**
     * 迭代次数
     */
    private int iterationCount;
    /**
     * 要产生的密钥长度
     */
    private int keyLength;
    /**
     * 口令
     */
    private byte[] pwd;
    /**
     * 盐值
     */
    private byte[] salt;

    /**
     * 口令派生密钥
     *
     * @param hashAlg        派生算法
     * @param iterationCount 迭代次数
     * @param keyLength      要产生的密钥长度
     * @param pwd            口令
     * @param salt           盐值
     */
    public GeneratePBKDF2KeyRequest(int hashAlg, int iterationCount, int keyLength, byte[] pwd, byte[] salt) {
        // The public constructor fixes SWC_PBKDF2. The protected one lets the Ex subclass send
        // SWC_PBKDF2_EXT with the same leading fields.
        this(GBCMDConst_SWC.SWC_PBKDF2, hashAlg, iterationCount, keyLength, pwd, salt);
    }

    /**
     * 口令派生密钥
     *
     * @param nCommand       命令
     * @param hashAlg        派生算法
     * @param iterationCount 迭代次数
     * @param keyLength      要产生的密钥长度
     * @param pwd            口令
     * @param salt           盐值
     */
    protected GeneratePBKDF2KeyRequest(int nCommand, int hashAlg, int iterationCount, int keyLength, byte[] pwd,
            byte[] salt) {
        super(nCommand);
        this.hashAlg = hashAlg;
        this.iterationCount = iterationCount;
        this.keyLength = keyLength;
        this.pwd = pwd;
        this.salt = salt;

        // 累加派生算法
        calcAddInt();
        // 累加迭代次数
        calcAddInt();
        // 累加密钥长度
        calcAddInt();
        // 累加口令
        calcAddBytes(pwd);
        // 累加盐值
        calcAddBytes(salt);
    }

    @Override
    public void encode() {
        super.encode();

        // The order is hashAlg, iterationCount, keyLength, pwd, salt. pwd comes before salt here,
        // the opposite of LabelGeneratePBKDF2KeyRequest.
        writeInt(hashAlg);
        writeInt(iterationCount);
        writeInt(keyLength);
        writeBytes(pwd);
        writeBytes(salt);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);

        logger.fine("=> hashAlg=" + Integer.toHexString(hashAlg));
        logger.fine("=> iterationCount=" + iterationCount);
        logger.fine("=> keyLength=" + keyLength);
        // The password is never logged, only its length. A null password counts as 0.
        logger.fine("=> pwd length=" + (pwd == null ? 0 : pwd.length));
        logger.fine("=> salt=" + BytesUtil.bytes2hex(salt));
    }

}
