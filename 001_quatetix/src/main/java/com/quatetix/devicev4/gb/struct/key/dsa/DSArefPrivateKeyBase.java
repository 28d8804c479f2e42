package com.quatetix.devicev4.gb.struct.key.dsa;

import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;

/**
 * DSA私钥，DSArefPrivateKeyLite 与 DSArefPrivateKeyEx 共用<br>
 * 结构：bits(4) + p[len] + q[32] + g[len] + x[32]，数值大端、右对齐，len 由子类给出
 *
 */
public abstract class DSArefPrivateKeyBase extends DSArefKeyBase implements IDSArefPrivateKey {

    protected DSArefPrivateKeyBase(int len) {
        super(len, QLEN, "x");
    }

    /**
     * 构造函数
     *
     * @param len  素数 p 的最大长度（字节）
     * @param bits 模长（位）
     * @param p    素数 p
     * @param q    素数 q
     * @param g    生成元 g
     * @param x    私钥 x
     */
    protected DSArefPrivateKeyBase(int len, int bits, byte[] p, byte[] q, byte[] g, byte[] x) {
        super(len, QLEN, "x", bits, p, q, g, x);
    }

    public byte[] getX() {
        return getValue();
    }

    /**
     * @param len 素数 p 的最大长度（字节）
     * @return 编码后的字节长度
     */
    protected static int sizeof(int len) {
        return 4 + len * 2 + QLEN * 2;
    }

}
