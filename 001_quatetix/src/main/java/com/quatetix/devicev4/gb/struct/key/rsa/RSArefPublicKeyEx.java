package com.quatetix.devicev4.gb.struct.key.rsa;

/**
 * RSA公钥（模长不超过4096位）<br>
 * 结构：bits(4) + m[512] + e[512]，数值大端、右对齐
 *
 */
public class RSArefPublicKeyEx extends RSArefPublicKeyBase {

    /**
     * 模数的最大长度（字节）
     */
    private static final int LEN = 512;

    public RSArefPublicKeyEx() {
        super(LEN);
    }

    /**
     * 构造函数
     *
     * @param bits 模长（位）
     * @param m    模数
     * @param e    公钥指数
     */
    public RSArefPublicKeyEx(int bits, byte[] m, byte[] e) {
        super(LEN, bits, m, e);
    }

    /**
     * @return 编码后的字节长度
     */
    public static int sizeof() {
        return sizeof(LEN);
    }

}
