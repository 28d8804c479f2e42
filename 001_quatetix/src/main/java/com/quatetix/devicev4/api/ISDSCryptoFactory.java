/*
 * Declares the ways to obtain an ISDSCrypto device instance: from a configuration file found in a
 * default location or given by path, from an INI input stream, or directly from one or several
 * HSMInfo entries with a pool size, in some forms also supplying login, key store and trust store
 * passwords.
 */
package com.quatetix.devicev4.api;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;

import java.io.InputStream;
import java.util.List;

/**
 * 设备工厂接口：按配置文件、配置流或密码机信息创建设备实例。
 */
public interface ISDSCryptoFactory {

	/**
	 * 在默认路径查找配置文件并创建实例
	 */
	ISDSCrypto getInstance() throws CryptoException;

	ISDSCrypto getInstance(String loginPass, String keyStorePass, String trustStorePass) throws CryptoException;

	/**
	 * @param userConfigFile 配置文件路径
	 */
	ISDSCrypto getInstance(String userConfigFile) throws CryptoException;

	ISDSCrypto getInstance(InputStream iniInputStream) throws CryptoException;

	ISDSCrypto getInstance(String userConfigFile, String loginPass, String keyStorePass, String trustStorePass)
			throws CryptoException;

	ISDSCrypto getInstance(HSMInfo hsmInfo, int poolsize) throws CryptoException;

	ISDSCrypto getInstance(List<HSMInfo> hsmInfoList, int poolsize) throws CryptoException;
}
