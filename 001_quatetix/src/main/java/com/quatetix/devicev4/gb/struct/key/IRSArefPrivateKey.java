package com.quatetix.devicev4.gb.struct.key;

/**
 * RSA私钥结构体接口，由 RSArefPrivateKeyLite（模长不超过2048位）与 RSArefPrivateKeyEx（模长不超过4096位）实现
 *
 */
public interface IRSArefPrivateKey extends IKeyPair {

    /**
     * @return 密钥模长（位）
     */
    int getBits();
}
