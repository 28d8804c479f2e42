/*
 * Implements ISDSCrypto by checking arguments locally and forwarding each operation as a static
 * call on HSMCmd, then decoding any returned bytes into key, signature or cipher structures. Most
 * operations come in pairs. The stored-key form names a key by device index or label and passes a
 * typed null key object. The in-memory form passes index 0 together with the caller's key. Index
 * forms turn a pair type of 0x01 or 0x02 into a usage constant for each algorithm family, and the
 * symmetric encrypt and decrypt split input above 8000 bytes into chained pieces. The class has no
 * instance state, rewraps every HSMCmd failure as a CryptoException with context, and ten of its
 * methods only throw.
 */
package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.GBKeyConst;
import com.quatetix.devicev4.gb.struct.DeviceInfo;
import com.quatetix.devicev4.gb.struct.DeviceRunStatus;
import com.quatetix.devicev4.gb.struct.key.ByteKeyPair;
import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCSignature;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefCurveParam;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefKeyPair;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPublicKey;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPrivateKeyEx;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPrivateKeyLite;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPublicKeyEx;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPublicKeyLite;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECIESrefCipher;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPrivateKeyEx;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPrivateKeyLite;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyEx;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyLite;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.ECDSAUtil;
import com.quatetix.devicev4.util.HashUtil;
import com.quatetix.devicev4.util.SymmetryUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.Logger;

/**
 * ISDSCrypto implementation that validates the parameters and forwards each operation to the HSM through HSMCmd.
 */
public class CMDCrypto implements ISDSCrypto {
	
	private static final boolean racalSupport = true;

	/**
	 * The shared CryptoLogger logger. In the shown code it records entry and exit of
	 * generateRandom and each algorithm id rejected by the symmetric encrypt and decrypt methods
	 * before they throw.
	 */
	public static final Logger logger = CryptoLogger.logger;

	/**
	 * Fills the result in slices of at most 8000 bytes per HSMCmd.generateRandom call, so a single
	 * request of any positive size works. Worked trace for length 20000: the loop fetches 8000
	 * bytes for offset 0 and 8000 for offset 8000, leaving 4000, and the tail call fills offset
	 * 16000. A length of exactly 8000 skips the loop and makes one call. A length of 16000 loops
	 * once and then fetches the last 8000 in the tail call.
	 */
	@Override
	public byte[] generateRandom(final int length) throws CryptoException {
		logger.info("-> CMDCrypto.generateRandom()...");
		// Zero and negative lengths are refused here, before any device command is issued.
		if (length < 1) {
			throw new CryptoException("Random length is too short error(" + length + ")");
		}
		final byte[] output = new byte[length];
		byte[] bufOutput = null;
		int nLeftLen = length;
		while (nLeftLen > 8000) {
			try {
				bufOutput = HSMCmd.generateRandom(8000);
			} catch (final CryptoException ex) {
				throw new CryptoException("Random generation error: " + ex.getMessage(), ex);
			}
			// The write offset comes from the bytes still missing. output.length - nLeftLen is 0
			// on the first pass and grows by 8000 each time, so slices land in order without a
			// separate counter.
			System.arraycopy(bufOutput, 0, output, output.length - nLeftLen, 8000);
			nLeftLen -= 8000;
		}
		// The tail request always runs and covers the remainder, which after the loop is between 1
		// and 8000 bytes.
		try {
			bufOutput = HSMCmd.generateRandom(nLeftLen);
		} catch (final CryptoException ex) {
			throw new CryptoException("Random generation error: " + ex.getMessage(), ex);
		}
		System.arraycopy(bufOutput, 0, output, output.length - nLeftLen, nLeftLen);
		logger.info("-> CMDCrypto.generateRandom() end.");
		return output;
	}

