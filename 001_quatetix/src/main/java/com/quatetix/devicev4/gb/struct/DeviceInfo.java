/*
 * Holds the 100-byte GM/T 0018 device information record. decode fills the public fields from a
 * byte array at fixed offsets, and toString renders them for display, with names as text and the
 * numeric fields mostly in hex. The byte arrays are allocated once and overwritten by each decode.
 */
package com.quatetix.devicev4.gb.struct;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.util.BytesUtil;

import java.nio.charset.StandardCharsets;

/**
 * 设备信息（GM/T 0018 DEVICEINFO）<br>
 * 结构：IssuerName[40] + DeviceName[16] + DeviceSerial[16] + DeviceVersion(4) + StandardVersion(4)
 * + AsymAlgAbility[2](8) + SymAlgAbility(4) + HashAlgAbility(4) + BufferSize(4)，共100字节
 *
 */
public class DeviceInfo {

    /**
     * 设备生产厂商名称
     */
    public byte[] issuerName = new byte[40];
    /**
     * 设备型号
     */
    public byte[] deviceName = new byte[16];
    /**
     * 设备编号
     */
    public byte[] deviceSerial = new byte[16];
    /**
     * 密码设备内部软件的版本号
     */
    public int deviceVersion;
    /**
     * 密码设备支持的接口规范版本号
     */
    public int standardVersion;
    /**
     * 非对称算法能力：前4字节表示支持的算法，后4字节表示算法的最大模长
     */
    public int[] asymAlgAbility = new int[2];
    /**
     * 所有支持的对称算法
     */
    public int symAlgAbility;
    /**
     * 所有支持的杂凑算法
     */
    public int hashAlgAbility;
    /**
     * 支持的最大文件存储空间
     */
    public int bufferSize;

    /**
     * 解码
     *
     * @param deviceInfo 设备信息数据（100字节）
     * @throws CryptoException 输入数据长度不符
     */
    public void decode(byte[] deviceInfo) throws CryptoException {
        // Only an array of exactly size() bytes is accepted. Null or any other length fails before
        // any field is touched, so a partial decode cannot happen.
        if (deviceInfo == null || deviceInfo.length != size()) {
            throw new CryptoException("inputData length != DeviceInfo length");
        }
        // Offsets: issuerName at 0, deviceName at 40, deviceSerial at 56, then the seven ints at
        // 72, 76, 80, 84, 88, 92 and 96, ending at byte 100. The ints use whatever byte order
        // BytesUtil.bytes2int applies.
        int pos = 0;
        System.arraycopy(deviceInfo, pos, issuerName, 0, 40);
        pos += 40;
        System.arraycopy(deviceInfo, pos, deviceName, 0, 16);
        pos += 16;
        System.arraycopy(deviceInfo, pos, deviceSerial, 0, 16);
        pos += 16;
        deviceVersion = BytesUtil.bytes2int(deviceInfo, pos);
        pos += 4;
        standardVersion = BytesUtil.bytes2int(deviceInfo, pos);
        pos += 4;
        asymAlgAbility[0] = BytesUtil.bytes2int(deviceInfo, pos);
        pos += 4;
        asymAlgAbility[1] = BytesUtil.bytes2int(deviceInfo, pos);
        pos += 4;
        symAlgAbility = BytesUtil.bytes2int(deviceInfo, pos);
        pos += 4;
        hashAlgAbility = BytesUtil.bytes2int(deviceInfo, pos);
        pos += 4;
        bufferSize = BytesUtil.bytes2int(deviceInfo, pos);
    }

    /**
     * @return 编码后的字节长度
     */
    public int size() {
        // Fixed total of 40 + 16 + 16 + 7 × 4 = 100, matching the offsets decode walks.
        return 100;
    }

    /**
     * 去掉末尾的0后按文本输出
     */
    private static String text(byte[] bs) {
        // Trailing zero bytes are padding in the fixed-size name fields and are trimmed. An
        // all-zero field prints as an empty string, while zeros inside the text are kept.
        int len = bs.length;
        while (len > 0 && bs[len - 1] == 0) {
            len--;
        }
        return new String(bs, 0, len, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append("     IssuerName: ").append(text(issuerName)).append(nl);
        buf.append("     DeviceName: ").append(text(deviceName)).append(nl);
        buf.append("   DeviceSerial: ").append(text(deviceSerial)).append(nl);
        // The versions and ability masks are printed in hex with a 0x prefix, while bufferSize is
        // printed in decimal.
        buf.append("  DeviceVersion: 0x").append(Integer.toHexString(deviceVersion)).append(nl);
        buf.append("StandardVersion: 0x").append(Integer.toHexString(standardVersion)).append(nl);
        buf.append(" AsymAlgAbility: 0x").append(Integer.toHexString(asymAlgAbility[0]))
                .append(", 0x").append(Integer.toHexString(asymAlgAbility[1])).append(nl);
        buf.append("  SymAlgAbility: 0x").append(Integer.toHexString(symAlgAbility)).append(nl);
        buf.append(" HashAlgAbility: 0x").append(Integer.toHexString(hashAlgAbility)).append(nl);
        buf.append("     BufferSize: ").append(bufferSize).append(nl);
        return buf.toString();
    }
}
