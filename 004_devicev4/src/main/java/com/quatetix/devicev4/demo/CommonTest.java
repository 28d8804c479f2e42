/*
 * An interactive console harness for EdDSA on a crypto device. It generates a key pair, reads a
 * stored public key, and signs then verifies random data with either a device-held key or a
 * freshly generated one. The constructor opens the device into the static crypto field that every
 * test calls, so it must run first; main does this once. Each test reads numbers from standard
 * input, makes one or two calls and prints the returned structures through toString. On
 * CryptoException it prints the trace and goes back to the menu.
 */
package com.quatetix.devicev4.demo;

import com.quatetix.devicev4.SwxaDeviceFactory;
import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefSignature;
import com.quatetix.devicev4.util.PrintUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public class CommonTest {

	static ISDSCrypto crypto = null;
	Random random = new Random();

	public CommonTest() throws CryptoException {
		// Replaces the shared static handle. A CryptoException here ends main before the menu
		// appears.
		crypto = SwxaDeviceFactory.getInstance("com.quatetix.devicev4.crypto_hsm.SDSCryptoFactory", "C:\\Users\\demo\\Desktop\\swsds.ini");
	}


	private void test_SDF_generateEdDSAKeyPair() throws IOException {

		int keysize = 0;
		System.out.print("密钥长度(bit 256)：");
		String bitsStr = new BufferedReader(new InputStreamReader(System.in,"utf-8")).readLine();
		keysize = Integer.parseInt(bitsStr);

		// The curve type is fixed at 1 and only the key length is asked for. The external sign
		// test below uses the same pair of values, 256 and 1.
		int curetype = 1;
		EdDSArefKeyPair out = null;
		try {
			out = crypto.generateEdDSAKeyPair(keysize,curetype);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->curetype["+curetype+"]");
		System.out.println("PublicKey:\n"+out.getPublicKey().toString());
		System.out.println("PrivateKey:\n"+out.getPrivateKey().toString());
	}

	private void test_SDF_getEdDSAPublicKey() throws IOException {

		System.out.print("密钥索引：");
		String indexStr = new BufferedReader(new InputStreamReader(System.in,"utf-8")).readLine();
		int index = Integer.parseInt(indexStr);

		// Index and type (1 sign key, 2 encryption key, per the prompt) choose which stored key's
		// public half is returned. Both are passed through unchecked.
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr = new BufferedReader(new InputStreamReader(System.in,"utf-8")).readLine();
		int type = Integer.parseInt(typeStr);
		EdDSArefPublicKey out = null;
		try {
			out = crypto.getEdDSAPublicKey(index,type);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->type["+type+"]");
		System.out.println("PublicKey:\n"+out.toString());

	}

	/**
	 * Signs with the device-held key chosen by index and type, then verifies with that same index
	 * and type. The flag therefore shows whether the device accepts its own signature over the
	 * printed data.
	 */
	private void internalEddsaSign_Verfiy() throws IOException {

		System.out.print("密钥索引：");
		String indexStr = new BufferedReader(new InputStreamReader(System.in,"utf-8")).readLine();
		int index = Integer.parseInt(indexStr);

		System.out.print("数据长度(32)：");
		String dataLengthStr = new BufferedReader(new InputStreamReader(System.in,"utf-8")).readLine();
		// The prompt suggests 32 bytes, but any length is accepted. Zero signs an empty array, and
		// a negative value throws NegativeArraySizeException.
		int dataLength = Integer.parseInt(dataLengthStr);
		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData); 

		System.out.println("1-SignKey|2-EncKey:");
		String typeStr = new BufferedReader(new InputStreamReader(System.in,"utf-8")).readLine();
		int type = Integer.parseInt(typeStr);
		System.out.println("Input:\n"+ PrintUtil.toHexString(inputData));
		EdDSArefSignature signOut = null;
		try {
			signOut = crypto.eddsaSign(index,type,inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type["+type+"]_Key_EdDSArefSignature:\n"+signOut.toString());
		boolean flag = false;
		try {
			flag= crypto.eddsaVerify(index,type,inputData,signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type["+type+"]_Key_flag:"+flag);
	}

	/**
	 * Uses a freshly generated pair instead of a stored key: the private half signs and the public
	 * half verifies the same random bytes, so a true flag shows the two halves match.
	 */
	private void externalEddsaSign_Verfiy() throws IOException {

		int keySize = 256;
		System.out.print("数据长度(32)：");
		String dataLengthStr = new BufferedReader(new InputStreamReader(System.in,"utf-8")).readLine();
		// The length is read before the key pair is generated but used only after it. A negative
		// value therefore fails after generation, when the array is allocated.
		int dataLength = Integer.parseInt(dataLengthStr);
		EdDSArefKeyPair keyPair = null;
		try {
			keyPair = crypto.generateEdDSAKeyPair(keySize,1);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println(keyPair.toString());
		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData); 
		EdDSArefSignature signOut = null;
		try {
			signOut = crypto.eddsaSign(keyPair.getPrivateKey(),inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->EdDSArefSignature:\n"+signOut.toString());
		boolean flag = false;
		try {
			flag= crypto.eddsaVerify(keyPair.getPublicKey(),inputData,signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->flag:"+flag);
	}

	public static void main(String[] args) throws Exception {

		CommonTest commonTest = new CommonTest();
		while (true) {

			System.out.println("++++++++++++++++++++++++++++++++++Crypto功能测试++++++++++++++++++++++++++++++++");
			System.out.println("1:调用获取外部密钥对");
			System.out.println("2:导出公钥信息");
			System.out.println("3:内部EdDSA密钥签名");
			System.out.println("4:外部EdDSA密钥签名");
			System.out.println("0：退出");
			System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			System.out.print("选择测试：");
			String choiceStr = new BufferedReader(new InputStreamReader(System.in,"utf-8")).readLine();
			int choice = Integer.parseInt(choiceStr);
			switch (choice) {
			case 1:
				commonTest.test_SDF_generateEdDSAKeyPair();
				break;
			case 2:
				commonTest.test_SDF_getEdDSAPublicKey();
				break;
			case 3:
				commonTest.internalEddsaSign_Verfiy();
				break;
			case 4:
				commonTest.externalEddsaSign_Verfiy();
				break;
			// Unlike the first harness, entering 0 or any unlisted number ends the program here;
			// non-numeric input throws instead.
			default:
				return;
			}
		}
	}
}
