package com.quatetix.devicev4.gb.struct.key;

/**
 * DSA公钥结构体接口，由 DSArefPublicKeyLite（模长不超过2048位）与 DSArefPublicKeyEx（模长不超过4096位）实现
 *
 */
public interface IDSArefPublicKey extends IKeyPair {

    /**
     * @return 密钥模长（位）
     */
    int getBits();
}
