package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.sds.lib.jna.SDFInterface;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LIBCrypto extends AbstractCrypto{
	
	private Logger logger=CryptoLogger.logger;
	
	private  volatile SDFInterface instanseSDF = null;
	
	
	private Config config;
	
	private boolean isCard=false;

	/**
	 * RSA公钥运算
	 * @param refPublicKey  公钥 
	 * @param dataInput 数据，非空
	 * @return 运算结果
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey, byte[] dataInput) throws CryptoException {
		logger.info("-> LIBCrypto.rsaPublicKeyOperation()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("refPublicKey:"+refPublicKey);
			logger.fine("input:"+BytesUtil.bytes2hex(dataInput));
		}
		
		//1>参数检查
		checkArgument(refPublicKey==null,"The PublicKey data is null.");
		checkArgument(dataInput,1,(Integer)null,"The input data is null.");
		

		byte[] pucDataOutput=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			pucDataOutput= new byte[dataInput.length];
			IntByReference puiOutputLength= new IntByReference(0);	
			
			// 加密卡且密钥超过2048位时使用扩展接口
			if(isCard && refPublicKey.getBits()>2048){
				code= instanseSDF.SDF_ExternalPublicKeyOperation_RSAEx(pSessionHandle, refPublicKey.encode(), 
						dataInput,dataInput.length,	pucDataOutput,puiOutputLength);
			}else{
				code= instanseSDF.SDF_ExternalPublicKeyOperation_RSA(pSessionHandle, refPublicKey.encode(), 
						dataInput,dataInput.length,	pucDataOutput,puiOutputLength);
			}
			
			checkSuccess(code,"SDF_ExternalPublicKeyOperation_RSA");
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}
		
		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
		}
		logger.info("-> LIBCrypto.rsaPublicKeyOperation() end.");
		return pucDataOutput;
	}

	
	/**
	 * RSA私钥运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  输入数据, 非空
	 * @param hsmIP 密码机IP地址
	 * @return 运算结果
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(int keyIndex,int keyType,byte[] dataInput,String hsmIP) throws CryptoException{
		return rsaPrivateKeyOperation(keyIndex,keyType,dataInput);
	}

	/**
	 * RSA公钥运算
	 * @param refPublicKey  公钥 
	 * @param dataInput 数据，非空
	 * @param hsmIP 密码机IP地址
	 * @return 运算结果
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey,byte[] dataInput,String hsmIP) throws CryptoException{
		return rsaPublicKeyOperation(refPublicKey,dataInput);
	}

	/**
	 * RSA私钥运算
	 * @param refPrivateKey  私钥 
	 * @param dataInput 数据，非空
	 * @param hsmIP 密码机IP地址
	 * @return 运算结果
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey,byte[] dataInput,String hsmIP) throws CryptoException{
		return rsaPrivateKeyOperation(refPrivateKey,dataInput);
	}

	/**
	 * RSA私钥运算
	 * @param refPrivateKey 密钥
	 * @param dataInput 数据，非空
	 * @return 运算结果
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey, byte[] dataInput) throws CryptoException {

		logger.info("-> LIBCrypto.rsaPrivateKeyOperation()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("input:"+BytesUtil.bytes2hex(dataInput));
		}
		
		//1>参数检查
		checkArgument(refPrivateKey==null,"The privateKey data is null.");
		checkArgument(dataInput,1,(Integer)null,"The input data is null.");
		

		byte[] pucDataOutput=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			pucDataOutput= new byte[dataInput.length];
			IntByReference puiOutputLength= new IntByReference(0);
			
			// 加密卡且密钥超过2048位时使用扩展接口
			if(isCard && refPrivateKey.getBits()>2048){
				code= instanseSDF.SDF_ExternalPrivateKeyOperation_RSAEx(pSessionHandle, refPrivateKey.encode(), 
						dataInput,dataInput.length,	pucDataOutput,puiOutputLength);
			}else{
				code= instanseSDF.SDF_ExternalPrivateKeyOperation_RSA(pSessionHandle, refPrivateKey.encode(), 
						dataInput,dataInput.length,	pucDataOutput,puiOutputLength);
			}
			
			checkSuccess(code,"SDF_ExternalPrivateKeyOperation_RSA");
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
		}
		logger.info("-> LIBCrypto.rsaPrivateKeyOperation() end.");
		return pucDataOutput;
	}

	/**
	 * 导入RSA密钥对到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refPublicKey  公钥
	 * @param refPrivateKey 私钥
	 * @throws CryptoException
	 */
	@Override
	public void rsaImportKeyPair(int keyIndex, int keyType, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException {

		throw new CryptoException("LIBCrypto unrealized method...");
		
	}

	/**
	 * 导入RSA密钥对到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refPublicKey 公钥
	 * @param refPrivateKey 私钥
	 * @param hsmIP 密码机IP地址
	 * @throws CryptoException
	 */
	@Override
	public void rsaImportKeyPair(int keyIndex,int keyType,IRSArefPublicKey refPublicKey,IRSArefPrivateKey refPrivateKey,String hsmIP) throws CryptoException{
		rsaImportKeyPair(keyIndex, keyType, refPublicKey, refPrivateKey);
	}

	/**
	 * 获取指定索引位置SM2公钥
	 * @param keyIndex 指定索引位置
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @return SM2公钥
	 * @throws CryptoException
	 */
	@Override
	public SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType) throws CryptoException {

		logger.info("-> LIBCrypto.getSM2PublicKey()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("keyType:"+keyType);
		}
		
		checkArgument(keyIndex,1,(Integer)null,"Illegal key index( "+keyIndex+" )");
		checkArgument(keyType,new int[]{1,2},"Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		SM2refPublicKey publicKey=null;

		// 打开连接
		Pointer pSessionHandle=openSession();
		SM2refPublicKey pucPublicKey =null;
		try{
			pucPublicKey =new  SM2refPublicKey();
			byte[] pubKey = new byte[pucPublicKey.size(config.isGm0018())];

			int code = 0;
			if(keyType==1){
				code = instanseSDF.SDF_ExportSignPublicKey_ECC(pSessionHandle, keyIndex, pubKey);
			}else{
				code = instanseSDF.SDF_ExportEncPublicKey_ECC(pSessionHandle, keyIndex, pubKey);
			}
			checkSuccess(code,"SDF_ExportEncPublicKey_ECC");
			pucPublicKey.decode(pubKey,config.isGm0018());
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		publicKey = new SM2refPublicKey(pucPublicKey.getX(), pucPublicKey.getY());
		if(logger.isLoggable(Level.FINE)){
			logger.fine("publicKey:"+publicKey);
		}
		logger.info("-> LIBCrypto.getSM2PublicKey() end.");
		return publicKey ;
	}

	/**
	 * 获取指定索引位置SM2公钥
	 * @param keyIndex 指定索引位置
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param hsmIP 密码机IP地址
	 * @return SM2公钥
	 * @throws CryptoException
	 */
	@Override
	public SM2refPublicKey getSM2PublicKey(int keyIndex,int keyType,String hsmIP) throws CryptoException {
		return getSM2PublicKey(keyIndex, keyType);
	}

	/**
	 * 随机生成SM2密钥对
	 * @param keySize SM2密钥位数（256）
	 * @return SM2密钥对
	 * @throws CryptoException
	 */
	@Override
	public SM2refKeyPair generateSM2KeyPair(int keySize) throws CryptoException{

		logger.info("-> LIBCrypto.generateSM2KeyPair()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keySize:"+keySize);
		}
		
		//1>参数检查
		checkArgument(keySize!=256,"Illegal SM2 key length:"+keySize);
		
		// 打开连接
		Pointer pSessionHandle=openSession();
		SM2refPublicKey pucPublicKey =null;
		SM2refPrivateKey pucPrivateKey =null;
		try{
			pucPublicKey =new  SM2refPublicKey();
			pucPrivateKey =new  SM2refPrivateKey();
	        byte[] priKey=new byte[pucPrivateKey.size(config.isGm0018())];
	        byte[] pubKey=new byte[pucPublicKey.size(config.isGm0018())];
			int code=instanseSDF.SDF_GenerateKeyPair_ECC(pSessionHandle,
					swAlgId2gmAlgId(131072),keySize,pubKey,priKey);
			checkSuccess(code,"SDF_GenerateKeyPair_ECC");
			pucPrivateKey.decode(priKey,config.isGm0018());
			pucPublicKey.decode(pubKey,config.isGm0018());
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucPublicKey:"+pucPublicKey);
		}
		logger.info("-> LIBCrypto.generateSM2KeyPair() end.");
		return new SM2refKeyPair(pucPublicKey,pucPrivateKey);
	}

	/**
	 * 随机生成SM2密钥对
	 * @param keySize SM2密钥位数（256）
	 * @param hsmIP 密码机IP地址
	 * @return SM2密钥对
	 * @throws CryptoException
	 */
	@Override
	public SM2refKeyPair generateSM2KeyPair(int keySize,String hsmIP)  throws CryptoException{
		return generateSM2KeyPair(keySize);
	}

	/**
	 * 随机生成SM2密钥对，保存到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param keysize  SM2密钥位数
	 * @throws CryptoException
	 */
	@Override
	public void generateSM2KeyPair(int keyIndex, int keyType, int keysize) throws CryptoException {

		throw new CryptoException("LIBCrypto unrealized method...");
		
	}


	/**
	 * 随机生成SM2密钥对，保存到指定索引位置（本实现不支持，总是抛出异常）
	 * @param keyIndex 密钥位置索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param keySize  SM2密钥位数
	 * @param hsmIP 密码机IP地址
	 * @throws CryptoException
	 */
	@Override
	public void generateSM2KeyPair(int keyIndex,int keyType,int keySize,String hsmIP) throws CryptoException{
		generateSM2KeyPair(keyIndex, keyType, keySize);
	}

	/**
	 * SM2加密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据
	 * @return SM2加密数据信息
	 * @throws CryptoException
	 */
	@Override
	public SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] dataInput) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Encrypt()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("input:"+BytesUtil.bytes2hex(dataInput));
		}
		
		//1>参数检查
		checkArgument(keyIndex,1,(Integer)null,"Illegal key index( "+keyIndex+" )");
		checkArgument(keyType,new int[]{1,2},"Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(dataInput,1,136,"Illegal input data length:"+((dataInput==null)?0:dataInput.length)+".");

		SM2refCipher sm2refCipher=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			sm2refCipher =new SM2refCipher();
			byte[] cipher=new byte[sm2refCipher.size(config.isGm0018())];
			if(keyType==1){
				code = instanseSDF.SDF_InternalEncrypt_ECC(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(131328),dataInput,dataInput.length,cipher);
			}else{
				code = instanseSDF.SDF_InternalEncrypt_ECC(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(132096),dataInput,dataInput.length,cipher);
			}
			checkSuccess(code,"SDF_InternalEncrypt_ECC");
			sm2refCipher.decode(cipher,config.isGm0018());
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("sm2refCipher:"+sm2refCipher);
		}
		logger.info("-> LIBCrypto.sm2Encrypt() end.");
		return sm2refCipher;
	}

	/**
	 * SM2加密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据
	 * @param hsmIP 密码机IP地址
	 * @return SM2加密数据信息
	 * @throws CryptoException
	 */
	@Override
	public SM2refCipher sm2Encrypt(int keyIndex,int keyType,byte[] dataInput,String hsmIP) throws CryptoException{
		return sm2Encrypt(keyIndex, keyType, dataInput);
	}

	/**
	 * SM2解密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refCipher  SM2加密信息
	 * @return 解密数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher) throws CryptoException {

		logger.info("-> LIBCrypto.sm2Decrypt()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("refCipher:"+refCipher);
		}
		
		//1>参数检查
		checkArgument(keyIndex,1,(Integer)null,"Illegal key index( "+keyIndex+" )");
		checkArgument(keyType,new int[]{1,2},"Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument(refCipher==null,"The SM2refCipher data is null.");
		
		byte[] pucDataOutput=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			pucDataOutput= new byte[refCipher.getCLength()];
			IntByReference puiOutputLength= new IntByReference(0);
			
			if(keyType==1){
				code = instanseSDF.SDF_InternalDecrypt_ECC(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(131328), refCipher.encode(config.isGm0018()),
						pucDataOutput,puiOutputLength);
			}else{
				code = instanseSDF.SDF_InternalDecrypt_ECC(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(132096), refCipher.encode(config.isGm0018()),
						pucDataOutput,puiOutputLength);
			}
			
			checkSuccess(code,"SDF_InternalDecrypt_ECC");
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
		}
		logger.info("-> LIBCrypto.sm2Decrypt() end.");
		return pucDataOutput;
	}

	/**
	 * SM2解密运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param refCipher  SM2加密信息
	 * @param hsmIP 密码机IP地址
	 * @return 解密数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher refCipher,String hsmIP) throws CryptoException{
		return sm2Decrypt(keyIndex, keyType, refCipher);
	}

	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] dataInput) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Encrypt()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("publicKey:"+publicKey);
			logger.fine("dataInput:"+BytesUtil.bytes2hex(dataInput));
		}
		
		//1>参数检查
		checkArgument(publicKey==null,"The SM2refPublicKey data is null.");
		checkArgument(dataInput,1,136,"Illegal input data length:"+((dataInput==null)?0:dataInput.length)+".");

		SM2refCipher sm2refCipher=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			sm2refCipher =new SM2refCipher();
			byte[] cipher=new byte[sm2refCipher.size(config.isGm0018())];
					
			code =instanseSDF.SDF_ExternalEncrypt_ECC(pSessionHandle,
					swAlgId2gmAlgId(132096),publicKey.encode(config.isGm0018()),
					dataInput,dataInput.length,cipher);

			
			checkSuccess(code,"SDF_ExternalEncrypt_ECC");
			
			sm2refCipher.decode(cipher,config.isGm0018());
			
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("sm2refCipher:"+sm2refCipher);
		}
		logger.info("-> LIBCrypto.sm2Encrypt() end.");
		return sm2refCipher;
	}

	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] dataInput,String hsmIP) throws CryptoException  {
		return sm2Encrypt(publicKey, dataInput);
	}

	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Decrypt()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("refCipher:"+refCipher);
		}
		
		//1>参数检查
		checkArgument(privateKey==null,"The SM2refPrivateKey data is null.");
		checkArgument(refCipher==null,"The SM2refCipher data is null.");
		
		byte[] pucDataOutput=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			pucDataOutput= new byte[refCipher.getCLength()];
			IntByReference puiOutputLength= new IntByReference(0);
			
			code = instanseSDF.SDF_ExternalDecrypt_ECC(pSessionHandle, 
					swAlgId2gmAlgId(132096), privateKey.encode(config.isGm0018()),
					refCipher.encode(config.isGm0018()),pucDataOutput,puiOutputLength);
			
			checkSuccess(code,"SDF_ExternalDecrypt_ECC");
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("pucDataOutput:"+BytesUtil.bytes2hex(pucDataOutput));
		}
		logger.info("-> LIBCrypto.sm2Decrypt() end.");
		return pucDataOutput;
	}

	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher refCipher, String hsmIP) throws CryptoException {
		return sm2Decrypt(privateKey, refCipher);
	}

	/**
	 * SM2签名运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据（32字节）
	 * @return 签名数据
	 * @throws CryptoException
	 */
	@Override
	public SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] dataInput) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Sign()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("input:"+BytesUtil.bytes2hex(dataInput));
		}
		//1>参数检查
		checkArgument(keyIndex,1,(Integer)null,"Illegal key index( "+keyIndex+" )");
		checkArgument(keyType,new int[]{1,2},"Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument((dataInput==null || dataInput.length!=32),"Illegal input data length:"+((dataInput==null)?0:dataInput.length));

		SM2refSignature sm2refSignature=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			sm2refSignature =new SM2refSignature();
			byte[] signVal=new byte[sm2refSignature.size(config.isGm0018())];
			if(keyType==1){
				code = instanseSDF.SDF_InternalSign_ECC_Ex(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(131328),dataInput,dataInput.length,signVal);
			}else{
				code = instanseSDF.SDF_InternalSign_ECC_Ex(pSessionHandle, keyIndex,
						swAlgId2gmAlgId(132096),dataInput,dataInput.length,signVal);
			}
			checkSuccess(code,"SDF_InternalSign_ECC_Ex");
			sm2refSignature.decode(signVal,config.isGm0018());
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("sm2refSignature:"+sm2refSignature);
		}
		logger.info("-> LIBCrypto.sm2Sign() end.");
		return sm2refSignature;
	}

	/**
	 * SM2签名运算
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据（32字节）
	 * @param hsmIP 密码机IP地址
	 * @return 签名数据
	 * @throws CryptoException
	 */
	@Override
	public SM2refSignature sm2Sign(int keyIndex,int keyType,byte[] dataInput,String hsmIP) throws CryptoException {
		return sm2Sign(keyIndex, keyType, dataInput);
	}

	/**
	 * SM2验签
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput 数据（32字节）
	 * @param refSig  签名数据
	 * @return true/false
	 * @throws CryptoException
	 */
	@Override
	public boolean sm2Verify(int keyIndex,int keyType,byte[] dataInput,SM2refSignature refSig) throws CryptoException {  
		logger.info("-> LIBCrypto.sm2Verify()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("keyIndex:"+keyIndex);
			logger.fine("keyType:"+keyType);
			logger.fine("dataInput:"+BytesUtil.bytes2hex(dataInput));
			logger.fine("refSig:"+refSig);
		}
		
		//1>参数检查
		checkArgument(keyIndex,1,(Integer)null,"Illegal key index( "+keyIndex+" )");
		checkArgument(keyType,new int[]{1,2},"Illegal key type(KEY_TYPE_SIGN|KEY_TYPE_ENC):"+keyType);
		checkArgument((dataInput==null || dataInput.length!=32),"Illegal input data length:"+((dataInput==null)?0:dataInput.length));
		checkArgument(refSig==null,"The SM2refSignature data is null.");

		int code =-1;
		Pointer pSessionHandle=openSession();
		try{
			if(keyType==1){
				code = instanseSDF.SDF_InternalVerify_ECC_Ex(pSessionHandle, keyIndex, 
						swAlgId2gmAlgId(131328),dataInput,dataInput.length,refSig.encode(config.isGm0018()));
			}else{
				code = instanseSDF.SDF_InternalVerify_ECC_Ex(pSessionHandle, keyIndex, 
						swAlgId2gmAlgId(132096),dataInput,dataInput.length,refSig.encode(config.isGm0018()));
			}
		}finally{
			//关闭连接
			closeSession(pSessionHandle);
		}
		
		
		logger.info("-> LIBCrypto.sm2Verify() end.");
		return code==0?true:false;
	}

	/**
	 * SM2验签
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型（#Consts.KEY_TYPE_SIGN|#Consts.KEY_TYPE_ENC）
	 * @param dataInput  数据（32字节）
	 * @param refSig  签名数据
	 * @param hsmIP 密码机IP地址
	 * @return true/false
	 * @throws CryptoException
	 */
	@Override	
	public boolean sm2Verify(int keyIndex,int keyType,byte[] dataInput,SM2refSignature refSig,String hsmIP) throws CryptoException {
		return sm2Verify(keyIndex, keyType, dataInput, refSig);
	}

	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] dataInput) throws CryptoException {
		logger.info("-> LIBCrypto.sm2Sign()...");
		if(logger.isLoggable(Level.FINE)){
			logger.fine("input:"+BytesUtil.bytes2hex(dataInput));
		}
		
		//1>参数检查
		checkArgument(refPrivateKey==null,"The SM2refPrivateKey data is null.");
		checkArgument((dataInput==null || dataInput.length!=32),"Illegal input data length:"+((dataInput==null)?0:dataInput.length));

		SM2refSignature sm2refSignature=null;
		// 打开连接
		Pointer pSessionHandle=openSession();
		try{
			int code =0;
			sm2refSignature =new SM2refSignature();
			byte[] signVal=new byte[sm2refSignature.size(config.isGm0018())];
					
			code =instanseSDF.SDF_ExternalSign_ECC(pSessionHandle,
					swAlgId2gmAlgId(131328),refPrivateKey.encode(config.isGm0018()),dataInput,dataInput.length,signVal);

			checkSuccess(code,"SDF_ExternalSign_ECC");
			
			sm2refSignature.decode(signVal,config.isGm0018());
			
		}finally{
			
			//关闭连接
			closeSession(pSessionHandle);
			
		}

		if(logger.isLoggable(Level.FINE)){
			logger.fine("sm2refSignature:"+sm2refSignature);
		}
		logger.info("-> LIBCrypto.sm2Sign() end.");
		return sm2refSignature;
	}

	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] dataInput, String hsmIP) throws CryptoException {
		return sm2Sign(refPrivateKey, dataInput);
	}
	
}
