package com.quatetix.devicev4.gb.struct.key.dsa;

/**
 * DSA公钥（模长不超过4096位）<br>
 * 结构：bits(4) + p[512] + q[32] + g[512] + y[512]，数值大端、右对齐
 *
 */
public class DSArefPublicKeyEx extends DSArefPublicKeyBase {

    /**
     * 素数 p 的最大长度（字节）
     */
    private static final int LEN = 512;

    public DSArefPublicKeyEx() {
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
    public DSArefPublicKeyEx(int bits, byte[] p, byte[] q, byte[] g, byte[] y) {
        super(LEN, bits, p, q, g, y);
    }

    /**
     * @return 编码后的字节长度
     */
    public static int sizeof() {
        return sizeof(LEN);
    }

}
