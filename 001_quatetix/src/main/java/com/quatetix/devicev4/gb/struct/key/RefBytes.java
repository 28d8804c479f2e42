/*
 * Utility for fitting big-endian numbers into fixed-width structure fields.
 */
package com.quatetix.devicev4.gb.struct.key;

/**
 * 结构体定长数值字段的字节工具
 *
 */
public final class RefBytes {

    private RefBytes() {
    }

    /**
     * 数值右对齐到定长数组：较长时保留低位字节，较短时高位补0
     *
     * @param value 数值（大端）
     * @param len   字段长度（字节）
     * @return 定长数组
     */
    public static byte[] align(byte[] value, int len) {
        // Example with len 32: a 33-byte value, such as one with a leading sign byte, loses its
        // first byte. A 30-byte value is copied to offset 2, behind two zero bytes. Bytes dropped
        // from the front are discarded whatever their value.
        byte[] out = new byte[len];
        if (value.length > len) {
            System.arraycopy(value, value.length - len, out, 0, len);
        } else {
            System.arraycopy(value, 0, out, len - value.length, value.length);
        }
        return out;
    }
}
