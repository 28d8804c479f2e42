/*
 * An interactive console menu for exercising the device API's operations on keys kept under an
 * internal key-encryption key (KEK). Constructing the class opens the device into a static handle.
 * Every menu item then reads its parameters from standard input, fills test data and IVs with
 * random bytes, makes one or two device calls and prints the results as hex. The outputs chain
 * together: the private-key ciphertext from item 1 is entered by hand in item 2, and item 8 takes
 * the IV and ciphertext printed by item 7. The hex printed by item 3 can likewise be pasted into
 * item 4.
 */
package com.quatetix.devicev4.demo;

import com.quatetix.devicev4.SwxaDeviceFactory;
import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyLite;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;

/**
 * Items 1 to 5 are instance methods called through the object built in main. Items 6 to 8 are
 * static, but they use the same static device handle, so they work only after the constructor has
 * run.
 */
public class BjCATest {

	/**
	 * Holds the one device handle shared by all tests. It stays null until a BjCATest is
	 * constructed, and each new instance replaces it.
	 */
	private static ISDSCrypto crypto = null;
	/**
	 * Fills the random plaintext, signing data and IV buffers. Because they are random, each run
	 * uses new inputs, so the printed hex is the only record of them.
	 */
	static Random random = new Random();

	/**
	 * Loads the device through the factory, using the provider class name and the configuration
	 * file path. A CryptoException here reaches main and ends the program before the menu appears.
	 */
	public BjCATest() throws CryptoException {
		crypto = SwxaDeviceFactory
				.getInstance("com.quatetix.devicev4.crypto_hsm.SDSCryptoFactory",
						"D:\\bjca\\swsds.ini");

	}

