package com.quatetix.devicev4.gb.struct.key.rsa;

/**
 * RSA私钥（模长不超过2048位）<br>
 * 结构：bits(4) + m[256] + e[256] + d[256] + prime[2][128] + pexp[2][128] + coef[128]，数值大端、右对齐
 *
 */
public class RSArefPrivateKeyLite extends RSArefPrivateKeyBase {

    /**
     * 模数的最大长度（字节）
     */
    private static final int LEN = 256;

    public RSArefPrivateKeyLite() {
        super(LEN);
    }

    /**
     * 构造函数
     *
     * @param bits  模长（位）
     * @param m     模数
     * @param e     公钥指数
     * @param d     私钥指数
     * @param prime 素数 p、q
     * @param pexp  d mod (p-1)、d mod (q-1)
     * @param coef  q^-1 mod p
     */
    public RSArefPrivateKeyLite(int bits, byte[] m, byte[] e, byte[] d, byte[][] prime, byte[][] pexp, byte[] coef) {
        super(LEN, bits, m, e, d, prime, pexp, coef);
    }

    /**
     * @return 编码后的字节长度
     */
    public static int sizeof() {
        return sizeof(LEN);
    }

}
