/*
 * Builds the HSM login request as a flat byte array: three 4-byte header integers, a zero-padded
 * password field, then two 16-byte blocks. Call setConnectPwd before encode, because encode reads
 * the password it sets and the total length that fixes the padding. An 8-byte password is sent as
 * is. Any other value is read as hex text and either decoded directly or passed through
 * getPlainPSD.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.sfot.sm3.SM3Digest;
import com.quatetix.devicev4.sfot.sm4.SM4;
import com.quatetix.devicev4.sfot.sm4.SM4_Context;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class ReqLogin{
    /**
     * Written first in the message, and it also decides how many zero bytes follow the password.
     */
    private int nTotalLength;
    private int nProtocalVersion;
    private int nSessionID;
    private byte connectPwd[] = null;
    /**
     * Both blocks are encoded as 16 zero bytes, since nothing in this class sets them.
     */
    private byte prikeyAutehenCode[] = new byte[16];
    private byte reserved[] = new byte[16];

    public ReqLogin(int msgLength, int nProtocalVersion, int id) {
    	this.nTotalLength = msgLength;
        this.nProtocalVersion = nProtocalVersion;
        this.nSessionID = id;
    }
    public ReqLogin() {
        this(0x3C, 0x01000000,0x7B);
    }

    public void setConnectPwd(byte[] sConnectPwd) throws CryptoException {
        if (8 == sConnectPwd.length) {
            this.nTotalLength = 0x3C;
            this.connectPwd = sConnectPwd;
        } else {
            // 0x6C is 108 bytes, which leaves 108 - 44 = 64 bytes for the password field.
            this.nTotalLength = 0x6C;
            String pas;
            try {
                pas = new String(sConnectPwd, "utf-8");
                // Sixty-four hex characters decode to 32 bytes that are used directly. Any other
                // length is treated as hex cipher text, which getPlainPSD turns into a 32-byte SM3
                // digest.
                if (pas.length() == 64) {
                    //passwordBCDBytes
                    this.connectPwd = BytesUtil.hex2bytes(pas);
                } else {
                    //passwordBytes
                    this.connectPwd = getPlainPSD(BytesUtil.hex2bytes(pas));
                }
            } catch (UnsupportedEncodingException e) {
                throw new CryptoException("password get utf-8 string error.");
            }
        }
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(BytesUtil.int2bytes(nTotalLength));
            out.write(BytesUtil.int2bytes(nProtocalVersion));
            out.write(BytesUtil.int2bytes(nSessionID));
            out.write(connectPwd);
            //填充长度达到nTotalLength - 44
            for (int i = connectPwd.length; i < nTotalLength - 44; i++) {
                out.write(0x00);
            }
            out.write(prikeyAutehenCode);
            out.write(reserved);
        } catch (Exception e) {
            // Write errors are only printed, so the caller still gets whatever bytes were written
            // before the failure.
            e.printStackTrace();
        }

        return out.toByteArray();
    }

    /**
     * SM4-ECB解密密码，并对其前8字节取SM3摘要
     *
     * @param cipherPWD 密文密码
     * @return 32字节摘要，解密失败时为null
     */
    private byte[] getPlainPSD(byte[] cipherPWD) {
        SM4_Context hsm4 = new SM4_Context();
        hsm4.isPadding = false;
        hsm4.mode = 0;
        //密钥
        byte[] acyS = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] pwd = null;

        SM4 sm4 = new SM4();
        try {
            sm4.sm4_setkey_dec(hsm4, acyS);
            pwd = sm4.sm4_crypt_ecb(hsm4, cipherPWD);

        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        //获取摘要算法实现
        byte[] md = new byte[32];
        SM3Digest sm3 = new SM3Digest();

        // Only the first eight decrypted bytes are hashed, so the decrypted plaintext must be at
        // least eight bytes long.
        sm3.update(pwd, 0, 8);
        //对密码取摘要
        sm3.doFinal(md, 0);
        return md;
    }
}
