package com.quatetix.devicev4.gb.struct.key;

/**
 * DSA私钥结构体接口，由 DSArefPrivateKeyLite（模长不超过2048位）与 DSArefPrivateKeyEx（模长不超过4096位）实现
 *
 */
public interface IDSArefPrivateKey extends IKeyPair {

    /**
     * @return 密钥模长（位）
     */
    int getBits();
}
