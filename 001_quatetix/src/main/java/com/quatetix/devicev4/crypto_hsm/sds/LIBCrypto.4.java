package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.lib.jna.SDFInterface;
import com.quatetix.devicev4.gb.GBErrorCode_SDR;
import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefKeyPair;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;
import com.quatetix.devicev4.util.HashUtil;
import com.quatetix.devicev4.util.SymmetryUtil;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LIBCrypto extends AbstractCrypto {
	private Logger logger = CryptoLogger.logger;
	private volatile SDFInterface instanseSDF = null;
	private boolean isCard = false;
	
	@Override
	public boolean ecdsaVerify(int keyIndex, int keyType, byte[] dataInput, ECDSArefSignature refSig, String hsmIP) throws CryptoException {
		return this.ecdsaVerify(keyIndex, keyType, dataInput, refSig);
	}
	
	@Override
    public boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput, ECDSArefSignature refSig, String hsmIP) throws CryptoException {
        return this.ecdsaVerify(refPublicKey, dataInput, refSig);
    }

	@Override
	public boolean ecdsaVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput, ECDSArefSignature refSig) throws CryptoException {
		logger.info("-> LIBCrypto.ecdsaVerify()..." );
		if(logger.isLoggable(Level.FINE)) {
		    logger.fine("refPublicKey:"+refPublicKey);
	        logger.fine("dataInput:"+BytesUtil.bytes2hex(dataInput));
	        logger.fine("refSig:"+refSig);
        }
		
		// check argument
        checkArgument(null==refPublicKey  , "The ECDSArefPublicKey data is null.");
        checkArgument(null==dataInput || dataInput.length<1 , "Input data is null");
        checkArgument(null==refSig        , "The ECDSArefSignature data is null.");
        
        int code = -1;
        Pointer pSessionHandle = this.openSession();
        try {
	        	// curve type 524289 is passed to the device as 0
	        	if (refPublicKey.getCurvetype() == 524289) {
	        		refPublicKey.setCurvetype(0);
	        	} 
	        	code = this.instanseSDF.SDF_ExternalVerify_ECDSA(pSessionHandle,
	        			524544, refPublicKey.encode(), dataInput, dataInput.length, refSig.encode(), refSig.size());
        }finally {
            this.closeSession(pSessionHandle);
        }
        if(logger.isLoggable(Level.FINE)) {
            logger.info(GBErrorCode_SDR.toErrorInfo(code));
        }
        logger.info("-> LIBCrypto.ecdsaVerify() end." );
        return 0==code;
	}
	
	@Override
	public DSArefKeyPair generateDSAKeyPair(int keysize) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public DSArefKeyPair generateDSAKeyPair(int keySize, String hsmIP) throws CryptoException {
		return this.generateDSAKeyPair(keySize);
	}
	
	@Override
	public IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public IDSArefPublicKey getDSAPublicKey(int keyIndex, int keyType, String hsmIP) throws CryptoException {
		return this.getDSAPublicKey(keyIndex, keyType);
	}
	
	@Override
	public DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public DSArefSignature dsaSign(int keyIndex, int keyType, byte[] input, String hsmIP) throws CryptoException {
		return this.dsaSign(keyIndex, keyType, input);
	}
	
	@Override
    public DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
    }
	
	@Override
	public DSArefSignature dsaSign(IDSArefPrivateKey refPrivateKey, byte[] input, String hsmIP) throws CryptoException {
		return this.dsaSign(refPrivateKey, input);
	}
	
	@Override
	public boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public boolean dsaVerify(int keyIndex, int keyType, byte[] dataInput, DSArefSignature refSig, String hsmIP) throws CryptoException {
		return this.dsaVerify(keyIndex, keyType, dataInput, refSig);
	}
	
    @Override
    public boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig) throws CryptoException {
        throw new CryptoException("LIBCrypto unrealized method...");
    }
	
	@Override
	public boolean dsaVerify(IDSArefPublicKey refPublicKey, byte[] dataInput, DSArefSignature refSig, String hsmIP) throws CryptoException {
		return this.dsaVerify(refPublicKey, dataInput, refSig);
	}
	
	@Override
	public void generateKey(int keyIndex, int keysize) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void generateKey(int keyIndex, int keySize, String hsmIP) throws CryptoException {
		this.generateKey(keyIndex, keySize);
	}
	
	@Override
	public byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.encrypt()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("key length:"+(null==key ? 0 : key.length));
			logger.fine("iv:"+BytesUtil.bytes2hex(iv));
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(null==key||0==key.length, "The Key data is null.");
		checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal GBAlgorithmID_SGD:"+Integer.toHexString(algId));
		checkArgument(!SymmetryUtil.isRightIV(algId, iv), "IV data length error.");
		checkArgument(!SymmetryUtil.isRightInput(algId, input), "Input data length error.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
			IntByReference puiOutputLength = new IntByReference(0);
			int code = instanseSDF.SDF_ImportKey(pSessionHandle, key, key.length, phKeyHandle);
			this.checkSuccess(code, "SDF_ImportKey");
			pucDataOutput = new byte[input.length];
			code = instanseSDF.SDF_Encrypt(pSessionHandle, phKeyHandle.getValue(), this.swAlgId2gmAlgId(algId), iv, input, input.length, pucDataOutput, puiOutputLength);
			instanseSDF.SDF_DestroyKey(pSessionHandle, phKeyHandle.getValue());
			this.checkSuccess(code, "SDF_Encrypt");
		}finally {
			this.closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.encrypt() end." );
		
		return pucDataOutput;
	}
	
	@Override
	public byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] input, String hsmIP) throws CryptoException {
		return this.encrypt(algId, key, iv, input);
	}
	
	@Override
	public byte[] decrypt(int algId, byte[] key,byte[] iv, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.decrypt()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("key length:"+(null==key ? 0 : key.length));
			logger.fine("iv:"+BytesUtil.bytes2hex(iv));
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(null==key||0==key.length, "The Key data is null.");
		checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal GBAlgorithmID_SGD:"+Integer.toHexString(algId));
		checkArgument(!SymmetryUtil.isRightIV(algId, iv), "IV data length error.");
		checkArgument(!SymmetryUtil.isRightInput(algId, input), "Input data length error.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
			IntByReference puiOutputLength = new IntByReference(0);
			int code = instanseSDF.SDF_ImportKey(pSessionHandle, key, key.length, phKeyHandle);
			this.checkSuccess(code, "SDF_ImportKey");
			pucDataOutput = new byte[input.length];
			code = instanseSDF.SDF_Decrypt(pSessionHandle, phKeyHandle.getValue(), this.swAlgId2gmAlgId(algId), iv, input, input.length, pucDataOutput, puiOutputLength);
			instanseSDF.SDF_DestroyKey(pSessionHandle, phKeyHandle.getValue());
			this.checkSuccess(code, "SDF_Decrypt");
		}finally {
			this.closeSession(pSessionHandle);
		}

		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.decrypt() end." );
		
		return pucDataOutput;
	}
	
	@Override
	public byte[] decrypt(int algId, byte[] key, byte[] iv, byte[] input, String hsmIP) throws CryptoException {
		return this.decrypt(algId, key, iv, input);
	}
	
	@Override
	public byte[] encrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.encrypt()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("iv:"+BytesUtil.bytes2hex(iv));
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(keyIndex, 1, (Integer) null, "Illegal key index( "+keyIndex+" )");
		checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal GBAlgorithmID_SGD:"+Integer.toHexString(algId));
		checkArgument(!SymmetryUtil.isRightIV(algId, iv), "IV data length error.");
		checkArgument(!SymmetryUtil.isRightInput(algId, input), "Input data length error.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
			IntByReference puiOutputLength = new IntByReference(0);
			int code = 0;
			if ("true".equalsIgnoreCase(System.getProperty("QUATETIX.SYMM.EX", null))) {
				code = instanseSDF.SDF_GetSymmKeyHandle_Ex(pSessionHandle, 0, keyIndex, phKeyHandle);
			} else {
				code = instanseSDF.SDF_GetSymmKeyHandle(pSessionHandle, keyIndex, phKeyHandle);
			}
			
			this.checkSuccess(code, "SDF_GetSymmKeyHandle");
			pucDataOutput = new byte[input.length];
			code = instanseSDF.SDF_Encrypt(pSessionHandle, phKeyHandle.getValue(), this.swAlgId2gmAlgId(algId), iv, input, input.length, pucDataOutput, puiOutputLength);
			instanseSDF.SDF_DestroyKey(pSessionHandle, phKeyHandle.getValue());
			this.checkSuccess(code, "SDF_Encrypt");
		}finally {
			this.closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.encrypt() end." );
		
		return pucDataOutput;
	}
	
	@Override
	public byte[] encrypt(int algoType, int keyIndex, byte[] iv, byte[] input, String hsmIP) throws CryptoException {
		return this.encrypt(algoType, keyIndex, iv, input);
	}
	
	@Override
	public byte[] decrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.decrypt()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("iv:"+BytesUtil.bytes2hex(iv));
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(keyIndex, 1, (Integer) null, "Illegal key index( "+keyIndex+" )");
		checkArgument(!SymmetryUtil.isRightAlg(algId), "Illegal GBAlgorithmID_SGD:"+Integer.toHexString(algId));
		checkArgument(!SymmetryUtil.isRightIV(algId, iv), "IV data length error.");
		checkArgument(!SymmetryUtil.isRightInput(algId, input), "Input data length error.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
			IntByReference puiOutputLength = new IntByReference(0);
			int code = 0;
			if ("true".equalsIgnoreCase(System.getProperty("QUATETIX.SYMM.EX", null))) {
				code = instanseSDF.SDF_GetSymmKeyHandle_Ex(pSessionHandle, 0, keyIndex, phKeyHandle);
			} else {
				code = instanseSDF.SDF_GetSymmKeyHandle(pSessionHandle, keyIndex, phKeyHandle);
			}
			this.checkSuccess(code, "SDF_GetSymmKeyHandle");
			pucDataOutput = new byte[input.length];
			code = instanseSDF.SDF_Decrypt(pSessionHandle, phKeyHandle.getValue(), this.swAlgId2gmAlgId(algId), iv, input, input.length, pucDataOutput, puiOutputLength);
			instanseSDF.SDF_DestroyKey(pSessionHandle, phKeyHandle.getValue());
			this.checkSuccess(code, "SDF_Decrypt");
		}finally {
			this.closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.decrypt() end." );
		
		return pucDataOutput;
	}
	
	@Override
	public byte[] decrypt(int algoType, int keyIndex, byte[] iv, byte[] input, String hsmIP) throws CryptoException {
		return this.decrypt(algoType, keyIndex, iv, input);
	}
	
	@Override
	public byte[] encrypt_add(int algId, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] encrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException {
		return this.encrypt_add(algoType, key, iv, input, addInput);
	}
	
	@Override
	public byte[] decrypt_add(int algId, byte[] key, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] decrypt_add(int algoType, byte[] key, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException {
		return this.decrypt_add(algoType, key, iv, input, addInput);
	}
	
	@Override
	public byte[] encrypt_add(int algId, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] encrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException {
		return this.encrypt_add(algoType, keyIndex, iv, input, addInput);
	}
	
	@Override
	public byte[] decrypt_add(int algId, int keyIndex, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] decrypt_add(int algoType, int keyIndex, byte[] iv, byte[] input, byte[] addInput, String hsmIP) throws CryptoException {
		return this.decrypt_add(algoType, keyIndex, iv, input, addInput);
	}
	
	@Override
	public void inputKEK(int keyIndex, byte[] key) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void inputKEK(int keyIndex, byte[] key, String hsmIP) throws CryptoException {
		this.inputKEK(keyIndex, key);
	}
	
	@Override
	public void importKeyPair_ECC(int keyIndex, int keyType, int keyPriKeyIndex, byte[] eccPairEnvelopedKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public void importEncKeyPair_ECC(int keyIndex, byte[] eccPairEnvelopedKey) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] genKCV(int keyIndex) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}
	
	@Override
	public byte[] generateHMAC(int algId, int keyIndex, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.generateHMAC()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(!HashUtil.isRightHmacAlg(algId), "Illegal hash alg: %08x", algId);
		checkArgument(keyIndex, 1, (Integer) null, "KeyIndex should be more than 0");
		checkArgument(null==input||0==input.length, "Input operation data is null.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			pucDataOutput = new byte[128];
    		IntByReference puiOutputLength = new IntByReference(0);
			if(isCard){
				// the card only supports SM3 HMAC (algorithm id 1)
				if(algId==1) {
					int code = instanseSDF.SDF_HMAC_Init(pSessionHandle, algId, keyIndex, new byte[0], 0);
					this.checkSuccess(code, "SDF_HMAC_Init");
					code = instanseSDF.SDF_HMAC_Update(pSessionHandle, input, input.length);
					this.checkSuccess(code, "SDF_HMAC_Update");
					code = instanseSDF.SDF_HMAC_Final(pSessionHandle, pucDataOutput, puiOutputLength);
					this.checkSuccess(code, "SDF_HMAC_Final");
				}
				else throw new CryptoException("Only support SM3Hmac in card");
			}else{    	    		
    	    		PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
		        int code = instanseSDF.SDF_GetSymmKeyHandle(pSessionHandle, keyIndex, phKeyHandle);
		        this.checkSuccess(code, "SDF_GetSymmKeyHandle");
        			code = instanseSDF.SDF_HMAC(pSessionHandle, phKeyHandle.getValue(), algId, input, input.length, pucDataOutput, puiOutputLength);
        			this.checkSuccess(code, "SDF_HMAC");
        	}
			pucDataOutput = Arrays.copyOfRange(pucDataOutput, 0, puiOutputLength.getValue());
		}finally {
			this.closeSession(pSessionHandle);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.generateHMAC() end." );
		
		return pucDataOutput;
	}
	
	@Override
	public byte[] generateHMAC(int algId, byte[] key, byte[] input) throws CryptoException {
		logger.info("-> LIBCrypto.generateHMAC()..." );
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("algId:"+algId);
			logger.fine("key length:"+(null==key ? 0 : key.length));
			logger.fine("input:"+BytesUtil.bytes2hex(input));
        }
		
		// check argument
		checkArgument(!HashUtil.isRightHmacAlg(algId), "Illegal hash alg: %08x", algId);
		checkArgument(key, 1, (Integer) null, "Key is null");
		checkArgument(null==input||0==input.length, "Input operation data is null.");
		
		byte[] pucDataOutput;
		Pointer pSessionHandle = this.openSession();
		try{
			pucDataOutput = new byte[128];
    		IntByReference puiOutputLength = new IntByReference(0);
			if(isCard){
				int code = instanseSDF.SDF_CalculateHMAC(pSessionHandle, algId, key, key.length, input, input.length, pucDataOutput, puiOutputLength);
				this.checkSuccess(code, "SDF_CalculateHMAC");
			}else{
	    	    PointerByReference phKeyHandle = new PointerByReference(Pointer.NULL);
			    int code = instanseSDF.SDF_ImportKey(pSessionHandle, key, key.length, phKeyHandle);
			    this.checkSuccess(code, "SDF_ImportKey");
    			code = instanseSDF.SDF_HMAC(pSessionHandle, phKeyHandle.getValue(), algId, input, input.length, pucDataOutput, puiOutputLength);
    			this.checkSuccess(code, "SDF_HMAC");
	        }
			pucDataOutput = Arrays.copyOfRange(pucDataOutput, 0, puiOutputLength.getValue());
		}finally {
			this.closeSession(pSessionHandle);
		}

		if(logger.isLoggable(Level.FINE)) {
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
        }
		logger.info("-> LIBCrypto.generateHMAC() end." );
		
		return pucDataOutput;
	}

	@Override
	public byte[] generateCMAC(int algId, int keyIndex, byte[] input) throws CryptoException {
		throw new CryptoException("LIBCrypto unrealized method...");
	}

}
