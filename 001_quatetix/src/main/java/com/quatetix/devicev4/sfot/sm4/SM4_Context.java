/*
 * Carries the direction, padding flag and key that SM4 reads; a new context encrypts with padding
 * until changed.
 */
package com.quatetix.devicev4.sfot.sm4;

/**
 * SM4运算上下文
 */
public class SM4_Context {

    /**
     * 模式：1 - 加密，0 - 解密
     */
    public int mode;

    /**
     * 是否填充（PKCS#7）
     */
    public boolean isPadding;

    /**
     * 密钥，由SM4设置
     */
    byte[] key;

    public SM4_Context() {
        this.mode = 1;
        this.isPadding = true;
    }
}
