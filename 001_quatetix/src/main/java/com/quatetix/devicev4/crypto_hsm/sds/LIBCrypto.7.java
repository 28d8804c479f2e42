package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.lib.jna.SDFInterface;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignUserPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LIBCrypto extends AbstractCrypto {
	private Logger logger = CryptoLogger.logger;
	private volatile SDFInterface instanseSDF = null;

	private boolean isCard = false;

	@Override
	public SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(final int keyBits) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignMasterPrivateKey_SM9()...");
		checkArgument(keyBits, 256, "The key bits should be %d", 256);

		Pointer pSessionHandle = openSession();
		SM9refSignMasterKeyPair keyPair;
		try {
			SM9refSignMasterPublicKey publicKey = new SM9refSignMasterPublicKey();
			SM9refSignMasterPrivateKey privateKey = new SM9refSignMasterPrivateKey();

			byte[] pairG = new byte[1536];
			byte[] pucPublicKey = new byte[publicKey.size()];
			byte[] pucPrivateKey = new byte[privateKey.size()];
			IntByReference pairGLength = new IntByReference(0);

			int code = instanseSDF.SDF_GenerateSignMasterPrivateKey_SM9(pSessionHandle, keyBits, pucPublicKey,
					pucPrivateKey, pairG, pairGLength);
			checkSuccess(code, "SDF_GenerateSignMasterPrivateKey_SM9");

			publicKey.decode(pucPublicKey);
			privateKey.decode(pucPrivateKey);
			keyPair = new SM9refSignMasterKeyPair(publicKey, privateKey, Arrays.copyOfRange(pairG, 0, pairGLength.getValue()));

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignMasterPrivateKey_SM9() end.");
		return keyPair;
	}

	@Override
	public SM9refSignMasterKeyPair generateSM9SignMasterKeyPair(final int keyBits, final String hsmIP)
			throws CryptoException {
		return generateSM9SignMasterKeyPair(keyBits);
	}

	@Override
	public SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(final int keyBits) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncMasterPrivateKey_SM9()...");
		checkArgument(keyBits, 256, "The key bits should be %d", 256);

		Pointer pSessionHandle = openSession();
		SM9refEncMasterKeyPair keyPair;
		try {
			SM9refEncMasterPublicKey publicKey = new SM9refEncMasterPublicKey();
			SM9refEncMasterPrivateKey privateKey = new SM9refEncMasterPrivateKey();

			byte[] pairG = new byte[384];
			byte[] pucPublicKey = new byte[publicKey.size()];
			byte[] pucPrivateKey = new byte[privateKey.size()];
			IntByReference pairGLength = new IntByReference(0);

			int code = instanseSDF.SDF_GenerateEncMasterPrivateKey_SM9(pSessionHandle, keyBits, pucPublicKey,
					pucPrivateKey, pairG, pairGLength);
			checkSuccess(code, "SDF_GenerateEncMasterPrivateKey_SM9");

			publicKey.decode(pucPublicKey);
			privateKey.decode(pucPrivateKey);
			keyPair = new SM9refEncMasterKeyPair(publicKey, privateKey, Arrays.copyOfRange(pairG, 0, pairGLength.getValue()));

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncMasterPrivateKey_SM9() end.");
		return keyPair;
	}

	@Override
	public SM9refEncMasterKeyPair generateSM9EncMasterKeyPair(final int keyBits, final String hsmIP)
			throws CryptoException {
		return generateSM9EncMasterKeyPair(keyBits);
	}

	@Override
	public SM9refSignMasterPublicKey getSM9SignMasterPublicKey(final int keyIndex) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportSignMasterPublicKey_SM9()...");
		checkArgument(keyIndex, 1, null, "The key index should be more than %d", 1);

		Pointer pSessionHandle = openSession();
		SM9refSignMasterPublicKey publicKey = new SM9refSignMasterPublicKey();
		try {
			byte[] pucPublicKey = new byte[publicKey.size()];
			int code = instanseSDF.SDF_ExportSignMasterPublicKey_SM9(pSessionHandle, keyIndex, pucPublicKey);
			checkSuccess(code, "SDF_ExportSignMasterPublicKey_SM9");

			publicKey.decode(pucPublicKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportSignMasterPublicKey_SM9() end.");
		return publicKey;
	}

	@Override
	public SM9refSignMasterPublicKey getSM9SignMasterPublicKey(final int keyIndex, final String hsmIP)
			throws CryptoException {
		return getSM9SignMasterPublicKey(keyIndex);
	}

	@Override
	public SM9refEncMasterPublicKey getSM9EncMasterPublicKey(final int keyIndex) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportEncMasterPublicKey_SM9()...");
		checkArgument(keyIndex, 1, null, "The key index should be more than %d", 1);

		Pointer pSessionHandle = openSession();
		SM9refEncMasterPublicKey publicKey = new SM9refEncMasterPublicKey();
		try {
			byte[] pucPublicKey = new byte[publicKey.size()];
			int code = instanseSDF.SDF_ExportEncMasterPublicKey_SM9(pSessionHandle, keyIndex, pucPublicKey);
			checkSuccess(code, "SDF_ExportEncMasterPublicKey_SM9");

			publicKey.decode(pucPublicKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportEncMasterPublicKey_SM9() end.");
		return publicKey;
	}

	@Override
	public SM9refEncMasterPublicKey getSM9EncMasterPublicKey(final int keyIndex, final String hsmIP)
			throws CryptoException {
		return getSM9EncMasterPublicKey(keyIndex);
	}

	@Override
	public byte[] getSM9SignMasterKeyPairG(final int keyIndex) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportSignMasterKeyPairG_SM9()...");
		checkArgument(keyIndex, 1, null, "The key index should be more than %d", 1);

		Pointer pSessionHandle = openSession();
		byte[] pairG = new byte[1536];

		try {
			IntByReference pairGLength = new IntByReference(0);
			int code = instanseSDF.SDF_ExportSignMasterKeyPairG_SM9(pSessionHandle, keyIndex, pairG, pairGLength);
			checkSuccess(code, "SDF_ExportSignMasterKeyPairG_SM9");

			pairG = Arrays.copyOfRange(pairG, 0, pairGLength.getValue());

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportSignMasterKeyPairG_SM9() end.");
		return pairG;
	}

	@Override
	public byte[] getSM9SignMasterKeyPairG(final int keyIndex, final String hsmIP)
			throws CryptoException {
		return getSM9SignMasterKeyPairG(keyIndex);
	}

	@Override
	public byte[] getSM9EncMasterKeyPairG(final int keyIndex) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportEncMasterKeyPairG_SM9()...");
		checkArgument(keyIndex, 1, null, "The key index should be more than %d", 1);

		Pointer pSessionHandle = openSession();
		byte[] pairG = new byte[384];

		try {
			IntByReference pairGLength = new IntByReference(0);
			int code = instanseSDF.SDF_ExportEncMasterKeyPairG_SM9(pSessionHandle, keyIndex, pairG, pairGLength);
			checkSuccess(code, "SDF_ExportEncMasterKeyPairG_SM9");

			pairG = Arrays.copyOfRange(pairG, 0, pairGLength.getValue());

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ExportEncMasterKeyPairG_SM9() end.");
		return pairG;
	}

	@Override
	public byte[] getSM9EncMasterKeyPairG(final int keyIndex, final String hsmIP)
			throws CryptoException {
		return getSM9EncMasterKeyPairG(keyIndex);
	}

	@Override
	public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(final int signMasterKeyIndex, final byte hid,
			final byte[] userId) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignUserPrivateKey_SM9()...");
		checkArgument(signMasterKeyIndex, 1, null, "The key index should be more than %d", 1);
		checkArgument(userId, 1, 128, "The userId length should be 1-128");

		Pointer pSessionHandle = openSession();
		SM9refSignUserPrivateKey privateKey = new SM9refSignUserPrivateKey();
		try {
			byte[] pucPrivateKey = new byte[privateKey.size()];

			int code = instanseSDF.SDF_GenerateSignUserPrivateKey_SM9(pSessionHandle, signMasterKeyIndex, hid, userId,
					userId.length, pucPrivateKey);
			checkSuccess(code, "SDF_GenerateSignUserPrivateKey_SM9");

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignUserPrivateKey_SM9() end.");
		return privateKey;
	}

	@Override
	public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(final int signMasterKeyIndex, final byte hid,
			final byte[] userId, final String hsmIP) throws CryptoException {
		return generateSM9SignUserPrivateKey(signMasterKeyIndex, hid, userId);
	}

	@Override
	public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(final SM9refSignMasterPrivateKey signMasterPrivateKey,
			final byte hid, final byte[] userId) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignUserPrivateKey_SM9()...");
		checkArgument((signMasterPrivateKey == null), "The ksignMasterPrivateKey is null");
		checkArgument(userId, 1, 128, "The userId length should be 1-128");

		Pointer pSessionHandle = openSession();
		SM9refSignUserPrivateKey privateKey = new SM9refSignUserPrivateKey();
		try {
			byte[] pucPrivateKey = new byte[privateKey.size()];

			int code = 0;
			if (isCard) {
				code = instanseSDF.SDF_GenerateSignUserPrivateKeyEx_SM9(pSessionHandle, 0,
						signMasterPrivateKey.encode(), hid, userId, userId.length, pucPrivateKey);
				checkSuccess(code, "SDF_GenerateSignUserPrivateKeyEx_SM9");
			} else {
				code = instanseSDF.SDF_GenerateSignUserPrivateKey_SM9_Ex(pSessionHandle, signMasterPrivateKey.encode(),
						hid, userId, userId.length, pucPrivateKey);
				checkSuccess(code, "SDF_GenerateSignUserPrivateKey_SM9_Ex");
			}

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateSignUserPrivateKey_SM9() end.");
		return privateKey;
	}

	@Override
	public SM9refSignUserPrivateKey generateSM9SignUserPrivateKey(final SM9refSignMasterPrivateKey signMasterPrivateKey,
			final byte hid, final byte[] userId, final String hsmIP) throws CryptoException {
		return generateSM9SignUserPrivateKey(signMasterPrivateKey, hid, userId);
	}

	@Override
	public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(final int signMasterKeyIndex, final byte hid,
			final byte[] userId) throws CryptoException {
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncUserPrivateKey_SM9()...");
		checkArgument(signMasterKeyIndex, 1, null, "The key index should be more than %d", 1);
		checkArgument(userId, 1, 128, "The userId length should be 1-128");

		Pointer pSessionHandle = openSession();
		SM9refEncUserPrivateKey privateKey = new SM9refEncUserPrivateKey();
		try {
			byte[] pucPrivateKey = new byte[privateKey.size()];

			int code = instanseSDF.SDF_GenerateEncUserPrivateKey_SM9(pSessionHandle, signMasterKeyIndex, hid, userId,
					userId.length, pucPrivateKey);
			checkSuccess(code, "SDF_GenerateEncUserPrivateKey_SM9");

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncUserPrivateKey_SM9() end.");
		return privateKey;
	}

	@Override
	public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(final int signMasterKeyIndex, final byte hid,
			final byte[] userId, final String hsmIP) throws CryptoException {
		return generateSM9EncUserPrivateKey(signMasterKeyIndex, hid, userId);
	}

	@Override
	public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(final SM9refEncMasterPrivateKey encMasterPrivateKey,
			final byte hid, final byte[] userId) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncUserPrivateKey_SM9()...");
		checkArgument((encMasterPrivateKey == null), "The encMasterPrivateKey is null");
		checkArgument(userId, 1, 128, "The userId length should be 1-128");

		Pointer pSessionHandle = openSession();
		SM9refEncUserPrivateKey privateKey = new SM9refEncUserPrivateKey();
		try {
			byte[] pucPrivateKey = new byte[privateKey.size()];

			int code = 0;
			if (isCard) {
				code = instanseSDF.SDF_GenerateEncUserPrivateKeyEx_SM9(pSessionHandle, 0, encMasterPrivateKey.encode(),
						hid, userId, userId.length, pucPrivateKey);
				checkSuccess(code, "SDF_GenerateEncUserPrivateKeyEx_SM9");
			} else {
				code = instanseSDF.SDF_GenerateEncUserPrivateKey_SM9_Ex(pSessionHandle, encMasterPrivateKey.encode(),
						hid, userId, userId.length, pucPrivateKey);
				checkSuccess(code, "SDF_GenerateEncUserPrivateKey_SM9_Ex");
			}

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_GenerateEncUserPrivateKey_SM9() end.");
		return privateKey;
	}

	@Override
	public SM9refEncUserPrivateKey generateSM9EncUserPrivateKey(final SM9refEncMasterPrivateKey encMasterPrivateKey,
			final byte hid, final byte[] userId, final String hsmIP) throws CryptoException {
		return generateSM9EncUserPrivateKey(encMasterPrivateKey, hid, userId);
	}

	@Override
	public void sm9ImportSignUserPrivateKey(final int signUserKeyIndex, final SM9refSignUserPrivateKey privateKey)
			throws CryptoException {
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ImportUserSignPrivateKey_SM9()...");
		checkArgument(signUserKeyIndex, 1, null, "The key index should be more than %d", 1);
		checkArgument((privateKey == null), "The private key is null");

		Pointer pSessionHandle = openSession();
		try {
			byte[] pucPrivateKey = privateKey.encode();
			int code = instanseSDF.SDF_ImportUserSignPrivateKey_SM9(pSessionHandle, signUserKeyIndex, pucPrivateKey);
			checkSuccess(code, "SDF_ImportUserSignPrivateKey_SM9");

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ImportUserSignPrivateKey_SM9() end.");
	}

	@Override
	public void sm9ImportSignUserPrivateKey(final int signUserKeyIndex, final SM9refSignUserPrivateKey privateKey,
			final String hsmIP) throws CryptoException {
		sm9ImportSignUserPrivateKey(signUserKeyIndex, privateKey);
	}

	@Override
	public void sm9ImportEncUserPrivateKey(final int encUserKeyIndex, final SM9refEncUserPrivateKey privateKey)
			throws CryptoException {
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ImportUserEncPrivateKey_SM9()...");
		checkArgument(encUserKeyIndex, 1, null, "The key index should be more than %d", 1);
		checkArgument((privateKey == null), "The private key is null");

		Pointer pSessionHandle = openSession();
		try {
			byte[] pucPrivateKey = privateKey.encode();
			int code = instanseSDF.SDF_ImportUserEncPrivateKey_SM9(pSessionHandle, encUserKeyIndex, pucPrivateKey);
			checkSuccess(code, "SDF_ImportUserEncPrivateKey_SM9");

			privateKey.decode(pucPrivateKey);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_ImportUserEncPrivateKey_SM9() end.");
	}

	@Override
	public void sm9ImportEncUserPrivateKey(final int encUserKeyIndex, final SM9refEncUserPrivateKey privateKey,
			final String hsmIP) throws CryptoException {
		sm9ImportEncUserPrivateKey(encUserKeyIndex, privateKey);
	}

	@Override
	public SM9refSignature sm9Sign(final int signUserKeyIndex, final SM9refSignMasterPublicKey signMasterPublicKey,
			final byte[] data) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_Sign_SM9()...");
		checkArgument(signUserKeyIndex, 1, null, "The key index should be more than %d", 1);
		checkArgument((signMasterPublicKey == null), "The master public key is null");
		checkArgument((data == null), "The data is null");

		Pointer pSessionHandle = openSession();
		SM9refSignature signature = new SM9refSignature();
		try {
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = new byte[signature.size()];

			// No user private key is passed: the device signs with the key stored at signUserKeyIndex
			int code = instanseSDF.SDF_Sign_SM9(pSessionHandle, signUserKeyIndex, null, masterPublicKey, data,
					data.length, pucSignature);
			checkSuccess(code, "SDF_Sign_SM9");

			signature.decode(pucSignature);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_Sign_SM9() end.");
		return signature;
	}

	@Override
	public SM9refSignature sm9Sign(final int signUserKeyIndex, final SM9refSignMasterPublicKey signMasterPublicKey,
			final byte[] data, final String hsmIP) throws CryptoException {
		return sm9Sign(signUserKeyIndex, signMasterPublicKey, data);
	}

	@Override
	public SM9refSignature sm9Sign(final SM9refSignUserPrivateKey signUserPrivateKey,
			final SM9refSignMasterPublicKey signMasterPublicKey, final byte[] data) throws CryptoException {

		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_Sign_SM9()...");
		checkArgument((signUserPrivateKey == null), "The user private key is null");
		checkArgument((signMasterPublicKey == null), "The master public key is null");
		checkArgument((data == null), "The data is null");

		Pointer pSessionHandle = openSession();
		SM9refSignature signature = new SM9refSignature();
		try {
			byte[] userPrivateKey = signUserPrivateKey.encode();
			byte[] masterPublicKey = signMasterPublicKey.encode();
			byte[] pucSignature = new byte[signature.size()];

			int code = instanseSDF.SDF_Sign_SM9(pSessionHandle, 0, userPrivateKey, masterPublicKey, data, data.length,
					pucSignature);
			checkSuccess(code, "SDF_Sign_SM9");

			signature.decode(pucSignature);

		} finally {
			closeSession(pSessionHandle);
		}
		logMsg(logger, Level.INFO, "-> LIBCrypto.SDF_Sign_SM9() end.");
		return signature;
	}

}