	/**
	 * Sends one device-information command and decodes the raw reply bytes into a newly created
	 * DeviceInfo, which is returned to the caller.
	 */
	@Override
	public DeviceInfo getDeviceInfo() throws CryptoException {
		logger.info("-> CMDCrypto.getDeviceInfo()...");
		try {
			final byte[] output = HSMCmd.getDeviceInfo();
			final DeviceInfo info = new DeviceInfo();
			info.decode(output);
			logger.info("-> CMDCrypto.getDeviceInfo() end.");
			return info;
		} catch (final CryptoException ex) {
			throw new CryptoException("Get device info error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Exports the public half of the stored RSA pair at keyIndex. keyIndex goes to
	 * HSMCmd.exportPublicKey unchanged, and the pair type travels only in the usage constant. The
	 * reply's structure is chosen from its length alone.
	 */
	@Override
	public IRSArefPublicKey getRSAPublicKey(final int keyIndex, final int kpType) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
		}

		if ((kpType != 0x02) && (kpType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter(" + kpType + ")");
		}

		// Type 0x01 maps to 0x00010100 and type 0x02 to 0x00010200. The same two values recur in
		// every stored-key RSA method, so changing one mapping means changing them all together.
		int keyUsage = 0x00010100;
		if (kpType == 0x02) {
			keyUsage = 0x00010200;
		}

		try {
			final byte[] pubKeyData = HSMCmd.exportPublicKey(keyIndex, keyUsage);
			IRSArefPublicKey publicKey = null;
			// A reply exactly RSArefPublicKeyLite.sizeof() bytes long is read as the Lite
			// structure. Every other length is handed to the Ex structure's decode.
			if (pubKeyData.length == RSArefPublicKeyLite.sizeof()) {
				publicKey = new RSArefPublicKeyLite();
			} else {
				publicKey = new RSArefPublicKeyEx();
			}
			publicKey.decode(pubKeyData);
			return publicKey;
		} catch (final CryptoException ex) {
			throw new CryptoException("get RSA( No. " + keyIndex + ")" + GBKeyConst.toKeyPairName(kpType) + " error: " + ex.getMessage(), ex);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#generateRSAKeyPair(int)
	 */
	@Override
	public RSArefKeyPair generateRSAKeyPair(final int keysize) throws CryptoException {
		// Modulus sizes from 1024 to 4096 bits in steps of 128 pass. For example, 1536 (12 × 128)
		// is accepted, 1100 is refused because 1100 % 128 = 76, and 4224 is over the upper bound.
		if ((keysize < 1024) || (keysize > 4096) || ((keysize % 128) != 0)) {
			throw new CryptoException("Illegal parameter,RSA  keysize (" + keysize + ")");
		}
		try {
			// No key index is given here, so the new pair comes back to the caller as two byte
			// arrays inside a ByteKeyPair.
			final ByteKeyPair keypair = HSMCmd.generateKeyPair(keysize, 0x00010000);
			final byte[] pubKeyData = keypair.getPubKeyData();
			final byte[] priKeyData = keypair.getPriKeyData();

			IRSArefPublicKey publicKey = null;
			IRSArefPrivateKey privateKey = null;

			// Both halves take the structure chosen by the public key's length, so the private
			// structure always matches the public one. The length of the private bytes is never
			// compared.
			if (pubKeyData.length == RSArefPublicKeyLite.sizeof()) {
				publicKey = new RSArefPublicKeyLite();
				privateKey = new RSArefPrivateKeyLite();
			} else {
				publicKey = new RSArefPublicKeyEx();
				privateKey = new RSArefPrivateKeyEx();
			}
			publicKey.decode(pubKeyData);
			privateKey.decode(priKeyData);
			return new RSArefKeyPair(publicKey, privateKey);
		} catch (final CryptoException ex) {
			throw new CryptoException("Generation(" + keysize + ")RSA keypair error: " + ex.getMessage(), ex);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#generateRSAKeyPair(int, int)
	 */
	@Override
	public RSArefKeyPair generateRSAKeyPair(final int keysize, final int exponent) throws CryptoException {
		// Same size rule as the single-argument overload: 1024 to 4096 bits, multiples of 128.
		if ((keysize < 1024) || (keysize > 4096) || ((keysize % 128) != 0)) {
			throw new CryptoException("Illegal RSA key modulus( " + keysize + " )");
		}
		// Only the public exponents 3 and 65537 are accepted. Any other value, such as 17, is
		// refused before the device is contacted.
		if ((exponent != 3) && (exponent != 65537)) {
			throw new CryptoException("Illegal RSA exponent ( " + exponent + " )");
		}

		try {
			// This overload uses HSMCmd.generateRSAKeyPairEx, which takes the exponent in place of
			// the usage constant passed by the single-argument form. The decoding that follows is
			// the same as in that form.
			final ByteKeyPair keypair = HSMCmd.generateRSAKeyPairEx(keysize, exponent);
			final byte[] pubKeyData = keypair.getPubKeyData();
			final byte[] priKeyData = keypair.getPriKeyData();

			IRSArefPublicKey publicKey = null;
			IRSArefPrivateKey privateKey = null;
			if (pubKeyData.length == RSArefPublicKeyLite.sizeof()) {
				publicKey = new RSArefPublicKeyLite();
				privateKey = new RSArefPrivateKeyLite();
			} else {
				publicKey = new RSArefPublicKeyEx();
				privateKey = new RSArefPrivateKeyEx();
			}
			publicKey.decode(pubKeyData);
			privateKey.decode(priKeyData);
			return new RSArefKeyPair(publicKey, privateKey);
		} catch (final CryptoException ex) {
			throw new CryptoException("Generate ( " + keysize + "bits )RSA key pair error:" + ex.getMessage(), ex);
		}
	}

	/**
	 * Creates an RSA pair inside the device and returns nothing. Unlike the lookup and operation
	 * methods, which send keyIndex together with a usage constant, this one folds the pair type
	 * into the slot number itself. It overwrites its own keyIndex parameter to do so.
	 */
	@Override
	public void generateRSAKeyPair(int keyIndex, final int keyType, final int keysize) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
		}

		if ((keyType != 0x02) && (keyType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter: " + keyType);
		}

		if ((keysize < 1024) || (keysize > 4096) || ((keysize % 128) != 0)) {
			throw new CryptoException("Illegal RSA length parameter(" + keysize + ")");
		}

		// device key number: type 2 uses the even slot, type 1 the odd slot before it
		keyIndex = 2 * keyIndex;
		// Worked example: keyIndex 3 with type 0x02 becomes slot 6, and with type 0x01 it becomes
		// slot 5. Because the parameter is reassigned, the error message below reports the slot
		// number, not the caller's index.
		if (keyType == 0X01) {
			keyIndex = keyIndex - 1;
		}

		// The slot form of HSMCmd.generateKeyPair takes the size, the family value 0x00010000 and
		// the slot. Its result is not used.
		try {
			HSMCmd.generateKeyPair(keysize, 0x00010000, keyIndex);
			return;
		} catch (final CryptoException ex) {
			throw new CryptoException("Generation(No." + keyIndex + " Type:" + keyType + " Size:" + keysize + ")RSA keypair error: " + ex.getMessage(),
					ex);
		}
	}

	/**
	 * Runs the stored private key on input inside the device. Here keyIndex reaches HSMCmd
	 * unchanged and the pair type travels in keyUsage, so the slot arithmetic of
	 * generateRSAKeyPair is not applied. No length check is made, unlike the public-key overload,
	 * which fetches the key first to compare sizes.
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(final int keyIndex, final int kpType, final byte[] input) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
		}

		if ((kpType != 0x02) && (kpType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter: " + kpType);
		}

		if (input == null) {
			throw new CryptoException("Input operation data is null.");
		}

		int keyUsage = 0x00010100;
		if (kpType == 0x02) {
			keyUsage = 0x00010200;
		}

		try {
			// The typed null selects the IRSArefPrivateKey overload of
			// HSMCmd.rsaPrivateKeyOperation. The in-memory form of this method calls the same
			// command with index 0, usage 0 and a real key object.
			final byte[] output = HSMCmd.rsaPrivateKeyOperation(keyIndex, keyUsage, (IRSArefPrivateKey) null, input);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("Inner RSA(No." + keyIndex + ") private key operat error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Stored-key public operation. The checks run in order: index, type, null input, then a size
	 * match that needs an extra device round trip.
	 */
	@Override
	public byte[] rsaPublicKeyOperation(final int keyIndex, final int kpType, final byte[] input) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
		}

		if ((kpType != 0x02) && (kpType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter: " + kpType);
		}

		if (input == null) {
			throw new CryptoException("Input operation data is null.");
		}

		// The public key is exported only to learn its size. The data must be exactly getBits() >>
		// 3 bytes, for example 256 bytes for a 2048-bit key, and any other length is refused
		// before the operation command is sent.
		final IRSArefPublicKey refPublicKey = getRSAPublicKey(keyIndex, kpType);
		if ((refPublicKey.getBits() >> 3) != input.length) {
			throw new CryptoException("Operation data length not equal key length, key size: data length(" + (refPublicKey.getBits() >> 3) + ":"
					+ input.length + ")");
		}
		int keyUsage = 0x00010100;
		if (kpType == 0x02) {
			keyUsage = 0x00010200;
		}

		try {
			final byte[] output = HSMCmd.rsaPublicKeyOperation(keyIndex, keyUsage, (IRSArefPublicKey) null, input);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("Inner RSA(No." + keyIndex + ")public key operation error: " + ex.getMessage(), ex);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#rsaPublicKeyOperation(com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey, byte[])
	 */
	@Override
	public byte[] rsaPublicKeyOperation(final IRSArefPublicKey refPublicKey, final byte[] input) throws CryptoException {
		// Uses an in-memory public key, sent with index 0 and usage 0. The input length must equal
		// the key size in bytes: a 1024-bit key needs exactly 128 bytes, so a shorter message has
		// to be brought to that length by the caller.
		if (refPublicKey == null) {
			throw new CryptoException("Public key is null");
		}
		if (input == null) {
			throw new CryptoException("Input operation data is null.");
		}

		// The shift by 3 divides bits by 8. A key whose bit count is not a multiple of 8 would
		// need the rounded-down byte count, for example 1020 bits gives 127.
		if ((refPublicKey.getBits() >> 3) != input.length) {
			throw new CryptoException("Operation data length not equal key length, key size: data length(" + (refPublicKey.getBits() >> 3) + ":"
					+ input.length + ")");
		}
		try {
			// Index 0 and usage 0 are sent with the key object, which is the pattern of every
			// in-memory RSA call in this class.
			final byte[] output = HSMCmd.rsaPublicKeyOperation(0, 0, refPublicKey, input);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External RSA public key operation error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Same shape as the in-memory public operation. The input must be exactly the key size in
	 * bytes, such as 512 bytes for a 4096-bit key, and then index 0 and usage 0 go out with the
	 * supplied key. Unlike the stored-key private form, this one checks the length.
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(final IRSArefPrivateKey refPrivateKey, final byte[] input) throws CryptoException {
		if (refPrivateKey == null) {
			throw new CryptoException("Private key is null");
		}
		if (input == null) {
			throw new CryptoException("Input operation data is null.");
		}
		if ((refPrivateKey.getBits() >> 3) != input.length) {
			throw new CryptoException("Operation data length not equal key length, key size: data length(" + (refPrivateKey.getBits() >> 3) + ":"
					+ input.length + ")");
		}
		try {
			final byte[] output = HSMCmd.rsaPrivateKeyOperation(0, 0, refPrivateKey, input);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External RSA private key operation error:" + ex.getMessage(), ex);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#getSM2PublicKey(int, int)
	 */
	@Override
	public SM2refPublicKey getSM2PublicKey(final int keyIndex, final int kpType) throws CryptoException {
		// SM2 counterpart of getRSAPublicKey. The reply always decodes as SM2refPublicKey, because
		// only one SM2 structure is used here and no length test is needed.
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
		}
		if ((kpType != 0x02) && (kpType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter(" + kpType + ")");
		}

		// Type 0x01 maps to 0x00020100 and type 0x02 to 0x00020200. These values are repeated by
		// the other stored-key SM2 methods.
		int keyUsage = 0X00020100;
		if (kpType == 0x02) {
			keyUsage = 0x00020200;
		}

		try {
			final byte[] pubKeyData = HSMCmd.exportPublicKey(keyIndex, keyUsage);
			final SM2refPublicKey refPublicKey = new SM2refPublicKey();
			refPublicKey.decode(pubKeyData);
			return refPublicKey;
		} catch (final CryptoException ex) {
			throw new CryptoException("Get SM2(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(kpType) + " error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Only 256-bit SM2 keys are accepted. The pair is returned to the caller decoded into
	 * SM2refPublicKey and SM2refPrivateKey, with no choice of structure.
	 */
	@Override
	public SM2refKeyPair generateSM2KeyPair(final int keysize) throws CryptoException {
		if (keysize != 256) {
			throw new CryptoException("Illegal SM2 keySize parameter(" + keysize + ")");
		}
		try {
			final ByteKeyPair keypair = HSMCmd.generateKeyPair(keysize, 0X00020000);
			final byte[] pubKeyData = keypair.getPubKeyData();
			final byte[] priKeyData = keypair.getPriKeyData();
			final SM2refPublicKey publicKey = new SM2refPublicKey();
			final SM2refPrivateKey privateKey = new SM2refPrivateKey();
			publicKey.decode(pubKeyData);
			privateKey.decode(priKeyData);
			return new SM2refKeyPair(publicKey, privateKey);
		} catch (final CryptoException ex) {
			throw new CryptoException("Generate(" + keysize + ")SM2 key pair error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Stores an SM2 pair in the device. Unlike the RSA variant, it computes the slot into a local
	 * keyNum and leaves keyIndex unchanged, so its error message shows the caller's index.
	 */
	@Override
	public void generateSM2KeyPair(final int keyIndex, final int keyType, final int keysize) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
		}

		if ((keyType != 0x02) && (keyType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter: " + keyType);
		}

		if (keysize != 256) {
			throw new CryptoException("Illegal SM2 key length parameter(" + keysize + ")");
		}

		// Worked example: keyIndex 4 gives slot 8 for type 0x02 and slot 7 for type 0x01, the same
		// even/odd rule as generateRSAKeyPair.
		int keyNum = 2 * keyIndex;
		if (keyType == 0x01) {
			keyNum = keyNum - 1;
		}

		try {
			HSMCmd.generateKeyPair(keysize, 0x00020000, keyNum);
			return;
		} catch (final CryptoException ex) {
			throw new CryptoException("Generate(No." + keyIndex + " KeyType:" + keyType + " KeySize:" + keysize + ")SM2 key pair error: "
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * Decrypts an SM2 cipher with the stored private key at keyIndex. The type selects 0x00020100
	 * or 0x00020200, and keyIndex is not remapped to a slot.
	 */
	@Override
	public byte[] sm2Decrypt(final int keyIndex, final int kpType, final SM2refCipher refCipher) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
		}

		if ((kpType != 0x02) && (kpType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter(" + kpType + ")");
		}

		if (refCipher == null) {
			throw new CryptoException("refCipher is null");
		}

		int keyUsage = 0x00020100;
		if (kpType == 0x02) {
			keyUsage = 0x00020200;
		}

		try {
			// HSMCmd.sm2Decrypt takes the usage before the index, the reverse of the RSA commands.
			// Swapping the two would send the usage constant as a key number.
			final byte[] output = HSMCmd.sm2Decrypt(keyUsage, keyIndex, (SM2refPrivateKey) null, refCipher);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ") decrypt error: " + ex.getMessage(), ex);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#sm2Decrypt(com.quatetix.devicev4.gb.struct.key.SM2refPrivateKey, com.quatetix.devicev4.gb.struct.key.SM2refCipher)
	 */
	@Override
	public byte[] sm2Decrypt(final SM2refPrivateKey refPrivateKey, final SM2refCipher refCipher) throws CryptoException {
		// In-memory SM2 decryption. Both the key and the cipher structure must be non-null. The
		// fixed usage 0x00020100 is sent with index 0 whatever kind of key was supplied.
		if (refPrivateKey == null) {
			throw new CryptoException("refPrivateKey is null");
		}
		if (refCipher == null) {
			throw new CryptoException("refCipher is null");
		}
		// Every in-memory SM2 method uses this same constant, because no pair type is passed in.
		final int keyUsage = 0x00020100;
		try {
			final byte[] output = HSMCmd.sm2Decrypt(keyUsage, 0, refPrivateKey, refCipher);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External SM2 decrypt error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Encrypts under the stored SM2 public key. No upper bound on the input length is applied in
	 * this form, whereas the in-memory overload caps it at 136 bytes.
	 */
	@Override
	public SM2refCipher sm2Encrypt(final int keyIndex, final int kpType, final byte[] input) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
		}

		if ((kpType != 0x02) && (kpType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter(" + kpType + ")");
		}

		if (input == null) {
			throw new CryptoException("Input data is null");
		}

		int keyUsage = 0x00020100;
		if (kpType == 0x02) {
			keyUsage = 0x00020200;
		}

		try {
			// The typed null selects the SM2refPublicKey overload, and the returned cipher
			// structure is passed back unchanged.
			final SM2refCipher refCipher = HSMCmd.sm2Encrypt(keyUsage, keyIndex, (SM2refPublicKey) null, input);
			return refCipher;
		} catch (final CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ")encrypt error: " + ex.getMessage(), ex);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#sm2Encrypt(com.quatetix.devicev4.gb.struct.key.SM2refPublicKey, byte[])
	 */
	@Override
	public SM2refCipher sm2Encrypt(final SM2refPublicKey refPublicKey, final byte[] input) throws CryptoException {
		// In-memory SM2 encryption. The checks run in order: key, input, then the 136-byte cap.
		if (refPublicKey == null) {
			throw new CryptoException("refPublicKey is null.");
		}
		if (input == null) {
			throw new CryptoException("input data is null.");
		}
		// Plaintexts of 137 bytes or more are rejected before the device sees them. An empty array
		// still passes this check.
		if (input.length > 136) {
			throw new CryptoException("Input length too long(136) error (" + input.length + ")");
		}

		final int keyUsage = 0x00020100;
		try {
			final SM2refCipher refCipher = HSMCmd.sm2Encrypt(keyUsage, 0, refPublicKey, input);
			return refCipher;
		} catch (final CryptoException ex) {
			throw new CryptoException("External SM2 encrypt error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The input is a fixed 32-byte value, and any other length, shorter as well as longer, is
	 * refused. keyType is not range-checked in this method.
	 */
	@Override
	public SM2refSignature sm2Sign(final int keyIndex, final int keyType, final byte[] input) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
		}

		if (input == null) {
			throw new CryptoException("Input data is null.");
		}

		if (input.length != 32) {
			throw new CryptoException("Input length too long(32) error(" + input.length + ")");
		}

		int keyUsage = 0x00020100;

		// Only 0x02 selects 0x00020200. Every other keyType value, including invalid ones such as
		// 7, falls back to 0x00020100.
		if (keyType == 0x02) {
			keyUsage = 0x00020200;
		}

		try {
			final SM2refSignature refSig = HSMCmd.sm2Sign(keyUsage, keyIndex, (SM2refPrivateKey) null, input);
			return refSig;
		} catch (final CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ") sign error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Signs a 32-byte value with an in-memory SM2 private key, passing index 0 and the fixed usage
	 * 0x00020100.
	 */
	@Override
	public SM2refSignature sm2Sign(final SM2refPrivateKey refPrivateKey, final byte[] input) throws CryptoException {
		if (refPrivateKey == null) {
			throw new CryptoException("refPrivateKey is null");
		}
		if (input == null) {
			throw new CryptoException("input data is null");
		}
		if (input.length != 32) {
			throw new CryptoException("Input length too long(32) error(" + input.length + ")");
		}

		final int keyUsage = 0x00020100;
		try {
			final SM2refSignature refSig = HSMCmd.sm2Sign(keyUsage, 0, refPrivateKey, input);
			return refSig;
		} catch (final CryptoException ex) {
			throw new CryptoException("External SM2 sign error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The checks run in order: index, null input, input length, then null signature, so a null
	 * input is reported before a missing signature. keyType is mapped as in sm2Sign, with no range
	 * check.
	 */
	@Override
	public boolean sm2Verify(final int keyIndex, final int keyType, final byte[] input, final SM2refSignature refSig) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
		}
		if (input == null) {
			throw new CryptoException("Input data is null");
		}
		if (input.length != 32) {
			throw new CryptoException("Input length error(need 32)(" + input.length + ")");
		}
		if (refSig == null) {
			throw new CryptoException("refSig is null");
		}

		int keyUsage = 0x00020100;

		if (keyType == 0x02) {
			keyUsage = 0x00020200;
		}

		try {
			// The boolean from HSMCmd.sm2Verify is returned unchanged. Only a CryptoException is
			// caught and rewrapped.
			final boolean flag = HSMCmd.sm2Verify(keyUsage, keyIndex, (SM2refPublicKey) null, input, refSig);
			return flag;
		} catch (final CryptoException ex) {
			throw new CryptoException("Inner SM2(No." + keyIndex + ") verify error: " + ex.getMessage(), ex);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#sm2Verify(com.quatetix.devicev4.gb.struct.key.SM2refPublicKey, byte[], com.quatetix.devicev4.gb.struct.key.SM2refSignature)
	 */
	@Override
	public boolean sm2Verify(final SM2refPublicKey refPublicKey, final byte[] input, final SM2refSignature refSig) throws CryptoException {
		// In-memory counterpart with the same 32-byte input rule, index 0 and the fixed usage
		// 0x00020100.
		if (refPublicKey == null) {
			throw new CryptoException("refPublicKey is null");
		}
		if (input == null) {
			throw new CryptoException("input data is null");
		}
		if (input.length != 32) {
			throw new CryptoException("Input length error(need 32)(" + input.length + ")");
		}
		if (refSig == null) {
			throw new CryptoException("refSig is null");
		}

		final int keyUsage = 0x00020100;
		try {
			final boolean flag = HSMCmd.sm2Verify(keyUsage, 0, refPublicKey, input, refSig);
			return flag;
		} catch (final CryptoException ex) {
			throw new CryptoException("External SM2 verify error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Creates a symmetric key of 128 or 256 bits at keyIndex inside the device. Any other size,
	 * such as 192, is refused.
	 */
	@Override
	public void generateKey(final int keyIndex, final int keysize) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
		}

		if ((keysize != 256) && (keysize != 128)) {
			throw new CryptoException("Illegal keySize parameter(need 128,256)(" + keysize + ")");
		}

		try {
			// HSMCmd.generateKey takes the size first and the index second. keyIndex is passed
			// unchanged, without the doubling used for key pairs.
			HSMCmd.generateKey(keysize, keyIndex);
			return;
		} catch (final CryptoException ex) {
			throw new CryptoException("Generate(No." + keyIndex + " KeySize:" + keysize + ") Key error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Encrypts with caller-supplied key bytes. The checks run in order: algorithm, IV, key, input,
	 * block alignment, with the algorithm, IV and alignment rules delegated to SymmetryUtil.
	 * Inputs of up to 8000 bytes go out in one command. Longer ones are cut into 8000-byte pieces
	 * sent one after another with the same key.
	 */
	@Override
	public byte[] encrypt(final int algoType, final byte[] key, final byte[] iv, final byte[] input) throws CryptoException {
		if (!SymmetryUtil.isRightAlg(algoType)) {
			logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
			throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
		}

		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}
		if (key == null) {
			throw new CryptoException("key is null");
		}
		if (input == null) {
			throw new CryptoException("input data is null");
		}
		if (!SymmetryUtil.isRightInput(algoType, input)) {
			throw new CryptoException("Integer multiple of the non grouped length of the input data");
		}

		byte[] output = null;
		// The threshold is strict: exactly 8000 bytes takes the single-call path, while 8001 bytes
		// gives one full piece and a 1-byte tail.
		if (input.length > 8000) {
			output = new byte[input.length];

			// bufIn is allocated once and reused for every piece, including the tail.
			final byte[] bufIn = new byte[8000];
			byte[] bufOut = null;
			int nLeftLen = input.length;
			while (nLeftLen > 8000) {
				// Each pass copies the next 8000 input bytes into bufIn. The offset input.length -
				// nLeftLen walks 0, 8000, 16000 and so on.
				System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, 8000);
				try {
					bufOut = HSMCmd.encrypt(algoType, 0, key, iv, bufIn);
				} catch (final CryptoException ex) {
					throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
				}
				// Exactly 8000 bytes of each reply are placed in output at the same offset the
				// input piece was taken from, so output ends up the same length as input.
				System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), 8000);
				// After each piece the last iv.length bytes of its ciphertext are copied into iv,
				// so the next command continues the chain from the preceding block. This writes
				// into the caller's array, and after the call iv holds the final block. For a
				// 16-byte IV, bytes 7984 to 7999 of the piece are copied.
				System.arraycopy(bufOut, (8000 - iv.length), iv, 0, iv.length);
				nLeftLen -= 8000;
			}
			// The remaining nLeftLen bytes go to the front of bufIn, and only the first nLeftLen
			// bytes of the reply are copied to output.
			System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, nLeftLen);
			try {
				bufOut = HSMCmd.encrypt(algoType, 0, key, iv, bufIn);
			} catch (final CryptoException ex) {
				throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
			}
			System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), nLeftLen);
			// The IV is refreshed from the end of the tail's ciphertext, at position nLeftLen -
			// iv.length. With 4000 bytes left and a 16-byte IV, that is offset 3984.
			System.arraycopy(bufOut, (nLeftLen - iv.length), iv, 0, iv.length);
			nLeftLen -= nLeftLen;
		} else {
			try {
				output = HSMCmd.encrypt(algoType, 0, key, iv, input);
			} catch (final CryptoException ex) {
				throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(), ex);
			}

		}
		return output;
	}

	/**
	 * Mirrors encrypt with the same checks, the 8000-byte pieces and write-back into iv. The
	 * chaining value for the next piece is taken from the ciphertext that was just sent, not from
	 * the decrypted reply.
	 */
	@Override
	public byte[] decrypt(final int algoType, final byte[] key, final byte[] iv, final byte[] input) throws CryptoException {
		if (!SymmetryUtil.isRightAlg(algoType)) {
			logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
			throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
		}

		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}

		if (key == null) {
			throw new CryptoException("key is null");
		}

		if (input == null) {
			throw new CryptoException("input is null");
		}

		if (!SymmetryUtil.isRightInput(algoType, input)) {
			throw new CryptoException("Integer multiple of the non grouped length of the input data");
		}

		byte[] output = null;
		if (input.length > 8000) {
			output = new byte[input.length];

			final byte[] bufIn = new byte[8000];
			byte[] bufOut = null;
			int nLeftLen = input.length;
			while (nLeftLen > 8000) {
				System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, 8000);
				try {
					bufOut = HSMCmd.decrypt(algoType, 0, key, iv, bufIn);
				} catch (final CryptoException ex) {
					throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), 8000);
				// On decryption the chaining value is the incoming ciphertext, so bufIn is the
				// source here rather than bufOut. For a 16-byte IV, bytes 7984 to 7999 of the
				// piece just decrypted become the next IV.
				System.arraycopy(bufIn, (8000 - iv.length), iv, 0, iv.length);
				nLeftLen -= 8000;
			}
			System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, nLeftLen);
			try {
				bufOut = HSMCmd.decrypt(algoType, 0, key, iv, bufIn);
			} catch (final CryptoException ex) {
				throw new CryptoException("External key (" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
			}
			System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), nLeftLen);
			// The tail's IV update also reads bufIn, at nLeftLen - iv.length. A 3000-byte tail
			// with an 8-byte IV reads offsets 2992 to 2999.
			System.arraycopy(bufIn, (nLeftLen - iv.length), iv, 0, iv.length);
			nLeftLen -= nLeftLen;
		} else {
			try {
				output = HSMCmd.decrypt(algoType, 0, key, iv, input);
			} catch (final CryptoException ex) {
				throw new CryptoException("External key(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(), ex);
			}

		}
		return output;
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#encrypt(int, int, byte[], byte[])
	 */
	@Override
	public byte[] encrypt(final int algoType, final int keyIndex, final byte[] iv, final byte[] input) throws CryptoException {
		// Same chunking and IV chaining as the key-bytes overload, but the key is named by
		// keyIndex and the key argument to HSMCmd.encrypt is a typed null. keyIndex is checked
		// after the IV, so an invalid IV is reported first.
		if (!SymmetryUtil.isRightAlg(algoType)) {
			logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
			throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
		}

		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
		}
		if (input == null) {
			throw new CryptoException("input data is null");
		}
		if (!SymmetryUtil.isRightInput(algoType, input)) {
			throw new CryptoException("Integer multiple of the non grouped length of the input data");
		}

		byte[] output = null;
		if (input.length > 8000) {
			output = new byte[input.length];

			final byte[] bufIn = new byte[8000];
			byte[] bufOut = null;
			int nLeftLen = input.length;
			while (nLeftLen > 8000) {
				System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, 8000);
				try {
					// Each piece is a separate command with the same index. If a later piece
					// fails, the exception is thrown after earlier pieces were processed, and iv
					// has already been advanced by them.
					bufOut = HSMCmd.encrypt(algoType, keyIndex, (byte[]) null, iv, bufIn);
				} catch (final CryptoException ex) {
					throw new CryptoException("Inner key (No." + keyIndex + ") (" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: "
							+ ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), 8000);
				// The IV carry-over is the same as in the key-bytes form: the tail end of this
				// piece's ciphertext, written into the caller's iv.
				System.arraycopy(bufOut, (8000 - iv.length), iv, 0, iv.length);
				nLeftLen -= 8000;
			}
			System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, nLeftLen);
			try {
				bufOut = HSMCmd.encrypt(algoType, keyIndex, (byte[]) null, iv, bufIn);
			} catch (final CryptoException ex) {
				throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: "
						+ ex.getMessage(), ex);
			}

			System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), nLeftLen);
			System.arraycopy(bufOut, (nLeftLen - iv.length), iv, 0, iv.length);
			nLeftLen -= nLeftLen;
		} else {
			try {
				output = HSMCmd.encrypt(algoType, keyIndex, (byte[]) null, iv, input);
			} catch (final CryptoException ex) {
				throw new CryptoException("Inner key(" + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: "
						+ ex.getMessage(), ex);
			}

		}
		return output;
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#decrypt(int, int, byte[], byte[])
	 */
	@Override
	public byte[] decrypt(final int algoType, final int keyIndex, final byte[] iv, final byte[] input) throws CryptoException {
		// Stored-key decryption under the same chunking rules. The IV for each following piece
		// comes from the ciphertext in bufIn.
		if (!SymmetryUtil.isRightAlg(algoType)) {
			logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
			throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
		}

		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
		}
		if (input == null) {
			throw new CryptoException("input is null");
		}
		if (!SymmetryUtil.isRightInput(algoType, input)) {
			throw new CryptoException("Integer multiple of the non grouped length of the input data");
		}

		byte[] output = null;
		if (input.length > 8000) {
			output = new byte[input.length];

			final byte[] bufIn = new byte[8000];
			byte[] bufOut = null;
			int nLeftLen = input.length;
			while (nLeftLen > 8000) {
				System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, 8000);
				try {
					bufOut = HSMCmd.decrypt(algoType, keyIndex, (byte[]) null, iv, bufIn);
				} catch (final CryptoException ex) {
					throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: "
							+ ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), 8000);
				// The source is bufIn, the ciphertext just sent, which matches the other decrypt
				// forms.
				System.arraycopy(bufIn, (8000 - iv.length), iv, 0, iv.length);
				nLeftLen -= 8000;
			}
			System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, nLeftLen);
			try {
				bufOut = HSMCmd.decrypt(algoType, keyIndex, (byte[]) null, iv, bufIn);
			} catch (final CryptoException ex) {
				throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: "
						+ ex.getMessage(), ex);
			}
			System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), nLeftLen);
			System.arraycopy(bufIn, (nLeftLen - iv.length), iv, 0, iv.length);
			nLeftLen -= nLeftLen;
		} else {
			try {
				output = HSMCmd.decrypt(algoType, keyIndex, (byte[]) null, iv, input);
			} catch (final CryptoException ex) {
				throw new CryptoException("Inner key(No." + keyIndex + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: "
						+ ex.getMessage(), ex);
			}

		}
		return output;
	}

	/**
	 * Single-shot encryption with the extra argument addInput, which is forwarded without any
	 * check. Input above 8000 bytes is refused rather than split, and no block-alignment check is
	 * made, unlike encrypt.
	 */
	@Override
	public byte[] encrypt_add(final int algoType, final byte[] key, final byte[] iv, final byte[] input, final byte[] addInput) throws CryptoException {

		if (!SymmetryUtil.isRightAlg(algoType)) {
			logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
			throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
		}

		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}

		if (key == null) {
			throw new CryptoException("Key is null");
		}

		if (input == null) {
			throw new CryptoException("Input data is null");
		}

		// The limit is inclusive: 8000 bytes pass and 8001 are rejected. No chunking path exists
		// in this method.
		if (input.length > 8000) {
			throw new CryptoException("Input data cannot > 8000 byte.");
		}

		try {
			final byte[] output = HSMCmd.encrypt_add(algoType, 0, key, iv, input, addInput);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) encryption error:" + ex.getMessage());
		}
	}

	/**
	 * Decrypting counterpart of encrypt_add. It has the same 8000-byte cap on the ciphertext,
	 * forwards addInput unchecked, and sends the key bytes with index 0.
	 */
	@Override
	public byte[] decrypt_add(final int algoType, final byte[] key, final byte[] iv, final byte[] input, final byte[] addInput) throws CryptoException {

		if (!SymmetryUtil.isRightAlg(algoType)) {
			logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
			throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
		}

		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}

		if (key == null) {
			throw new CryptoException("Key is null");
		}

		if (input == null) {
			throw new CryptoException("Ciphertext is null");
		}

		if (input.length > 8000) {
			throw new CryptoException("Ciphertext cannot > 8000 byte.");
		}

		try {
			final byte[] output = HSMCmd.decrypt_add(algoType, 0, key, iv, input, addInput);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decyption error:" + ex.getMessage());
		}
	}

	/**
	 * Stored-key form. keyIndex must be at least 1 and the key argument is a typed null. The
	 * 8000-byte cap and the unchecked addInput are the same as in the key-bytes form.
	 */
	@Override
	public byte[] encrypt_add(final int algoType, final int keyIndex, final byte[] iv, final byte[] input, final byte[] addInput) throws CryptoException {

		if (!SymmetryUtil.isRightAlg(algoType)) {
			logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
			throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
		}

		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}

		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}

		if (input == null) {
			throw new CryptoException("Input data is null");
		}

		if (input.length > 8000) {
			throw new CryptoException("Input data cannot > 8000 byte.");
		}

		try {
			final byte[] output = HSMCmd.encrypt_add(algoType, keyIndex, (byte[]) null, iv, input, addInput);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External symmetric key( " + GBKeyConst.toKeyPairName(algoType) + " ) encrytption error:" + ex.getMessage());
		}
	}

	/**
	 * Stored-key decryption with extra input. It has the same checks as the key-bytes form, with
	 * keyIndex in place of the key.
	 */
	@Override
	public byte[] decrypt_add(final int algoType, final int keyIndex, final byte[] iv, final byte[] input, final byte[] addInput) throws CryptoException {

		if (!SymmetryUtil.isRightAlg(algoType)) {
			logger.info("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
			throw new CryptoException("Illegal GBAlgorithmID_SGD:" + Integer.toHexString(algoType));
		}

		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}

		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}

		if (input == null) {
			throw new CryptoException("Ciphertext is null");
		}

		if (input.length > 8000) {
			throw new CryptoException("Input data cannot > 8000 byte.");
		}

		try {
			final byte[] output = HSMCmd.decrypt_add(algoType, keyIndex, (byte[]) null, iv, input, addInput);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decryption error:" + ex.getMessage());
		}
	}

	/**
	 * Writes a caller-supplied RSA pair into the device slot derived from keyIndex and kpType.
	 */
	@Override
	public void rsaImportKeyPair(int keyIndex, final int kpType, final IRSArefPublicKey refPublicKey, final IRSArefPrivateKey refPrivateKey)
			throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
		}

