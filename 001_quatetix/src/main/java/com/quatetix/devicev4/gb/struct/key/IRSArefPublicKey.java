package com.quatetix.devicev4.gb.struct.key;

/**
 * RSA公钥结构体接口，由 RSArefPublicKeyLite（模长不超过2048位）与 RSArefPublicKeyEx（模长不超过4096位）实现
 *
 */
public interface IRSArefPublicKey extends IKeyPair {

    /**
     * @return 密钥模长（位）
     */
    int getBits();
}
