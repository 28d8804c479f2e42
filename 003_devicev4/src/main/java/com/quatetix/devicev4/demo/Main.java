/*
 * Interactive console harness that exercises a cryptographic device interface through a numbered
 * menu, with one private routine per menu entry. main either prints usage text or, given the
 * keyword argument, builds a Main whose constructor obtains the device object from the factory,
 * then hands that instance to doTest. doTest loops, reading a choice and dispatching to a routine;
 * each routine reads its parameters from standard input, builds pseudo-random input, calls one or
 * two device operations and prints the results in hex. Paired routines run an operation and then
 * its inverse (encrypt then decrypt, private then public, sign then verify), so the printed output
 * can be checked against the input. A CryptoException in any step prints a stack trace and ends
 * only that routine, and control returns to the menu.
 */
package com.quatetix.devicev4.demo;

import com.quatetix.devicev4.SwxaDeviceFactory;
import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.gb.struct.DeviceInfo;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.util.BytesUtil;
import com.quatetix.devicev4.util.PrintUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * 测试类
 *
 */
public class Main {

	/**
	 * 模块设备能力接口
	 */
	private ISDSCrypto crypto = null;
	/**
	 * Shared pseudo-random source used only for test payloads and IVs. Key bytes in the external
	 * symmetric and HMAC routines come from the device's generateRandom instead.
	 */
	Random random = new Random();


	/**
	 * 构造函数。
	 * 使用的Crypto对象为 SwxaDeviceFactory.getInstance()
	 *
	 * @throws CryptoException 获取Crypto对象异常
	 */
	public Main() throws CryptoException {
		// A CryptoException from the factory propagates, so no Main exists without a device
		// object, and every routine below can dereference crypto without a null check.
		crypto = SwxaDeviceFactory.getInstance();
	}

	/**
	 * 构造函数。
	 * 使用的Crypto对象为 SwxaDeviceFactory.getInstance(deviceFactoryName)
	 *
	 * @param deviceFactoryName    实现厂商设备类工厂的完整名字
	 * @throws CryptoException 获取Crypto对象异常
	 */
	public Main(final String deviceFactoryName) throws CryptoException {
		// main passes null here for the "default" argument. The usage text main prints says a null
		// or empty factory name selects the default factory class; resolving it is left to the
		// factory.
		crypto = SwxaDeviceFactory.getInstance(deviceFactoryName);
	}

	/**
	 * 构造函数。
	 * 使用的Crypto对象为 SwxaDeviceFactory.getInstance(deviceFactoryName,configFile)
	 *
	 * @param deviceFactoryName    实现厂商设备类工厂的完整名字
	 * @param configFile 设备初始化配置文件
	 * @throws CryptoException 获取Crypto对象异常
	 */
	public Main(final String deviceFactoryName, final String configFile) throws CryptoException {
		// Called from main with either an explicit factory class name or null, plus the
		// configuration file path taken from the third command-line argument.
		crypto = SwxaDeviceFactory.getInstance(deviceFactoryName,configFile);
	}
	
