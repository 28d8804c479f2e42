/*
 * Holds one socket per configured HSM in up to 20 slots and chooses which HSM a request uses. The
 * constructor opens and logs in a socket for each server entry and starts a RepairPool daemon
 * thread for any that fail. It throws if none logged in. getHsmSocket picks the usable socket with
 * the lowest usage counter and increments it; releaseHsmSocket decrements it. The counters are
 * static, so every session in the process shares one count per slot.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.config.ConfigFile;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.HSMInfo;
import com.quatetix.devicev4.log.CryptoLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public final class HSMSession {

    private Logger logger = CryptoLogger.logger;
    private HSMSocket[] sockets;
    private int size = 0;
    /**
     * Indexed by slot and created lazily; shared by every session, so the counts reflect use
     * across the whole pool.
     */
    private static AtomicInteger[] custormCount = new AtomicInteger[20];

    /**
     * Round-robin cursor for getEverySocket.
     */
    private int cnt = 0;

    public HSMSession(ConfigFile profile, String loginPass, String keyStorePass, String trustStorePass) throws CryptoException {
        this.sockets = new HSMSocket[20];
        List<HSMInfo> allHsm = profile.getServer();
        // size is the number of configured servers; slots whose login failed still count toward
        // it.
        size = allHsm.size();
        boolean isAnyReadyWith = false;
        for (int i = 0; i < allHsm.size(); i++) {
            HSMInfo info = allHsm.get(i);
            if (custormCount[i] == null) {
                custormCount[i] = new AtomicInteger();
            }
            try {
                this.sockets[i] = new HSMSocket(profile, info, i, loginPass, keyStorePass, trustStorePass);
                this.sockets[i].login();
                isAnyReadyWith = true;
            } catch (Exception e) {
                logger.severe("HSMSession -[" + i + "]- IP:( " + info.getIp() + " ),cant connect.");
                // Status 1 makes getMinHsmIndex skip this slot until RepairPool restores it.
                this.sockets[i].setStatus(1);
                try {
                    logger.info("info: new Thread.RepairPool(hsmSocket)).start(), ip=" + this.sockets[i].getIp() + " status=" + this.sockets[i].getStatus());
                    RepairPool rt = new RepairPool(this.sockets[i]);
                    Thread t1 = new Thread(rt);
                    t1.setDaemon(true);
                    t1.setName("RepairPool");
                    t1.start();
                } catch (Exception e1) {
                    logger.severe("error: create RepairPool Thread failed! ip=" + this.sockets[i].getIp() + e1.getMessage());
                    throw new CryptoException(e1.getMessage());
                }
            }
        }
        if (!isAnyReadyWith) {
            throw new CryptoException("HSMSession -- all HSM canntconnect");
        }
    }

    public void repair() throws HSMSocketException {
        logger.info("repair");
        // Repairs the slots in order; the first HSMSocketException stops the loop and reaches the
        // caller.
        for (int i = 0; i < getSize(); i++) {
            sockets[i].repair(0l);
        }
        logger.info("repair->return");
    }

    public HSMSocket getHsmSocket() {
        HSMSocket socket = null;
        int custormCountIndex = getMinHsmIndex();
        socket = sockets[custormCountIndex];
        return socket;
    }

    public HSMSocket getEverySocket() {
        // Cycles through slots without checking status or counters; for example, with size 3 it
        // returns slots 0, 1, 2, 0.
        HSMSocket socket = sockets[cnt];
        cnt = (cnt + 1) % getSize();
        return socket;
    }

    public void releaseHsmSocket(HSMSocket socket) {
        // Must pair with each getHsmSocket call; the socket's indexOfSession picks the counter
        // slot.
        custormCount[socket.getIndexOfSession()].decrementAndGet();
    }

    /**
     * 获得占用最少的HSM ，COMMAND方式
     * <p>
     * @return 占用最少的hsm 索引
     */
    private synchronized int getMinHsmIndex() {
        int index = 0;
        // TreeMap keeps slots in ascending order and the sort is stable, so ties go to the lowest
        // slot: counts {0:2, 1:1, 2:1} pick slot 1.
        Map<Integer, Integer> map = new TreeMap();
        for (int i = 0, count = this.size; i < count; i++) {
            if (sockets[i] != null) {
                if (sockets[i].getStatus() == 3) {//已关闭
                    sockets[i].close();//主动关闭套接字
                    custormCount[i] = new AtomicInteger();//清空计数器
                } else if (sockets[i].getStatus() != 1) {//hsm在线且已登录
                    int cusCount = custormCount[i].get();
                    map.put(i, cusCount);
                }
            }
        }
        // If no slot qualifies, index stays 0, so slot 0 is returned and counted whatever its
        // status.
        if (!map.isEmpty()) {
            List<Map.Entry<Integer, Integer>> list = new ArrayList(map.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {
                @Override
                public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                    return o1.getValue().compareTo(o2.getValue());
                }
            });
            index = list.get(0).getKey();
        }
        custormCount[index].incrementAndGet();//选中HSM后计数自增
        return index;
    }

    public int getSize() {
        return size;
    }

    public void close() {
        for (int i = 0; i < getSize(); i++) {
            sockets[i].close();
        }

    }

    /**
     * Uses passwords saved in the pool singleton and marks the new socket status 1, so selection
     * skips it until repaired. size grows only when the slot was empty, so replacing an occupied
     * slot leaves size unchanged.
     */
    public HSMSocket addHsm(ConfigFile configFile, int i, int index) {
        HSMSocket socket;
        HSMInfo info = configFile.getServer().get(index);
        if (custormCount[i] == null) {
            custormCount[i] = new AtomicInteger();
        }
        String loginPass = HSMPool.getPool().loginPass;
        String keyStorePass = HSMPool.getPool().keyStorePass;
        String trustKeyStorePass = HSMPool.getPool().trustKeyStorePass;
        socket = new HSMSocket(configFile, info, index, loginPass, keyStorePass, trustKeyStorePass);
        socket.setIndexOfSession(i);
        socket.setStatus(1);
        if (sockets[i] == null) {
            size += 1;
        }
        sockets[i] = socket;
        return socket;
    }

    public void changeDelState(int index) {
        // Status 3 makes the next getMinHsmIndex close this socket and reset its counter.
        sockets[index].setStatus(3);
    }

}
