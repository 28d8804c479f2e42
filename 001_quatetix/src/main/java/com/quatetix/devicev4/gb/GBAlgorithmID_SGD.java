/*
 * Holds integer identifiers for symmetric ciphers and modes, hashes and asymmetric algorithms,
 * together with a reflective lookup from a value back to a constant name. toAllAlgoName scans
 * every declared field of the class, each of which is a public static final int. It returns the
 * name of a field whose value matches, or an "Unknown Algo:" string with the value in hex. Several
 * values are shared by more than one name, so the lookup cannot always return the name a caller
 * used.
 */
package com.quatetix.devicev4.gb;

import java.lang.reflect.Field;

public class GBAlgorithmID_SGD
{
  /**
   * Symmetric identifiers put the cipher in the high bits and the mode in the low byte: ECB 0x01,
   * CBC 0x02, CFB 0x04, OFB 0x08, MAC 0x10 and CTR 0x20; for example, SGD_SM7_CBC 32770 is 0x8000
   * | 0x02.
   */
  public static final int SGD_SM7_ECB = 32769;

  public static final int SGD_SM7_CBC = 32770;

  public static final int SGD_SM7_CFB = 32772;

  public static final int SGD_SM7_OFB = 32776;

  public static final int SGD_SM7_MAC = 32784;

  public static final int SGD_SM7_CTR = 32800;

  public static final int SGD_SM1_ECB = 257;

  public static final int SGD_SM1_CBC = 258;

  public static final int SGD_SM1_CFB = 260;

  public static final int SGD_SM1_OFB = 264;

  public static final int SGD_SM1_MAC = 272;

  public static final int SGD_SM1_CTR = 288;

  public static final int SGD_SSF33_ECB = 513;

  public static final int SGD_SSF33_CBC = 514;

  public static final int SGD_SSF33_CFB = 516;

  public static final int SGD_SSF33_OFB = 520;

  public static final int SGD_SSF33_MAC = 528;

  public static final int SGD_SSF33_CTR = 544;

  public static final int SGD_AES_ECB = 1025;

  public static final int SGD_AES_CBC = 1026;

  public static final int SGD_AES_CFB = 1028;

  public static final int SGD_AES_OFB = 1032;

  public static final int SGD_AES_MAC = 1040;

  public static final int SGD_AES_CTR = 1056;

  /**
   * GCM adds 0x40 and CMAC adds 0xC0 to the cipher base, so 1088 is 0x400 | 0x40 and 1216 is 0x400
   * | 0xC0.
   */
  public static final int SGD_AES_GCM = 1088;

  public static final int SGD_AES_CMAC = 1216;

  public static final int SGD_3DES_ECB = 2049;

  public static final int SGD_3DES_CBC = 2050;

  public static final int SGD_3DES_CFB = 2052;

  public static final int SGD_3DES_OFB = 2056;

  public static final int SGD_3DES_MAC = 2064;

  public static final int SGD_3DES_CTR = 2080;

  public static final int SGD_3DES_CMAC = 2240;

  /**
   * SM4 uses the base 0x2000, so SGD_SM4_CBC 8194 is 0x2002 and SGD_SM4_GCM 8256 is 0x2040.
   */
  public static final int SGD_SM4_ECB = 8193;

  public static final int SGD_SM4_CBC = 8194;

  public static final int SGD_SM4_CFB = 8196;

  public static final int SGD_SM4_OFB = 8200;

  public static final int SGD_SM4_MAC = 8208;

  public static final int SGD_SM4_CTR = 8224;

  public static final int SGD_SM4_CCM = 1184;

  public static final int SGD_SM4_GCM = 8256;

  public static final int SGD_SM4_CMAC = 8384;

  public static final int SGD_DES_ECB = 16385;

  public static final int SGD_DES_CBC = 16386;

  public static final int SGD_DES_CFB = 16388;

  public static final int SGD_DES_OFB = 16392;

  public static final int SGD_DES_MAC = 16400;

  public static final int SGD_DES_CTR = 16416;

  /**
   * Hash identifiers are single bits from 1 to 128, so they overlap with other families: SGD_SM3
   * and SGD_KEK are both 1.
   */
  public static final int SGD_SM3 = 1;

  public static final int SGD_SHA1 = 2;

  public static final int SGD_SHA256 = 4;

  public static final int SGD_SHA512 = 8;

  public static final int SGD_SHA384 = 16;

  public static final int SGD_SHA224 = 32;

  public static final int SGD_MD5 = 128;

  /**
   * SHA-3 values are 0x1000 plus a size bit; for example, SGD_SHA3_256 4100 is 0x1004.
   */
  public static final int SGD_SHA3_256 = 4100;

