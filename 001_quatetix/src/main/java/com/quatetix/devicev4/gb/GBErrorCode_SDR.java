/*
 * Error codes returned by a GM/T 0018 device, each an offset from SDR_BASE, with SDR_OK as zero,
 * plus a lookup that turns a code back into its constant name for messages.
 */
package com.quatetix.devicev4.gb;

import java.lang.reflect.Field;

/**
 * GM/T 0018 设备接口错误码（SDR_*）。
 */
public class GBErrorCode_SDR
{
  public static final int SDR_OK = 0;

  public static final int SDR_BASE = 0x01000000;

  public static final int SDR_UNKNOWERR = SDR_BASE + 0x01;

  public static final int SDR_NOTSUPPORT = SDR_BASE + 0x02;

  public static final int SDR_COMMFAIL = SDR_BASE + 0x03;

  public static final int SDR_HARDFAIL = SDR_BASE + 0x04;

  public static final int SDR_OPENDEVICE = SDR_BASE + 0x05;

  public static final int SDR_OPENSESSION = SDR_BASE + 0x06;

  public static final int SDR_PARDENY = SDR_BASE + 0x07;

  public static final int SDR_KEYNOTEXIST = SDR_BASE + 0x08;

  public static final int SDR_ALGNOTSUPPORT = SDR_BASE + 0x09;

  public static final int SDR_ALGMODNOTSUPPORT = SDR_BASE + 0x0A;

  public static final int SDR_PKOPERR = SDR_BASE + 0x0B;

  public static final int SDR_SKOPERR = SDR_BASE + 0x0C;

  public static final int SDR_SIGNERR = SDR_BASE + 0x0D;

  public static final int SDR_VERIFYERR = SDR_BASE + 0x0E;

  public static final int SDR_SYMOPERR = SDR_BASE + 0x0F;

  public static final int SDR_STEPERR = SDR_BASE + 0x10;

  public static final int SDR_FILESIZEERR = SDR_BASE + 0x11;

  public static final int SDR_FILENOEXIST = SDR_BASE + 0x12;

  public static final int SDR_FILEOFSERR = SDR_BASE + 0x13;

  public static final int SDR_KEYTYPEERR = SDR_BASE + 0x14;

  public static final int SDR_KEYERR = SDR_BASE + 0x15;

  public static final int SDR_ENCDATAERR = SDR_BASE + 0x16;

  public static final int SDR_RANDERR = SDR_BASE + 0x17;

  public static final int SDR_PRKRERR = SDR_BASE + 0x18;

  public static final int SDR_MACERR = SDR_BASE + 0x19;

  public static final int SDR_FILEEXSITS = SDR_BASE + 0x1A;

  public static final int SDR_FILEWERR = SDR_BASE + 0x1B;

  public static final int SDR_NOBUFFER = SDR_BASE + 0x1C;

  public static final int SDR_INARGERR = SDR_BASE + 0x1D;

  public static final int SDR_OUTARGERR = SDR_BASE + 0x1E;

  /**
   * 错误码的名称与十六进制值，如 SDR_KEYNOTEXIST(0x1000008)。
   */
  public static String toErrorInfo(int errorCode)
  {
    // Finds the code by reflection over this class's int constants, so a newly added constant is
    // found with no other change. Example: 0x01000008 gives SDR_KEYNOTEXIST(0x1000008), since
    // toHexString drops leading zeros, and 0 gives SDR_OK(0x0).
    String hex = "0x" + Integer.toHexString(errorCode);
    for (Field field : GBErrorCode_SDR.class.getDeclaredFields())
    {
      try
      {
        // SDR_BASE is excluded so the bare base value is reported as UNKNOWN_ERROR rather than
        // under the base's name. The constant values are all distinct, so the order in which
        // fields are returned does not change the result.
        if (field.getType() == int.class && field.getInt(null) == errorCode && !"SDR_BASE".equals(field.getName()))
        {
          return field.getName() + "(" + hex + ")";
        }
      }
      catch (IllegalAccessException e)
      {
        // 常量均为public，不会发生
      }
    }
    // Any value that matches no constant falls through to this label, including negative ones,
    // which print as eight hex digits.
    return "UNKNOWN_ERROR(" + hex + ")";
  }
}
