package com.quatetix.devicev4.gb.struct.key.dsa;

import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;

/**
 * DSA公钥，DSArefPublicKeyLite 与 DSArefPublicKeyEx 共用<br>
 * 结构：bits(4) + p[len] + q[32] + g[len] + y[len]，数值大端、右对齐，len 由子类给出
 *
 */
public abstract class DSArefPublicKeyBase extends DSArefKeyBase implements IDSArefPublicKey {

    protected DSArefPublicKeyBase(int len) {
        super(len, len, "y");
    }

    /**
     * 构造函数
     *
     * @param len  素数 p 的最大长度（字节）
     * @param bits 模长（位）
     * @param p    素数 p
     * @param q    素数 q
     * @param g    生成元 g
     * @param y    公钥 y
     */
    protected DSArefPublicKeyBase(int len, int bits, byte[] p, byte[] q, byte[] g, byte[] y) {
        super(len, len, "y", bits, p, q, g, y);
    }

    public byte[] getY() {
        return getValue();
    }

    /**
     * @param len 素数 p 的最大长度（字节）
     * @return 编码后的字节长度
     */
    protected static int sizeof(int len) {
        return 4 + len * 3 + QLEN;
    }

}