  public static final int SGD_SHA3_512 = 4104;

  public static final int SGD_SHA3_384 = 4112;

  public static final int SGD_SHA3_224 = 4128;

  public static final int SGD_SHA3_KE128 = 4160;

  public static final int SGD_SHA3_KE256 = 4224;

  public static final int SGD_KEK = 1;

  /**
   * Asymmetric identifiers combine a family base with a usage bit from 0x100 to 0x800:
   * SGD_RSA_SIGN 65792 is 0x10000 | 0x100 and SGD_RSA_ENC 66048 is 0x10000 | 0x200.
   */
  public static final int SGD_RSA = 65536;

  public static final int SGD_RSA_SIGN = 65792;

  public static final int SGD_RSA_ENC = 66048;

  public static final int SGD_SM2 = 131072;

  public static final int SGD_SM2_SIGN = 131328;

  public static final int SGD_SM2_2 = 131584;

  public static final int SGD_SM2_ENC = 132096;

  /**
   * The _GM names repeat earlier values: SGD_SM2_GM equals SGD_SM2_SIGN, SGD_SM2_1_GM equals
   * SGD_SM2_2, and SGD_SM2_2_GM equals SGD_SM2_ENC, so toAllAlgoName returns only one name for
   * each of these values.
   */
  public static final int SGD_SM2_GM = 131328;

  public static final int SGD_SM2_1_GM = 131584;

  public static final int SGD_SM2_2_GM = 132096;

  public static final int SGD_SM2_3_GM = 133120;

  public static final int SGD_SM9 = 1048576;

  public static final int SGD_SM9_1 = 1048832;

  public static final int SGD_SM9_2 = 1049088;

  public static final int SGD_SM9_3 = 1049600;

  public static final int SGD_SM9_4 = 1050624;

  /**
   * Unlike the other SM9 values, these are small codes declared out of numeric order: master and
   * user sign are 10 and 11, and master and user encrypt are 12 and 13.
   */
  public static final int SGD_SM9_MASTER_SIGN = 10;

  public static final int SGD_SM9_MASTER_ENC = 12;

  public static final int SGD_SM9_USER_SIGN = 11;

  public static final int SGD_SM9_USER_ENC = 13;

  public static final int SGD_DSA = 262144;
  public static final int SGD_DSA_SIGN = 262400;
  public static final int SGD_DSA_ENC = 262656;
  public static final int SGD_ECDSA = 524288;
  public static final int SGD_ECDSA_SIGN = 524544;
  public static final int SGD_ECDSA_ENC = 524800;
  /**
   * ECDSA curve selectors reuse the 0x80000 base with a curve number in the low bits; for example,
   * SGD_ECDSA_P 524289 is 0x80001 and SGD_ECDSA_Ed25519 524297 is 0x80009.
   */
  public static final int SGD_ECDSA_P = 524289;
  public static final int SGD_ECDSA_K = 524290;
  public static final int SGD_ECDSA_B = 524291;
  public static final int SGD_ECDSA_BrainpoolR1 = 524292;
  public static final int SGD_ECDSA_BrainpoolT1 = 524293;
  public static final int SGD_ECDSA_WAPIP = 524295;
  public static final int SGD_ECDSA_SecpK1 = 524296;
  public static final int SGD_ECDSA_Ed25519 = 524297;
  public static final int SGD_EdDSA = 2097408;

  public static final int SGD_EdDSA_SIGN = 2097664;

  public static final int SGD_EdDSA_ENC = 2098176;

  // Returns the name of the first declared constant whose value equals algoType
  public static String toAllAlgoName(int algoType)
  {
    // The instance serves only as the argument to Field.get; every field is static, so its value
    // comes from the class either way.
    GBAlgorithmID_SGD instance = new GBAlgorithmID_SGD();
    Field[] fields = instance.getClass().getDeclaredFields();
    for (int i = 0; i < fields.length; i++)
    {
      try
      {
        // Each value boxes to an Integer, so equals compares the numbers, and the first match
        // returns at once; for a shared value the result therefore depends on the order of the
        // array from getDeclaredFields.
        if (fields[i].get(instance).equals(Integer.valueOf(algoType)))
        {
          return fields[i].getName();
        }
      }
      catch (IllegalAccessException e)
      {
        // A failure on one field is printed, and the scan continues with the next field instead of
        // stopping.
        e.printStackTrace();
      }
    }
    // Reached when no field matches; for example, 255 gives "Unknown Algo:ff" and 3 gives "Unknown
    // Algo:3".
    return "Unknown Algo:" + Integer.toHexString(algoType);
  }
}
