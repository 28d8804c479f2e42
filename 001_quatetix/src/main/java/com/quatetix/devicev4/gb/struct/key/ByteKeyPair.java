/*
 * Immutable holder for the raw public and private key structures a device returns. The getters
 * hand back the same arrays passed to the constructor, so callers share them.
 */
package com.quatetix.devicev4.gb.struct.key;

import com.quatetix.devicev4.util.BytesUtil;

/**
 * 设备返回的密钥对原始数据（公钥结构体字节、私钥结构体字节）
 *
 */
public class ByteKeyPair {

    /**
     * 公钥数据
     */
    private final byte[] pubKeyData;
    /**
     * 私钥数据
     */
    private final byte[] priKeyData;

    public ByteKeyPair(byte[] pubKeyData, byte[] priKeyData) {
        this.pubKeyData = pubKeyData;
        this.priKeyData = priKeyData;
    }

    public byte[] getPubKeyData() {
        return pubKeyData;
    }

    public byte[] getPriKeyData() {
        return priKeyData;
    }

    /**
     * The public key is shown in hex, while the private key only shows its length, which is 0 when
     * it is null.
     */
    @Override
    public String toString() {
        // 私钥只记录长度
        return "ByteKeyPair{pubKeyData=" + BytesUtil.bytes2hex(pubKeyData)
                + ", priKeyData.length=" + (priKeyData == null ? 0 : priKeyData.length) + '}';
    }
}
