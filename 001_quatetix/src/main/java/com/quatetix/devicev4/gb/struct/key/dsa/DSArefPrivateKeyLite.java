package com.quatetix.devicev4.gb.struct.key.dsa;

/**
 * DSA私钥（模长不超过2048位）<br>
 * 结构：bits(4) + p[256] + q[32] + g[256] + x[32]，数值大端、右对齐
 *
 */
public class DSArefPrivateKeyLite extends DSArefPrivateKeyBase {

    /**
     * 素数 p 的最大长度（字节）
     */
    private static final int LEN = 256;

    public DSArefPrivateKeyLite() {
        super(LEN);
    }

    /**
     * 构造函数
     *
     * @param bits 模长（位）
     * @param p    素数 p
     * @param q    素数 q
     * @param g    生成元 g
     * @param x    私钥 x
     */
    public DSArefPrivateKeyLite(int bits, byte[] p, byte[] q, byte[] g, byte[] x) {
        super(LEN, bits, p, q, g, x);
    }

    /**
     * @return 编码后的字节长度
     */
    public static int sizeof() {
        return sizeof(LEN);
    }

}
