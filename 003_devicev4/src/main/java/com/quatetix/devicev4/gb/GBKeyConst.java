/*
 * Holds fixed limits and codes for device key handling: the key index range, byte and bit size
 * limits for RSA, ECC, ECDSA, EdDSA and DSA key and signature buffers, key-type codes, signing
 * versus encryption usage codes, and blockchain ECDSA modes. Each byte length is derived from its
 * bit length, rounded up to whole bytes. One helper turns a usage code into its constant name.
 */
package com.quatetix.devicev4.gb;

public class GBKeyConst {
	public static final int KEY_MAX_INDEX			= 2048;	// 公钥下标范围 1到2048
	
	public static final int ExRSAref_MAX_BITS	= 4096;								// 模数的最大长度（位）
	/**
	 * Adding 7 before dividing by 8 rounds up to whole bytes, so 4096 bits gives 512 bytes.
	 */
	public static final int ExRSAref_MAX_LEN	= ((ExRSAref_MAX_BITS+7)/8);		// 模数的最大长度（字节）
	
	/**
	 * Half the modulus bits, rounded up for odd sizes: (4096+1)/2 = 2048 bits, which gives 256
	 * bytes on the next line.
	 */
	public static final int ExRSAref_MAX_PBITS	= (ExRSAref_MAX_BITS+1)/2;			// 模数素因子的最大长度（位）
	public static final int ExRSAref_MAX_PLEN	= ((ExRSAref_MAX_PBITS+7)/8)	;	// 模数素因子的最大长度（字节）

	public static final int LiteRSAref_MAX_BITS	= 2048	;	// RSA密钥模的最大长度（位）
	/**
	 * 2048 bits gives 256-byte moduli, and the prime lengths below work out to 1024 bits, or 128
	 * bytes.
	 */
	public static final int LiteRSAref_MAX_LEN	= ((LiteRSAref_MAX_BITS+7)/8);		// RSA密钥模的最大长度（字节）
	public static final int LiteRSAref_MAX_PBITS= ((LiteRSAref_MAX_BITS+1)/2);		// RSA私钥的素数 p,q 的最大长度（位）
	public static final int LiteRSAref_MAX_PLEN	= ((LiteRSAref_MAX_PBITS+7)/8);		// RSA私钥的素数 p,q 的最大长度（字节）

	public static final int RSAref_MAX_BITS	= 2048	;	// RSA密钥模的最大长度（位）
	public static final int RSAref_MAX_LEN	= ((RSAref_MAX_BITS+7)/8);				// RSA密钥模的最大长度（字节）
	public static final int RSAref_MAX_PBITS	=((RSAref_MAX_BITS+1)/2);				// RSA私钥的素数 p,q 的最大长度（位）
	public static final int RSAref_MAX_PLEN	= ((RSAref_MAX_PBITS+7)/8);				// RSA私钥的素数 p,q 的最大长度（字节）
	
	public static final int ECCref_MAX_CIPHER_LEN	= 136	;		// ECC 密文的最大长度
	public static final int ECCref_MAX_BITS			= 256;			// ECC 密钥模的最大长度（位）
	/**
	 * 256 bits rounds to 32 bytes.
	 */
	public static final int ECCref_MAX_LEN			= ((ECCref_MAX_BITS+7)/8) ;	// ECC密钥模的最大长度（字节）
	
	public static final int ECDSAref_MAX_BITS	= 640;	// ECDSA签名的最大长度（位）
	public static final int ECDSAref_MAX_LEN   = (ECDSAref_MAX_BITS/8);		// ECDSA签名的最大长度（字节）
	
	public static final int EdDSAref_MAX_BITS  = 640;	// EdDSA签名的最大长度（位）
	/**
	 * Evaluates to 80 bytes, the same as ECDSAref_MAX_LEN.
	 */
	public static final int EdDSAref_MAX_LEN  = (ECDSAref_MAX_BITS/8);		// EdDSA签名的最大长度（字节）
	
	
	public static final int LiteDSAref_MAX_BITS	= 2048;				// LiteDSAref长度（位），该MAX值应大于等于1024*2
	public static final int LiteDSAref_MAX_LEN	= ((LiteDSAref_MAX_BITS+7)/8	);		// LiteDSAref签名的最大长度（字节）
	public static final int LiteDSAref_MAX_QLEN= (32)	;			// 素数q的最大长度（字节）

	public static final int ExLiteDSAref_MAX_BITS= 4096;			// ExLiteDSAref长度（位），该MAX值应大于等于2048*2		
	public static final int ExLiteDSAref_MAX_LEN	= ((ExLiteDSAref_MAX_BITS+7)/8);		// ExLiteDSAref签名的最大长度（字节）
	public static final int ExLiteDSAref_MAX_QLEN= (32)	;			// 素数q的最大长度（字节）	
	
	public static final int KEY_TYPE_EXTERNAL_KEY	= (0);	 		//外部密钥
	public static final int KEY_TYPE_KEK			= (1);	//密钥加密密钥
	public static final int KEY_TYPE_SESSION_KEY	= (2);	//工作密钥
	public static final int KEY_TYPE_ECC			= (3);	//SM2非对称密钥对
	public static final int KEY_TYPE_RSA			= (4);	//RSA非对称密钥对
	public static final int KEY_TYPE_DSA			= (6);	//DSA非对称密钥对
	public static final int KEY_TYPE_ECDSA			= (7);	//ECDSA非对称密钥对
	public static final int KEY_TYPE_SYMM_KEY		= (8);	//对称密钥
	
	/**
	 * These usage codes reuse the values 1 and 2 from the key-type codes above, so the meaning
	 * depends on which set the caller passes.
	 */
	public static final int KEY_TYPE_SIGN			= (1);	//签名算法类型
	public static final int KEY_TYPE_ENC			= (2);	//加密算法类型
	

	public static final int BC_ECDSA_MODE_ETHEREUM = 1;		//支持以太坊交易模式
	public static final int BC_ECDSA_MODE_BITCOIN = 2;		//支持比特币UTXO交易模式
	
	/**
	 * Only KEY_TYPE_ENC (2) maps to "KEY_TYPE_ENC"; every other value, including unknown ones,
	 * yields "KEY_TYPE_SIGN".
	 */
	public static String toKeyPairName(int keyType){
		if(keyType==KEY_TYPE_ENC){
			return "KEY_TYPE_ENC";
		}
		return "KEY_TYPE_SIGN";
	}
}
