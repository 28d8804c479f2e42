package com.quatetix.devicev4.gb.struct.key.dsa;

/**
 * DSA公钥（模长不超过2048位）<br>
 * 结构：bits(4) + p[256] + q[32] + g[256] + y[256]，数值大端、右对齐
 *
 */
public class DSArefPublicKeyLite extends DSArefPublicKeyBase {

    /**
     * 素数 p 的最大长度（字节）
     */
    private static final int LEN = 256;

    public DSArefPublicKeyLite() {
        super(LEN);
    }

    /**
     * 构造函数
     *
     * @param bits 模长（位）
     * @param p    素数 p
     * @param q    素数 q
     * @param g    生成元 g
     * @param y    公钥 y
     */
    public DSArefPublicKeyLite(int bits, byte[] p, byte[] q, byte[] g, byte[] y) {
        super(LEN, bits, p, q, g, y);
    }

    /**
     * @return 编码后的字节长度
     */
    public static int sizeof() {
        return sizeof(LEN);
    }

}