	/**
	 * 获取设备信息
	 */
	private void getDeviceInfo_Test() {
		// 获取设备信息接口
		DeviceInfo pstDeviceInfo = null;
		try {
			// On failure the trace is printed and the method returns before the print below, which
			// would otherwise dereference a null DeviceInfo.
			pstDeviceInfo = crypto.getDeviceInfo();
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println(pstDeviceInfo.toString());
	}

	/**
	 * 产生随机数测试例
	 * @throws IOException \
	 */
	private void createRandom_Test() throws IOException {
		// 随机数接口
		System.out.print("随机数长度[字节]：");
		// Every prompt in this class follows this pattern: it wraps System.in in a new UTF-8
		// reader and reads exactly one line of input.
		String str = (new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		// Non-numeric text, or null at end of input, makes parseInt throw NumberFormatException.
		// Nothing in this class catches it, so it ends the program through doTest and main.
		int len = Integer.parseInt(str);
		byte[] myrandom = new byte[len];
		try {
			// len goes to the device exactly as typed, so the device implementation decides what
			// happens for zero or negative lengths. The array returned here replaces the one
			// allocated above.
			myrandom = crypto.generateRandom(len);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		// Every byte result in this class is printed in this way, through PrintUtil.toHexString.
		System.out.println("-->Random:\n" + PrintUtil.toHexString(myrandom));
	}

	/**
	 * 获取内部RSA公钥
	 * @throws IOException \
	 */
	private void getInternalRSAPubKey() throws IOException {
		// 获取内部RSA公钥
		System.out.print("密钥索引：");
		String str = (new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		// index names a key slot that the device holds. The routine does no range check of its
		// own, so an invalid slot surfaces as a CryptoException from the call below.
		int index = Integer.parseInt(str);
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr = (new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		// The type follows the menu printed just above: 1 selects the signing key of the slot and
		// 2 selects the encryption key. Other numbers are passed through unchanged.
		int type = Integer.parseInt(typeStr);

		IRSArefPublicKey publicKey = null;
		try {
			// Reads only the public key stored at that index for the chosen type. The private half
			// is never requested by this routine.
			publicKey = crypto.getRSAPublicKey(index, type);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("-->Type[" + type + "]PublicKey:\n" + publicKey.toString());
	}

	/**
	 * 外部产生RSA
	 * @throws IOException \
	 */
	private void creatExternalRSAKeyPair() throws IOException {
		// 外部产生RSA密钥对
		System.out.print("密钥长度(bit)：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		// The bit size goes to the device exactly as typed. Any size that the device cannot
		// generate fails as a CryptoException and is reported rather than rejected here.
		int keySize = Integer.parseInt(str);

		RSArefKeyPair keyPair = null;
		try {
			// Both halves come back to Java code inside an RSArefKeyPair. The index-based
			// routines, by contrast, refer to their keys only by slot number and type.
			keyPair = crypto.generateRSAKeyPair(keySize);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->RSAKeyPair:\n" + keyPair.toString());
	}

	/**
	 * 内部RSA加密解密
	 * @throws IOException \
	 */
	private void internalRSAEnc_Dec() throws IOException {
		// 内部RSA加密解密
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		// The prompt asks for the modulus length in bytes (the key size in bits divided by 8), so
		// a 2048-bit key needs 256 here, giving a block exactly as long as the modulus.
		System.out.print("数据长度=bit/8：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);
		byte[] inputData = new byte[dataLength];
		// The payload is pseudo-random and differs on every run, so a successful round trip shows
		// up as the final output matching this printed Input.
		random.nextBytes(inputData);
		// Zeroing the leading byte keeps the block, read as a big-endian number, below any modulus
		// of the same byte length, which a raw RSA operation needs. For 256 bytes the value stays
		// under 2^2040, while a 2048-bit modulus is at least 2^2047.
		inputData[0] = 0;
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int type = Integer.parseInt(typeStr);

		System.out.println("Input:\n" + PrintUtil.toHexString(inputData));

		byte[] signOut =new byte[0];
		try {
			// The public-key operation runs first and the private-key operation runs on its
			// output. When both steps use the same index and type, the private result should print
			// equal to Input.
			signOut = crypto.rsaPublicKeyOperation(index,type, inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type[" + type + "]_public_Out:\n" + PrintUtil.toHexString(signOut));

		byte[] verfyOut = null;
		try {
			// This step takes the public result signOut, not inputData. If the first step fails,
			// the method has already returned, so this step never sees the empty placeholder
			// array.
			verfyOut = crypto.rsaPrivateKeyOperation(index,type, signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type[" + type + "]_private_Out:\n" + PrintUtil.toHexString(verfyOut));
	}

	/**
	 * 内部RSA签名验签
	 * @throws IOException \
	 */
	private void internalRSASign_Verfiy() throws IOException {
		// 内部RSA签名验签
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		System.out.print("数据长度=bit/8：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int type = Integer.parseInt(typeStr);

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		// This is the same leading-zero rule as in internalRSAEnc_Dec, so the block is usable as
		// raw input for the private-key operation below.
		inputData[0] = 0;

		System.out.println("Input:\n" + PrintUtil.toHexString(inputData));

		byte[] signOut = null;
		try {
			// The order is reversed relative to internalRSAEnc_Dec. The private operation acts as
			// the signature here, and the public operation on its output should give back Input.
			signOut = crypto.rsaPrivateKeyOperation(index,type, inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type[" + type + "]_private_Out:\n" + PrintUtil.toHexString(signOut));

		byte[] signVOut = null;
		try {
			// The public operation on the private result completes the check. Input and this
			// output should match byte for byte when the slot holds a consistent key pair.
			signVOut = crypto.rsaPublicKeyOperation(index,type, signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type[" + type + "]_public_Out:\n" + PrintUtil.toHexString(signVOut));
	}

	/**
	 * 外部RSA加密解密
	 * @throws IOException \
	 */
	private void externalRSAEnc_Dec() throws IOException {
		// 外部RSA加密解密
		System.out.print("密钥长度(bit)：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int keySize = Integer.parseInt(str);
		System.out.print("数据长度=bit/8：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);

		RSArefKeyPair keyPair = null;
		try {
			// A fresh key pair is generated on each run, so nothing carries over between menu
			// choices. The pair's toString is printed so the key material can be inspected
			// alongside the results.
			keyPair = crypto.generateRSAKeyPair(keySize);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println(keyPair.toString());

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		// The same leading-zero rule applies as for internal keys: it keeps the block below the
		// freshly generated modulus when dataLength is keySize/8.
		inputData[0] = 0;

		System.out.println("Input:\n" + PrintUtil.toHexString(inputData));

		byte[] encOut = null;
		try {
			// This is the same public-then-private round trip as internalRSAEnc_Dec, except that
			// the key objects from the pair are passed in place of a slot index and type.
			encOut = crypto.rsaPublicKeyOperation(keyPair.getPublicKey(), inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->public_Out:\n" + PrintUtil.toHexString(encOut));

		byte[] decOut = null;
		try {
			decOut = crypto.rsaPrivateKeyOperation(keyPair.getPrivateKey(), encOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->private_Out:\n" + PrintUtil.toHexString(decOut));
	}

	/**
	 * 外部RSA签名验签
	 * @throws IOException \
	 */
	private void externalRSASign_Verfiy() throws IOException {
		// 外部RSA签名验签
		System.out.print("密钥长度(bit)：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int keySize = Integer.parseInt(str);
		System.out.print("数据长度=bit/8：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);

		RSArefKeyPair keyPair = null;
		try {
			keyPair = crypto.generateRSAKeyPair(keySize);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println(keyPair.toString());

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		inputData[0] = 0;

		System.out.println("Input:\n" + PrintUtil.toHexString(inputData));

		byte[] signOut =new byte[0];
		try {
			// This mirrors internalRSASign_Verfiy with the generated pair: the private key
			// transforms the input, and the public key should then restore it.
			signOut = crypto.rsaPrivateKeyOperation(keyPair.getPrivateKey(), inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->private_Out:\n" + PrintUtil.toHexString(signOut));

		byte[] verfiyOut = new byte[0];
		try {
			verfiyOut = crypto.rsaPublicKeyOperation(keyPair.getPublicKey(), signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->public_Out:\n" + PrintUtil.toHexString(verfiyOut));
	}
	
	/**
	 * 获取内部SM2公钥
	 * @throws IOException \
	 */
	private void getInternalSM2PubKey() throws IOException {
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int type = Integer.parseInt(typeStr);

		SM2refPublicKey signPublicKey = null;
		try {
			// The result is typed as SM2refPublicKey, so its toString decides the printed layout.
			// The type selects between the signing and encryption keys of the slot.
			signPublicKey = crypto.getSM2PublicKey(index, type);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("-->Type[" + type + "]_SM2refPublicKey:\n" + signPublicKey.toString());
	}

	/**
	 * 外部产生SM2密钥
	 * @throws IOException \
	 */
	private void creatExternalSM2KeyPair() throws IOException {
		System.out.print("密钥长度(bit)：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int keySize = Integer.parseInt(str);

		SM2refKeyPair keyPair = null;
		try {
			// Unlike the two external SM2 routines that follow, which fix the size at 256, this
			// routine passes the typed bit size straight to the device.
			keyPair = crypto.generateSM2KeyPair(keySize);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->SM2refKeyPair:\n" + keyPair.toString());
	}

	/**
	 * 内部SM2加密解密
	 * @throws IOException \
	 */
	private void internalSM2Enc_Dec() throws IOException {
		// 内部SM2加密解密
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		// Unlike the RSA routines, this routine does not clear the first byte, because SM2
		// encryption needs no numeric bound on the plaintext. The length limit comes only from the
		// prompt text and is not enforced here.
		System.out.print("数据长度<137：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int type = Integer.parseInt(typeStr);

		System.out.println("Input:\n" + PrintUtil.toHexString(inputData));

		SM2refCipher signencOut =null;
		try {
			// The result is an SM2refCipher object rather than plain bytes. It is printed and then
			// handed unchanged to sm2Decrypt with the same index and type.
			signencOut = crypto.sm2Encrypt(index,type, inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type[" + type + "]_Key_SM2refCipher:\n" + signencOut.toString());

		byte[] signdecOut = new byte[0];
		try {
			// Decryption must use the same slot and key type as the encryption step. The printed
			// output should then equal the printed Input.
			signdecOut = crypto.sm2Decrypt(index,type,signencOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
 		System.out.println("-->Type[" + type + "]_Key_out:\n" + PrintUtil.toHexString(signdecOut));
	}

	/**
	 * 外部SM2加密解密
	 * @throws IOException \
	 */
	private void externalSM2Enc_Dec() throws IOException {
		// The key size is fixed at 256 bits here rather than prompted, so only the data length is
		// read from the user.
		int keySize = 256;
		System.out.print("数据长度<137：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);

		SM2refKeyPair keyPair = null;
		try {
			keyPair = crypto.generateSM2KeyPair(keySize);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println(keyPair.toString());

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);

		System.out.println("Input:\n" + PrintUtil.toHexString(inputData));

		SM2refCipher encOut =null;
		try {
			// Encrypts with the public half of the freshly generated pair. The cipher object feeds
			// straight into the decryption step below.
			encOut = crypto.sm2Encrypt(keyPair.getPublicKey(), inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->SM2refCipher:\n" + encOut.toString());

		byte[] decOut =new byte[0];
		try {
			// Decrypts with the private half of the same pair. The printed decOut should equal the
			// printed Input.
			decOut = crypto.sm2Decrypt(keyPair.getPrivateKey(),encOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->decOut:\n" + PrintUtil.toHexString(decOut));
	}

	/**
	 * 内部SM2签名验签
	 * @throws IOException \
	 */
	private void internalSM2Sign_Verfiy() throws IOException {
		// 内部SM2签名验签
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		// The prompt suggests 32 bytes, but whatever length is typed is used as entered to size
		// the data array.
		System.out.print("数据长度(32)：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int type = Integer.parseInt(typeStr);

		System.out.println("Input:\n" + PrintUtil.toHexString(inputData));

		SM2refSignature signOut =null;
		try {
			// Signs with the key at the chosen slot and type. The signature object is kept so it
			// can be checked in the step below.
			signOut = crypto.sm2Sign(index,type, inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type[" + type + "]_Key_SM2refSignature:\n" + signOut.toString());

		boolean flag = false;
		try {
			// Verification receives the same inputData and the signature just produced. flag
			// prints true when the device accepts the signature; a device error prints a trace
			// instead of false.
			flag = crypto.sm2Verify(index,type,inputData,signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
  		System.out.println("-->Type[" + type + "]_Key_flag:" + flag);
	}

	/**
	 * 外部SM2签名验签
	 * @throws IOException \
	 */
	private void externalSM2Sign_Verfiy() throws IOException {

		// This uses the same fixed 256-bit size as externalSM2Enc_Dec. No Input line is printed
		// here, only the pair, the signature and the flag.
		int keySize = 256;
		System.out.print("数据长度(32)：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);

		SM2refKeyPair keyPair = null;
		try {
			keyPair = crypto.generateSM2KeyPair(keySize);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println(keyPair.toString());

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);

		SM2refSignature signOut =null;
		try {
			// Signs with the generated private key. The public half is then used to verify the
			// same bytes.
			signOut = crypto.sm2Sign(keyPair.getPrivateKey(), inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->SM2refSignature:\n" + signOut.toString());

		boolean flag = false;
		try {
			// The verification result is only printed. A false flag does not stop the menu loop;
			// it just shows in the output.
			flag = crypto.sm2Verify(keyPair.getPublicKey(), inputData, signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->flag:" + flag);
	}
	
	/**
	 * 内部对称密钥加密解密
	 * @throws IOException \
	 */
	private void internalSysEnc_Dec() throws IOException {

		// The table lists algorithm codes by cipher (rows) and mode (columns). Each code adds a
		// cipher part (0x100, 0x200, 0x400, 0x800, 0x2000, 0x4000) to a mode part (0x01 for ECB
		// through 0x40 for GCM); for example, AES CBC is 0x400 + 0x02 = 0x402.
		System.out.println("        ECB     CBC     CFB     OFB     MAC     CTR     GCM");
		System.out.println("SM1:    101     102     104     108     110     120        ");
		System.out.println("SSF33:  201     202     204     208     210     220        ");
		System.out.println("AES:    401     402     404     408     410     420     440");
		System.out.println("3DES:   801     802     804     808     810     820        ");
		System.out.println("SM4:    2001    2002                            2020       ");
		System.out.println("DES:    4001    4002    4004    4008    4010    4020       ");

		System.out.print("算法：");
		String algstr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		// The code is parsed as hexadecimal so it matches the table as printed. Typing 402 gives
		// 0x402, which is 1026 in decimal; typing 1026 would instead give 0x1026.
		int alg = Integer.parseInt(algstr,16);
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		System.out.print("数据长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);
		System.out.print("IV长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		// The IV length is entered separately, so it must suit the chosen mode and block size; AES
		// CBC, for example, expects 16 bytes. Zero gives an empty IV array.
		int ivLength = Integer.parseInt(str);
 		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		System.out.println("inputData:\n" + PrintUtil.toHexString(inputData));

		byte[] iv = new byte[ivLength];
		random.nextBytes(iv);
		System.out.println("ivData:\n" + PrintUtil.toHexString(iv));

		byte[] encOut =null;
		try {
			// Encrypts with the symmetric key stored at index. The same iv array is reused for
			// decryption, which the round trip needs in order to return inputData.
			encOut = crypto.encrypt(alg,index,iv,inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->encOut:\n" + PrintUtil.toHexString(encOut));

		byte[] decOut =null;
		try {
			// Decrypts encOut with an identical code, index and IV. The printed decOut should
			// equal inputData unless the mode is MAC, which produces a tag rather than reversible
			// ciphertext.
			decOut = crypto.decrypt(alg,index,iv,encOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->decOut:\n" + PrintUtil.toHexString(decOut));
	}
	
	/**
	 * 外部对称密钥加密解密
	 * @throws IOException \
	 */
	private void externalSysEnc_Dec() throws IOException {
		
		System.out.println("        ECB     CBC     CFB     OFB     MAC     CTR     GCM");
		System.out.println("SM1:    101     102     104     108     110     120        ");
		System.out.println("SSF33:  201     202     204     208     210     220        ");
		System.out.println("AES:    401     402     404     408     410     420     440");
		System.out.println("3DES:   801     802     804     808     810     820        ");
		System.out.println("SM4:    2001    2002                            2020       ");
		System.out.println("DES:    4001    4002    4004    4008    4010    4020       ");

		System.out.print("算法：");
		String algstr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		// The code is parsed as hex for the same reason as in internalSysEnc_Dec, so 4002 means
		// 0x4002.
		int alg = Integer.parseInt(algstr,16);
		System.out.print("密钥长度[字节]：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		// The key length in bytes must fit the chosen cipher, for example 16 for AES-128. A
		// mismatch fails inside the device call and is reported as a CryptoException.
		int keyLength = Integer.parseInt(str);
		System.out.print("数据长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);
		System.out.print("IV长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int ivLength = Integer.parseInt(str);
		byte[] randomDate =null;
		try {
			// The key bytes come from the device's random generator rather than from the shared
			// Random. They are printed in hex before use.
			randomDate = crypto.generateRandom(keyLength);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Key:\n" + PrintUtil.toHexString(randomDate));


		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		System.out.println("inputData:\n" + PrintUtil.toHexString(inputData));

		byte[] iv = new byte[ivLength];
		random.nextBytes(iv);
		System.out.println("ivData:\n" + PrintUtil.toHexString(iv));

		byte[] encOut =null;
		try {
			// The raw key array goes in place of an index. Decryption below reuses the same key,
			// iv and code so that decOut should match inputData.
			encOut = crypto.encrypt(alg,randomDate,iv,inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->encOut:\n" + PrintUtil.toHexString(encOut));

		byte[] decOut =null;
		try {
			decOut = crypto.decrypt(alg,randomDate,iv,encOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->decOut:\n" + PrintUtil.toHexString(decOut));
	}
	
	/**
	 * 内部对称密钥校验
	 * @throws IOException \
	 */
	private void internalSysCheck() throws IOException {
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		System.out.print("数据长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);
		System.out.print("IV长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int ivLength = Integer.parseInt(str);

		// 全零数据和全零IV
		byte[] inputData = new byte[dataLength];
		System.out.println("inputData:\n" + PrintUtil.toHexString(inputData));
		byte[] encOut =new byte[0];
		try {
			// Always uses code 0x801, the 3DES ECB entry in the table, with an IV of the typed
			// length. The encrypted block is printed as the key's check output, and no decryption
			// follows.
			encOut = crypto.encrypt(0x801,index,new byte[ivLength],inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->encOut:\n" + PrintUtil.toHexString(encOut));
	}
	
	/**
	 * 获取内部DSA公钥
	 * @throws IOException \
	 */
	private void getInternalDSAPubKey() throws IOException {
		// 获取内部DSA公钥
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int type = Integer.parseInt(typeStr);

		IDSArefPublicKey publicKey = null;
		try {
			// The result is typed through the IDSArefPublicKey interface, so the concrete toString
			// of the returned object determines what gets printed.
			publicKey = crypto.getDSAPublicKey(index, type);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("-->Type[" + type + "]PublicKey:\n" + publicKey.toString());
	}

	/**
	 * 外部产生DSA密钥对
	 * @throws IOException \
	 */
	private void creatExternalDSAKeyPair() throws IOException {

		System.out.print("密钥长度(bit)：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int keySize = Integer.parseInt(str);

		DSArefKeyPair keyPair = null;
		try {
			// The typed bit size is passed through unchanged. Both halves of the pair return to
			// Java code and are printed.
			keyPair = crypto.generateDSAKeyPair(keySize);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->DSAKeyPair:\n" + keyPair.toString());
	}

	/**
	 * 内部DSA签名验签
	 * @throws IOException \
	 */
	private void internalDSASign_Verfiy() throws IOException {
		// 内部DSA签名验签
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		System.out.print("数据长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int type = Integer.parseInt(typeStr);

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		System.out.println("Input:\n" + PrintUtil.toHexString(inputData));

		DSArefSignature signOut =null;
		try {
			// Signs the payload with the key at the chosen slot and type. The signature object is
			// kept for the verification step below.
			signOut = crypto.dsaSign(index,type, inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type[" + type + "]_Key_DSArefSignature:\n" + signOut.toString());

		boolean flag = false;
		try {
			// Verifies the same payload and signature with the same index and type. flag prints
			// the device's verdict.
			flag = crypto.dsaVerify(index,type,inputData,signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type[" + type + "]_Key_flag:" + flag);
	}

	/**
	 * 外部DSA签名验签
	 * @throws IOException \
	 */
	private void externalDSASign_Verfiy() throws IOException {
		// 外部DSA签名验签
		System.out.print("密钥长度(bit)：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int keySize = Integer.parseInt(str);
		System.out.print("数据长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);

		DSArefKeyPair keyPair = null;
		try {
			// A new pair is generated for each run. Both prompts are answered before generation,
			// so a failure here still returns to the menu cleanly.
			keyPair = crypto.generateDSAKeyPair(keySize);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println(keyPair.toString());

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);

		DSArefSignature signOut =null;
		try {
			// Signs with the private half. verification then uses the public half of the same pair
			// on the same bytes.
			signOut = crypto.dsaSign(keyPair.getPrivateKey(), inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->DSArefSignature:\n" + signOut.toString());

		boolean flag = false;
		try {
			flag = crypto.dsaVerify(keyPair.getPublicKey(), inputData, signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->flag:" + flag);
	}
	
	/**
	 * 获取内部ECDSA公钥
	 * @throws IOException \
	 */
	private void getInternalECDSAPubKey() throws IOException {
		// 获取内部ECDSA公钥
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int type = Integer.parseInt(typeStr);

		ECDSArefPublicKey publicKey = null;
		try {
			// Reads the public key for the chosen slot and type, in the same way as the RSA and
			// DSA variants.
			publicKey = crypto.getECDSAPublicKey(index, type);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("-->Type[" + type + "]PublicKey:\n" + publicKey.toString());
	}

	/**
	 * 外部产生ECDSA密钥对
	 * @throws IOException \
	 */
	private void creatExternalECDSAKeyPair() throws IOException {

		System.out.println("1: P-192 P-224 P-256 P-384 P-521");
		System.out.println("2: K-163 K-233 K-283 K-409 K-571");
		System.out.println("3: B-233 B-283 B-409 B-571 B-163");
		System.out.println("4: BrainPool-160r1 BrainPool-192r1 BrainPool-224r1 BrainPool-256r1 BrainPool-320r1 BrainPool-384r1 BrainPool-512r1");
		System.out.println("5: BrainPool-160t1 BrainPool-192t1 BrainPool-224t1 BrainPool-256t1 BrainPool-320t1 BrainPool-384t1 BrainPool-512t1");
		System.out.print("曲线(1|2|3|4|5)：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int curetype = Integer.parseInt(str);
		int cType = 0 ;
		// Maps menu choices 1 to 5 to the curve-family codes 0x00080001 through 0x00080005. Any
		// other number prints an error and returns before a key size is requested.
		switch (curetype){
		case 1: cType = 0x00080001;break;
		case 2: cType = 0x00080002;break;
		case 3: cType = 0x00080003;break;
		case 4: cType = 0x00080004;break;
		case 5: cType = 0x00080005;break;
		default: System.out.println("error choice");return;
		}

		System.out.print("密钥长度(bit)：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int keySize = Integer.parseInt(str);

		ECDSArefKeyPair keyPair = null;
		try {
			// The curve-family code and the typed bit size go to the device together. Which
			// pairings are valid is left to the device, and an invalid one surfaces as a
			// CryptoException.
			keyPair = crypto.generateECDSAKeyPair(keySize,cType);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->ECDSAKeyPair:\n" + keyPair.toString());
	}

	/**
	 * 内部ECDSA签名验签
	 * @throws IOException \
	 */
	private void internalECDSASign_Verfiy() throws IOException {
		// 内部ECDSA签名验签
		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		System.out.print("数据长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);
		System.out.println("1-SignKey|2-EncKey:");
		String typeStr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int type = Integer.parseInt(typeStr);

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		System.out.println("Input:\n" + PrintUtil.toHexString(inputData));

		ECDSArefSignature signOut =null;
		try {
			// Signs the payload with the key at the chosen slot and type.
			signOut = crypto.ecdsaSign(index,type, inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type[" + type + "]_Key_ECDSArefSignature:\n" + signOut.toString());

		boolean flag = false;
		try {
			// Verifies with the same index, type and data. The printed flag is the device's
			// verdict on the signature just made.
			flag = crypto.ecdsaVerify(index,type,inputData,signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->Type[" + type + "]_Key_flag:" + flag);
	}

	/**
	 * 外部ECDSA签名验签
	 * @throws IOException \
	 */
	private void externalECDSASign_Verfiy() throws IOException {

		System.out.println("1: P-192 P-224 P-256 P-384 P-521");
		System.out.println("2: K-163 K-233 K-283 K-409 K-571");
		System.out.println("3: B-233 B-283 B-409 B-571 B-163");
		System.out.println("4: BrainPool-160r1 BrainPool-192r1 BrainPool-224r1 BrainPool-256r1 BrainPool-320r1 BrainPool-384r1 BrainPool-512r1");
		System.out.println("5: BrainPool-160t1 BrainPool-192t1 BrainPool-224t1 BrainPool-256t1 BrainPool-320t1 BrainPool-384t1 BrainPool-512t1");
		System.out.print("曲线(1|2|3|4|5)：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int curetype = Integer.parseInt(str);
		int cType = 0 ;
		// This is the same family-code mapping as in creatExternalECDSAKeyPair. An unlisted choice
		// returns before any device call.
		switch (curetype){
			case 1: cType = 0x00080001;break;
			case 2: cType = 0x00080002;break;
			case 3: cType = 0x00080003;break;
			case 4: cType = 0x00080004;break;
			case 5: cType = 0x00080005;break;
			default: System.out.println("error choice");return;
		}

		System.out.print("密钥长度(bit)：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int keySize = Integer.parseInt(str);

		ECDSArefKeyPair keyPair = null;
		try {
			keyPair = crypto.generateECDSAKeyPair(keySize,cType);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}

		// The data length is asked only after key generation succeeds, unlike the other external
		// routines, which ask first. A generation failure therefore returns before this prompt.
		System.out.print("数据长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);

		ECDSArefSignature signOut =null;
		try {
			// Signs with the generated private key. The result is checked below with the matching
			// public key.
			signOut = crypto.ecdsaSign(keyPair.getPrivateKey(), inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->ECDSArefSignature:\n" + signOut.toString());

		boolean flag = false;
		try {
			// Verifies with the public half of the same pair. The flag is printed, and no Input
			// dump appears in this routine.
			flag = crypto.ecdsaVerify(keyPair.getPublicKey(), inputData, signOut);
		} catch (CryptoException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("-->flag:" + flag);
	}


	/**
	 * Prompts for a hash choice and maps the menu numbers 1 to 6 to single-bit codes 0x01 through
	 * 0x20 for the HMAC and PBKDF2 calls. For example, 3 (SHA256) gives 0x04 and 6 (SHA224) gives
	 * 0x20. An unlisted number prints an error and leaves the result 0.
	 */
	private int getHmcAlg() throws IOException {
		int algT = 0;
		System.out.print("1:SM3 2:SHA1 3:SHA256 4:SHA512 5:SHA384 6:SHA224");
		System.out.print("算法：");
		String algstr =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int alg = Integer.parseInt(algstr);
		switch (alg){
		case 1: algT = 0x01;break;
		case 2: algT = 0x02;break;
		case 3: algT = 0x04;break;
		case 4: algT = 0x08;break;
		case 5: algT = 0x10;break;
		case 6: algT = 0x20;break;
		default: System.out.println("error choice");break;
		}
		
		return algT;
	}
	/**
	 * 内部HMAC计算
	 * @throws IOException \
	 */
	private void internalHMAC() throws IOException {
		// The hash code is chosen before the index and data length. internalHMAC, externalHMAC and
		// genPBKDF2Key all share getHmcAlg's menu and codes.
		int algT = getHmcAlg();

		System.out.print("密钥索引：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int index = Integer.parseInt(str);
		System.out.print("数据长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		
		System.out.println("inputData:\n" + PrintUtil.toHexString(inputData));

		byte[] hmacOut = null;
		try {
			// Computes the HMAC under the key stored at index. The output length follows from the
			// selected hash.
			hmacOut= crypto.generateHMAC(algT, index, inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return ;
		}

		System.out.println("-->hmacOut:\n" + PrintUtil.toHexString(hmacOut));
	}
	/**
	 * 外部HMAC计算
	 * @throws IOException \
	 */
	private void externalHMAC() throws IOException {
		int algT = getHmcAlg();
		
		System.out.print("密钥长度[字节]：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int keyLength = Integer.parseInt(str);
		System.out.print("数据长度：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int dataLength = Integer.parseInt(str);

		byte[] inputData = new byte[dataLength];
		random.nextBytes(inputData);
		System.out.println("inputData:\n" + PrintUtil.toHexString(inputData));

		byte[] key =null;
		try {
			// The HMAC key is random bytes of the typed length, drawn from the device. Unlike the
			// symmetric test, the key is not printed.
			key = crypto.generateRandom(keyLength);
		} catch (CryptoException e) {
			e.printStackTrace();
			return ;
		}

		byte[] hmacOut = null;
		try {
			// This is the overload that takes a raw key array in place of a slot index. The hash
			// code comes from getHmcAlg.
			hmacOut= crypto.generateHMAC(algT, key, inputData);
		} catch (CryptoException e) {
			e.printStackTrace();
			return ;
		}

		System.out.println("-->hmacOut:\n" + PrintUtil.toHexString(hmacOut));
	}

	/**
	 * 标准测试向量
	 * @throws IOException \
	 */
	private void externalStandardHMAC() throws IOException {
		// 测试数据
		byte[] sha1Key ={(byte)0x11,(byte)0x06,(byte)0xdd,(byte)0xAD,(byte)0xEF,(byte)0xD7,(byte)0xda,(byte)0xe4,(byte)0x96,(byte)0x0F,(byte)0xcd,(byte)0xbc,(byte)0x06,(byte)0x10,(byte)0xB0,(byte)0xC5};
		// Each hash has a fixed key, message and expected MAC. Each expected MAC array has its
		// digest's length: 20 bytes for SHA-1, 28 for SHA-224, 32 for SHA-256, 48 for SHA-384 and
		// 64 for SHA-512.
		byte[] sha224Key ={(byte)0xfa,(byte)0xd8,(byte)0xCB,(byte)0xfc,(byte)0x27,(byte)0x99,(byte)0x62,(byte)0xe1,(byte)0x6f,(byte)0x9e,(byte)0x0b,(byte)0x60,(byte)0x46,(byte)0xC1,(byte)0x5C,(byte)0x3F,(byte)0xf7,(byte)0xb9,(byte)0x04,(byte)0xcc,(byte)0x52,(byte)0x86,(byte)0x66,(byte)0x81};
		byte[] sha256Key ={(byte)0x18,(byte)0x86,(byte)0xD1,(byte)0x9d,(byte)0x03,(byte)0x8b,(byte)0xc5,(byte)0xed,(byte)0x4E,(byte)0xae,(byte)0x5A,(byte)0xa0,(byte)0x30,(byte)0x92,(byte)0x89,(byte)0x97,(byte)0x1F,(byte)0xE4,(byte)0x3B,(byte)0x5B,(byte)0xE9,(byte)0x1F,(byte)0x0E,(byte)0xfb};
		byte[] sha384Key ={(byte)0x41,(byte)0x39,(byte)0x6C,(byte)0x76,(byte)0xf8,(byte)0xcb,(byte)0x79,(byte)0x1A,(byte)0xe1,(byte)0x7F,(byte)0x5D,(byte)0x15,(byte)0xaf,(byte)0x74,(byte)0xA1,(byte)0xba};
		byte[] sha512Key ={(byte)0x7F,(byte)0x0F,(byte)0xAA,(byte)0xad,(byte)0xa3,(byte)0x18,(byte)0x15,(byte)0x21,(byte)0x25,(byte)0xea,(byte)0x27,(byte)0x74,(byte)0x6B,(byte)0x48,(byte)0x68,(byte)0x69,(byte)0xe1,(byte)0x12,(byte)0x23,(byte)0x5A,(byte)0xde,(byte)0x5B,(byte)0x29,(byte)0x48};
		
		
		byte[] sha1Input ={(byte)0xdd,(byte)0xac,(byte)0xb1,(byte)0xbb,(byte)0x02,(byte)0xec,(byte)0x1c,(byte)0x31,(byte)0xba,(byte)0xb5,(byte)0x2d,(byte)0xfd,(byte)0x93,(byte)0xaf,(byte)0xf8,(byte)0xb7,(byte)0x5a,(byte)0xbc,(byte)0xe3,(byte)0xf6,(byte)0xd6,(byte)0xde,(byte)0x00,(byte)0x5b,(byte)0xb6,(byte)0x55,(byte)0x9a,(byte)0xd1,(byte)0xc7,(byte)0x07,(byte)0x0e,(byte)0x12,(byte)0x6a,(byte)0x25,(byte)0xdc,(byte)0x6e,(byte)0x46,(byte)0x0c,(byte)0xfe,(byte)0xc8,(byte)0x3a,(byte)0x69,(byte)0x79,(byte)0xe1,(byte)0x95,(byte)0xa1,(byte)0x31,(byte)0xd9,(byte)0x8a,(byte)0x70,(byte)0x01,(byte)0xf2,(byte)0xde,(byte)0xd0,(byte)0x0b,(byte)0x98,(byte)0xe4,(byte)0x1c,(byte)0x4d,(byte)0x9e,(byte)0xab,(byte)0x75,(byte)0x76,(byte)0xcb,(byte)0x76,(byte)0x65,(byte)0xf7,(byte)0x95,(byte)0x6c,(byte)0xc2,(byte)0x5c,(byte)0x2c,(byte)0x91,(byte)0xd5,(byte)0xdd,(byte)0xba,(byte)0xf5,(byte)0xbc,(byte)0x30,(byte)0xe9,(byte)0x2c,(byte)0x0d,(byte)0xa2,(byte)0xa7,(byte)0xfd,(byte)0xbc,(byte)0x66,(byte)0x26,(byte)0x5e,(byte)0x3f,(byte)0x2d,(byte)0x26,(byte)0xa1,(byte)0xef,(byte)0xf7,(byte)0x76,(byte)0xe8,(byte)0xb2,(byte)0x28,(byte)0xb8,(byte)0xde,(byte)0xd7,(byte)0xde,(byte)0x66,(byte)0xa9,(byte)0x41,(byte)0x82,(byte)0x12,(byte)0x1a,(byte)0xc8,(byte)0x9d,(byte)0xf2,(byte)0x27,(byte)0xdc,(byte)0xed,(byte)0x9b,(byte)0x9c,(byte)0x6b,(byte)0xb9,(byte)0x0d,(byte)0x0d,(byte)0x05,(byte)0x61,(byte)0xf0,(byte)0x0f,(byte)0x3f,(byte)0x39,(byte)0x1d};
		byte[] sha224Input ={(byte)0x20,(byte)0xa8,(byte)0xb4,(byte)0xd2,(byte)0x26,(byte)0xd0,(byte)0xcc,(byte)0x1e,(byte)0xc6,(byte)0xa1,(byte)0x8a,(byte)0x95,(byte)0x8f,(byte)0xfb,(byte)0x9d,(byte)0x3a,(byte)0x49,(byte)0x19,(byte)0xa5,(byte)0x3b,(byte)0x35,(byte)0xc3,(byte)0x98,(byte)0xc9,(byte)0x96,(byte)0xc5,(byte)0x65,(byte)0x26,(byte)0x6f,(byte)0xa1,(byte)0xd8,(byte)0x00,(byte)0x8f,(byte)0x81,(byte)0xbe,(byte)0xfd,(byte)0xcb,(byte)0x6f,(byte)0x49,(byte)0x97,(byte)0x8b,(byte)0xc8,(byte)0xb6,(byte)0x2a,(byte)0x88,(byte)0xee,(byte)0x2c,(byte)0x4b,(byte)0xd3,(byte)0x3e,(byte)0xe8,(byte)0x5c,(byte)0x1a,(byte)0x42,(byte)0x97,(byte)0x5d,(byte)0x27,(byte)0x27,(byte)0x03,(byte)0x05,(byte)0xa9,(byte)0x71,(byte)0xf2,(byte)0x12,(byte)0x37,(byte)0xed,(byte)0x4b,(byte)0xdd,(byte)0x92,(byte)0xe7,(byte)0x7b,(byte)0x31,(byte)0x2a,(byte)0x9e,(byte)0x17,(byte)0x5d,(byte)0xe4,(byte)0xf5,(byte)0xc3,(byte)0x88,(byte)0x1b,(byte)0x6b,(byte)0x52,(byte)0x45,(byte)0xe5,(byte)0x4d,(byte)0x2f,(byte)0x68,(byte)0x97,(byte)0x2b,(byte)0xfb,(byte)0x17,(byte)0x8b,(byte)0x88,(byte)0x77,(byte)0x24,(byte)0x20,(byte)0xd5,(byte)0xa5,(byte)0x9a,(byte)0x03,(byte)0xa1,(byte)0x2a,(byte)0x95,(byte)0xad,(byte)0x0a,(byte)0xf7,(byte)0x57,(byte)0x2d,(byte)0x77,(byte)0x28,(byte)0x99,(byte)0x28,(byte)0x89,(byte)0x2c,(byte)0x1f,(byte)0x1e,(byte)0x4e,(byte)0x27,(byte)0x8f,(byte)0xee,(byte)0xb8,(byte)0x94,(byte)0x83,(byte)0x9d,(byte)0x4e,(byte)0x2f,(byte)0xdd};
		byte[] sha256Input ={(byte)0xb9,(byte)0x52,(byte)0x9a,(byte)0xbb,(byte)0xd9,(byte)0xae,(byte)0x91,(byte)0xf4,(byte)0x18,(byte)0x72,(byte)0x02,(byte)0xaa,(byte)0x19,(byte)0x47,(byte)0x41,(byte)0xf4,(byte)0x68,(byte)0x15,(byte)0xe6,(byte)0x18,(byte)0x02,(byte)0x76,(byte)0x74,(byte)0xa0,(byte)0x18,(byte)0x6a,(byte)0x38,(byte)0xb0,(byte)0x10,(byte)0x4c,(byte)0x74,(byte)0x96,(byte)0xcd,(byte)0x04,(byte)0xbd,(byte)0xa3,(byte)0x30,(byte)0x7f,(byte)0xa2,(byte)0x39,(byte)0xde,(byte)0x5c,(byte)0x8e,(byte)0x26,(byte)0x44,(byte)0xe8,(byte)0xf0,(byte)0x30,(byte)0xd9,(byte)0x4d,(byte)0x98,(byte)0xf1,(byte)0xa3,(byte)0x06,(byte)0x64,(byte)0xe6,(byte)0xfd,(byte)0x96,(byte)0x1d,(byte)0xc2,(byte)0x97,(byte)0x7a,(byte)0x9c,(byte)0x08,(byte)0xbe,(byte)0x5c,(byte)0x31,(byte)0xd8,(byte)0xde,(byte)0x89,(byte)0x45,(byte)0x09,(byte)0x45,(byte)0xa5,(byte)0x3d,(byte)0x79,(byte)0x29,(byte)0x9e,(byte)0xa2,(byte)0xa1,(byte)0xed,(byte)0xde,(byte)0x7f,(byte)0x6d,(byte)0xa0,(byte)0xc5,(byte)0x0b,(byte)0x4a,(byte)0xc7,(byte)0x56,(byte)0x88,(byte)0x80,(byte)0x5c,(byte)0x30,(byte)0x6b,(byte)0xc2,(byte)0x16,(byte)0xc0,(byte)0xbd,(byte)0x03,(byte)0xeb,(byte)0xb6,(byte)0xc1,(byte)0x8c,(byte)0xd4,(byte)0xb5,(byte)0xd7,(byte)0x4c,(byte)0xd0,(byte)0x4f,(byte)0xa0,(byte)0x6f,(byte)0x2b,(byte)0x30,(byte)0x63,(byte)0x32,(byte)0x00,(byte)0x99,(byte)0xb0,(byte)0xf5,(byte)0xfd,(byte)0x11,(byte)0x43,(byte)0x91,(byte)0x66,(byte)0x57,(byte)0x2a,(byte)0xed};
		byte[] sha384Input ={(byte)0x74,(byte)0x44,(byte)0x6e,(byte)0x10,(byte)0xfa,(byte)0x3b,(byte)0x2b,(byte)0x2b,(byte)0xed,(byte)0xd2,(byte)0x50,(byte)0x42,(byte)0x5b,(byte)0xb4,(byte)0x68,(byte)0x01,(byte)0x4b,(byte)0x9a,(byte)0xdb,(byte)0x7c,(byte)0x95,(byte)0xc8,(byte)0x68,(byte)0xcf,(byte)0xf7,(byte)0xda,(byte)0xcf,(byte)0x01,(byte)0x64,(byte)0xc0,(byte)0xce,(byte)0x2f,(byte)0x9f,(byte)0x08,(byte)0x4f,(byte)0xe6,(byte)0x09,(byte)0x5b,(byte)0xe0,(byte)0xd0,(byte)0xb8,(byte)0x4b,(byte)0x63,(byte)0x93,(byte)0xc8,(byte)0x4c,(byte)0x07,(byte)0xf6,(byte)0xf6,(byte)0xff,(byte)0x77,(byte)0x46,(byte)0x6a,(byte)0xb7,(byte)0x51,(byte)0xf8,(byte)0xd5,(byte)0x36,(byte)0xd9,(byte)0x8f,(byte)0xbc,(byte)0xb7,(byte)0xef,(byte)0xc0,(byte)0x14,(byte)0x32,(byte)0x3e,(byte)0xd4,(byte)0x0e,(byte)0xdb,(byte)0xb7,(byte)0x4f,(byte)0x34,(byte)0xeb,(byte)0x3e,(byte)0xcf,(byte)0xb5,(byte)0xa4,(byte)0xa2,(byte)0x36,(byte)0xfd,(byte)0x8f,(byte)0xd3,(byte)0x0b,(byte)0x89,(byte)0x09,(byte)0x4f,(byte)0x1e,(byte)0xfa,(byte)0xfd,(byte)0xde,(byte)0x6b,(byte)0x68,(byte)0xf3,(byte)0x7f,(byte)0x41,(byte)0xf8,(byte)0x4a,(byte)0xa2,(byte)0xa4,(byte)0xb1,(byte)0xc1,(byte)0x97,(byte)0xef,(byte)0x8b,(byte)0x3d,(byte)0x47,(byte)0xbe,(byte)0xc9,(byte)0xc6,(byte)0x22,(byte)0x0a,(byte)0x89,(byte)0xd2,(byte)0x58,(byte)0x96,(byte)0x9a,(byte)0xc6,(byte)0x4c,(byte)0x8a,(byte)0x8d,(byte)0xba,(byte)0x46,(byte)0x5e,(byte)0x0f,(byte)0x7c,(byte)0x67,(byte)0xfa};
		byte[] sha512Input ={(byte)0x6e,(byte)0xf3,(byte)0xd7,(byte)0x80,(byte)0x74,(byte)0xfc,(byte)0xaa,(byte)0x81,(byte)0x49,(byte)0x36,(byte)0x13,(byte)0x43,(byte)0x4e,(byte)0x8d,(byte)0x1c,(byte)0x39,(byte)0x75,(byte)0x3b,(byte)0xea,(byte)0x87,(byte)0xa5,(byte)0x9a,(byte)0x3f,(byte)0x72,(byte)0x60,(byte)0x36,(byte)0x44,(byte)0x15,(byte)0xa3,(byte)0x27,(byte)0x86,(byte)0x56,(byte)0x0d,(byte)0x9e,(byte)0x3e,(byte)0x19,(byte)0x44,(byte)0xbd,(byte)0xd5,(byte)0xb4,(byte)0x95,(byte)0xac,(byte)0xa7,(byte)0xa2,(byte)0xda,(byte)0xe9,(byte)0x08,(byte)0x7b,(byte)0xa1,(byte)0xdf,(byte)0x84,(byte)0x23,(byte)0x8a,(byte)0xbb,(byte)0x6b,(byte)0x42,(byte)0xf1,(byte)0x7b,(byte)0x8e,(byte)0xf5,(byte)0xcd,(byte)0x47,(byte)0x43,(byte)0xc4,(byte)0xd8,(byte)0x05,(byte)0xaf,(byte)0xd3,(byte)0xf1,(byte)0x28,(byte)0x44,(byte)0x5c,(byte)0xbe,(byte)0xc8,(byte)0x88,(byte)0x5c,(byte)0x95,(byte)0xf8,(byte)0x18,(byte)0x8d,(byte)0x9d,(byte)0x54,(byte)0xed,(byte)0x95,(byte)0x30,(byte)0xd9,(byte)0xdf,(byte)0x7d,(byte)0x84,(byte)0xfa,(byte)0x67,(byte)0x64,(byte)0x8b,(byte)0xef,(byte)0xa9,(byte)0x75,(byte)0x17,(byte)0x51,(byte)0xb2,(byte)0x16,(byte)0x42,(byte)0xe4,(byte)0xfe,(byte)0x62,(byte)0x0d,(byte)0xb4,(byte)0x3d,(byte)0xda,(byte)0x47,(byte)0x63,(byte)0x56,(byte)0x57,(byte)0xb1,(byte)0xc1,(byte)0xad,(byte)0x44,(byte)0x5f,(byte)0x9d,(byte)0xa2,(byte)0x09,(byte)0x61,(byte)0xdb,(byte)0x5a,(byte)0xca,(byte)0xa3,(byte)0xc7,(byte)0xc1,(byte)0x52};
		
		
		byte[] sha1Mac ={(byte)0x4e,(byte)0xdc,(byte)0xd6,(byte)0x0a,(byte)0x1f,(byte)0xa1,(byte)0x89,(byte)0x62,(byte)0x96,(byte)0xdc,(byte)0xbb,(byte)0x57,(byte)0x7b,(byte)0x3a,(byte)0xbd,(byte)0xa4,(byte)0x57,(byte)0xa1,(byte)0x77,(byte)0x6e};
		byte[] sha224Mac ={(byte)0x02,(byte)0x4e,(byte)0x28,(byte)0x3b,(byte)0xfb,(byte)0x23,(byte)0xbe,(byte)0x65,(byte)0x53,(byte)0x72,(byte)0x1a,(byte)0xa5,(byte)0x5d,(byte)0x4a,(byte)0xb7,(byte)0x01,(byte)0xfa,(byte)0xa4,(byte)0xf5,(byte)0x4b,(byte)0x8b,(byte)0xc8,(byte)0x5b,(byte)0x6f,(byte)0x2d,(byte)0x75,(byte)0xc0,(byte)0x2f};
		byte[] sha256Mac ={(byte)0xd4,(byte)0x49,(byte)0x9c,(byte)0x28,(byte)0x70,(byte)0x49,(byte)0x40,(byte)0x72,(byte)0x52,(byte)0xc6,(byte)0x4a,(byte)0x58,(byte)0x8c,(byte)0xa4,(byte)0xef,(byte)0xd2,(byte)0x6f,(byte)0xaf,(byte)0xe6,(byte)0x27,(byte)0x08,(byte)0xdf,(byte)0x4f,(byte)0x5c,(byte)0xbc,(byte)0x0a,(byte)0xad,(byte)0x95,(byte)0x8b,(byte)0x72,(byte)0x5c,(byte)0x43};
		byte[] sha384Mac ={(byte)0xa9,(byte)0x6e,(byte)0x04,(byte)0x3c,(byte)0x2a,(byte)0x8d,(byte)0x1c,(byte)0xc0,(byte)0xf6,(byte)0xec,(byte)0xd0,(byte)0xab,(byte)0x8b,(byte)0x38,(byte)0x7e,(byte)0x23,(byte)0x81,(byte)0x0d,(byte)0xa7,(byte)0x23,(byte)0x9d,(byte)0x3e,(byte)0x43,(byte)0xd7,(byte)0xec,(byte)0x1b,(byte)0x5e,(byte)0x74,(byte)0xbf,(byte)0xdc,(byte)0x70,(byte)0x04,(byte)0xab,(byte)0x88,(byte)0xec,(byte)0xf4,(byte)0x2c,(byte)0x4a,(byte)0xa0,(byte)0x63,(byte)0xa5,(byte)0x20,(byte)0x03,(byte)0xd1,(byte)0x83,(byte)0xa8,(byte)0x94,(byte)0x92};
		byte[] sha512Mac ={(byte)0x68,(byte)0x16,(byte)0x56,(byte)0xbd,(byte)0xcf,(byte)0x5c,(byte)0x9c,(byte)0x3f,(byte)0xec,(byte)0x2c,(byte)0xe6,(byte)0xf0,(byte)0xea,(byte)0x5c,(byte)0x63,(byte)0x9d,(byte)0x9c,(byte)0x7a,(byte)0x54,(byte)0x13,(byte)0x5f,(byte)0x8c,(byte)0xb8,(byte)0x68,(byte)0x92,(byte)0x06,(byte)0x5d,(byte)0xb9,(byte)0x09,(byte)0x24,(byte)0x6c,(byte)0xe7,(byte)0x78,(byte)0x70,(byte)0x6c,(byte)0x2e,(byte)0xe3,(byte)0xd6,(byte)0x41,(byte)0x08,(byte)0x73,(byte)0x61,(byte)0x3e,(byte)0x7b,(byte)0xfe,(byte)0x3a,(byte)0xd3,(byte)0x05,(byte)0xbf,(byte)0x2f,(byte)0xc4,(byte)0x1b,(byte)0xc0,(byte)0x24,(byte)0x2a,(byte)0x15,(byte)0x7f,(byte)0xb0,(byte)0x25,(byte)0x32,(byte)0x77,(byte)0x44,(byte)0x83,(byte)0x4a};
		
		
		// One try block covers all five comparisons, so a device error in any call skips the
		// comparisons after it.
		try {
			
			byte[] hmacOut = null; 
			// These codes match getHmcAlg's mapping: 0x02 SHA1, 0x20 SHA224, 0x04 SHA256, 0x10
			// SHA384 and 0x08 SHA512. The calls run in the order SHA1, 224, 256, 384, 512 rather
			// than in code order.
			hmacOut= crypto.generateHMAC(0x02, sha1Key, sha1Input);
			// Compares the stored expected MAC with the device output. true means the device
			// reproduced the stored value for this key and message.
			boolean flag = BytesUtil.isEqual(sha1Mac, hmacOut);
			System.out.println("SHA1比较:"+flag);
			
			hmacOut= crypto.generateHMAC(0x20, sha224Key, sha224Input);
			flag = BytesUtil.isEqual(sha224Mac, hmacOut);
			System.out.println("SHA224比较:"+flag);
			
			hmacOut= crypto.generateHMAC(0x04, sha256Key, sha256Input);
			flag = BytesUtil.isEqual(sha256Mac, hmacOut);
			System.out.println("SHA256比较:"+flag);
			
			hmacOut= crypto.generateHMAC(0x10, sha384Key, sha384Input);
			flag = BytesUtil.isEqual(sha384Mac, hmacOut);
			System.out.println("SHA384比较:"+flag);
			
			hmacOut= crypto.generateHMAC(0x08, sha512Key, sha512Input);
			flag = BytesUtil.isEqual(sha512Mac, hmacOut);
			System.out.println("SHA512比较:"+flag);
			
		} catch (CryptoException e) {
			e.printStackTrace();
			return ;
		}

		 
	}


	/**
	 * 生成PBKDF2密钥
	 * @throws IOException \
	 */
	private void genPBKDF2Key() throws IOException {
		// The hash code selects the HMAC used inside PBKDF2, taken from the same menu as the HMAC
		// routines.
		int algT = getHmcAlg();
		System.out.print("迭代次数：");
		String str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		int iteraCount = Integer.parseInt(str);
		System.out.print("输出长度[字节]：");
		str =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		// outLength sets the derived key length in bytes and iteraCount sets the iteration count.
		// Both are passed to the device as typed.
		int outLength = Integer.parseInt(str);

		System.out.print("口令：");
		String pwd = (new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();
		System.out.print("盐：");
		String salt =(new BufferedReader
				(new InputStreamReader(System.in, "utf-8"))).readLine();

		byte[] key =null;
		try {
			// The password goes in as chars and the salt as its UTF-8 bytes; a salt typed as "ab",
			// for example, becomes the two bytes 0x61 0x62. A null line from end of input would
			// throw here.
			key= crypto.genPBKDF2Key(algT, iteraCount, outLength,pwd.toCharArray(),salt.getBytes("utf-8"));
		} catch (CryptoException e) {
			e.printStackTrace();
			return ;
		}
		System.out.println("-->PBKDF2Key:\n" + PrintUtil.toHexString(key));
	}


	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) throws Exception {
        // 测试类参数
        if (args.length == 0) {
            // With no arguments, main only prints the usage text and exits without touching the
            // device.
            StringBuffer text = new StringBuffer();
            text.append("[Version]\n");
            text.append("\n" +
                    "  ____    _    _   _ ____  _____ ____    ____                  _                   \n" +
                    " / ___|  / \\  | \\ | / ___|| ____/ ___|  / ___|_ __ _   _ _ __ | |_ ___           \n" +
                    " \\___ \\ / _ \\ |  \\| \\___ \\|  _|| |     | |   | '__| | | | '_ \\| __/ _ \\    \n" +
                    "  ___) / ___ \\| |\\  |___) | |__| |___  | |___| |  | |_| | |_) | || (_) |         \n" +
                    " |____/_/   \\_|_| \\_|____/|_____\\____|  \\____|_|   \\__, | .__/ \\__\\___/     \n" +
                    "                                                   |___/|_|                        \n");
            text.append(" Version:        <v5.3.3.RELEASE>  Release-5.3.3.7" + "\n");
            text.append("[调用]\n");
            text.append("1.SwxaDeviceFactory.getInstance():\n");
            text.append("\t调用默认的com.quatetix.devicev4.crypto_hsm.SDSCryptoFactory.\n");
            text.append("2.SwxaDeviceFactory.getInstance(String deviceFactoryName)：\n");
            text.append("\t传递类似“com.quatetix.devicev4.crypto_hsm.SDSCryptoFactory”的全路径，调用特定的加密设别工厂获取加密对象.\n");
            text.append("3.SwxaDeviceFactory.getInstance(String deviceFactoryName, String userConfigFile)：\n");
            text.append("\t传递类似“com.quatetix.devicev4.crypto_hsm.SDSCryptoFactory”的全路径|Null|\"\",以及配置文件的路径，调用特定的加密设别工厂获取加密对象.Null|\"\"的情况下调用默认的工厂类。\n");
            System.out.println(text.toString());
        } else {
            Main instanseHSMTest = null;

            // The first argument must equal the keyword literal, ignoring case. One argument uses
            // the no-argument constructor, which the usage text describes as the default factory.
            if (args.length == 1 && "quatetix".equalsIgnoreCase(args[0])) {
                System.out.println("1个参数：quatetix");
                instanseHSMTest = new Main();
                doTest(instanseHSMTest);
            } else if (args.length == 2 && "quatetix".equalsIgnoreCase(args[0])) {
                // "default" as the second argument becomes a null factory name rather than being
                // passed on as a class name.
                if ("default".equalsIgnoreCase(args[1])) {
                    System.out.println("2个参数：quatetix default");
                    instanseHSMTest = new Main(null);
                } else {
                    System.out.println("2个参数：quatetix deviceFactoryName");
                    instanseHSMTest = new Main(args[1]);
                }
                doTest(instanseHSMTest);
            } else if (args.length == 3 && "quatetix".equalsIgnoreCase(args[0])) {
                if ("default".equalsIgnoreCase(args[1])) {
                    System.out.println("3个参数：quatetix default userConfigFile");
                    // The third argument is the configuration file path. It is paired with a null
                    // factory name when the second argument is "default".
                    instanseHSMTest = new Main(null, args[2]);
                } else {
                    System.out.println("3个参数：quatetix deviceFactoryName userConfigFile");
                    instanseHSMTest = new Main(args[1], args[2]);
                }
                doTest(instanseHSMTest);
            } else {
                // Any other argument shape, including a different first word or more than three
                // arguments, prints a greeting and exits without opening the device.
                System.out.println("Hello world!");
            }
        }
    }

	/**
	 * Runs the menu on the given instance until a number outside 1 to 29 is entered. Every case
	 * calls one routine on the same object, so the device object created at construction is reused
	 * throughout the session.
	 */
	public static void doTest(Main instanseHSMTest) throws IOException {
		while (true){
			System.out.println("++++++++++++++++++++++++++++++++++Crypto功能测试++++++++++++++++++++++++++++++++");
			// The numbers in the menu text correspond to the switch cases below. Adding a routine
			// means updating both this text and the switch.
			System.out.println("1:获取设备信息\t2:产生随机数");
			System.out.println("3:获取RSA内部公钥\t4：产生外部RSA密钥对\t5:内部RSA加密解密\t6:内部RSA签名验签\t7:外部RSA加密解密\t8:外部RSA签名验签 ");
			System.out.println("9：获取SM2公钥\t10:产生外部SM2密钥对\t11:内部SM2加密解密\t12:外部SM2加密解密\t13:内部SM2签名验签\t14:外部SM2签名验签");
			System.out.println("15:内部对称密钥加密解密\t16:外部对称密钥加密解密\t17:(金融)内部对称密钥校验值");
			System.out.println("18:获取DSA内部公钥\t19：产生DSA外部密钥对\t20:内部DSA签名验签\t21:外部DSA签名验签");
			System.out.println("22:获取ECDSA内部公钥\t23：产生ECDSA外部密钥对\t24:内部ECDSA签名验签\t25:外部ECDSA签名验签");
			System.out.println("26:内部密钥Hmac\t27:外部密钥Hmac\t28:外部密钥Hmac[标准数据]");
			System.out.println("29:PBKDF2");
			System.out.println("30:2020年12月3日");

			System.out.println("");
			System.out.println("0：退出");
			System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			System.out.print("选择测试：");
			String str = (new BufferedReader
					(new InputStreamReader(System.in, "utf-8"))).readLine();
			// 将字符串str转换成整型变量choice
			int choice = Integer.parseInt(str);
			// Each case returns to the loop after its routine finishes or reports a
			// CryptoException. An IOException from any prompt propagates out of doTest.
			switch (choice) {
			case 1:
				instanseHSMTest.getDeviceInfo_Test();
				break;
			case 2:
				instanseHSMTest.createRandom_Test();
				break;
			case 3:
				instanseHSMTest.getInternalRSAPubKey();
				break;
			case 4:
				instanseHSMTest.creatExternalRSAKeyPair();
				break;
			case 5:
				instanseHSMTest.internalRSAEnc_Dec();
				break;
			case 6:
				instanseHSMTest.internalRSASign_Verfiy();
				break;
			case 7:
				instanseHSMTest.externalRSAEnc_Dec();
				break;
			case 8:
				instanseHSMTest.externalRSASign_Verfiy();
				break;
			case 9:
				instanseHSMTest.getInternalSM2PubKey();
				break;
			case 10:
				instanseHSMTest.creatExternalSM2KeyPair();
				break;
			case 11:
				instanseHSMTest.internalSM2Enc_Dec();
				break;
			case 12:
				instanseHSMTest.externalSM2Enc_Dec();
				break;
			case 13:
				instanseHSMTest.internalSM2Sign_Verfiy();
				break;
			case 14:
				instanseHSMTest.externalSM2Sign_Verfiy();
				break;
			case 15:
				instanseHSMTest.internalSysEnc_Dec();
				break;
			case 16:
				instanseHSMTest.externalSysEnc_Dec();
				break;
			case 17:
				instanseHSMTest.internalSysCheck();
				break;
			case 18:
				instanseHSMTest.getInternalDSAPubKey();
				break;
			case 19:
				instanseHSMTest.creatExternalDSAKeyPair();
				break;
			case 20:
				instanseHSMTest.internalDSASign_Verfiy();
				break;
			case 21:
				instanseHSMTest.externalDSASign_Verfiy();
				break;
			case 22:
				instanseHSMTest.getInternalECDSAPubKey();
				break;
			case 23:
				instanseHSMTest.creatExternalECDSAKeyPair();
				break;
			case 24:
				instanseHSMTest.internalECDSASign_Verfiy();
				break;
			case 25:
				instanseHSMTest.externalECDSASign_Verfiy();
				break;
			case 26:
				instanseHSMTest.internalHMAC();
				break;
			case 27:
				instanseHSMTest.externalHMAC();
				break;
			case 28:
				instanseHSMTest.externalStandardHMAC();
				break;
			case 29:
				instanseHSMTest.genPBKDF2Key();
				break;
			// Every unmatched number, including the listed 0, returns and ends the session.
			default:
				return;
			}
		}




	}
 
}
