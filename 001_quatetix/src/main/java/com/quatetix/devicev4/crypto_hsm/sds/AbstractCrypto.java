/*
 * Provides shared helpers for HSM crypto implementations. Guard checks throw when a failure
 * condition holds. Decoders turn raw byte arrays into key structures, picking between Lite and Ex
 * layouts by input length for RSA and DSA and using one fixed structure for the other algorithms.
 * An IP membership check runs against a list of HSM entries, and logging shortcuts are gated on
 * the logger level. The class holds no fields, so subclasses can call any helper in any order.
 */
package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCryptoInternal;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPrivateKeyEx;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPrivateKeyLite;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPublicKeyEx;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefPublicKeyLite;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPrivateKeyEx;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPrivateKeyLite;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyEx;
import com.quatetix.devicev4.gb.struct.key.rsa.RSArefPublicKeyLite;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractCrypto implements ISDSCryptoInternal {

    /**
     * The check is inverted from the usual precondition style: pass the failure condition, not the
     * expected one. True throws an unchecked IllegalStateException, unlike the checkArgument
     * overloads, which throw the checked CryptoException.
     */
    public void checkState(boolean checkItem, String errorMessage) {
        if(checkItem) throw new IllegalStateException(errorMessage);
    }

    public void checkArgument(boolean checkItem, String errorMessage) throws CryptoException {
        if(checkItem) throw new CryptoException(errorMessage);
    }

    /**
     * The template is formatted with String.format only when the check fails, so no message is
     * built on success.
     */
    public void checkArgument(boolean checkItem, String errorMessageTemplate, Object... errorMessageArgs) throws CryptoException {
        if(checkItem) throw new CryptoException(String.format(errorMessageTemplate, errorMessageArgs));
    }

    /**
     * Bounds are inclusive and a null bound leaves that side open. With min 1 and max 16, 0 and 17
     * throw while 1 and 16 pass; with both bounds null nothing throws.
     */
    public void checkArgument(int argument, Integer min, Integer max, String errorMessageTemplate, Object... errorMessageArgs) throws CryptoException {
        if((min!=null&&argument<min)||(max!=null&&argument>max)) throw new CryptoException(String.format(errorMessageTemplate, errorMessageArgs));
    }

    /**
     * Adds a divisibility test. With min 16, max 64 and block 16, a value of 48 passes and 40
     * throws because 40 % 16 is 8; a null block length skips that test.
     */
    public void checkArgument(int argument, Integer min, Integer max, Integer blockLength, String errorMessageTemplate, Object... errorMessageArgs) throws CryptoException {
        if((min!=null&&argument<min)||(max!=null&&argument>max)||(blockLength!=null&&(argument%blockLength)!=0)) throw new CryptoException(String.format(errorMessageTemplate, errorMessageArgs));
    }

    public void checkArgument(int argument, int value, String errorMessageTemplate, Object... errorMessageArgs) throws CryptoException {
        if(argument!=value) throw new CryptoException(String.format(errorMessageTemplate, errorMessageArgs));
    }

    /**
     * Returns on the first match in values; an empty values array makes every argument throw.
     */
    public void checkArgument(int argument, int[] values, String errorMessageTemplate, Object... errorMessageArgs) throws CryptoException {
        for (final int value : values) {
            if(argument==value) return;
        }
        throw new CryptoException(String.format(errorMessageTemplate, errorMessageArgs));
    }

    /**
     * A null array always fails; otherwise the length must equal blockLength exactly, so 15 or 17
     * bytes against 16 both throw.
     */
    public void checkArgument(byte[] argument, Integer blockLength, String errorMessageTemplate, Object... errorMessageArgs) throws CryptoException {
        if(argument==null||argument.length!=blockLength) throw new CryptoException(String.format(errorMessageTemplate, errorMessageArgs));
    }

    /**
     * Applies the same inclusive, null-means-open bounds as the int range check to the array
     * length; a null array fails regardless of the bounds.
     */
    public void checkArgument(byte[] argument, Integer minLength, Integer maxLength, String errorMessageTemplate, Object... errorMessageArgs) throws CryptoException {
        if(argument==null||(minLength!=null&&argument.length<minLength)||(maxLength!=null&&argument.length>maxLength)) throw new CryptoException(String.format(errorMessageTemplate, errorMessageArgs));
    }

    /**
     * Null is rejected before the loop; the length must match one of values, and an empty values
     * array rejects every array.
     */
    public void checkArgument(byte[] argument, int[] values, String errorMessageTemplate, Object... errorMessageArgs) throws CryptoException {
        if (argument == null) {
            throw new CryptoException(String.format(errorMessageTemplate, errorMessageArgs));
        }
        for (final int value : values) {
            if(argument.length==value) return;
        }
        throw new CryptoException(String.format(errorMessageTemplate, errorMessageArgs));
    }

    /**
     * Only input exactly as long as the Lite structure decodes as Lite. Every other length,
     * including wrong ones, goes to the Ex structure, so no length validation happens here, and a
     * null input throws NullPointerException on the length read.
     */
    public IRSArefPublicKey decodeRSAPublicKey(final byte[] pubKeyData) throws CryptoException {
        final IRSArefPublicKey refPublicKey = pubKeyData.length == RSArefPublicKeyLite.sizeof() ? new RSArefPublicKeyLite() : new RSArefPublicKeyEx();
        refPublicKey.decode(pubKeyData);
        return refPublicKey;
    }

    public IRSArefPrivateKey decodeRSAPrivateKey(final byte[] priKeyData) throws CryptoException {
        final IRSArefPrivateKey refPrivateKey = priKeyData.length == RSArefPrivateKeyLite.sizeof() ? new RSArefPrivateKeyLite() : new RSArefPrivateKeyEx();
        refPrivateKey.decode(priKeyData);
        return refPrivateKey;
    }

    /**
     * SM2, ECDSA and EdDSA each have a single structure, so the bytes go straight to its decode
     * with no length check here.
     */
    public SM2refPublicKey decodeSM2PublicKey(byte[] pubKeyData) throws CryptoException {
        final SM2refPublicKey refPublicKey = new SM2refPublicKey();
        refPublicKey.decode(pubKeyData);
        return refPublicKey;
    }

    public SM2refPrivateKey decodeSM2PrivateKey(byte[] priKeyData) throws CryptoException {
        final SM2refPrivateKey refPrivateKey = new SM2refPrivateKey();
        refPrivateKey.decode(priKeyData);
        return refPrivateKey;
    }

    public ECDSArefPublicKey decodeECDSAPublicKey(byte[] pubKeyData) throws CryptoException {
        final ECDSArefPublicKey refPublicKey = new ECDSArefPublicKey();
        refPublicKey.decode(pubKeyData);
        return refPublicKey;
    }

    public ECDSArefPrivateKey decodeECDSAPrivateKey(byte[] priKeyData) throws CryptoException {
        final ECDSArefPrivateKey refPrivateKey = new ECDSArefPrivateKey();
        refPrivateKey.decode(priKeyData);
        return refPrivateKey;
    }

    /**
     * DSA keys follow the RSA pattern, choosing Lite on an exact size match and Ex for every other
     * length.
     */
    public IDSArefPublicKey decodeDSAPublicKey(byte[] pubKeyData) throws CryptoException {
        final IDSArefPublicKey dsarefPublicKey = pubKeyData.length == DSArefPublicKeyLite.sizeof() ? new DSArefPublicKeyLite() : new DSArefPublicKeyEx();
        dsarefPublicKey.decode(pubKeyData);
        return dsarefPublicKey;
    }

    public IDSArefPrivateKey decodeDSAPrivateKey(byte[] priKeyData) throws CryptoException {
        final IDSArefPrivateKey dsarefPrivateKey = priKeyData.length == DSArefPrivateKeyLite.sizeof() ? new DSArefPrivateKeyLite() : new DSArefPrivateKeyEx();
        dsarefPrivateKey.decode(priKeyData);
        return dsarefPrivateKey;
    }

    public EdDSArefPublicKey decodeEdDSAPublicKey(byte[] pubKeyData) throws CryptoException {
        final EdDSArefPublicKey refPublicKey = new EdDSArefPublicKey();
        refPublicKey.decode(pubKeyData);
        return refPublicKey;
    }

    public EdDSArefPrivateKey decodeEdDSAPrivateKey(byte[] priKeyData) throws CryptoException {
        final EdDSArefPrivateKey refPrivateKey = new EdDSArefPrivateKey();
        refPrivateKey.decode(priKeyData);
        return refPrivateKey;
    }

    /**
     * Scans the list for an entry whose IP equals ipAddress ignoring case, skipping null entries
     * and stopping at the first match; an empty list or no match throws.
     */
    public void checkContains(List<HSMInfo> hsmList, String ipAddress) throws CryptoException {
        boolean contain = false;
        for (final HSMInfo hsmInfo : hsmList) {
            if (hsmInfo != null && ipAddress.equalsIgnoreCase(hsmInfo.getIp())) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            throw new CryptoException("IpAddress must be in swsds.ini");
        }
    }

    /**
     * Checking isLoggable first means a disabled level does no work; in the overloads below it
     * also skips building the message string.
     */
    public void logMsg(Logger logger, Level level, String msg) {
        if (logger.isLoggable(level)) {
            logger.log(level, msg);
        }
    }

    public void logInteger(Logger logger, Level level, String msg, int data) {
        if (logger.isLoggable(level)) {
            logger.log(level, msg + data);
        }
    }

    /**
     * Integer.toHexString gives lowercase digits with no prefix and treats negatives as unsigned,
     * so -1 logs as ffffffff and 255 as ff.
     */
    public void logIntegerHex(Logger logger, Level level, String msg, int data) {
        if (logger.isLoggable(level)) {
            logger.log(level, msg + Integer.toHexString(data));
        }
    }

    /**
     * Hex encoding runs only when the level is enabled, and a null array logs the literal text
     * null instead of failing.
     */
    public void logBytes(Logger logger, Level level, String msg, byte[] data) {
        if (logger.isLoggable(level)) {
            logger.log(level, msg + (data == null ? "null" : BytesUtil.hexEncode(data)));
        }
    }

}
