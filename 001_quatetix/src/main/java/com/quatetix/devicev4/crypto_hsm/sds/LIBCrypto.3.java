package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.sds.lib.jna.SDFInterface;
import com.quatetix.devicev4.gb.GBErrorCode_SDR;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECIESrefCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;
import com.quatetix.devicev4.util.ECDSAUtil;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LIBCrypto extends AbstractCrypto {
	
	private Logger			logger	= CryptoLogger.logger;
	private volatile SDFInterface	instanseSDF	= null;
	private Config			config;

	
	//-----------------------------------------------------------------------------------
	//  SM2
	//-----------------------------------------------------------------------------------
	@Override
	public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input, SM2refSignature refSig) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Verify()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("refPublicKey:" + refPublicKey);
			logger.fine("input:" + BytesUtil.bytes2hex(input));
			logger.fine("refSig:" + refSig);
		}
		
		checkArgument( refPublicKey == null,"The SM2refPublicKey data is null.");
		checkArgument( input==null||input.length!=32,"Illegal input data length:"+(input==null? 0:input.length));
		checkArgument( refSig==null,"The SM2refSignature data is null.");
		
		int code = -1;
		Pointer pSessionHandle = openSession();
		try {
			code = instanseSDF.SDF_ExternalVerify_ECC(
					pSessionHandle, 
					swAlgId2gmAlgId(131328), 
					refPublicKey.encode(config.isGm0018()), 
					input, 
					input.length, 
					refSig.encode(config.isGm0018())
			);
		} finally {
			closeSession(pSessionHandle);
		}
		
		logger.info("-> LIBCrypto.sm2Verify() end.");
		return code == 0;
	}

	@Override
	public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] dataInput, SM2refSignature refSig, String hsmIP) throws CryptoException {
		return sm2Verify(refPublicKey, dataInput, refSig);
	}
	
	@Override
	public byte[] keyAgreement_SM2(int code, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey, SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] keyAgreement_SM2(int code, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey, SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId, String hsmIP) throws CryptoException {
		return keyAgreement_SM2(code, keyIndex, ownTmpPubKey, ownTmpPriKey, opPubKey, opTmpPubKey, keyBits, ownId, opId);
	}
	
	@Override
	public void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void sm2ImportKeyPair(int keyIndex, int keyType, SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey, String hsmIP) throws CryptoException {
		sm2ImportKeyPair(keyIndex, keyType, refPublicKey, refPrivateKey);
	}

	
	
	//-----------------------------------------------------------------------------------
	//  ECDSA
	//-----------------------------------------------------------------------------------
	@Override
	public void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void generateECDSAKeyPair(int index, int keyType, int keySize, int cureType, String hsmIP) throws CryptoException {
		generateECDSAKeyPair(index, keyType, keySize, cureType);
	}
	
	@Override
	public void ecdsaImportKeyPair(int index, int keyType, ECDSArefPublicKey ecdsArefPublicKey, ECDSArefPrivateKey ecdsArefPrivateKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void ecdsaImportKeyPair(int index, int keyType, ECDSArefPublicKey ecdsArefPublicKey, ECDSArefPrivateKey ecdsArefPrivateKey, String hsmIP) throws CryptoException {
		ecdsaImportKeyPair(index, keyType, ecdsArefPublicKey, ecdsArefPrivateKey);
	}
	
	@Override
	public ECDSArefKeyPair generateECDSAKeyPair(int keySize, int curveType) throws CryptoException {
		logger.info("-> LIBCrypto.generateECDSAKeyPair()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keySize:" + keySize);
			logger.fine("curveType:" + curveType);
		}
		
		checkArgument(!ECDSAUtil.checkCurveType(curveType),"Illegal ECDSA curve parameters( " + curveType + " )");
		checkArgument(!ECDSAUtil.checkKeyLength(curveType, keySize),"Illegal ECDSA curve parameters( " + curveType + " ),key modulus( " + keySize + " )");
		
		Pointer pSessionHandle = openSession();
		ECDSArefPublicKey pucPublicKey;
		ECDSArefPrivateKey pucPrivateKey;
		try {
			pucPublicKey = new ECDSArefPublicKey();
			pucPrivateKey = new ECDSArefPrivateKey();
			
			// the device expects curve type 0 instead of 0x00080001
			if( curveType == 0x00080001) {
				curveType = 0x00000000;
			}
			
			byte[] pubKey=new byte[pucPublicKey.size()];
			byte[] priKey=new byte[pucPrivateKey.size()];
			
			int code = instanseSDF.SDF_GenerateKeyPair_ECDSA(
					pSessionHandle,
					0x00080000, 
					keySize, 
					curveType, 
					pubKey, 
					priKey);
			
			checkSuccess(code,"SDF_GenerateKeyPair_ECDSA");
			
			pucPrivateKey.decode(priKey);
			pucPublicKey.decode(pubKey);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if( pucPublicKey.getCurvetype() == 0x00000000 ) {
			pucPublicKey.setCurvetype(0x00080001);
			pucPrivateKey.setCurvetype(0x00080001);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucPublicKey:" + pucPublicKey);
			logger.fine("pucPrivateKey:" + pucPrivateKey);
		}
		logger.info("-> LIBCrypto.generateECDSAKeyPair() end.");
		return new ECDSArefKeyPair(pucPublicKey, pucPrivateKey);
	}
	
	@Override
	public ECDSArefKeyPair generateECDSAKeyPair(int keySize, int cureType, String hsmIP) throws CryptoException {
		return generateECDSAKeyPair(keySize, cureType);
	}
	
	@Override
	public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
		logger.info("-> LIBCrypto.getECDSAPublicKey()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keyIndex:" + keyIndex);
			logger.fine("keyType:" + keyType);
		}
		
		checkArgument(keyIndex,Integer.valueOf(1),(Integer)null,"Illegal key index( " + keyIndex + " )");
		checkArgument(keyType, new int[] {1,2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		
		Pointer pSessionHandle = openSession();
		ECDSArefPublicKey pucPublicKey;
		try {
			pucPublicKey = new ECDSArefPublicKey();
			
			byte[] pubKey=new byte[pucPublicKey.size()];
			
			int code = 0;
			
			if( keyType == 1) {
				code = instanseSDF.SDF_ExportSignPublicKey_ECDSA(pSessionHandle, keyIndex, pubKey);
			} else {
				code = instanseSDF.SDF_ExportEncPublicKey_ECDSA(pSessionHandle, keyIndex, pubKey);
			}
			
			checkSuccess(code,"SDF_ExportEncPublicKey_ECDSA");
			
			pucPublicKey.decode(pubKey);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if( pucPublicKey.getCurvetype() == 0x00000000 ) {
			pucPublicKey.setCurvetype(0x00080001);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("publicKey:" + pucPublicKey);
		}
		logger.info("-> LIBCrypto.getECDSAPublicKey() end.");
		return pucPublicKey;
	}
	
	@Override
	public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException {
		return getECDSAPublicKey(keyIndex, keyType);
	}
	
	@Override
	public ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaEncrypt()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keyIndex:" + keyIndex);
			logger.fine("keyType:" + keyType);
			logger.fine("input :" + BytesUtil.bytes2hex(input));
		}
		
		checkArgument(keyIndex,Integer.valueOf(1),(Integer)null,"Illegal key index( " + keyIndex + " )");
		checkArgument(keyType, new int[] {1,2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(input,Integer.valueOf(1),(Integer)null,"Input data is null");
		
		ECIESrefCipher eciesrefCipher = new ECIESrefCipher();
		Pointer pSessionHandle = openSession();
		try {
			IntByReference uiCipherDataLength = new IntByReference(0);
			byte[] pucCipher = new byte[input.length + eciesrefCipher.size() - 1];
			int code = 0;
			if( keyType == 1 ) {
				code = instanseSDF.SDF_InternalEncrypt_ECDSA(pSessionHandle, keyIndex, 524544, input, input.length, pucCipher, uiCipherDataLength);
			} else {
				code = instanseSDF.SDF_InternalEncrypt_ECDSA(pSessionHandle, keyIndex, 524800, input, input.length, pucCipher, uiCipherDataLength);
			}
			
			checkSuccess(code, "SDF_InternalEncrypt_ECDSA");
			
			eciesrefCipher.decode(pucCipher);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsa encrypted data:" + eciesrefCipher);
		}
		logger.info("-> LIBCrypto.ecdsaEncrypt() end.");
		return eciesrefCipher;
	}
	
	@Override
	public ECIESrefCipher ecdsaEncrypt(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
		return ecdsaEncrypt(keyIndex, keyType, input);
	}
	
	@Override
	public ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input, String hsmIP) throws CryptoException {
		return ecdsaEncrypt(refPublicKey, input);
	}
	
	@Override
	public ECIESrefCipher ecdsaEncrypt(ECDSArefPublicKey refPublicKey, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaEncrypt()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("publicKey :" + refPublicKey);
			logger.fine("input :" + BytesUtil.bytes2hex(input));
		}
		
		checkArgument(refPublicKey==null, "ECDSA publicKey is null");
		checkArgument(input,Integer.valueOf(1),(Integer)null,"Input data is null");
		
		ECIESrefCipher eciesrefCipher = new ECIESrefCipher();
		Pointer pSessionHandle = openSession();
		try {
			IntByReference uiCipherDataLength = new IntByReference(0);
			byte[] pucCipher = new byte[input.length + eciesrefCipher.size() - 1];
			
			int code = instanseSDF.SDF_ExternalEncrypt_ECDSA(pSessionHandle, 524544, refPublicKey.encode(), input, input.length, pucCipher, uiCipherDataLength);
			
			checkSuccess(code, "SDF_ExternalEncrypt_ECDSA");
			
			eciesrefCipher.decode(pucCipher);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsa encrypted data:" + eciesrefCipher);
		}
		logger.info("-> LIBCrypto.ecdsaEncrypt() end.");
		return eciesrefCipher;
	}
	
	@Override
	public byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaDecrypt()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keyIndex:" + keyIndex);
			logger.fine("keyType:" + keyType);
			logger.fine("cipher:" + cipher);
		}
		
		checkArgument(keyIndex,Integer.valueOf(1),(Integer)null,"Illegal key index( " + keyIndex + " )");
		checkArgument(keyType, new int[] {1,2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(cipher==null, "Input cipher is null");
		
		Pointer pSessionHandle = openSession();
		byte[] data;
		try {
			IntByReference uiDataLength = new IntByReference(0);
			data = new byte[cipher.getCLength()];
			
			int code = 0;
			
			if( keyType == 1 ) {
				code = instanseSDF.SDF_InternalDecrypt_ECDSA(pSessionHandle, keyIndex, 524544, cipher.encode(), cipher.size(), data, uiDataLength);
			} else {
				code = instanseSDF.SDF_InternalDecrypt_ECDSA(pSessionHandle, keyIndex, 524800, cipher.encode(), cipher.size(), data, uiDataLength);
			}
			
			checkSuccess(code, "SDF_InternalDecrypt_ECDSA");
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsa decrypt data:" + BytesUtil.bytes2hex(data));
		}
		logger.info("-> LIBCrypto.ecdsaDecrypt() end.");
		return data;
	}
	
	@Override
	public byte[] ecdsaDecrypt(int keyIndex, int keyType, ECIESrefCipher cipher, String hsmIP) throws CryptoException {
		return ecdsaDecrypt(keyIndex, keyType, cipher);
	}
	
	@Override
	public byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher, String hsmIP) throws CryptoException {
		return ecdsaDecrypt(refPrivateKey, cipher);
	}
	
	@Override
	public byte[] ecdsaDecrypt(ECDSArefPrivateKey refPrivateKey, ECIESrefCipher cipher) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaDecrypt()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("refPrivateKey:" + refPrivateKey);
			logger.fine("cipher:" + cipher);
		}
		
		checkArgument( refPrivateKey==null,"The ECDSArefPrivateKey data is null.");
		checkArgument( cipher==null, "Input cipher is null");
		
		Pointer pSessionHandle = openSession();
		byte[] data;
		try {
			data = new byte[cipher.getCLength()];
			IntByReference uiDataLength = new IntByReference(0);
			
			int code = instanseSDF.SDF_ExternalDecrypt_ECDSA(pSessionHandle, 524544, refPrivateKey.encode(), cipher.encode(), cipher.size(), data, uiDataLength);
			
			checkSuccess(code,"SDF_ExternalDecrypt_ECDSA");
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsa decrypt data:" + BytesUtil.bytes2hex(data));
		}
		logger.info("-> LIBCrypto.ecdsaDecrypt() end.");
		return data;
	}
	
	@Override
	public ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaSign()...");
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keyIndex:" + keyIndex);
			logger.fine("keyType:" + keyType);
			logger.fine("input:" + BytesUtil.bytes2hex(input));
		}
		
		checkArgument(keyIndex,Integer.valueOf(1),(Integer)null,"Illegal key index( " + keyIndex + " )");
		checkArgument(keyType, new int[] {1,2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(input==null || input.length<1, "Input data is null");
		
		Pointer pSessionHandle = openSession();
		ECDSArefSignature refSignature;
		try {
			refSignature = new ECDSArefSignature();
			IntByReference uiSignatureDataLength = new IntByReference(0);
			byte[] signOut=new byte[160];
			
			int code = 0;
			
			if( keyType == 1 ) {
				code = instanseSDF.SDF_InternalSign_ECDSA(pSessionHandle, keyIndex, 524544, input, input.length, signOut, uiSignatureDataLength);
			} else {
				code = instanseSDF.SDF_InternalSign_ECDSA(pSessionHandle, keyIndex, 524800, input, input.length, signOut, uiSignatureDataLength);
			}
			
			checkSuccess(code, "SDF_InternalSign_ECDSA");
			
			int signLen = uiSignatureDataLength.getValue();
			byte[] signResult = new byte[signLen];
			System.arraycopy(signOut, 0, signResult, 0, signLen);
			
			refSignature.decode(signResult);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsaRefSignature:" + refSignature);
		}
		logger.info("-> LIBCrypto.ecdsaSign() end.");
		return refSignature;
	}
	
	@Override
	public ECDSArefSignature ecdsaSign(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
		return ecdsaSign(keyIndex, keyType, input);
	}
	
	@Override
	public ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException {
		return ecdsaSign(refPrivateKey, input);
	}
	
	@Override
	public ECDSArefSignature ecdsaSign(ECDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaSign()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("refPrivateKey:" + refPrivateKey);
			logger.fine("input:" + BytesUtil.bytes2hex(input));
		}
		
		checkArgument( refPrivateKey==null,"The ECDSArefPrivateKey data is null.");
		checkArgument( input==null||input.length<1, "Input data is null");
		
		Pointer pSessionHandle = openSession();
		ECDSArefSignature refSignature;
		try {
			refSignature = new ECDSArefSignature();
			IntByReference uiSignatureDataLength = new IntByReference(0);
			
			if( refPrivateKey.getCurvetype() == 0x00080001 ) {
				refPrivateKey.setCurvetype(0x00000000);
			}
			
			byte[] signOut=new byte[160];
			
			int code = instanseSDF.SDF_ExternalSign_ECDSA(pSessionHandle, 524544, refPrivateKey.encode(), input, input.length, signOut, uiSignatureDataLength);
			
			checkSuccess(code, "SDF_ExternalSign_ECDSA");
			
			int signLen = uiSignatureDataLength.getValue();
			byte[] signResult = new byte[signLen];
			System.arraycopy(signOut, 0, signResult, 0, signLen);
			
			refSignature.decode(signResult);
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("ecdsaRefSignature:" + refSignature);
		}
		logger.info("-> LIBCrypto.sm2Sign() end.");
		return refSignature;
	}
	
	@Override
	public boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaVerify()...");
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("keyIndex:" + keyIndex);
			logger.fine("dataInput:" + BytesUtil.bytes2hex(dataInput));
			logger.fine("refSig:" + refSig);
		}
		
		checkArgument(keyIndex,Integer.valueOf(1),(Integer)null,"Illegal key index( " + keyIndex + " )");
		checkArgument(keyType, new int[] {1,2}, "Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(dataInput==null || dataInput.length<1, "Input data is null");
		checkArgument( refSig==null,"The ECDSArefSignature data is null.");
		
		int code = -1;
		Pointer pSessionHandle = openSession();
		try {
			
			if( keyType == 1 ) {
				code = instanseSDF.SDF_InternalVerify_ECDSA(pSessionHandle, keyIndex, 524544, dataInput, dataInput.length, refSig.encode(), refSig.size());
			} else {
				code = instanseSDF.SDF_InternalVerify_ECDSA(pSessionHandle, keyIndex, 524800, dataInput, dataInput.length, refSig.encode(), refSig.size());
			}
			
		} finally {
			closeSession(pSessionHandle);
		}
		
		if( logger.isLoggable(Level.FINE)) {
			logger.info(GBErrorCode_SDR.toErrorInfo(code));
		}
		logger.info("-> LIBCrypto.ecdsaVerify() end.");
		return code==0;
	}
	
}
