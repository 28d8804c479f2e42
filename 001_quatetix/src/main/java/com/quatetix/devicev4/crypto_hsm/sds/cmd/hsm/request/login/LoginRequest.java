/*
 * Builds the login message for an HSM connection from an HSMInfo, placing the login protocol
 * version in the task serial field and 0x7B in the command field. The constructor turns the
 * configured password into the bytes to send and fixes the total length. encode lays out the
 * password, zero padding up to a fixed size, and two 16-byte zero blocks. Only the password's
 * length is logged.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.login;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.sfot.sm3.SM3Digest;
import com.quatetix.devicev4.sfot.sm4.SM4;
import com.quatetix.devicev4.sfot.sm4.SM4_Context;
import com.quatetix.devicev4.util.BytesUtil;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 登录请求
 * <p>
 * 报文：nTotalLength | nProtocolVersion | nSessionID | connectPwd（补0到nTotalLength - 44字节）
 * | prikeyAuthenCode(16) | reserved(16)。<br/>
 * 协议版本（{@link HSMInfo#getLoginProtocol()}）占任务序列号的位置，会话号0x7B占命令字的位置。
 */
public class LoginRequest extends Request {

    // 连接口令
    private byte[] connectPwd;
    // 私钥授权码，全0
    private byte[] prikeyAuthenCode = new byte[16];
    // 保留，全0
    private byte[] reserved = new byte[16];

    /**
     * 登录
     *
     * @param hsmInfo 密码机信息，取其口令与登录协议
     */
    public LoginRequest(HSMInfo hsmInfo) {
        // 会话号
        super(0x7B);
        // 登录协议版本
        this.nTaskSN = hsmInfo.getLoginProtocol();
        // The password's UTF-8 bytes decide its form, so a multi-byte character counts as several
        // bytes in the length-8 test but as one character in the 64-character test.
        setConnectPwd(hsmInfo.getPasswd().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 设置连接口令：
     * <ul>
     * <li>8字节口令原样发送，报文长0x3C</li>
     * <li>否则报文长0x6C：64个字符的口令按十六进制解码后发送（32字节）；
     * 其它口令按十六进制解码为SM4密文，解密后取前8字节的SM3摘要发送（32字节）</li>
     * </ul>
     */
    private void setConnectPwd(byte[] sConnectPwd) {
        // Worked sizes: with 0x3C (60) the password area is 60 - 44 = 16 bytes, so an 8-byte
        // password gets 8 zero bytes. With 0x6C (108) it is 64 bytes, so a 32-byte value gets 32.
        // The 44 is the three header fields (12 bytes) plus the two 16-byte blocks.
        if (8 == sConnectPwd.length) {
            this.nTotalLength = 0x3C;
            this.connectPwd = sConnectPwd;
        } else {
            this.nTotalLength = 0x6C;
            String pas = new String(sConnectPwd, StandardCharsets.UTF_8);
            // A 64-character string is read as hex, giving 32 bytes. Any other length is
            // hex-decoded as SM4 ciphertext and replaced by the 32-byte SM3 digest from
            // getPlainPSD.
            if (pas.length() == 64) {
                // passwordBCDBytes
                this.connectPwd = BytesUtil.hex2bytes(pas);
            } else {
                // passwordBytes
                this.connectPwd = getPlainPSD(BytesUtil.hex2bytes(pas));
            }
        }
    }

    @Override
    public void encode() {
        super.encode();
        // writeBytesNoLength sends raw bytes without a length field, so the receiver finds each
        // part by its fixed position. The loop after it pads with zeros until the password area
        // reaches nTotalLength - 44 bytes.
        writeBytesNoLength(connectPwd);
        // 填充长度达到nTotalLength - 44
        for (int i = connectPwd.length; i < nTotalLength - 44; i++) {
            writeByte((byte) 0x00);
        }
        writeBytesNoLength(prikeyAuthenCode);
        writeBytesNoLength(reserved);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> connectPwd length=" + (connectPwd == null ? 0 : connectPwd.length));
    }

    /**
     * SM4-ECB解密密码，并对其前8字节取SM3摘要
     *
     * @param cipherPWD 密文密码
     * @return 32字节摘要，解密失败时为null
     */
    private byte[] getPlainPSD(byte[] cipherPWD) {
        // ECB decryption without padding; any exception is logged and makes the method return
        // null.
        SM4_Context hsm4 = new SM4_Context();
        hsm4.isPadding = false;
        hsm4.mode = 0;
        // 密钥
        byte[] acyS = new byte[16];
        byte[] pwd = null;

        SM4 sm4 = new SM4();
        try {
            sm4.sm4_setkey_dec(hsm4, acyS);
            pwd = sm4.sm4_crypt_ecb(hsm4, cipherPWD);
        } catch (Exception e) {
            CryptoLogger.logger.log(Level.SEVERE, "Fail to decrypt the login password", e);
            return null;
        }
        // 对密码取摘要
        byte[] md = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        // Only the first 8 decrypted bytes feed the digest, and doFinal writes the 32-byte SM3
        // result into md.
        sm3.update(pwd, 0, 8);
        sm3.doFinal(md, 0);
        return md;
    }
}
