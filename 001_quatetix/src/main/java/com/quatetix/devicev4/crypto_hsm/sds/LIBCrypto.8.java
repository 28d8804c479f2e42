package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.sds.lib.jna.SDFInterface;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refCipher;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 本地调用传加密机动态连接库的接口
 *
 */
public final class LIBCrypto extends AbstractCrypto {

	private Logger logger = CryptoLogger.logger;

	private volatile SDFInterface instanseSDF = null;//JNA使用的接口
	private Config config;
	private boolean isCard = false;

	@Override
	public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data, String hsmIP) throws CryptoException {
		return sm9Sign(signUserPrivateKey, signMasterPublicKey, data);
	}


	@Override
	public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Sign_SM9()...");

		//数据有效性检验
		checkArgument(signUserPrivateKey == null,"The user private key is null");
		checkArgument(signMasterPublicKey == null,"The master public key is null");
		checkArgument(pairG == null,"The pairG is null");
		checkArgument(data == null,"The data is null");

		Pointer pSessionHandle = openSession();
		SM9refSignature signature = new SM9refSignature();
		try {
			byte[] userPrivateKey = signUserPrivateKey.encode();
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = new byte[signature.size()];
			int code = instanseSDF.SDF_SignEx_SM9(pSessionHandle, 0, userPrivateKey, masterPublicKey,
					pairG,pairG.length, data, data.length, pucSignature);
			checkSuccess(code, "SDF_SignEx_SM9");
			signature.decode(pucSignature);
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Sign_SM9() end.");
		return signature;
	}

	@Override
	public SM9refSignature sm9Sign(SM9refSignUserPrivateKey signUserPrivateKey, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
		return sm9Sign(signUserPrivateKey, signMasterPublicKey, pairG, data);
	}

	@Override
	public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Sign_SM9()...");

		//数据有效性检验
		checkArgument(signUserKeyIndex,1,null,"The key index should be more than %d",1);
		checkArgument(signMasterPublicKey == null,"The master public key is null");
		checkArgument(pairG == null,"The pairG is null");
		checkArgument(data == null,"The data is null");

		Pointer pSessionHandle = openSession();
		SM9refSignature signature = new SM9refSignature();
		try {
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = new byte[signature.size()];
			int code = instanseSDF.SDF_SignEx_SM9(pSessionHandle, signUserKeyIndex, null, masterPublicKey,
					pairG,pairG.length, data, data.length, pucSignature);
			checkSuccess(code, "SDF_SignEx_SM9");
			signature.decode(pucSignature);
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Sign_SM9() end.");
		return signature;
	}

	@Override
	public SM9refSignature sm9Sign(int signUserKeyIndex, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
		return sm9Sign(signUserKeyIndex, signMasterPublicKey, pairG, data);
	}

	@Override
	public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data,
			SM9refSignature signature) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Verify_SM9()...");

		//数据有效性检验
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(signMasterPublicKey == null,"The master public key is null");
		checkArgument(data == null,"The data is null");
		checkArgument(signature == null,"The signature is null");

		Pointer pSessionHandle = openSession();
		try {
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = signature.encode();
			int code = instanseSDF.SDF_Verify_SM9(pSessionHandle, hid, userId, userId.length, masterPublicKey, data,
					data.length, pucSignature);

			//验签失败的错误码
			if (code == 16778585) {
				return false;
			}
			checkSuccess(code, "SDF_Verify_SM9");

		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Verify_SM9() end.");
		return true;
	}

	@Override
	public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] data,
			SM9refSignature signature, String hsmIP) throws CryptoException {
		return sm9Verify(hid, userId, signMasterPublicKey, data, signature);
	}

	@Override
	public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG,
			byte[] data, SM9refSignature signature) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Verify_SM9()...");

		//数据有效性检验
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(signMasterPublicKey == null,"The master public key is null");
		checkArgument(pairG == null,"The pairG is null");
		checkArgument(data == null,"The data is null");
		checkArgument(signature == null,"The signature is null");

		Pointer pSessionHandle = openSession();
		try {
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = signature.encode();
			int code = instanseSDF.SDF_VerifyEx_SM9(pSessionHandle, hid, userId, userId.length, masterPublicKey,
					pairG,pairG.length, data, data.length, pucSignature);

			//验签失败的错误码
			if (code == 16778585) {
				return false;
			}
			checkSuccess(code, "SDF_VerifyEx_SM9");

		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Verify_SM9() end.");
		return true;
	}

	@Override
	public boolean sm9Verify(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG,
			byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException {
		return sm9Verify(hid, userId, signMasterPublicKey, pairG, data, signature);
	}

	@Override
	public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
			byte[] data) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Encrypt_SM9()...");

		//数据有效性检验
		checkArgument(encMode,new int[] {0,1},"The encMode should be 0 or 1");
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(encMasterPublicKey == null,"The master public key is null");
		checkArgument(data == null,"The data is null");

		Pointer pSessionHandle = openSession();
		SM9refCipher cipher = new SM9refCipher();
		try {
			byte[] masterPublicKey = encMasterPublicKey.encode();
			byte[] pucCipher = new byte[cipher.size()];

			//两类设备的参数顺序不同
			if (isCard) {
				//先传用户ID，后传加密模式
				int code = instanseSDF.SDF_Encrypt_SM9(pSessionHandle, hid, userId, userId.length, masterPublicKey, encMode,
						data,data.length, pucCipher);
				checkSuccess(code, "SDF_Encrypt_SM9");
			} else {
				//先传加密模式，后传用户ID
				int code = instanseSDF.SDF_Encrypt_SM9(pSessionHandle, encMode, hid, userId, userId.length, masterPublicKey,
						data,data.length, pucCipher);
				checkSuccess(code, "SDF_Encrypt_SM9");
			}

			cipher.decode(pucCipher);
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Encrypt_SM9() end.");
		return cipher;
	}

	@Override
	public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
			byte[] data, String hsmIP) throws CryptoException {
		return sm9Encrypt(hid, encMode, userId, encMasterPublicKey, data);
	}

	@Override
	public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
			byte[] pairG, byte[] data) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Encrypt_SM9()...");

		//数据有效性检验
		checkArgument(encMode,new int[] {0,1},"The encMode should be 0 or 1");
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(encMasterPublicKey == null,"The master public key is null");
		checkArgument(pairG == null,"The pairG is null");
		checkArgument(data == null,"The data is null");

		Pointer pSessionHandle = openSession();
		SM9refCipher cipher = new SM9refCipher();
		try {
			byte[] masterPublicKey = encMasterPublicKey.encode();
			byte[] pucCipher = new byte[cipher.size()];

			//两类设备的参数顺序不同
			if (isCard) {
				//先传用户ID，后传加密模式
				int code = instanseSDF.SDF_EncryptEx_SM9(pSessionHandle, hid, userId, userId.length, masterPublicKey,pairG,pairG.length,
						encMode, data,data.length, pucCipher);
				checkSuccess(code, "SDF_EncryptEx_SM9");
			} else {
				//先传加密模式，后传用户ID
				int code = instanseSDF.SDF_EncryptEx_SM9(pSessionHandle, encMode, hid, userId, userId.length, masterPublicKey,pairG,pairG.length,
						data,data.length, pucCipher);
				checkSuccess(code, "SDF_EncryptEx_SM9");
			}

			cipher.decode(pucCipher);
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Encrypt_SM9() end.");
		return cipher;
	}

	@Override
	public SM9refCipher sm9Encrypt(byte hid, int encMode, byte[] userId, SM9refEncMasterPublicKey encMasterPublicKey,
			byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
		return sm9Encrypt(hid, encMode, userId, encMasterPublicKey, pairG, data);
	}


	@Override
	public byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher)
			throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Decrypt_SM9()...");

		//数据有效性检验
		checkArgument(encMode,new int[] {0,1},"The encMode should be 0 or 1");
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(encUserKeyIndex,1,null,"The key index should be more than %d",1);
		checkArgument(cipher == null,"The cipher is null");

		Pointer pSessionHandle = openSession();
		byte[] pucPlainData = null;
		try {
			byte[] pucCipher = cipher.encode();
			pucPlainData = new byte[cipher.getL()];
			IntByReference puiPlainDataLength = new IntByReference(0);

			if (isCard) {
				int code = instanseSDF.SDF_Decrypt_SM9(pSessionHandle, userId, userId.length,encUserKeyIndex, null,
						 encMode, pucCipher,  pucPlainData,puiPlainDataLength);
				checkSuccess(code, "SDF_Decrypt_SM9");
			} else {
				int code = instanseSDF.SDF_Decrypt_SM9(pSessionHandle, encMode, userId, userId.length,encUserKeyIndex, null,
						 pucCipher,pucPlainData,puiPlainDataLength);
				checkSuccess(code, "SDF_Decrypt_SM9");
			}

			pucPlainData = Arrays.copyOfRange(pucPlainData, 0, puiPlainDataLength.getValue());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Decrypt_SM9() end.");
		return pucPlainData;
	}

	@Override
	public byte[] sm9Decrypt(int encMode, byte[] userId, int encUserKeyIndex, SM9refCipher cipher, String hsmIP)
			throws CryptoException {
		return sm9Decrypt(encMode, userId, encUserKeyIndex, cipher);
	}

	@Override
	public byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey,
			SM9refCipher cipher) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Decrypt_SM9()...");

		//数据有效性检验
		checkArgument(encMode,new int[] {0,1},"The encMode should be 0 or 1");
		checkArgument(userId,1,128,"The userId length should be 1-128");
		checkArgument(encUserPrivateKey == null,"The user private key is null");
		checkArgument(cipher == null,"The cipher is null");

		Pointer pSessionHandle = openSession();
		byte[] pucPlainData = null;
		try {
			byte[] pucPrivate = encUserPrivateKey.encode();
			byte[] pucCipher = cipher.encode();
			pucPlainData = new byte[cipher.getL()];
			IntByReference puiPlainDataLength = new IntByReference(0);

			if (isCard) {
				int code = instanseSDF.SDF_Decrypt_SM9(pSessionHandle, userId, userId.length,0, pucPrivate,
						encMode, pucCipher, pucPlainData, puiPlainDataLength);
				checkSuccess(code, "SDF_Decrypt_SM9");
			} else {
				int code = instanseSDF.SDF_Decrypt_SM9(pSessionHandle, encMode, userId, userId.length,0, pucPrivate,
						pucCipher, pucPlainData, puiPlainDataLength);
				checkSuccess(code, "SDF_Decrypt_SM9");
			}

			pucPlainData = Arrays.copyOfRange(pucPlainData, 0, puiPlainDataLength.getValue());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.SDF_Decrypt_SM9() end.");
		return pucPlainData;
	}

	@Override
	public byte[] sm9Decrypt(int encMode, byte[] userId, SM9refEncUserPrivateKey encUserPrivateKey,
			SM9refCipher cipher, String hsmIP) throws CryptoException {
		return sm9Decrypt(encMode, userId, encUserPrivateKey, cipher);
	}


	@Override
	public SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd()...");

		//数据有效性检验
		checkArgument(k,0,null,"The key index should be more than %d",0);
		checkArgument(a == null,"The a public key should not be null");

		Pointer pSessionHandle = openSession();
		SM2refPublicKey c = new SM2refPublicKey();
		try {
			byte[] aData = a.encode(config.isGm0018());
			byte[] bData = b == null ? null : b.encode(config.isGm0018());
			byte[] cData = new byte[c.size(config.isGm0018())];

			int code = instanseSDF.SDF_ECCMultAdd(pSessionHandle,k,null,aData,bData, cData);
			checkSuccess(code, "SDF_ECCMultAdd");
			c.decode(cData,config.isGm0018());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd() end.");
		return c;
	}

	@Override
	public SM2refPublicKey sm2MultAdd(int k, SM2refPublicKey a, SM2refPublicKey b, String hsmIP) throws CryptoException {
		return sm2MultAdd(k, a, b);
	}

	@Override
	public SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b)
			throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd()...");

		//数据有效性检验
		checkArgument(a == null,"The a public key should not be null");

		Pointer pSessionHandle = openSession();
		SM2refPublicKey c = new SM2refPublicKey();
		try {
			byte[] eData = e == null ? null : e.encode(config.isGm0018());
			byte[] aData = a.encode(config.isGm0018());
			byte[] bData = b == null ? null : b.encode(config.isGm0018());
			byte[] cData = new byte[c.size(config.isGm0018())];

			int code = instanseSDF.SDF_ECCMultAdd(pSessionHandle, 0, eData, aData, bData, cData);
			checkSuccess(code, "SDF_ECCMultAdd");
			c.decode(cData,config.isGm0018());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd() end.");
		return c;
	}

	@Override
	public SM2refPublicKey sm2MultAdd(SM2refPrivateKey e, SM2refPublicKey a, SM2refPublicKey b, String hsmIP)
			throws CryptoException {
		return sm2MultAdd(e, a, b);
	}

	@Override
	public SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b)
			throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2ModMultAdd()...");

		//数据有效性检验
		checkArgument(a == null,"The private key a should not be null");

		Pointer pSessionHandle = openSession();
		SM2refPrivateKey c = new SM2refPrivateKey();
		try {
			byte[] kData = k == null ? null : k.encode(config.isGm0018());
			byte[] aData = a.encode(config.isGm0018());
			byte[] bData = b == null ? null : b.encode(config.isGm0018());
			byte[] cData = new byte[c.size(config.isGm0018())];

			int code = instanseSDF.SDF_ECCModMultAdd(pSessionHandle, kData, aData, bData, cData);
			checkSuccess(code, "SDF_ECCModMultAdd");
			c.decode(cData,config.isGm0018());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2ModMultAdd() end.");
		return c;
	}

	@Override
	public SM2refPrivateKey sm2ModMultAdd(SM2refPrivateKey k, SM2refPrivateKey a, SM2refPrivateKey b, String hsmIP)
			throws CryptoException {
		return sm2ModMultAdd(k, a, b);
	}

	@Override
	public SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1,
			SM2refPrivateKey e2, SM2refPublicKey a2,SM2refPublicKey b) throws CryptoException {
		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd2()...");

		//数据有效性检验 (e1,a1)、(e2,a2)、b 至少填一项
		checkArgument(((e1==null || a1 ==null)
				&& (e2==null || a2 ==null) && b==null)
				,"e1,a1,e2,a2,b should not be all empty");

		Pointer pSessionHandle = openSession();
		SM2refPublicKey c = new SM2refPublicKey();
		try {
			byte[] e1Data = e1 == null ? null : e1.encode(config.isGm0018());
			byte[] a1Data = a1 == null ? null : a1.encode(config.isGm0018());
			byte[] e2Data = e2 == null ? null : e2.encode(config.isGm0018());
			byte[] a2Data = a2 == null ? null : a2.encode(config.isGm0018());
			byte[] bData = b == null ? null : b.encode(config.isGm0018());
			byte[] cData = new byte[c.size(config.isGm0018())];

			System.out.println("a1:" + BytesUtil.bytes2hex(a1Data));
			System.out.println("a2:" + BytesUtil.bytes2hex(a2Data));
			System.out.println("b:" + BytesUtil.bytes2hex(bData));
			int code = instanseSDF.SDF_ECCMultAdd2(pSessionHandle, e1Data,a1Data,e2Data,a2Data,bData, cData);
			checkSuccess(code, "SDF_ECCMultAdd2");
			c.decode(cData,config.isGm0018());
		} finally {
			closeSession(pSessionHandle);
		}

		logMsg(logger, Level.INFO,  "-> LIBCrypto.sm2MultAdd2() end.");
		return c;
	}

	@Override
	public SM2refPublicKey sm2MultAdd2(SM2refPrivateKey e1, SM2refPublicKey a1,
			SM2refPrivateKey e2, SM2refPublicKey a2,SM2refPublicKey b, String hsmIP) throws CryptoException {
		return sm2MultAdd2(e1, a1, e2, a2, b);
	}

}
