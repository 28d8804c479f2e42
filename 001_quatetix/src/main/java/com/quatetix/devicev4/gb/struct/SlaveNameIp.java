/*
 * Parses a fixed-layout device reply into two string lists, one of cluster IPs and one of cluster
 * names. decode skips a 4-byte header and reads a 4-byte count. It then walks 100 IP slots of 46
 * bytes and 100 name slots of 16 bytes, keeping only those among the first count slots that are
 * not all zero bytes. The getters expose the live lists.
 */
package com.quatetix.devicev4.gb.struct;

import com.quatetix.devicev4.util.BytesUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 从机名和IP对象
 *
 */
public class SlaveNameIp {

    private final List<String> vsmSlaveIplist = new ArrayList<>();

    private final List<String> vsmSlaveNamelist = new ArrayList<>();

    public List<String> getVsmSlaveIplist() {
        return vsmSlaveIplist;
    }

    public List<String> getVsmSlaveNamelist() {
        return vsmSlaveNamelist;
    }

    /**
     * Always reads 8 + 4600 + 1600 = 6208 bytes. The lists are never cleared, so a second call
     * appends to them. All-zero slots are dropped, so the IP and name lists can differ in length
     * and index.
     */
    public void decode(byte[] deviceData) {
        // 跳过前4字节
        int offset = 4;

        // 集群IP数量(4)
        int slavesNumber = BytesUtil.bytes2int(deviceData, offset);
        offset += 4;

        // 集群IP(46*100)，之后为集群名(16*100)
        for (int i = 0; i < 100; i++) {
            if (i >= slavesNumber) { // 后面的数据都是脏数据
                offset += 46;
            } else {
                byte[] slaveIp = new byte[46];
                System.arraycopy(deviceData, offset, slaveIp, 0, 46);
                offset += 46;
                if (isNull(slaveIp)) {
                    continue;
                }
                vsmSlaveIplist.add(new String(slaveIp, StandardCharsets.UTF_8).trim());
            }
        }
        for (int i = 0; i < 100; i++) {
            if (i >= slavesNumber) { // 后面的数据都是脏数据
                offset += 16;
            } else {
                byte[] slaveName = new byte[16];
                System.arraycopy(deviceData, offset, slaveName, 0, 16);
                offset += 16;
                if (isNull(slaveName)) {
                    continue;
                }
                vsmSlaveNamelist.add(new String(slaveName, StandardCharsets.UTF_8).trim());
            }
        }
    }

    public static boolean isNull(byte[] bs) {
        for (byte b : bs) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
}
