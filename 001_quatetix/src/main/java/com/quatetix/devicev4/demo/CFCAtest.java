/*
 * Runs two fixed calls to SWC_AML_Encrypt_GCM against a device handle and prints each result as
 * hex. The constructor loads a device implementation through SwxaDeviceFactory from a class name
 * and an ini path, and stores it in the static crypto field. Every other method reads that field,
 * so main must construct an instance before it calls test and test1. test supplies its key bytes
 * and ciphertext as literals, while test1 passes no key bytes and gets its ciphertext from the
 * device through getCiphertext.
 */
package com.quatetix.devicev4.demo;

import com.quatetix.devicev4.SwxaDeviceFactory;
import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CFCAtest
{
  /**
   * Shared handle that stays null until a CFCAtest is constructed; each constructor call replaces
   * it.
   */
  private static ISDSCrypto crypto = null;

  public CFCAtest()
    throws CryptoException
  { 
	     crypto = SwxaDeviceFactory.getInstance(
	             "com.quatetix.devicev4.crypto_hsm.SDSCryptoFactory", "./crypto-v5/swsds.ini");

  }
  
  
  public static void main(String[] args)
    throws Exception
  { 
    // The instance is thrown away; the call only sets crypto, and without it test() would throw
    // NullPointerException.
    new CFCAtest();
    test();
    test1();
  }
  
  public static void test1()
    throws Exception
  {
    // 0x20400 is 132096, the value of SGD_SM2_ENC in GBAlgorithmID_SGD; asymmetricKey stays null
    // here, so the key is chosen by index 1 instead of by supplied bytes.
    int sm2Alg=0x20400;
    int sm2KeyIndex=1;
    byte[] asymmetricKey=null;
    byte[] Epin=BytesUtil.hex2bytes("2E4C3B49AA0B82EE9C862E1D0960CABC");
    // Unlike in test(), Erc is produced on the device by getCiphertext rather than written in as a
    // literal.
    byte[] Erc = getCiphertext();
    byte[] Rs=BytesUtil.hex2bytes("EC2E48067F3ABB0BC30FEDA6019D3161");
    byte[] U=BytesUtil.hex2bytes("5A323030383939393030303031305F303031");
    // 0x2040 is 8256, the value of SGD_SM4_GCM.
    int symmetricAlg=0x2040;
    int InternalKeyIndex=1;
    byte[] OutgoingKeyData=null;
    byte[] IV=BytesUtil.hex2bytes("BB20CA9353F1D3F65FA23AB0FA748E77");
    byte[] AAD ="1111".getBytes(StandardCharsets.UTF_8);
    // 8194 equals SGD_SM4_CBC in GBAlgorithmID_SGD.
    int mode = 8194;
    byte[] bytes=crypto.SWC_AML_Encrypt_GCM( sm2Alg, sm2KeyIndex, asymmetricKey, mode, Epin, Erc, Rs, U, symmetricAlg, InternalKeyIndex, OutgoingKeyData, IV, AAD);
    System.out.println(BytesUtil.bytes2hex(bytes));
  }
  public static void test()
    throws Exception
  {
    // 0x20000 is 131072, SGD_SM2; key index 0 goes with the explicit key bytes built on the next
    // line.
    int sm2Alg=0x20000;
    int sm2KeyIndex=0;
  // The key material is the int2bytes(256) prefix followed by 32 raw bytes, joined by mergeBytes.
  byte[] asymmetricKey= mergeBytes(BytesUtil.int2bytes(256),BytesUtil.hex2bytes("6CBD16C347FE628F113A6066613B43EA288B2ED767C41183109C254655380FF3"));
    byte[] Epin=BytesUtil.hex2bytes("2E4C3B49AA0B82EE9C862E1D0960CABC");
    // Erc is passed Base64-encoded, the same format that getCiphertext returns.
    byte[] Erc= Base64.getEncoder().encode(BytesUtil.hex2bytes("B37A80DC7C17AEE66E21C2C03658A65F7442F54CE3E3D2389577BFBDC7027C3C7570DFFE2DEEE94623CF989F1908C0575D4AF2B6E4EF5888BB31B5094CB6066E6BAD5B4E9FCC39DE5A3A8A91D337DE0268F76E1CE0AFB2B072904683A1432C307D8FEF39F0ED5A1DDD851E759333F7E63ACAFB9041FC1BA6939B2AF8FD884D01"));
    byte[] Rs=BytesUtil.hex2bytes("EC2E48067F3ABB0BC30FEDA6019D3161");
    byte[] U=BytesUtil.hex2bytes("5A323030383939393030303031305F303031");
    int symmetricAlg=0x2040;
    int InternalKeyIndex= 0;
    // Outgoing key data is supplied here, while test1 passes null and uses internal index 1.
    byte[] OutgoingKeyData=BytesUtil.hex2bytes("AC0ABB36FBE359B84CCBED9B67870FA3");
    byte[] IV=BytesUtil.hex2bytes("BB20CA9353F1D3F65FA23AB0FA748E77");
    byte[] AAD ="1111".getBytes(StandardCharsets.UTF_8);
    int mode = 8194;
    byte[] bytes=crypto.SWC_AML_Encrypt_GCM( sm2Alg, sm2KeyIndex, asymmetricKey, mode, Epin, Erc, Rs, U, symmetricAlg, InternalKeyIndex, OutgoingKeyData, IV, AAD);
    System.out.println(BytesUtil.bytes2hex(bytes));
  }

  
  /**
   * 合并数组
   */
  public static byte[] mergeBytes(byte[] data1,byte[] data2)
  {
    // The result length is the sum of both inputs, and data2 starts at offset data1.length, for
    // example a 32-byte key placed after the prefix; a null argument throws NullPointerException.
    byte [] data3 = new byte[data1.length + data2.length];   
    System.arraycopy(data1,  0,  data3,  0,  data1.length);   
    System.arraycopy(data2,  0,  data3,  data1.length, data2.length);   
    return data3;   
  }

  public static byte[] getCiphertext()
		    throws Exception
		  {
		    // Arguments 1 and 2 are passed unchanged to sm2Encrypt together with a 32-byte
		    // plaintext.
		    SM2refCipher sm2refCipher = crypto.sm2Encrypt(1, 2, BytesUtil.hex2bytes("4024F33084D9E2B38FC4003D661A3EC2BB20CA9353F1D3F65FA23AB0FA748E77"));

		    byte[] x=sm2refCipher.getX();
		    byte[] y=sm2refCipher.getY();
		    byte[] m=sm2refCipher.getM();
		    byte[] c=sm2refCipher.getC();
		     // Only the first 32 bytes of c are kept, and arraycopy throws if c is shorter than
		     // that.
		     byte [] C=new byte[32];
		    System.arraycopy(c,  0,  C,  0, 32);
		    // The output is x, y, m and the truncated C, concatenated in that order before Base64
		    // encoding.
		    ByteArrayOutputStream buf=new ByteArrayOutputStream();
		    buf.write(x);
		    buf.write(y);
		    buf.write(m);
		    buf.write(C);
		    byte[] bytes=buf.toByteArray();
		    byte[] encode = java.util.Base64.getEncoder().encode(bytes);
		    int length=encode.length;
		    return encode;
		  }
}