	/**
	 * 生成内部加密的公私钥对
	 */
	private void test_SDF_GenerateEncKeyPairWithKEK() throws IOException {
		// These zero values are placeholders. Each one is either replaced from input or the method
		// returns early, so a zero never reaches the device call.
		int alg = 0;
		int bits = 0;
		int KekIndex = 0;
		int kekAlg = 0;

		System.out.println("密钥算法：1-SGD_RSA|2-SGD_SM2:");
		// Each prompt reads one line. Text that is not a number makes Integer.parseInt throw
		// NumberFormatException, which is unchecked, so it passes up through main and stops the
		// program instead of returning to the menu.
		String str = new BufferedReader(new InputStreamReader(System.in,
				"utf-8")).readLine();
		int idx = Integer.parseInt(str);
		// Menu choice 1 selects the RSA constant and 2 selects SM2. Any other number prints an
		// error and returns to the menu without contacting the device.
		switch (idx) {
		case 1:
			alg = 0x0001_0000;
			break;
		case 2:
			alg = 0x0002_0000;
			break;
		default:
			System.out.println("error choice");
			return;
		}

		System.out.print("密钥长度(bit 1024,2048,256)：");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		// The bit length is not checked here. Any value, including one that does not fit the
		// chosen algorithm, is sent to the device, and a rejection arrives as a CryptoException.
		bits = Integer.parseInt(str);

		System.out.print("KEK密钥索引(1-200):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		// The 1-200 range in the prompt is not enforced here. The device alone decides whether the
		// index exists.
		KekIndex = Integer.parseInt(str);

		System.out.println("KEK加密私钥算法,1-SGD_AES_ECB|2-SGD_SM4_ECB:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		int type = Integer.parseInt(str);
		switch (type) {
		case 1:
			kekAlg = 0x0000_0401;
			break;
		case 2:
			kekAlg = 0x0000_2001;
			break;
		default:
			System.out.println("error choice");
			return;
		}
		List<byte[]> out = null;

		// A device failure prints the stack trace and returns, so the menu loop continues.
		try {
			out = crypto
					.SDF_GenerateEncKeyPairWithKEK(alg, bits, KekIndex, kekAlg);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("-->Type[" + type + "]");
		// The list order is index 0 for the public key and index 1 for the KEK-encrypted private
		// key. The decryption test below relies on the same order.
		System.out.println("PublicKey:\n" + BytesUtil.bytes2hex(out.get(0)));
		System.out.println("PrivateKey:\n" + BytesUtil.bytes2hex(out.get(1)));

	}

	/**
	 * 使用私钥密文签名
	 */
	private void test_SDF_SignWithEncPrivateKey() throws IOException {
		int signAlg = 0;
		int hashAlg = 0;
		int kekAlg = 0;
		int KekIndex = 0;
		byte[] EncPrivateKey = null;
		byte[] data = null;

		System.out.println("签名算法：1-SGD_RSA_SIGN|2-SGD_SM2_SIGN:");
		String str = new BufferedReader(new InputStreamReader(System.in,
				"utf-8")).readLine();
		int idx = Integer.parseInt(str);
		switch (idx) {
		case 1:
			signAlg = 0x0001_0100;
			break;
		case 2:
			signAlg = 0x0002_0100;
			break;
		default:
			System.out.println("error choice");
			return;
		}

		// Choosing 0 passes a hash algorithm of zero, which the prompt labels as no digest, so the
		// data is sent for signing unhashed.
		System.out.println("摘要算法：1-SGD_SHA256|2-SGD_SM3|0-不做摘要:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		idx = Integer.parseInt(str);
		switch (idx) {
		case 0:
			hashAlg = 0x00;
			break;
		case 1:
			hashAlg = 0x0000_0004;
			break;
		case 2:
			hashAlg = 0x00000001;
			break;
		default:
			System.out.println("error choice");
			return;
		}

		System.out.println("对称KEK算法：1-SGD_AES_ECB|2-SGD_SM4_ECB:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		idx = Integer.parseInt(str);
		switch (idx) {
		case 1:
			kekAlg = 0x0000_0401;
			break;
		case 2:
			kekAlg = 0x0000_2001;
			break;
		default:
			System.out.println("error choice");
			return;
		}

		System.out.print("KEK密钥索引(1-200):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		KekIndex = Integer.parseInt(str);

		System.out.print("私钥密文(16进制字符串):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		// Paste here the private-key hex that item 1 printed, made under the same KEK index and
		// KEK algorithm entered above.
		EncPrivateKey = BytesUtil.hex2bytes(str);

		System.out.println("待签名数据长度:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		int type = Integer.parseInt(str);
		// The length is taken as a byte count. For example, 32 gives 32 random bytes, which are
		// printed first so the signature can be checked against them.
		data = new byte[type];
		random.nextBytes(data);

		System.out.println("明文：\n" + BytesUtil.bytes2hex(data));
		byte[] out = null;

		try {
			out = crypto.SDF_SignWithEncPrivateKey(signAlg, hashAlg, kekAlg,
					KekIndex, EncPrivateKey, data);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("签名值:\n" + BytesUtil.bytes2hex(out));

	}

	/**
	 * 生成对称密钥密文
	 */
	private void test_SDF_GeneratSymEncKey() throws IOException {
		int alg = 0;
		int bits = 0;
		int KekIndex = 0;

		System.out.println("KEK加密私钥算法,1-SGD_AES_ECB|2-SGD_SM4_ECB:");
		String str = new BufferedReader(new InputStreamReader(System.in,
				"utf-8")).readLine();
		int type = Integer.parseInt(str);
		switch (type) {
		case 1:
			alg = 0x0000_0401;
			break;
		case 2:
			alg = 0x0000_2001;
			break;
		default:
			System.out.println("error choice");
			return;
		}

		System.out.print("KEK密钥索引(1-200):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		KekIndex = Integer.parseInt(str);

		System.out.print("密钥长度(bit 128,256)：");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		bits = Integer.parseInt(str);

		byte[] out = null;
		try {
			// The arguments go in the order algorithm, KEK index, then bit length. This differs
			// from the order in which the prompts ask for them.
			out = crypto.SDF_GeneratSymEncKey(alg, KekIndex, bits);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("对称密钥密文:\n" + BytesUtil.bytes2hex(out));

	}

	/**
	 * 使用对称密钥密文加密解密
	 */
	private void test_SDF_SymEncryptWithEncKey() throws IOException {
		int alg = 0;
		byte[] encKey = null;
		int paddingType = 0;
		byte[] iv = null;
		int kekAlg = 0;
		int KekIndex = 0;
		byte[] data = null;

		System.out
				.println("对称密钥算法,1-SGD_AES_ECB|2-SGD_SM4_ECB|3-SGD_AES_CBC|4-SGD_SM4_CBC:");
		String str = new BufferedReader(new InputStreamReader(System.in,
				"utf-8")).readLine();
		int type = Integer.parseInt(str);
		switch (type) {
		case 1:
			alg = 0x0000_0401;
			break;
		case 2:
			alg = 0x0000_2001;
			break;
		case 3:
			alg = 0x0000_0402;
			break;
		case 4:
			alg = 0x0000_2002;
			break;
		default:
			System.out.println("error choice");
			return;
		}

		System.out.print("私钥密文(16进制字符串):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		// This expects the hex of a key ciphertext made under the KEK chosen below, for example
		// the output of item 3.
		encKey = BytesUtil.hex2bytes(str);

		System.out.println("补丁模式：1-PKCS5|0-不打补丁:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		// Entering 1 asks for PKCS5 padding. For example, 20 bytes of data padded to the 16-byte
		// block size of AES and SM4 becomes 32 bytes. With padding 0 the data length should
		// already be a multiple of 16.
		paddingType = Integer.parseInt(str);

		System.out.println("IV长度:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		int idx = Integer.parseInt(str);
		// The IV is random with a length you choose. In the CBC modes, AES and SM4 use a 16-byte
		// IV.
		iv = new byte[idx];
		random.nextBytes(iv);
		System.out.println("iv值:" + BytesUtil.bytes2hex(iv));

		System.out.println("对称KEK算法：1-SGD_AES_ECB|2-SGD_SM4_ECB:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		idx = Integer.parseInt(str);
		switch (idx) {
		case 1:
			kekAlg = 0x0000_0401;
			break;
		case 2:
			kekAlg = 0x0000_2001;
			break;
		default:
			System.out.println("error choice");
			return;
		}

		System.out.print("KEK密钥索引(1-200):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		KekIndex = Integer.parseInt(str);

		System.out.println("待加密数据长度:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		idx = Integer.parseInt(str);
		data = new byte[idx];
		random.nextBytes(data);
		System.out.println("待加密数据：\n" + BytesUtil.bytes2hex(data));

		byte[] out = null;
		try {
			out = crypto.SDF_SymEncryptWithEncKey(alg, encKey, paddingType, iv,
					kekAlg, KekIndex, data);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("密文:\n" + BytesUtil.bytes2hex(out));

		byte[] out2 = null;
		try {
			// Decrypts with exactly the algorithm, key, padding, IV and KEK used for encryption. A
			// working round trip prints the same hex as the data shown before encryption.
			out2 = crypto.SDF_SymDecryptWithEncKey(alg, encKey, paddingType,
					iv, kekAlg, KekIndex, out);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("明文:\n" + BytesUtil.bytes2hex(out2));

	}

	/**
	 * 内部对称密钥生成HMAC
	 */
	private void test_SDF_HMACWithKEK() throws IOException {
		int alg = 0;
		int KekIndex = 0;
		byte[] data = null;

		System.out.println("密钥算法：1-SGD_SM3|2-SGD_SHA1|3-SGD_SHA256:");
		String str = new BufferedReader(new InputStreamReader(System.in,
				"utf-8")).readLine();
		int idx = Integer.parseInt(str);
		switch (idx) {
		case 1:
			alg = 0x0000_0001;
			break;
		case 2:
			alg = 0x0000_0002;
			break;
		case 3:
			alg = 0x0000_0004;
			break;
		default:
			System.out.println("error choice");
			return;
		}

		System.out.print("KEK密钥索引(1-200):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		KekIndex = Integer.parseInt(str);

		System.out.println("待运算数据长度:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		int type = Integer.parseInt(str);
		data = new byte[type];
		random.nextBytes(data);
		System.out.println("明文：\n" + BytesUtil.bytes2hex(data));

		byte[] out = null;
		try {
			// The HMAC key is the internal key at KekIndex, so no key material passes through this
			// program.
			out = crypto.SDF_HMACWithKEK(alg, KekIndex, data);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("HMAC结果:\n" + BytesUtil.bytes2hex(out));

	}

	/**
	 * 功能描述: 解密私钥密文 明文数据
	 */
	public static void SDF_DecryptWithEncPrivateKeyTset() throws IOException,
			CryptoException {
		// 设置分组加密算法
		int kekAlg = 0;
		// 设置内部密钥索引
		int KekIndex = 0;
		// 设置加密私钥
		byte[] EncPrivateKey = null;
		// 设置待解密数据
		byte[] data = null;
		// 设置明文私钥解密data的算法
		int decDataAlg = 0;
		// The key length is only passed to the key-pair generation below and is never used to size
		// the test data.
		int bits = 0;

		System.out.println("对称算法，用于解密私钥密文：1-SGD_AES_ECB|2-SGD_SM4_ECB:");
		String str = new BufferedReader(new InputStreamReader(System.in,
				"utf-8")).readLine();
		int idx = Integer.parseInt(str);
		switch (idx) {
		case 1:
			kekAlg = 0x0000_0401; // SGD_AES_ECB
			break;
		case 2:
			kekAlg = 0x0000_2001; // SGD_SM4_ECB
			break;
		default:
			System.out.println("error choice");
			return;
		}

		System.out.print("KEK密钥索引(1-200):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		KekIndex = Integer.parseInt(str);

		// 明文私钥解密data的算法
		System.out.println("明文私钥解密data的算法：1-SGD_RSA|2-SGD_SM2:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		idx = Integer.parseInt(str);
		switch (idx) {
		case 1:
			decDataAlg = 0x0001_0000; // SGD_RSA
			break;
		case 2:
			decDataAlg = 0x0002_0000; // SGD_SM2
			break;
		default:
			System.out.println("error choice");
			return;
		}

		System.out.print("私钥密钥长度(bit 1024,2048,256)：");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		bits = Integer.parseInt(str);

		// A fresh key pair is generated for each run instead of being entered. This call is
		// outside the try block, so its CryptoException leaves the method and ends the program
		// through main.
		List<byte[]> keyPair = crypto.SDF_GenerateEncKeyPairWithKEK(decDataAlg,
				bits, KekIndex, kekAlg);
		System.out
				.println("已加密的私钥密文:" + BytesUtil.bytes2hex(keyPair.get(1)));
		EncPrivateKey = keyPair.get(1);

		System.out.println("待加密数据长度:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		idx = Integer.parseInt(str);
		data = new byte[idx];
		random.nextBytes(data);
		// The first byte is set to zero. Read as a big-endian number, the data then stays below
		// any RSA modulus of the same byte length, which a raw public-key operation needs. For
		// example, with a 2048-bit key you would enter 256.
		data[0] = 0;
		if (decDataAlg == 0x0001_0000) {
			RSArefPublicKeyLite rsArefPublicKeyLite = new RSArefPublicKeyLite();
			// Parses the public half, index 0 of the list, into the structure the matching
			// encryption call expects.
			rsArefPublicKeyLite.decode(keyPair.get(0));
			// Rsa算法进行加密
			data = crypto.rsaPublicKeyOperation(rsArefPublicKeyLite, data);
		} else if (decDataAlg == 0x0002_0000) {
			SM2refPublicKey sm2refPublicKey = new SM2refPublicKey();
			sm2refPublicKey.decode(keyPair.get(0));
			// Sm2算法进行公钥加密
			SM2refCipher sm2refCipher = crypto
					.sm2Encrypt(sm2refPublicKey, data);
			// The SM2 cipher structure is converted back to bytes because the decryption call
			// accepts plain byte arrays.
			data = sm2refCipher.encode();
		}

		System.out.println("待解密数据:" + BytesUtil.bytes2hex(data));

		try {
			// Decrypts with the KEK-wrapped private key. The device first unwraps the key using
			// kekAlg and KekIndex, then decrypts with decDataAlg. Any error here only prints a
			// stack trace.
			byte[] bytes = crypto.SDF_DecryptWithEncPrivateKey(kekAlg,
					KekIndex, EncPrivateKey, data, decDataAlg);
			System.out.println("解密原文:" + BytesUtil.bytes2hex(bytes));
		} catch (CryptoException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 功能描述: 内部KEK对称加密
	 */
	public static void SDF_SymEncryptWithKekTest() throws IOException {
		// 1.设置密钥算法
		int kekAlg = 0;
		// 1.1 设置内部密钥索引
		int KekIndex = 0;
		// 1.2设置补丁方式 1-PKCS5|0-不打补丁
		int paddingType = 1;
		// 2.cbc模式下设置矢量
		byte[] iv = null;

		// 对称算法
		System.out
				.println("密钥算法：1-SGD_AES_ECB|2-SGD_AES_CBC|3-SGD_SM4_ECB|4-SGD_SM4_CBC:");
		String str = new BufferedReader(new InputStreamReader(System.in,
				"utf-8")).readLine();
		int idx = Integer.parseInt(str);
		switch (idx) {
		case 1:
			kekAlg = 0x0000_0401; // SGD_AES_ECB
			break;
		case 2:
			kekAlg = 0x0000_0402; // SGD_AES_CBC
			break;
		case 3:
			kekAlg = 0x0000_2001; // SGD_SM4_ECB
			break;
		case 4:
			kekAlg = 0x0000_2002; // SGD_SM4_CBC
			break;
		default:
			System.out.println("error choice");
			return;
		}

		//补丁
		System.out.println("补丁模式：1-PKCS5|0-不打补丁:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		// The input replaces the default of 1 set above.
		paddingType = Integer.parseInt(str);

		System.out.println("IV长度:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		idx = Integer.parseInt(str);
		iv = new byte[idx];
		random.nextBytes(iv);
		System.out.println("iv数据：\n" + BytesUtil.bytes2hex(iv));

		System.out.print("KEK密钥索引(1-200):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		KekIndex = Integer.parseInt(str);

		System.out.println("待加密数据(即原文)长度:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		idx = Integer.parseInt(str);
		byte[] data = new byte[idx];
		random.nextBytes(data);
		System.out.println("明文：\n" + BytesUtil.bytes2hex(data));

		try {
			// Encrypts and then decrypts with identical parameters. The second result should match
			// the plaintext printed above, and the printed ciphertext and IV can be fed to item 8.
			byte[] bytes = crypto.SDF_SymEncryptWithKek(kekAlg, KekIndex, data,
					paddingType, iv);
			System.out.println("加密数据:" + BytesUtil.bytes2hex(bytes));

			byte[] bytess = crypto.SDF_SymDecryptWithKek(kekAlg, KekIndex,
					bytes, paddingType, iv);
			System.out.println("明文数据:" + BytesUtil.bytes2hex(bytess));
		} catch (CryptoException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 功能描述: 内部KEK对称解密
	 */
	public static void SDF_SymDecryptWithKekTest() throws IOException {
		// 1.设置密钥算法
		int kekAlg = 0;
		// 1.1 设置内部密钥索引
		int KekIndex = 0;

		byte[] data = null;
		// 1.2设置补丁方式 1-PKCS5|0-不打补丁
		int paddingType = 1;
		// 2.cbc模式下设置矢量
		byte[] iv = null;

		System.out
				.println("密钥算法：1-SGD_AES_ECB|2-SGD_AES_CBC|3-SGD_SM4_ECB|4-SGD_SM4_CBC:");
		String str = new BufferedReader(new InputStreamReader(System.in,
				"utf-8")).readLine();
		int idx = Integer.parseInt(str);
		switch (idx) {
		case 1:
			kekAlg = 0x0000_0401; // SGD_AES_ECB
			break;
		case 2:
			kekAlg = 0x0000_0402; // SGD_AES_CBC
			break;
		case 3:
			kekAlg = 0x0000_2001; // SGD_SM4_ECB
			break;
		case 4:
			kekAlg = 0x0000_2002; // SGD_SM4_CBC
			break;
		default:
			System.out.println("error choice");
			return;
		}

		System.out.print("KEK密钥索引(1-200):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		KekIndex = Integer.parseInt(str);

		//补丁
		System.out.println("补丁模式：1-PKCS5|0-不打补丁:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		paddingType = Integer.parseInt(str);

		System.out.println("IV数据:");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		// Enter the IV printed by item 7, together with the same algorithm, index and padding, to
		// recover its plaintext.
		iv = BytesUtil.hex2bytes(str);

		System.out.println("待解密数据(即密文):");
		str = new BufferedReader(new InputStreamReader(System.in, "utf-8"))
				.readLine();
		data = BytesUtil.hex2bytes(str);
		try {
			byte[] bytes = crypto.SDF_SymDecryptWithKek(kekAlg, KekIndex, data,
					paddingType, iv);
			System.out.println("明文数据" + BytesUtil.bytes2hex(bytes));
		} catch (CryptoException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) throws Exception {
		System.out.println(BytesUtil.bytes2hex(null));

		// Constructing the object opens the device before any menu item runs, which the static
		// items 6 to 8 depend on.
		BjCATest test = new BjCATest();

		// Repeats until 0 is entered or an input ends the program.
		while (true) {
			System.out
					.println("++++++++++++++++++++++++++++++++++Crypto功能测试++++++++++++++++++++++++++++++++");
			System.out.println("1:生成内部加密的公私钥对,SDF_GenerateEncKeyPairWithKEK");
			System.out.println("2:私钥密文签名,SDF_SignWithEncPrivateKey");
			System.out.println("3:生成对称密钥密文,SDF_GeneratSymEncKey");
			System.out.println("4:使用对称密钥密文加密解密,SDF_SymEncryptWithEncKey,SDF_SymDecryptWithEncKey");
			System.out.println("5:内部对称密钥生成HMAC,SDF_HMACWithKEK");
			System.out.println("6:使用私钥密文解密数据");
			System.out.println("7:使用内部KEK加密数据");
			System.out.println("8:使用内部KEK解密数据");
			System.out.println("");
			System.out.println("0：退出");
			System.out
					.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			System.out.print("选择测试：");
			String str = new BufferedReader(new InputStreamReader(System.in,
					"utf-8")).readLine();
			int idx = Integer.parseInt(str);
			switch (idx) {
			case 1:
				test.test_SDF_GenerateEncKeyPairWithKEK();
				break;
			case 2:
				test.test_SDF_SignWithEncPrivateKey();
				break;
			case 3:
				test.test_SDF_GeneratSymEncKey();
				break;
			case 4:
				test.test_SDF_SymEncryptWithEncKey();
				break;
			case 5:
				test.test_SDF_HMACWithKEK();
				break;
			case 6:
				SDF_DecryptWithEncPrivateKeyTset();
				break;
			case 7:
				SDF_SymEncryptWithKekTest();
				break;
			case 8:
				SDF_SymDecryptWithKekTest();
				break;
			case 0:
				return;
			// An unknown choice leaves main, so it ends the program just as 0 does.
			default:
				System.out.println("error choice");
				return;
			}
		}

	}
}
