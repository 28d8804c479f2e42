package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.lib.jna.SDFInterface;
import com.quatetix.devicev4.gb.GBErrorCode_SDR;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.SyncInfoDataSt;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCSignature;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefCurveParam;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefKeyPair;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;
import com.sun.jna.Pointer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LIBCrypto extends AbstractCrypto{
	private Logger logger = CryptoLogger.logger;

	private volatile SDFInterface instanseSDF= null;

	@Override
	public byte[] generateCMAC(int algId, byte[] key, byte[] input)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] genPBKDF2Key(int hashAlg, int iteraCount, int outLength, char[] pwd, byte[] salt) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] genPBKDF2KeyExt(int hashAlg, int iteraCount, int outLength, char[] pwd, byte[] salt, int keyIndex) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] ecdhAgreement(int ecdsIndex,int keyType, byte[] pubKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] ecdhAgreement(byte[] priKey, byte[] pubKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public int hsmCreateFile(String fileName,int maxLength) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] hsmReadFile(String fileName, int startPosition,
                              int readLength) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public int hsmWriteFile(String fileName, int startPosition, byte[] data)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public int hsmDeleteFile(String fileName) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public IRSArefPublicKey getRSAPublicKey(String keyLabel)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public void generateRSAKeyPair(String keyLabel, int keysize)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] rsaPublicKeyOperation(String keyLabel, byte[] input)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] rsaPrivateKeyOperation(String keyLabel, byte[] input)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public void rsaImportKeyPair(String keyLabel,IRSArefPublicKey refPublicKey,IRSArefPrivateKey refPrivateKey) throws CryptoException{
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public void rsaDeleteKeyPair(String keyLabel) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public void generateKey(String keyLabel, int keysize)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] encrypt(int algId, String keyLabel, byte[] iv, byte[] input)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] decrypt(int algId, String keyLabel, byte[] iv,
						  byte[] input) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] encrypt_add(int algId, String keyLabel, byte[] iv,
							  byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] decrypt_add(int algId, String keyLabel, byte[] iv,
							  byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] genPBKDF2KeyExt(int hashAlg, int iteraCount, int outLength, char[] pwd, byte[] salt, String keyLabel) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	/**************************************************************************************************/
	@Override
	public List<byte[]> SDF_GenerateEncKeyPairWithKEK(int alg, int bits, int kekIndex, int kekAlg) throws CryptoException{
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_SignWithEncPrivateKey(int signAlg, int hashAlg, int kekAlg, int kekIndex, byte[] encPrivateKey,
			byte[] data) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_GeneratSymEncKey(int alg, int kekIndex, int keyBits) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] SDF_SymEncryptWithEncKey(int alg, byte[] encKey,int paddingType,byte[] iv,int kekAlg, int kekIndex,byte[] data) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] SDF_SymDecryptWithEncKey(int alg, byte[] encKey,int paddingType,byte[] iv,int kekAlg, int kekIndex,byte[] data) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
    }
	@Override
	public byte[] SDF_HMACWithKEK(int alg, int kekIndex,byte[] data) throws CryptoException{
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] SDF_DecryptWithEncPrivateKey(int kekAlg, int kekIndex, byte[] encPrivateKey,byte[] data,int decDataAlg) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_SymEncryptWithKek(int kekAlg, int kekIndex,byte[] data,int paddingType,byte[] iv) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_SymDecryptWithKek(int kekAlg, int kekIndex,byte[] data,int paddingType,byte[] iv) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] SDF_DerivativePubSign(byte[] A,byte[] kS, int i, int j)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_DerivativePubEnc(byte[] A,byte[] kS, int i, int j)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_DerivativePriSign(byte[] A,byte[] kS, int i, int j)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_DerivativePriEnc(byte[] p,byte[] kE, int i, int j)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[]  SDF_MakeFullPubKey(byte[] Bij,byte[] C)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public byte[] SDF_MakeFullPriKey(byte[] bij,byte[] c)throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	/**************************************************************************************************/


	@Override
	public void deleteKey(String keyLabel) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public void importKey(String keyLabel, byte[] key) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	@Override
	public void SDF_InitECC_Secp256k1() throws CryptoException {
		logger.info("-> LIBCrypto.SDF_InitECC_Secp256k1()...");
		Pointer pSessionHandle = openSession();
		try{
			int code = instanseSDF.SDF_InitECC_Secp256k1(pSessionHandle);
			checkSuccess(code,"SDF_InitECC_Secp256k1");
		}finally{
			closeSession(pSessionHandle);
		}
		logger.info("-> LIBCrypto.SDF_InitECC_Secp256k1() end.");
	}

	@Override
	public void SWCSM_GenerateECCKeyPair_ECDSA(int keyIndex,ECCrefCurveParam pECCParam) throws CryptoException {
		logger.info("-> LIBCrypto.SWCSM_GenerateECCKeyPair_ECDSA()...");
		if(logger.isLoggable(Level.INFO)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("ECCrefCurveParam:"+pECCParam);
		}

		checkArgument(pECCParam == null, "Illegal pECCParam(null).");
		checkArgument(keyIndex, Integer.valueOf(1),null, "Illegal key index( " + keyIndex + " )", new Object[0]);

		Pointer pSessionHandle = openSession();
		try {
			byte[] eccParam= pECCParam.encode();

			int code = instanseSDF.SWCSM_GenerateECCKeyPair_ECDSA(pSessionHandle,keyIndex,eccParam);
			checkSuccess(code, "SWCSM_GenerateECCKeyPair_ECDSA");
			//利用后台生成结果同步参数到前台
			pECCParam.decode(eccParam);

		} finally {
			closeSession(pSessionHandle);
		}
		logger.info("-> LIBCrypto.SWCSM_GenerateECCKeyPair_ECDSA() end.");
	}

	@Override
	public ECCrefKeyPair SDF_GenerateKeyPair_ECDSA(int uiAlgID, int uiKeyBits, ECCrefCurveParam pECCParam)
			throws CryptoException {
		logger.info("-> LIBCrypto.SDF_GenerateKeyPair_ECDSA()...");
		if(logger.isLoggable(Level.INFO)){
			logger.fine("uiAlgID:"+uiAlgID);
			logger.fine("uiKeyBits:"+uiKeyBits);
			logger.fine("ECCrefCurveParam:"+pECCParam);
		}
		// Only algorithm ids 0x00020100 and 0x00020400 are accepted.
		checkArgument(uiAlgID != 131328 &&
				uiAlgID != 132096,
				"Illegal uiAlgID parameter(" + uiAlgID + ")");
		checkArgument(uiKeyBits, Integer.valueOf(1),null, "Illegal uiKeyBits.",
				new Object[0]);
		checkArgument(pECCParam == null, "Illegal pECCParam(null).");
		// Open device session.
		Pointer pSessionHandle = openSession();
		ECCrefPublicKey pucPublicKey;
		ECCrefPrivateKey pucPrivateKey;
		try {
			pucPublicKey=new ECCrefPublicKey();
			pucPrivateKey=new ECCrefPrivateKey();

			byte[] priKey=new byte[pucPrivateKey.size()];
			byte[] pubKey=new byte[pucPublicKey.size()];

			int code =instanseSDF.SDF_GenerateKeyPair_ECDSA(pSessionHandle, uiAlgID, uiKeyBits,pECCParam.encode(),pubKey,priKey);
			checkSuccess(code, "SDF_GenerateKeyPair_ECDSA");
			//利用后台生成结果同步参数到前台
			pucPrivateKey.decode(priKey);
			pucPublicKey.decode(pubKey);

		} finally {
			// Close device session.
			closeSession(pSessionHandle);
		}
		if(logger.isLoggable(Level.INFO)){
			logger.fine("pucPublicKey:"+pucPublicKey);
		}
		logger.info("-> LIBCrypto.SDF_GenerateKeyPair_ECDSA() end.");
		return new ECCrefKeyPair(pucPublicKey, pucPrivateKey);
	}

	@Override
	public ECCSignature SDF_ExternalSign_ECDSA(int uiAlgID, ECCrefPrivateKey pucPrivateKey, byte[] pucData,
			int uiDataLength) throws CryptoException {
		logger.info("-> LIBCrypto.SDF_ExternalSign_ECDSA()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("uiAlgID:"+uiAlgID);
			logger.fine("pucData:"+BytesUtil.bytes2hex(pucData));
			logger.fine("uiDataLength:"+uiDataLength);
		}
		checkArgument(uiAlgID != 131328 &&
				uiAlgID != 132096,
				"Illegal uiAlgID parameter(" + uiAlgID + ")");
		checkArgument(pucPrivateKey == null, "Illegal pucPrivateKey(null).");
		checkArgument((pucData == null || pucData.length == 0), "Illegal pucData(null).");
		checkArgument(uiDataLength <= 0, "Illegal uiDataLength(<0).");
		// Open device session.
		Pointer pSessionHandle = openSession();
		ECCSignature refSignature;
		try {
			refSignature=new ECCSignature();
			byte[] signVal=new byte[refSignature.size()];

			int code =instanseSDF.SDF_ExternalSign_ECDSA(pSessionHandle, uiAlgID, pucPrivateKey.encode(), pucData,uiDataLength, signVal);
			checkSuccess(code, "SDF_ExternalSign_ECDSA");
			//利用后台生成结果同步参数到前台
			refSignature.decode(signVal);
		} finally {
			// Close device session.
			closeSession(pSessionHandle);
		}
		if(logger.isLoggable(Level.FINE)){
			logger.fine("eccRefSignature:"+refSignature);
		}
		logger.info("-> LIBCrypto.SDF_ExternalSign_ECDSA() end.");
		return refSignature;
	}

	@Override
	public boolean SDF_ExternalVerify_ECDSA(int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucDataInput,
			int uiInputLength, ECCSignature pucSignature) throws CryptoException {
		logger.info("-> LIBCrypto.SDF_ExternalVerify_ECDSA()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucPublicKey:"+pucPublicKey);
			logger.fine("pucDataInput:"+BytesUtil.bytes2hex(pucDataInput));
			logger.fine("pucSignature:"+pucSignature);
		}

		checkArgument(uiAlgID != 131328 &&
				uiAlgID != 132096,
				"Illegal uiAlgID parameter(" + uiAlgID + ")");
		checkArgument(pucPublicKey == null, "The ECCrefPublicKey data is null.");
		checkArgument((pucDataInput == null || pucDataInput.length < 1), "The pucDataInput data is null.");
		checkArgument(pucSignature == null, "The pucSignature data is null.");

		int code = -1;
		// Open device session.
		Pointer pSessionHandle = openSession();
		try {
			code=instanseSDF.SDF_ExternalVerify_ECDSA(pSessionHandle, uiAlgID, pucPublicKey.encode(), pucDataInput,uiInputLength, pucSignature.encode());
		} finally {
			// Close device session.
			closeSession(pSessionHandle);
		}
		if(logger.isLoggable(Level.INFO)){
			logger.info(GBErrorCode_SDR.toErrorInfo(code));
		}
		logger.info("-> LIBCrypto.SDF_ExternalVerify_ECDSA() end.");
		return code == 0;
	}

	@Override
	public ECCSignature SDF_InternalSign_ECDSA_Ex(int keyIndex, int uiAlgID, byte[] pucData, int uiDataLength)
			throws CryptoException {
		logger.info("-> LIBCrypto.SDF_InternalSign_ECDSA_Ex()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("uiAlgID:"+uiAlgID);
			logger.fine("pucData:"+BytesUtil.bytes2hex(pucData));
			logger.fine("uiDataLength:"+uiDataLength);
		}
		checkArgument(keyIndex, Integer.valueOf(1),null, "Illegal key index( " + keyIndex + " )", new Object[0]);
		checkArgument(uiAlgID != 131328 &&
				uiAlgID != 132096,
				"Illegal uiAlgID parameter(" + uiAlgID + ")");
		checkArgument((pucData == null || pucData.length < 1), "The pucDataInput data is null.");
		checkArgument(uiDataLength <= 0, "Illegal uiDataLength(<0).");
		ECCSignature refSignature;
		// Open device session.
		Pointer pSessionHandle = openSession();
		try {
			refSignature=new ECCSignature();
			byte[] signVal=refSignature.encode();

			int code = instanseSDF.SDF_InternalSign_ECDSA_Ex(pSessionHandle, keyIndex, uiAlgID, pucData,pucData.length, signVal);
			checkSuccess(code, "SDF_InternalSign_ECDSA_Ex");

			refSignature.decode(signVal);
		} finally {
			// Close device session.
			closeSession(pSessionHandle);
		}
		if(logger.isLoggable(Level.FINE)){
			logger.fine("ecdsaRefSignature:"+refSignature);
		}
		logger.info("-> LIBCrypto.SDF_InternalSign_ECDSA_Ex() end.");
		return refSignature;
	}

	@Override
	public boolean SDF_InternalVerify_ECDSA_Ex(int keyIndex, int uiAlgID, byte[] pucData, int uiDataLength,
			ECCSignature pucSignature) throws CryptoException {
		logger.info("-> LIBCrypto.SDF_InternalVerify_ECDSA_Ex()...");
		if(logger.isLoggable(Level.INFO)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("uiAlgID:"+uiAlgID);
			logger.fine("pucData:"+BytesUtil.bytes2hex(pucData));
			logger.fine("uiDataLength:"+uiDataLength);
			logger.fine("pucSignature:"+pucSignature);
		}

		checkArgument(keyIndex, Integer.valueOf(1),null, "Illegal key index( " + keyIndex + " )", new Object[0]);
		checkArgument(uiAlgID != 131328 &&
				uiAlgID != 132096,
				"Illegal uiAlgID parameter(" + uiAlgID + ")");
		checkArgument((pucData == null || pucData.length < 1), "Input data is null");
		checkArgument(uiDataLength <= 0, "Illegal uiDataLength(<0).");
		checkArgument(pucSignature == null, "The ECCSignature data is null.");
		int code = -1;
		// Open device session.
		Pointer pSessionHandle = openSession();
		try {
			code=instanseSDF.SDF_InternalVerify_ECDSA_Ex(pSessionHandle, keyIndex, uiAlgID, pucData,pucData.length, pucSignature.encode());
		} finally {
			// Close device session.
			closeSession(pSessionHandle);
		}
		if(logger.isLoggable(Level.INFO)){
			logger.info(GBErrorCode_SDR.toErrorInfo(code));
		}
		logger.info("-> LIBCrypto.SDF_InternalVerify_ECDSA_Ex() end.");
		return  code == 0;
	}

	@Override
	public EdDSArefKeyPair generateEdDSAKeyPair(int keysize, int curetype)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public EdDSArefKeyPair generateEdDSAKeyPair(int keysize, int curetype, String hsmIP)
			throws CryptoException {
		return generateEdDSAKeyPair(keysize, curetype);
	}

	@Override
	public EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public EdDSArefPublicKey getEdDSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException {
		return getEdDSAPublicKey(keyIndex, keyType);
	}

	@Override
	public EdDSArefSignature eddsaSign(int keyIndex,int keyType,byte[] input)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public EdDSArefSignature eddsaSign(int keyIndex,int keyType,byte[] input,String hsmIP)
			throws CryptoException {
		return eddsaSign(keyIndex,keyType,input);
	}

	@Override
	public EdDSArefSignature eddsaSign(EdDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public EdDSArefSignature eddsaSign(EdDSArefPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException {
		return eddsaSign(refPrivateKey,input);
	}

	@Override
	public boolean eddsaVerify(int keyIndex, int keyType,byte[] dataInput, EdDSArefSignature refSig)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public boolean eddsaVerify(int keyIndex, int keyType,byte[] dataInput, EdDSArefSignature refSig,String hsmIP)
			throws CryptoException {
		return eddsaVerify(keyIndex,keyType,dataInput,refSig);
	}

	@Override
	public boolean eddsaVerify(EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

	@Override
	public boolean eddsaVerify(EdDSArefPublicKey refPublicKey, byte[] dataInput, EdDSArefSignature refSig,String hsmIP)
			throws CryptoException {
		return eddsaVerify(refPublicKey,dataInput,refSig);
	}

	@Override
	public SyncInfoDataSt rsaSyncImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey,
			IRSArefPrivateKey refPrivateKey,String ipAddress)
			throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
}