		if ((kpType != 0x02) && (kpType != 0x01)) {
			throw new CryptoException("Illegal KeyType parameter: " + kpType);
		}

		if (refPublicKey == null) {
			throw new CryptoException("refPublicKey is null");
		}

		if (refPrivateKey == null) {
			throw new CryptoException("refPrivateKey is null");
		}

		// Slot rule: 2n for type 0x02 and 2n - 1 for type 0x01, so keyIndex 2 becomes slot 4 or
		// slot 3. keyIndex is reassigned, so the error message shows the slot.
		if (kpType == 0X02) {
			keyIndex = 2 * keyIndex;
		} else {
			keyIndex = 2 * keyIndex - 1;
		}

		try {
			// The bit length sent comes from the private key, and both halves go in as their
			// encode() bytes, with the family value 0x00010000 first.
			HSMCmd.importKeyPair(0x00010000, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode());
			return;
		} catch (final CryptoException ex) {
			throw new CryptoException("Import RSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(kpType) + " error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Forwards an SM2 key agreement that combines the stored key at keyIndex with the caller's
	 * temporary pair and the peer's public and temporary keys. Every key and both IDs must be
	 * non-null and keyBits must be positive. The agreed bytes come straight back from HSMCmd.
	 */
	@Override
	public byte[] keyAgreement_SM2(int flag, final int keyIndex, final SM2refPublicKey ownTmpPubKey, final SM2refPrivateKey ownTmpPriKey,
			final SM2refPublicKey opPubKey, final SM2refPublicKey opTmpPubKey, final int keyBits, final byte[] ownId, final byte[] opId)
			throws CryptoException {

		// flag is collapsed to 0 or 1. Any non-zero value, such as 5 or -1, becomes 1 before it is
		// sent.
		if (flag != 0) {
			flag = 1;
		}

		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index: " + keyIndex);
		}

		if (ownTmpPubKey == null) {
			throw new CryptoException("ownTmpPubKey The initiator temporary SM2 public key parameter cannot be null");
		}

		if (ownTmpPriKey == null) {
			throw new CryptoException("ownTmpPriKey The initiator temporary SM2 private key parameter cannot be null");
		}

		if (opPubKey == null) {
			throw new CryptoException("opPubKey The responder SM2 public key parameter cannot be null");
		}

		if (opTmpPubKey == null) {
			throw new CryptoException("opTmpPubKey The responding party temporary SM2 public key parameter cannot be null");
		}

		if (keyBits <= 0) {
			throw new CryptoException("key length cannot be less than or equal to 0，keyBits=" + keyBits);
		}

		if (ownId == null) {
			throw new CryptoException("ownId Initiator ID parameter cannot be null");
		}

		if (opId == null) {
			throw new CryptoException("opId responder ID parameter cannot be null");
		}
		try {
			return HSMCmd.keyAgreement_SM2(flag, keyIndex, ownTmpPubKey, ownTmpPriKey, opPubKey, opTmpPubKey, keyBits, ownId, opId);
		} catch (final CryptoException ex) {
			throw new CryptoException("keyAgreement_SM2 Key agreement error:" + ex.getMessage());
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#getKeyStatus(int)
	 */
	@Override
	public int[] getKeyStatus(final int keyType) throws CryptoException {
		// Accepts only key types 0x01, 0x03 and 0x04, and returns the int array from
		// HSMCmd.getKeyStatus unchanged.
		if ((keyType != 0x04) && (keyType != 0x03) && (keyType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter:" + keyType);
		}

		try {
			return HSMCmd.getKeyStatus(keyType);
		} catch (final CryptoException ex) {
			throw new CryptoException("Get" + keyType + " key status error：" + ex.getMessage(), ex);
		}
	}

	/**
	 * SM2 version of rsaImportKeyPair. It uses the same 2n / 2n - 1 slot rule, and the bit count
	 * again comes from the private key.
	 */
	@Override
	public void sm2ImportKeyPair(int keyIndex, final int keyType, final SM2refPublicKey refPublicKey, final SM2refPrivateKey refPrivateKey)
			throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
		}

		if ((keyType != 0x02) && (keyType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter: " + keyType);
		}

		if (refPublicKey == null) {
			throw new CryptoException("refPublicKey is null");
		}

		if (refPrivateKey == null) {
			throw new CryptoException("refPrivateKey is null");
		}

		if (keyType == 0X02) {
			keyIndex = 2 * keyIndex;
		} else {
			keyIndex = 2 * keyIndex - 1;
		}

		try {
			// The first argument is 0x00020000 here, in place of the 0x00010000 sent by the RSA
			// import. That is the only difference in the call.
			HSMCmd.importKeyPair(0X00020000, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode());
			return;
		} catch (final CryptoException ex) {
			throw new CryptoException("Import RSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Generates an ECDSA pair that is returned to the caller, with 0x00080000 as the family value.
	 */
	@Override
	public ECDSArefKeyPair generateECDSAKeyPair(final int keysize, final int curetype) throws CryptoException {
		if (!ECDSAUtil.checkCurveType(curetype)) {
			throw new CryptoException("Illegal ECDSA curve parameters( " + curetype + " )");
		}
		// The curve check runs first, so the size test is only asked about curve types that
		// ECDSAUtil already accepted. Both rules are delegated to ECDSAUtil.
		if (!ECDSAUtil.checkKeyLength(curetype, keysize)) {
			throw new CryptoException("Illegal ECDSA curve parameters( " + curetype + " )" + "," + "key modulus( " + keysize + " )");
		}

		try {
			final ByteKeyPair keypair = HSMCmd.generateECDSAKeyPair(keysize, 0x00080000, curetype);
			final byte[] pubKeyData = keypair.getPubKeyData();
			final byte[] priKeyData = keypair.getPriKeyData();

			final ECDSArefPublicKey publicKey = new ECDSArefPublicKey();
			final ECDSArefPrivateKey privateKey = new ECDSArefPrivateKey();
			publicKey.decode(pubKeyData);
			privateKey.decode(priKeyData);
			return new ECDSArefKeyPair(publicKey, privateKey);
		} catch (final CryptoException ex) {
			throw new CryptoException("Generate ( " + keysize + "bits)ECDSA key pair error:" + ex.getMessage());
		}
	}

	/**
	 * Uses the usage pair 0x00080100 for type 0x01 and 0x00080200 for type 0x02, which is shared
	 * by every stored-key ECDSA method below, and decodes the reply as ECDSArefPublicKey.
	 */
	@Override
	public ECDSArefPublicKey getECDSAPublicKey(final int keyIndex, final int keyType) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}

		if ((keyType != 0x02) && (keyType != 0x01)) {
			throw new CryptoException("Illegal key type( " + keyType + " )");
		}

		int keyUsage = 0x00080100;
		if (keyType == 0X02) {
			keyUsage = 0x00080200;
		}

		try {
			final byte[] pubKeyData = HSMCmd.exportPublicKey(keyIndex, keyUsage);
			final ECDSArefPublicKey refPublicKey = new ECDSArefPublicKey();
			refPublicKey.decode(pubKeyData);
			return refPublicKey;
		} catch (final CryptoException ex) {
			throw new CryptoException("Export ECDSA(" + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error:" + ex.getMessage());
		}
	}

	/**
	 * Stored-key ECIES encryption. An empty input is rejected in the same way as null.
	 */
	@Override
	public ECIESrefCipher ecdsaEncrypt(final int keyIndex, final int keyType, final byte[] input) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}
		if ((input == null) || (input.length < 1)) {
			throw new CryptoException("Input data is null");
		}

		// keyType is not range-checked here. Only 0x02 selects 0x00080200, and every other value
		// selects 0x00080100.
		int keyUsage = 0x00080100;
		if (keyType == 0x02) {
			keyUsage = 0x00080200;
		}

		try {
			final ECIESrefCipher eciesrefCipher = HSMCmd.ecdsaEncrypt(keyUsage, keyIndex, (ECDSArefPublicKey) null, input);
			return eciesrefCipher;
		} catch (final CryptoException ex) {
			throw new CryptoException("Internal ECDSA encrypt error: " + ex.getMessage());
		}
	}

	/**
	 * In-memory ECIES encryption. It needs a non-null key and non-empty input, and sends index 0
	 * with the fixed usage 0x00080100.
	 */
	@Override
	public ECIESrefCipher ecdsaEncrypt(final ECDSArefPublicKey refPublicKey, final byte[] input) throws CryptoException {
		if (refPublicKey == null) {
			throw new CryptoException(" PublicKey is null)");
		}
		if ((input == null) || (input.length < 1)) {
			throw new CryptoException("Input data is null");
		}

		final int keyUsage = 0x00080100;
		try {
			final ECIESrefCipher eciesrefCipher = HSMCmd.ecdsaEncrypt(keyUsage, 0, refPublicKey, input);
			return eciesrefCipher;
		} catch (final CryptoException ex) {
			throw new CryptoException("External ECDSA encrypt error: " + ex.getMessage());
		}
	}

	/**
	 * Stored-key ECIES decryption. The usage is chosen from keyType as in ecdsaEncrypt, and the
	 * plaintext bytes are returned unchanged.
	 */
	@Override
	public byte[] ecdsaDecrypt(final int keyIndex, final int keyType, final ECIESrefCipher cipher) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}
		if (cipher == null) {
			throw new CryptoException("Cipher data is null");
		}

		int keyUsage = 0x00080100;
		if (keyType == 0x02) {
			keyUsage = 0x00080200;
		}

		try {
			final byte[] out = HSMCmd.ecdsaDecrypt(keyUsage, keyIndex, (ECDSArefPrivateKey) null, cipher);
			return out;
		} catch (final CryptoException ex) {
			throw new CryptoException("Internal ECDSA decrypt error: " + ex.getMessage());
		}
	}

	/**
	 * In-memory ECIES decryption. The cipher structure must be non-null, and the call uses index 0
	 * with usage 0x00080100.
	 */
	@Override
	public byte[] ecdsaDecrypt(final ECDSArefPrivateKey refPrivateKey, final ECIESrefCipher cipher) throws CryptoException {
		if (refPrivateKey == null) {
			throw new CryptoException("PrivateKey is null)");
		}
		if (cipher == null) {
			throw new CryptoException("Cipher data is null");
		}

		final int keyUsage = 0x00080100;
		try {
			final byte[] out = HSMCmd.ecdsaDecrypt(keyUsage, 0, refPrivateKey, cipher);
			return out;
		} catch (final CryptoException ex) {
			throw new CryptoException("External ECDSA decrypt error: " + ex.getMessage());
		}

	}

	/**
	 * Any non-empty input length is accepted, in contrast to sm2Sign's fixed 32 bytes. The bytes
	 * signed are exactly what the caller passes.
	 */
	@Override
	public ECDSArefSignature ecdsaSign(final int keyIndex, final int keyType, final byte[] input) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}

