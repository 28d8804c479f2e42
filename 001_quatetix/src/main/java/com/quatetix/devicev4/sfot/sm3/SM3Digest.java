package com.quatetix.devicev4.sfot.sm3;

/**
 * SM3杂凑算法，基于BouncyCastle的实现
 */
public class SM3Digest {

    private final org.bouncycastle.crypto.digests.SM3Digest digest = new org.bouncycastle.crypto.digests.SM3Digest();

    /**
     * 输入数据
     *
     * @param in    数据
     * @param inOff 起始位置
     * @param len   长度
     */
    public void update(byte[] in, int inOff, int len) {
        digest.update(in, inOff, len);
    }

    /**
     * 输出32字节摘要，并复位
     *
     * @param out    输出缓冲区
     * @param outOff 输出起始位置
     * @return 摘要长度
     */
    public int doFinal(byte[] out, int outOff) {
        return digest.doFinal(out, outOff);
    }
}
