package com.quatetix.devicev4.gb.struct.key.sm2;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.changhongecdsa.ECCrefPublicKey;

/**
 * SM2公钥<br>
 * 结构：bits(4) + x[32] + y[32]；
 * GM/T 0018 格式（gm0018）：bits(4) + x[64] + y[64]，坐标在64字节内右对齐（高位补0）
 *
 */
public class SM2refPublicKey extends ECCrefPublicKey {

    /**
     * GM/T 0018 中坐标的存储长度（字节）
     */
    private static final int GM_LEN = 64;

    public SM2refPublicKey() {
    }

    public SM2refPublicKey(byte[] x, byte[] y) {
        super(x, y);
    }

    /**
     * 解码
     *
     * @param publicKey 公钥数据
     * @param gm0018    是否为 GM/T 0018 格式
     * @throws CryptoException 输入数据长度不符
     */
    public void decode(byte[] publicKey, boolean gm0018) throws CryptoException {
        decodeFields(publicKey, gm0018 ? GM_LEN : LEN);
    }

    /**
     * 编码
     *
     * @param gm0018 是否为 GM/T 0018 格式
     * @return 公钥数据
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
        return gm0018 ? 4 + GM_LEN * 2 : sizeof();
    }

}