		if ((input == null) || (input.length < 1)) {
			throw new CryptoException("Input data is null");
		}

		int keyUsage = 0x00080100;

		if (keyType == 0x02) {
			keyUsage = 0x00080200;
		}

		try {
			final ECDSArefSignature refSig = HSMCmd.ecdsaSign(keyUsage, keyIndex, (ECDSArefPrivateKey) null, input);
			return refSig;
		} catch (final CryptoException ex) {
			throw new CryptoException("Internal ECDSAsign error: " + ex.getMessage());
		}
	}

	/**
	 * In-memory ECDSA signing with index 0 and usage 0x00080100. Input must be non-empty.
	 */
	@Override
	public ECDSArefSignature ecdsaSign(final ECDSArefPrivateKey refPrivateKey, final byte[] input) throws CryptoException {
		if (refPrivateKey == null) {
			throw new CryptoException("Private key is null");
		}
		if ((input == null) || (input.length < 1)) {
			throw new CryptoException("Input data is null");
		}

		final int keyUsage = 0x00080100;
		try {
			final ECDSArefSignature refSig = HSMCmd.ecdsaSign(keyUsage, 0, refPrivateKey, input);
			return refSig;
		} catch (final CryptoException ex) {
			throw new CryptoException("External ECDSA signature error: " + ex.getMessage());
		}
	}

	/**
	 * Stored-key ECDSA verification. Input must be non-empty and the signature non-null, and the
	 * boolean result is returned as given.
	 */
	@Override
	public boolean ecdsaVerify(final int keyIndex, final int keyType, final byte[] dataInput, final ECDSArefSignature refSig) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}
		if ((dataInput == null) || (dataInput.length < 1)) {
			throw new CryptoException("Input data is null");
		}
		if (refSig == null) {
			throw new CryptoException("Signed data is null");
		}

		int keyUsage = 0x00080100;

		if (keyType == 0x02) {
			keyUsage = 0x00080200;
		}

		try {
			final boolean flag = HSMCmd.ecdsaVerify(keyUsage, keyIndex, (ECDSArefPublicKey) null, dataInput, refSig);
			return flag;
		} catch (final CryptoException ex) {
			throw new CryptoException("Internal ECDSA verification error " + ex.getMessage());
		}
	}

	/**
	 * In-memory ECDSA verification with the same checks, sent with index 0 and usage 0x00080100.
	 */
	@Override
	public boolean ecdsaVerify(final ECDSArefPublicKey refPublicKey, final byte[] dataInput, final ECDSArefSignature refSig) throws CryptoException {
		if (refPublicKey == null) {
			throw new CryptoException("Public key is null");
		}
		if ((dataInput == null) || (dataInput.length < 1)) {
			throw new CryptoException("Input data is null");
		}
		if (refSig == null) {
			throw new CryptoException("Signed data is null");
		}

		final int keyUsage = 0x00080100;

		try {
			final boolean flag = HSMCmd.ecdsaVerify(keyUsage, 0, refPublicKey, dataInput, refSig);
			return flag;
		} catch (final CryptoException ex) {
			throw new CryptoException("External ECDSA verification error: " + ex.getMessage());
		}
	}

	/**
	 * Sizes from 1024 to 4096 in steps of 64, a finer step than RSA's 128. For example, 1088
	 * passes here but would fail the RSA check because 1088 % 128 = 64.
	 */
	@Override
	public DSArefKeyPair generateDSAKeyPair(final int keysize) throws CryptoException {
		if ((keysize < 1024) || (keysize > 4096) || ((keysize % 64) != 0)) {
			throw new CryptoException("Illegal DSA keysize parameter(" + keysize + ")");
		}
		try {
			final ByteKeyPair keypair = HSMCmd.generateKeyPair(keysize, 0x00040000);
			final byte[] pubKeyData = keypair.getPubKeyData();
			final byte[] priKeyData = keypair.getPriKeyData();

			IDSArefPublicKey publicKey = null;
			IDSArefPrivateKey privateKey = null;

			// As in generateRSAKeyPair, the public key's length alone picks the Lite or Ex
			// structure for both halves.
			if (pubKeyData.length == DSArefPublicKeyLite.sizeof()) {
				publicKey = new DSArefPublicKeyLite();
				privateKey = new DSArefPrivateKeyLite();
			} else {
				publicKey = new DSArefPublicKeyEx();
				privateKey = new DSArefPrivateKeyEx();
			}
			publicKey.decode(pubKeyData);
			privateKey.decode(priKeyData);
			return new DSArefKeyPair(publicKey, privateKey);
		} catch (final CryptoException ex) {
			throw new CryptoException("Generate (" + keysize + ")DSA key pair error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * DSA counterpart of getRSAPublicKey, with usage 0x00040100 or 0x00040200 and the same
	 * length-based choice between the Lite and Ex structures.
	 */
	@Override
	public IDSArefPublicKey getDSAPublicKey(final int keyIndex, final int keyType) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter(" + keyIndex + ")");
		}

		if ((keyType != 0x02) && (keyType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter(" + keyType + ")");
		}

		int keyUsage = 0x00040100;
		if (keyType == 0x02) {
			keyUsage = 0x00040200;
		}

		try {
			final byte[] pubKeyData = HSMCmd.exportPublicKey(keyIndex, keyUsage);
			IDSArefPublicKey publicKey = null;
			if (pubKeyData.length == DSArefPublicKeyLite.sizeof()) {
				publicKey = new DSArefPublicKeyLite();
			} else {
				publicKey = new DSArefPublicKeyEx();
			}
			publicKey.decode(pubKeyData);
			return publicKey;
		} catch (final CryptoException ex) {
			throw new CryptoException("Export DSA(No." + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Stored-key DSA signing. keyType is not range-checked: 0x02 selects 0X00040200 and any other
	 * value selects 0x00040100.
	 */
	@Override
	public DSArefSignature dsaSign(final int keyIndex, final int keyType, final byte[] input) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}

		if ((input == null) || (input.length < 1)) {
			throw new CryptoException("Input data is null");
		}

		int keyUsage = 0x00040100;
		if (keyType == 0x02) {
			keyUsage = 0X00040200;
		}

		try {
			final DSArefSignature refSig = HSMCmd.dsaSign(keyUsage, keyIndex, (IDSArefPrivateKey) null, input);
			return refSig;
		} catch (final CryptoException ex) {
			throw new CryptoException("Internal DSAsign error: " + ex.getMessage());
		}
	}

	/**
	 * In-memory DSA signing with index 0 and usage 0x00040100. Input must be non-empty.
	 */
	@Override
	public DSArefSignature dsaSign(final IDSArefPrivateKey refPrivateKey, final byte[] input) throws CryptoException {
		if (refPrivateKey == null) {
			throw new CryptoException("Private key is null");
		}
		if ((input == null) || (input.length < 1)) {
			throw new CryptoException("Input data is null");
		}

		final int keyUsage = 0x00040100;
		try {
			final DSArefSignature refSig = HSMCmd.dsaSign(keyUsage, 0, refPrivateKey, input);
			return refSig;
		} catch (final CryptoException ex) {
			throw new CryptoException("External DSA signature error: " + ex.getMessage());
		}
	}

	/**
	 * Stored-key DSA verification with the same keyType mapping as dsaSign. The boolean from
	 * HSMCmd.dsaVerify is returned unchanged.
	 */
	@Override
	public boolean dsaVerify(final int keyIndex, final int keyType, final byte[] dataInput, final DSArefSignature refSig) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}
		if ((dataInput == null) || (dataInput.length < 1)) {
			throw new CryptoException("Input data is null");
		}
		if (refSig == null) {
			throw new CryptoException("Signed data is null");
		}

		int keyUsage = 0x00040100;

		if (keyType == 0x02) {
			keyUsage = 0x00040200;
		}

		try {
			final boolean flag = HSMCmd.dsaVerify(keyUsage, keyIndex, (IDSArefPublicKey) null, dataInput, refSig);
			return flag;
		} catch (final CryptoException ex) {
			throw new CryptoException("Internal ECDSA verification error " + ex.getMessage());
		}
	}

	/**
	 * In-memory DSA verification, sent with index 0 and usage 0x00040100.
	 */
	@Override
	public boolean dsaVerify(final IDSArefPublicKey refPublicKey, final byte[] dataInput, final DSArefSignature refSig) throws CryptoException {
		if (refPublicKey == null) {
			throw new CryptoException("Public key is null");
		}
		if ((dataInput == null) || (dataInput.length < 1)) {
			throw new CryptoException("Input data is null");
		}
		if (refSig == null) {
			throw new CryptoException("Signed data is null");
		}

		final int keyUsage = 0x00040100;

		try {
			final boolean flag = HSMCmd.dsaVerify(keyUsage, 0, refPublicKey, dataInput, refSig);
			return flag;

		} catch (final CryptoException ex) {
			throw new CryptoException("External DSA verification error: " + ex.getMessage());
		}
	}

	/**
	 * Loads key bytes as a key-encryption key at keyIndex. Only the index and null are checked,
	 * not the key's length.
	 */
	@Override
	public void inputKEK(final int keyIndex, final byte[] key) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
		}

		if (key == null) {
			throw new CryptoException("key is null");
		}

		try {
			HSMCmd.inputKEK(keyIndex, key);
			return;
		} catch (final CryptoException ex) {
			throw new CryptoException("inputKEK(No." + keyIndex + ")" + " error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Imports an enveloped ECC pair into keyIndex. The envelope is opened using the stored key at
	 * keyPriKeyIndex, and the envelope algorithm argument is fixed at 0x00020100. keyType is
	 * forwarded as is, without the slot doubling used by the plain import methods.
	 */
	@Override
	public void importKeyPair_ECC(final int keyIndex, final int keyType, final int keyPriKeyIndex, final byte[] eccPairEnvelopedKey)
			throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex: " + keyIndex);
		}

		if ((keyType != 0x02) && (keyType != 0x01)) {
			throw new CryptoException("Illegal keyType: " + keyType);
		}

		// The index of the opening key has the same lower bound of 1 as keyIndex.
		if (keyPriKeyIndex < 1) {
			throw new CryptoException("Illegal keyPriKeyIndex: " + keyPriKeyIndex);
		}

		// An empty envelope is refused before any command is sent.
		if (eccPairEnvelopedKey.length < 1) {
			throw new CryptoException("Illegal eccPairEnvelopedKey,length is " + eccPairEnvelopedKey.length);
		}

		final int encAlg = 0x00020100;
		if ((0x00020100 != encAlg) && (0x00020200 != encAlg)) {
			throw new CryptoException("Illegal encAlg:" + encAlg);
		}

		try {
			HSMCmd.importEnvelopedKeyPair_ECC(keyIndex, keyType, keyPriKeyIndex, encAlg, eccPairEnvelopedKey);
		} catch (final CryptoException ex) {
			throw new CryptoException("Import EnvelopedKeyPair_ECC " + "keyIndex:" + keyIndex + "\t" + "keyType:" + keyType + "\t" + "keyPriKeyIndex:"
					+ keyPriKeyIndex + " error:" + ex.getMessage(), ex);
		}

	}

	/**
	 * Shortcut for importKeyPair_ECC with the type fixed at 0x02. The same index serves as the
	 * target and as the index of the key that opens the envelope, so keyIndex 5 imports into slot
	 * 5 using key 5.
	 */
	@Override
	public void importEncKeyPair_ECC(final int keyIndex, final byte[] eccPairEnvelopedKey) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex: " + keyIndex);
		}

		if (eccPairEnvelopedKey.length < 1) {
			throw new CryptoException("Illegal eccPairEnvelopedKey,length is " + eccPairEnvelopedKey.length);
		}

		final int encAlg = 0x00020100;
		final int keyType = 0x02;

		try {
			// keyIndex is passed twice on purpose: once as the destination and once in the
			// keyPriKeyIndex position.
			HSMCmd.importEnvelopedKeyPair_ECC(keyIndex, keyType, keyIndex, encAlg, eccPairEnvelopedKey);
		} catch (final CryptoException ex) {
			throw new CryptoException("Import EnvelopedKeyPair_ECC " + "keyIndex:" + keyIndex + "\t" + "keyType:" + keyType + "\t" + "keyPriKeyIndex:"
					+ keyIndex + " error:" + ex.getMessage(), ex);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#genKCV(int)
	 */
	@Override
	public byte[] genKCV(final int keyIndex) throws CryptoException {
		// Computes a check value by encrypting eight zero bytes under the stored key, with an
		// eight-byte zero IV, through this class's encrypt(int, int, byte[], byte[]). The index,
		// IV and alignment checks there therefore apply, and eight bytes stay on the single-call
		// path. The catch covers Exception, so runtime failures are also rewrapped as
		// CryptoException.
		final byte[] data = new byte[8];
		final int algId = 2049;
		final byte[] iv = new byte[8];
		try {
			return encrypt(algId, keyIndex, iv, data);
		} catch (final Exception ex) {
			throw new CryptoException("genKCV error：" + ex.getMessage(), ex);
		}
	}

	/**
	 * HMAC under a stored key. The algorithm must pass HashUtil.isRightHmacAlg and the key
	 * argument to HSMCmd is a typed null. Empty input is allowed; only null is refused.
	 */
	@Override
	public byte[] generateHMAC(final int algId, final int keyIndex, final byte[] input) throws CryptoException {

		if (!HashUtil.isRightHmacAlg(algId)) {
			throw new CryptoException("Illegal hash alg:" + algId);
		}

		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}

		if (input == null) {
			throw new CryptoException("Input data is null");
		}

		try {
			final byte[] output = HSMCmd.generateHMAC(algId, keyIndex, (byte[]) null, input);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("Internal key generate HMAC error:" + ex.getMessage(), ex);
		}
	}

	/**
	 * HMAC with in-memory key bytes, which must be non-empty. Index 0 is sent together with the
	 * key, as in the other in-memory forms.
	 */
	@Override
	public byte[] generateHMAC(final int algId, final byte[] key, final byte[] input) throws CryptoException {
		if (!HashUtil.isRightHmacAlg(algId)) {
			throw new CryptoException("Illegal hash alg:" + algId);
		}

		if ((key == null) || (key.length == 0)) {
			throw new CryptoException("Key is null");
		}

		if (input == null) {
			throw new CryptoException("Input data is null");
		}

		try {
			final byte[] output = HSMCmd.generateHMAC(algId, 0, key, input);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External key generate HMAC error:" + ex.getMessage(), ex);
		}
	}

	/**
	 * Derives key bytes from a password. An iteration count of 0 passes the check and only
	 * negative values fail. outLength is forwarded without a check.
	 */
	@Override
	public byte[] genPBKDF2Key(final int hashAlg, final int iteraCount, final int outLength, final char[] pwd, final byte[] salt)
			throws CryptoException {
		if (!HashUtil.isRightSHAAlg(hashAlg)) {
			throw new CryptoException("Illegal hash alg:" + hashAlg);
		}

		if (iteraCount < 0) {
			throw new CryptoException("Illegal iteraCount( " + iteraCount + " )");
		}

		if ((pwd == null) || (pwd.length == 0)) {
			throw new CryptoException("pwd is null");
		}

		if ((salt == null) || (salt.length == 0)) {
			throw new CryptoException("salt data is null");
		}

		try {
			byte[] output = new byte[0];
			// The password is turned into a String and then UTF-8 bytes, so non-ASCII characters
			// take several bytes each; one CJK character becomes three. The
			// UnsupportedEncodingException branch exists only because getBytes(String) declares
			// it, since every Java platform supports UTF-8.
			output = HSMCmd.genPBKDF2Key(hashAlg, iteraCount, outLength, new String(pwd).getBytes("UTF-8"), salt);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
		} catch (final UnsupportedEncodingException e) {
			throw new CryptoException("genPBKDF2Key error:" + e.getMessage(), e);
		}
	}

	/**
	 * Same derivation and password rules, with a target keyIndex that is checked before everything
	 * else.
	 */
	@Override
	public byte[] genPBKDF2KeyExt(final int hashAlg, final int iteraCount, final int outLength, final char[] pwd, final byte[] salt, final int keyIndex)
			throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal keyIndex parameter: " + keyIndex);
		}

		if (!HashUtil.isRightSHAAlg(hashAlg)) {
			throw new CryptoException("Illegal hash alg:" + hashAlg);
		}

		if (iteraCount < 0) {
			throw new CryptoException("Illegal iteraCount( " + iteraCount + " )");
		}

		if ((pwd == null) || (pwd.length == 0)) {
			throw new CryptoException("pwd is null");
		}

		if ((salt == null) || (salt.length == 0)) {
			throw new CryptoException("salt data is null");
		}

		try {
			// The lower-case name "utf-8" selects the same charset, because Java charset names are
			// case-insensitive.
			final byte[] output = HSMCmd.genPBKDF2KeyExt(hashAlg, iteraCount, outLength, new String(pwd).getBytes("utf-8"), salt, keyIndex);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
		} catch (final UnsupportedEncodingException e) {
			throw new CryptoException("genPBKDF2Key error:" + e.getMessage(), e);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#ecdhAgreement(int, int, byte[])
	 */
	@Override
	public byte[] ecdhAgreement(final int ecdsIndex, final int keyType, final byte[] pubKey) throws CryptoException {
		// ECDH agreement using the stored key at ecdsIndex, chosen with the ECDSA usage pair
		// 0x00080100 / 0x00080200. pubKey is forwarded without a local check, and the agreed bytes
		// are returned unchanged.
		if (ecdsIndex < 1) {
			throw new CryptoException("Illegal ecdsIndex parameter(" + ecdsIndex + ")");
		}
		if ((keyType != 0x02) && (keyType != 0x01)) {
			throw new CryptoException("Illegal keyType parameter(" + keyType + ")");
		}

		int keyUsage = 0x00080100;
		if (keyType == 0x02) {
			keyUsage = 0x00080200;
		}

		try {
			final byte[] pubKeyData = HSMCmd.ecdhAgreement(ecdsIndex, keyUsage, pubKey);
			return pubKeyData;
		} catch (final CryptoException ex) {
			throw new CryptoException("Inner ECDH agreement error,(No." + ecdsIndex + ",keyType=" + keyType + ")error: " + ex.getMessage(), ex);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#ecdhAgreement(byte[], byte[])
	 */
	@Override
	public byte[] ecdhAgreement(final byte[] priKey, final byte[] pubKey) throws CryptoException {
		// ECDH agreement with an in-memory private key. Both arrays must be non-null, and the
		// two-argument HSMCmd.ecdhAgreement receives them directly.
		if (priKey == null) {
			throw new CryptoException("priKey is null");
		}
		if (pubKey == null) {
			throw new CryptoException("pubKey is null");
		}
		try {
			final byte[] output = HSMCmd.ecdhAgreement(priKey, pubKey);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External ECDH agreement error: " + ex.getMessage(), ex);
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#hsmCreateFile(java.lang.String, int)
	 */
	@Override
	public int hsmCreateFile(final String fileName, final int maxLength) throws CryptoException {
		// Names of up to 128 characters are accepted, counted as String length rather than encoded
		// bytes. A maxLength above 8192 is refused, and the int from HSMCmd.hsmCreateFile is
		// returned as the result.
		if ((fileName == null) || (fileName.length() > 128)) {
			throw new CryptoException("fileName is null or length >128 ");
		}
		if (maxLength > 8192) {
			throw new CryptoException("file length >8192 )");
		}
		try {
			final int flag = HSMCmd.hsmCreateFile(fileName, maxLength);
			return flag;
		} catch (final CryptoException ex) {
			throw new CryptoException("hsmCreateFile, ErrorCode:" + ex.getMessage());
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#hsmReadFile(java.lang.String, int, int)
	 */
	@Override
	public byte[] hsmReadFile(final String fileName, final int startPosition, final int readLength) throws CryptoException {
		if ((fileName == null) || (fileName.length() > 128)) {
			throw new CryptoException("fileName is null or length >128 ");
		}

		// The read window must end at or before byte 8192. startPosition 8000 with readLength 192
		// passes (8192), while readLength 200 fails (8200).
		if ((startPosition + readLength) > 8192) {
			throw new CryptoException("file length( (startPosition+readLength) >8192 )");
		}

		try {
			final byte[] data = HSMCmd.hsmReadFile(fileName, startPosition, readLength);
			return data;
		} catch (final CryptoException ex) {
			throw new CryptoException("hsmReadFile, ErrorCode:" + ex.getMessage());
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#hsmWriteFile(java.lang.String, int, byte[])
	 */
	@Override
	public int hsmWriteFile(final String fileName, final int startPosition, final byte[] data) throws CryptoException {
		if ((fileName == null) || (fileName.length() > 128)) {
			throw new CryptoException("fileName is null or length >128");
		}
		// The write length is taken from data itself, so the same 8192 bound applies to
		// startPosition + data.length. Writing 100 bytes at position 8100 is refused (8200).
		final int writeLength = data.length;
		if ((startPosition + writeLength) > 8192) {
			throw new CryptoException("file length( (startPosition+writeLength) >8192 )");
		}
		try {
			final int flag = HSMCmd.hsmWriteFile(fileName, startPosition, data);
			return flag;
		} catch (final CryptoException ex) {
			throw new CryptoException("hsmWriteFile, ErrorCode:" + ex.getMessage());
		}
	}

	/*
	 * @see com.quatetix.devicev4.api.ISDSCrypto#hsmDeleteFile(java.lang.String)
	 */
	@Override
	public int hsmDeleteFile(final String fileName) throws CryptoException {
		// Same name rule as the other file methods; the int result of HSMCmd.hsmDeleteFile is
		// returned unchanged.
		if ((fileName == null) || (fileName.length() > 128)) {
			throw new CryptoException("fileName is null or length >128");
		}
		try {
			final int flag = HSMCmd.hsmDeleteFile(fileName);
			return flag;
		} catch (final CryptoException ex) {
			throw new CryptoException("hsmDeleteFile, ErrorCode:" + ex.getMessage());
		}
	}

	@Override
	public DeviceRunStatus getDeviceRunStatus() throws CryptoException {
		// Always throws, so run status cannot be obtained through this class.
		throw new CryptoException("HSM not support this function!");
	}

	@Override
	public IRSArefPublicKey getRSAPublicKey(final String keyLabel) throws CryptoException {
		// Label-addressed lookup. Labels must be non-null and at most 31 characters, a rule
		// repeated in every label method below. No usage constant is sent, and the reply's
		// structure is chosen by length as in the index form.
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}

		try {
			final byte[] pubKeyData = HSMCmd.exportPublicKey(keyLabel);
			IRSArefPublicKey publicKey = null;
			if (pubKeyData.length == RSArefPublicKeyLite.sizeof()) {
				publicKey = new RSArefPublicKeyLite();
			} else {
				publicKey = new RSArefPublicKeyEx();
			}
			publicKey.decode(pubKeyData);
			return publicKey;
		} catch (final CryptoException ex) {
			throw new CryptoException("get RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void generateRSAKeyPair(final String keyLabel, final int keysize) throws CryptoException {
		// Always throws; only the index forms of RSA generation are available here.
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public void rsaImportKeyPair(final String keyLabel, final IRSArefPublicKey refPublicKey, final IRSArefPrivateKey refPrivateKey) throws CryptoException {
		// Only the public key is required. The bit count comes from the public key here, whereas
		// the index overload reads it from the private key.
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}
		if (refPublicKey == null) {
			throw new CryptoException("refPublicKey is null");
		}
		// 可以只导入公钥
		try {
			if (refPrivateKey != null) {
				HSMCmd.importKeyPair(keyLabel, refPublicKey.getBits(), refPublicKey.encode(), refPrivateKey.encode());
			} else {
				HSMCmd.importKeyPair(keyLabel, refPublicKey.getBits(), refPublicKey.encode(), null);
			}
			return;
		} catch (final CryptoException ex) {
			throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void rsaDeleteKeyPair(final String keyLabel) throws CryptoException {
		// Deletes the pair stored under the label after the usual null and 31-character checks.
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}
		try {
			HSMCmd.deleteKeyPair(keyLabel);
			return;
		} catch (final CryptoException ex) {
			throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] rsaPublicKeyOperation(final String keyLabel, final byte[] input) throws CryptoException {
		// For label keys no key fetch or size comparison is made here, and the input goes to
		// HSMCmd.rsaPublicKeyOperation as given.
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}
		if (input == null) {
			throw new CryptoException("Input operation data is null.");
		}
		try {
			final byte[] output = HSMCmd.rsaPublicKeyOperation(keyLabel, input);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("Inner RSA(" + keyLabel + ")public key operation error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] rsaPrivateKeyOperation(final String keyLabel, final byte[] input) throws CryptoException {
		// Private-key operation by label, with the same checks as the public form and no length
		// comparison.
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}
		if (input == null) {
			throw new CryptoException("Input operation data is null.");
		}

		try {
			final byte[] output = HSMCmd.rsaPrivateKeyOperation(keyLabel, input);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("Inner RSA(" + keyLabel + ") private key operat error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void importKey(final String keyLabel, final byte[] key) throws CryptoException {
		// Stores symmetric key bytes under a label through HSMCmd.inputKey. Only null is checked,
		// not the key's length.
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}
		if (key == null) {
			throw new CryptoException("key is null");
		}

		try {
			HSMCmd.inputKey(keyLabel, key);
			return;
		} catch (final CryptoException ex) {
			throw new CryptoException("inputKey(" + keyLabel + ")" + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void deleteKey(final String keyLabel) throws CryptoException {
		// Removes the symmetric key under the label after the label checks.
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}
		try {
			HSMCmd.deleteKey(keyLabel);
			return;
		} catch (final CryptoException ex) {
			throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void generateKey(final String keyLabel, final int keysize) throws CryptoException {
		// Always throws; symmetric keys can be created only by index in this class.
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public byte[] encrypt(final int algoType, final String keyLabel, byte[] iv, final byte[] input) throws CryptoException {
		// Label form of the chunked encryption: 8000-byte pieces, with the IV chained from the
		// last ciphertext bytes of each piece and written back into the caller's iv. Validation
		// starts with SymmetryUtil.isRightIV, and no isRightAlg call is made in this method.
		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}
		if (input == null) {
			throw new CryptoException("input data is null");
		}
		if (!SymmetryUtil.isRightInput(algoType, input)) {
			throw new CryptoException("Integer multiple of the non grouped length of the input data");
		}

		byte[] output = null;
		if (input.length > 8000) {
			output = new byte[input.length];

			final byte[] bufIn = new byte[8000];
			byte[] bufOut = null;
			int nLeftLen = input.length;
			while (nLeftLen > 8000) {
				System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, 8000);
				try {
					bufOut = HSMCmd.encrypt(algoType, keyLabel, (byte[]) null, iv, bufIn);
				} catch (final CryptoException ex) {
					throw new CryptoException("Inner key (" + keyLabel + ") (" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: "
							+ ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), 8000);
				// The next piece's IV is the last iv.length ciphertext bytes of this piece, as in
				// the index forms.
				System.arraycopy(bufOut, (8000 - iv.length), iv, 0, iv.length);
				nLeftLen -= 8000;
			}
			System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, nLeftLen);
			try {
				bufOut = HSMCmd.encrypt(algoType, keyLabel, (byte[]) null, iv, bufIn);
			} catch (final CryptoException ex) {
				throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(),
						ex);
			}
			System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), nLeftLen);
			System.arraycopy(bufOut, (nLeftLen - iv.length), iv, 0, iv.length);
			nLeftLen -= nLeftLen;
		} else {
			try {
				output = HSMCmd.encrypt(algoType, keyLabel, (byte[]) null, iv, input);
			} catch (final CryptoException ex) {
				throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")encrypt error: " + ex.getMessage(),
						ex);
			}
		}
		return output;
	}

	@Override
	public byte[] decrypt(final int algoType, final String keyLabel, byte[] iv, final byte[] input) throws CryptoException {
		// Label form of the chunked decryption, with the same checks as the label encrypt.
		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}
		if (input == null) {
			throw new CryptoException("input is null");
		}
		if (!SymmetryUtil.isRightInput(algoType, input)) {
			throw new CryptoException("Integer multiple of the non grouped length of the input data");
		}

		byte[] output = null;
		if (input.length > 8000) {
			output = new byte[input.length];

			final byte[] bufIn = new byte[8000];
			byte[] bufOut = null;
			int nLeftLen = input.length;
			while (nLeftLen > 8000) {
				System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, 8000);
				try {
					bufOut = HSMCmd.decrypt(algoType, keyLabel, (byte[]) null, iv, bufIn);
				} catch (final CryptoException ex) {
					throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: "
							+ ex.getMessage(), ex);
				}
				System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), 8000);
				// The IV comes from bufIn, the ciphertext just sent, which matches the other
				// decrypt forms.
				System.arraycopy(bufIn, (8000 - iv.length), iv, 0, iv.length);
				nLeftLen -= 8000;
			}
			System.arraycopy(input, (input.length - nLeftLen), bufIn, 0, nLeftLen);
			try {
				bufOut = HSMCmd.decrypt(algoType, keyLabel, (byte[]) null, iv, bufIn);
			} catch (final CryptoException ex) {
				throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(),
						ex);
			}
			System.arraycopy(bufOut, 0, output, (input.length - nLeftLen), nLeftLen);
			System.arraycopy(bufIn, (nLeftLen - iv.length), iv, 0, iv.length);
			nLeftLen -= nLeftLen;
		} else {
			try {
				output = HSMCmd.decrypt(algoType, keyLabel, (byte[]) null, iv, input);
			} catch (final CryptoException ex) {
				throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType) + ")decrypt error: " + ex.getMessage(),
						ex);
			}
		}
		return output;
	}

	@Override
	public byte[] encrypt_add(final int algoType, final String keyLabel, final byte[] iv, final byte[] input, final byte[] addInput) throws CryptoException {
		// Label form of encrypt_add: single-shot, capped at 8000 bytes, addInput forwarded
		// unchecked and the key argument a typed null.
		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}

		if (input == null) {
			throw new CryptoException("Input data is null");
		}

		if (input.length > 8000) {
			throw new CryptoException("Input data cannot > 8000 byte.");
		}

		try {
			final byte[] output = HSMCmd.encrypt_add(algoType, keyLabel, (byte[]) null, iv, input, addInput);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External symmetric key( " + GBKeyConst.toKeyPairName(algoType) + " ) encrytption error:" + ex.getMessage());
		}
	}

	@Override
	public byte[] decrypt_add(final int algoType, final String keyLabel, final byte[] iv, final byte[] input, final byte[] addInput) throws CryptoException {
		// Label form of decrypt_add, with the same 8000-byte cap on the ciphertext.
		if (!SymmetryUtil.isRightIV(algoType, iv)) {
			throw new CryptoException("Illegal IV parameter");
		}
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}

		if (input == null) {
			throw new CryptoException("Ciphertext is null");
		}

		if (input.length > 8000) {
			throw new CryptoException("Input data cannot > 8000 byte.");
		}

		try {
			final byte[] output = HSMCmd.decrypt_add(algoType, keyLabel, (byte[]) null, iv, input, addInput);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decryption error:" + ex.getMessage());
		}
	}

	@Override
	public byte[] genPBKDF2KeyExt(final int hashAlg, final int iteraCount, final int outLength, final char[] pwd, final byte[] salt, final String keyLabel)
			throws CryptoException {
		// The label checks run first here, before the hash algorithm, whereas the index form
		// checks keyIndex first. Apart from that, the derivation and password handling are the
		// same.
		if (keyLabel == null) {
			throw new CryptoException("keyLabel is null");
		}
		if (keyLabel.length() >= 32) {
			throw new CryptoException("keyLabel should <32");
		}
		if (!HashUtil.isRightSHAAlg(hashAlg)) {
			throw new CryptoException("Illegal hash alg:" + hashAlg);
		}

		if (iteraCount < 0) {
			throw new CryptoException("Illegal iteraCount( " + iteraCount + " )");
		}

		if ((pwd == null) || (pwd.length == 0)) {
			throw new CryptoException("pwd is null");
		}

		if ((salt == null) || (salt.length == 0)) {
			throw new CryptoException("salt data is null");
		}

		try {
			final byte[] output = HSMCmd.genPBKDF2KeyExt(hashAlg, iteraCount, outLength, new String(pwd).getBytes("UTF-8"), salt, keyLabel);
			return output;
		} catch (final CryptoException ex) {
			throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
		} catch (final UnsupportedEncodingException e) {
			throw new CryptoException("genPBKDF2Key error:" + e.getMessage(), e);
		}
	}

	@Override
	public List<byte[]> SDF_GenerateEncKeyPairWithKEK(final int alg, final int bits, int kekIndex, final int kekAlg) throws CryptoException {

		// Accepts alg 0x00010000 or 0x00020000, each with its own sizes: 1024 or 2048 bits for the
		// first (the RSA branch, as its message says) and exactly 256 for the second. 4096 with
		// 0x00010000 is therefore refused.
		if ((alg != 0x00010000) && (alg != 0x00020000)) {
			throw new CryptoException("Illegal alg parameter(" + alg + ")");
		}

		if (alg == 0x00010000) {
			if ((bits != 1024) && (bits != 2048)) {
				throw new CryptoException("Illegal bits parameter for RSA(" + bits + ")");
			}
		} else {
			if (bits != 256) {
				throw new CryptoException("Illegal alg parameter for SM2(" + bits + ")");
			}
		}
		if (kekIndex < 1) {
			throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
		}

		// The KEK algorithm must be 1025 or 8193, the same pair accepted by every SDF method below
		// that takes a KEK.
		if ((kekAlg != 1025) && (kekAlg != 8193)) {
			throw new CryptoException("Illegal kekAlg parameter(" + kekAlg + ")");
		}

		try {
			// The list is returned exactly as HSMCmd.generateEncKeyPairWithKEK produced it, with
			// no decoding here.
			final List<byte[]> keyPairData = HSMCmd.generateEncKeyPairWithKEK(alg, bits, kekIndex, kekAlg);
			return keyPairData;
		} catch (final CryptoException ex) {
			throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + "( bits:" + bits + ") with No." + kekIndex + " kekAlg "
					+ GBAlgorithmID_SGD.toAllAlgoName(kekAlg) + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_SignWithEncPrivateKey(final int signAlg, final int hashAlg, final int kekAlg, final int kekIndex, final byte[] encPrivateKey,
			final byte[] data) throws CryptoException {
		// Signs data with a private key supplied in encrypted form, together with the KEK at
		// kekIndex. signAlg must be 0x00010100 or 0x00020100.
		if ((signAlg != 0x00010100) && (signAlg != 0x00020100)) {
			throw new CryptoException("Illegal signAlg parameter(" + signAlg + ")");
		}

		// hashAlg accepts 0x00, 0x01 or 0x04. Both byte arrays checked below must be non-null but
		// may be empty.
		if ((hashAlg != 0x04) && (hashAlg != 0x01) && (hashAlg != 0x00)) {
			throw new CryptoException("Illegal hashAlg  parameter (" + hashAlg + ")");
		}

		if ((kekAlg != 1025) && (kekAlg != 8193)) {
			throw new CryptoException("Illegal kekAlg  parameter (" + kekAlg + ")");
		}

		if (kekIndex < 1) {
			throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
		}

		if (encPrivateKey == null) {
			throw new CryptoException("Input encPrivateKey is null.");
		}

		if (data == null) {
			throw new CryptoException("Input operation data is null.");
		}

		try {
			final byte[] outData = HSMCmd.signWithEncPrivateKey(signAlg, hashAlg, kekAlg, kekIndex, encPrivateKey, data);
			return outData;
		} catch (final CryptoException ex) {
			throw new CryptoException("get signAlg:" + GBAlgorithmID_SGD.toAllAlgoName(signAlg) + " hashAlg:" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg)
					+ " kekAlg:" + GBAlgorithmID_SGD.toAllAlgoName(kekAlg) + " with No." + kekIndex + " error: " + ex.getMessage(), ex);
		}

	}

	@Override
	public byte[] SDF_GeneratSymEncKey(final int alg, final int kekIndex, final int keyBits) throws CryptoException {
		// Requests a symmetric key of 128 or 256 bits together with the KEK at kekIndex. alg must
		// be 1025 or 8193, and the bytes from HSMCmd.generatSymEncKey are returned as is.
		if ((alg != 1025) && (alg != 8193)) {
			throw new CryptoException("Illegal alg parameter(" + alg + ")");
		}

		if (kekIndex < 1) {
			throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
		}

		if ((keyBits != 128) && (keyBits != 256)) {
			throw new CryptoException("Illegal keyBits parameter(" + keyBits + ")");
		}

		try {
			final byte[] cipherData = HSMCmd.generatSymEncKey(alg, kekIndex, keyBits);
			return cipherData;
		} catch (final CryptoException ex) {

			throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No." + kekIndex + " keyBits:" + keyBits + " error: "
					+ ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_SymEncryptWithEncKey(final int alg, final byte[] encKey, final int paddingType, final byte[] iv, final int kekAlg, final int kekIndex,
			final byte[] data) throws CryptoException {
		// alg accepts four values: the two KEK values plus 1026 and 8194. iv is forwarded without
		// a check, and encKey and data may be empty as long as they are not null.
		if ((alg != 1025) && (alg != 8193) && (alg != 1026) && (alg != 8194)) {
			throw new CryptoException("Illegal alg parameter(" + alg + ")");
		}

		if (encKey == null) {
			throw new CryptoException("Input encKey is null.");
		}

		// paddingType must be 0 or 1. Any other value, such as 2, is refused before the KEK
		// checks.
		if ((0 != paddingType) && (1 != paddingType)) {
			throw new CryptoException("Illegal alg parameter(" + paddingType + ")");
		}

		if ((kekAlg != 1025) && (kekAlg != 8193)) {
			throw new CryptoException("Illegal alg parameter(" + kekAlg + ")");
		}

		if (kekIndex < 1) {
			throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
		}
		if (data == null) {
			throw new CryptoException("Input data is null.");
		}

		try {
			final byte[] cipherData = HSMCmd.symEncryptWithEncKey(alg, encKey, paddingType, iv, kekAlg, kekIndex, data);
			return cipherData;
		} catch (final CryptoException ex) {

			throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No." + kekIndex + "paddingType: " + paddingType + "kekAlg: "
					+ kekAlg + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_SymDecryptWithEncKey(final int alg, final byte[] encKey, final int paddingType, final byte[] iv, final int kekAlg, final int kekIndex,
			final byte[] data) throws CryptoException {
		// Decrypting counterpart with identical checks, forwarded to HSMCmd.symDecryptWithEncKey.
		if ((alg != 1025) && (alg != 8193) && (alg != 1026) && (alg != 8194)) {
			throw new CryptoException("Illegal alg parameter(" + alg + ")");
		}

		if (encKey == null) {
			throw new CryptoException("Input encKey is null.");
		}

		if ((0 != paddingType) && (1 != paddingType)) {
			throw new CryptoException("Illegal alg parameter(" + paddingType + ")");
		}

		if ((kekAlg != 1025) && (kekAlg != 8193)) {
			throw new CryptoException("Illegal alg parameter(" + kekAlg + ")");
		}

		if (kekIndex < 1) {
			throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
		}

		if (data == null) {
			throw new CryptoException("Input data is null.");
		}

		try {
			final byte[] cipherData = HSMCmd.symDecryptWithEncKey(alg, encKey, paddingType, iv, kekAlg, kekIndex, data);
			return cipherData;
		} catch (final CryptoException ex) {

			throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No." + kekIndex + "paddingType: " + paddingType + "kekAlg: "
					+ kekAlg + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_HMACWithKEK(final int alg, final int kekIndex, final byte[] data) throws CryptoException {
		// Accepts alg 1, 2 or 4, a narrower set than HashUtil.isRightHmacAlg is asked about in
		// generateHMAC.
		if ((alg != 1) && (alg != 2) && (alg != 4)) {
			throw new CryptoException("Illegal alg parameter(" + alg + ")");
		}

		if (kekIndex < 1) {
			throw new CryptoException("Illegal kekIndex parameter(" + kekIndex + ")");
		}

		if (data == null) {
			throw new CryptoException("Input data is null.");
		}

		try {
			// Reuses HSMCmd.generateHMAC with kekIndex in the key-index position and a typed null
			// key, the same call shape as generateHMAC(int, int, byte[]).
			final byte[] cipherData = HSMCmd.generateHMAC(alg, kekIndex, (byte[]) null, data);
			return cipherData;
		} catch (final CryptoException ex) {
			throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with kekIndex No." + kekIndex + " error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_DerivativePubSign(final byte[] A, final byte[] kS, final int i, final int j) throws CryptoException {
		// Forwards A, kS, i and j to HSMCmd.derivativePubSign after rejecting null or empty
		// arrays. i may be at most 65535 and j at most 255.
		if ((A == null) || (A.length == 0)) {
			throw new CryptoException("Input A data is null.");

		}
		if ((kS == null) || (kS.length == 0)) {
			throw new CryptoException("Input kS data is null.");

		}
		if (i > 65535) {
			throw new CryptoException("Input i >65535.");

		}
		if (j > 255) {
			throw new CryptoException("Input j >255.");

		}
		try {
			final byte[] Bij = HSMCmd.derivativePubSign(A, kS, i, j);
			return Bij;
		} catch (final CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePubSign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_DerivativePubEnc(final byte[] P, final byte[] kE, final int i, final int j) throws CryptoException {
		// Same checks as SDF_DerivativePubSign, applied to P and kE and forwarded to
		// HSMCmd.derivativePubEnc.
		if ((P == null) || (P.length == 0)) {
			throw new CryptoException("Input P data is null.");

		}
		if ((kE == null) || (kE.length == 0)) {
			throw new CryptoException("Input kE data is null.");

		}
		if (i > 65535) {
			throw new CryptoException("Input i >65535.");

		}
		if (j > 255) {
			throw new CryptoException("Input j >255.");

		}
		try {
			final byte[] Qij = HSMCmd.derivativePubEnc(P, kE, i, j);
			return Qij;
		} catch (final CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePubSign error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_DerivativePriSign(final byte[] A, final byte[] kS, final int i, final int j) throws CryptoException {
		// Same checks as the public signing derivation, forwarded to HSMCmd.derivativePriSign.
		if ((A == null) || (A.length == 0)) {
			throw new CryptoException("Input A data is null.");

		}
		if ((kS == null) || (kS.length == 0)) {
			throw new CryptoException("Input kS data is null.");

		}
		if (i > 65535) {
			throw new CryptoException("Input i >65535.");

		}
		if (j > 255) {
			throw new CryptoException("Input j >255.");

		}
		try {
			final byte[] bij = HSMCmd.derivativePriSign(A, kS, i, j);
			return bij;
		} catch (final CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePriSign error: " + ex.getMessage(), ex);
		}

	}

	@Override
	public byte[] SDF_DerivativePriEnc(final byte[] P, final byte[] kE, final int i, final int j) throws CryptoException {
		// Same checks again, applied to P and kE and forwarded to HSMCmd.derivativePriEnc.
		if ((P == null) || (P.length == 0)) {
			throw new CryptoException("Input P data is null.");

		}
		if ((kE == null) || (kE.length == 0)) {
			throw new CryptoException("Input kE data is null.");

		}
		if (i > 65535) {
			throw new CryptoException("Input i >65535.");

		}
		if (j > 255) {
			throw new CryptoException("Input j >255.");

		}
		try {
			final byte[] qij = HSMCmd.derivativePriEnc(P, kE, i, j);
			return qij;
		} catch (final CryptoException ex) {
			throw new CryptoException(" do SDF_DerivativePriEnc error: " + ex.getMessage(), ex);
		}

	}

	@Override
	public byte[] SDF_MakeFullPubKey(final byte[] Qij, final byte[] C) throws CryptoException {
		// Combines two non-empty arrays through HSMCmd.makeFullPubKey. No length relation between
		// them is checked here.
		if ((Qij == null) || (Qij.length == 0)) {
			throw new CryptoException("Input Bij data is null.");
		}
		if ((C == null) || (C.length == 0)) {
			throw new CryptoException("Input C data is null.");
		}
		try {
			final byte[] Sij = HSMCmd.makeFullPubKey(Qij, C);
			return Sij;
		} catch (final CryptoException ex) {
			throw new CryptoException(" do SDF_MakeFullPubKey error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] SDF_MakeFullPriKey(final byte[] bij, final byte[] c) throws CryptoException {
		// Private-key counterpart, forwarded to HSMCmd.makeFullPriKey after the same emptiness
		// checks.
		if ((bij == null) || (bij.length == 0)) {
			throw new CryptoException("Input bij data is null.");
		}
		if ((c == null) || (c.length == 0)) {
			throw new CryptoException("Input c data is null.");
		}

		try {
			final byte[] sij = HSMCmd.makeFullPriKey(bij, c);
			return sij;
		} catch (final CryptoException ex) {
			throw new CryptoException(" do SDF_MakeFullPriKey error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void SDF_InitECC_Secp256k1() throws CryptoException {
		// This method and the six after it only throw.
		throw new CryptoException("CMDCrypto unrealized method...");

	}

	@Override
	public void SWCSM_GenerateECCKeyPair_ECDSA(final int uiKeyNumber, final ECCrefCurveParam pECCParam) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public ECCrefKeyPair SDF_GenerateKeyPair_ECDSA(final int uiAlgID, final int uiKeyBits, final ECCrefCurveParam pECCParam) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public ECCSignature SDF_ExternalSign_ECDSA(final int uiAlgID, final ECCrefPrivateKey pucPrivateKey, final byte[] pucData, final int uiDataLength)
			throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public boolean SDF_ExternalVerify_ECDSA(final int uiAlgID, final ECCrefPublicKey pucPublicKey, final byte[] pucDataInput, final int uiInputLength,
			final ECCSignature pucSignature) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public ECCSignature SDF_InternalSign_ECDSA_Ex(final int uiISKIndex, final int uiAlgID, final byte[] pucData, final int uiDataLength)
			throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public boolean SDF_InternalVerify_ECDSA_Ex(final int uiISKIndex, final int uiAlgID, final byte[] pucData, final int uiDataLength, final ECCSignature pucSignature) throws CryptoException {
		throw new CryptoException("CMDCrypto unrealized method...");
	}

	@Override
	public EdDSArefKeyPair generateEdDSAKeyPair(int keysize, int curetype) throws CryptoException {

		// Accepts only curve type 0x00000001 with a 256-bit key and sends 0x00200100 with them.
		// The returned halves decode into the single EdDSA structures.
		if (curetype != 0x00000001) {
			throw new CryptoException("Illegal EdDSA curve parameters( " + curetype + " )");
		}
		if (keysize != 256) {
			throw new CryptoException("Illegal EdDSA curve parameters( " + curetype + " )" + "," + "key modulus( " + keysize + " )");
		}

		try {
			final ByteKeyPair keypair = HSMCmd.generateEdDSAKeyPair(keysize, 0x00200100, curetype);
			final byte[] pubKeyData = keypair.getPubKeyData();
			final byte[] priKeyData = keypair.getPriKeyData();

			final EdDSArefPublicKey publicKey = new EdDSArefPublicKey();
			final EdDSArefPrivateKey privateKey = new EdDSArefPrivateKey();
			publicKey.decode(pubKeyData);
			privateKey.decode(priKeyData);
			return new EdDSArefKeyPair(publicKey, privateKey);
		} catch (final CryptoException ex) {
			throw new CryptoException("Generate (" + keysize + "bits)EdDSA key pair error:" + ex.getMessage());
		}
	}

	@Override
	public EdDSArefPublicKey getEdDSAPublicKey(final int keyIndex, final int keyType) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}

		if ((keyType != 0x02) && (keyType != 0x01)) {
			throw new CryptoException("Illegal key type( " + keyType + " )");
		}

		// EdDSA uses 0x00200200 for type 0x01 and 0x00200400 for type 0x02, a pair different from
		// generation's 0x00200100. Every stored-key EdDSA method below repeats this mapping.
		int keyUsage = 0x00200200;
		if (keyType == 0X02) {
			keyUsage = 0x00200400;
		}
		try {
			final byte[] pubKeyData = HSMCmd.exportPublicKey(keyIndex, keyUsage);
			final EdDSArefPublicKey refPublicKey = new EdDSArefPublicKey();
			refPublicKey.decode(pubKeyData);
			return refPublicKey;
		} catch (final CryptoException ex) {
			throw new CryptoException("Export EdDSA(" + keyIndex + ")" + GBKeyConst.toKeyPairName(keyType) + " error:" + ex.getMessage());
		}
	}

	/**
	 * Non-empty input of any length is accepted. keyType is not range-checked, so only 0x02
	 * selects 0x00200400.
	 */
	@Override
	public EdDSArefSignature eddsaSign(final int keyIndex, final int keyType, final byte[] input) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}

		if ((input == null) || (input.length < 1)) {
			throw new CryptoException("Input data is null");
		}

		int keyUsage = 0x00200200;
		if (keyType == 0x02) {
			keyUsage = 0x00200400;
		}

		try {
			final EdDSArefSignature refSig = HSMCmd.eddsaSign(keyUsage, keyIndex, (EdDSArefPrivateKey) null, input);
			return refSig;
		} catch (final CryptoException ex) {
			throw new CryptoException("Internal EdDSAsign error: " + ex.getMessage());
		}
	}

	/**
	 * In-memory EdDSA signing with index 0 and usage 0x00200200.
	 */
	@Override
	public EdDSArefSignature eddsaSign(final EdDSArefPrivateKey refPrivateKey, final byte[] input) throws CryptoException {
		if (refPrivateKey == null) {
			throw new CryptoException("Private key is null");
		}
		if ((input == null) || (input.length < 1)) {
			throw new CryptoException("Input data is null");
		}

		final int keyUsage = 0x00200200;
		try {
			final EdDSArefSignature refSig = HSMCmd.eddsaSign(keyUsage, 0, refPrivateKey, input);
			return refSig;
		} catch (final CryptoException ex) {
			throw new CryptoException("External EdDSA signature error: " + ex.getMessage());
		}
	}

	/**
	 * Stored-key EdDSA verification with the same keyType mapping as eddsaSign. The boolean result
	 * is returned unchanged.
	 */
	@Override
	public boolean eddsaVerify(final int keyIndex, final int keyType, final byte[] dataInput, final EdDSArefSignature refSig) throws CryptoException {
		if (keyIndex < 1) {
			throw new CryptoException("Illegal key index( " + keyIndex + " )");
		}
		if ((dataInput == null) || (dataInput.length < 1)) {
			throw new CryptoException("Input data is null");
		}
		if (refSig == null) {
			throw new CryptoException("Signed data is null");
		}

		int keyUsage = 0x00200200;

		if (keyType == 0x02) {
			keyUsage = 0x00200400;
		}

		try {
			final boolean flag = HSMCmd.eddsaVerify(keyUsage, keyIndex, (EdDSArefPublicKey) null, dataInput, refSig);
			return flag;
		} catch (final CryptoException ex) {
			throw new CryptoException("Internal EdDSA verification error " + ex.getMessage());
		}
	}

	/**
	 * In-memory EdDSA verification, sent with index 0 and usage 0x00200200.
	 */
	@Override
	public boolean eddsaVerify(final EdDSArefPublicKey refPublicKey, final byte[] dataInput, final EdDSArefSignature refSig) throws CryptoException {
		if (refPublicKey == null) {
			throw new CryptoException("Public key is null");
		}
		if ((dataInput == null) || (dataInput.length < 1)) {
			throw new CryptoException("Input data is null");
		}
		if (refSig == null) {
			throw new CryptoException("Signed data is null");
		}

		final int keyUsage = 0x00200200;

		try {
			final boolean flag = HSMCmd.eddsaVerify(keyUsage, 0, refPublicKey, dataInput, refSig);
			return flag;
		} catch (final CryptoException ex) {
			throw new CryptoException("External EDDSA verification error: " + ex.getMessage());
		}
	}
}
