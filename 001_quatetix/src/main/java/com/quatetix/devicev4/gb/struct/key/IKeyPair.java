package com.quatetix.devicev4.gb.struct.key;

import com.quatetix.devicev4.api.CryptoException;

/**
 * 与设备交换的结构体（密钥、签名、密文等）的字节编解码接口。<br>
 * 整数按小端序编码（{@link com.quatetix.devicev4.util.BytesUtil}）。
 *
 */
public interface IKeyPair {

    /**
     * 由字节数据解码
     *
     * @param data 结构体字节数据
     * @throws CryptoException 数据长度或内容不符
     */
    void decode(byte[] data) throws CryptoException;

    /**
     * 编码为字节数据
     *
     * @return 结构体字节数据
     * @throws CryptoException 编码失败
     */
    byte[] encode() throws CryptoException;

    /**
     * @return 编码后的字节长度
     */
    int size();
}
