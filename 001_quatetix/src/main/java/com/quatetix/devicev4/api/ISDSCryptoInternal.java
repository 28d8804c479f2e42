/*
 * Lifecycle contract for device instances, with initCrypto taking a Config and destroyCrypto
 * releasing the instance.
 */
package com.quatetix.devicev4.api;

import com.quatetix.devicev4.crypto_hsm.config.Config;

/**
 * 设备实例的内部接口：工厂按配置创建实例后初始化，释放时销毁。
 */
public interface ISDSCryptoInternal extends ISDSCrypto {

	void initCrypto(Config config) throws CryptoException;

	void destroyCrypto() throws CryptoException;
}
