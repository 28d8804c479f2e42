package com.quatetix.devicev4.gb.struct.key.sm2;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCSignature;

/**
 * SM2签名值<br>
 * 结构：r[32] + s[32]；
 * GM/T 0018 格式（gm0018）：r[64] + s[64]，数值在64字节内右对齐（高位补0）
 *
 */
public class SM2refSignature extends ECCSignature {

    /**
     * GM/T 0018 中 r、s 的存储长度（字节）
     */
    private static final int GM_LEN = 64;

    public SM2refSignature() {
    }

    public SM2refSignature(byte[] r, byte[] s) {
        super(r, s);
    }

    /**
     * 解码
     *
     * @param signature 签名数据
     * @param gm0018    是否为 GM/T 0018 格式
     * @throws CryptoException 输入数据长度不符
     */
    public void decode(byte[] signature, boolean gm0018) throws CryptoException {
        decodeFields(signature, gm0018 ? GM_LEN : LEN);
    }

    /**
     * 编码
     *
     * @param gm0018 是否为 GM/T 0018 格式
     * @return 签名数据
     * @throws CryptoException 编码失败
     */
    public byte[] encode(boolean gm0018) throws CryptoException {
        return encodeFields(gm0018 ? GM_LEN : LEN);
    }

    /**
     * @param gm0018 是否为 GM/T 0018 格式
     * @return 编码后的字节长度
     */
    public int size(boolean gm0018) {
        return gm0018 ? GM_LEN * 2 : sizeof();
    }

}
