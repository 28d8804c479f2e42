/*
 * Holds one socket per configured HSM device in an array indexed by device index, and lends out
 * the available socket with the fewest current borrowers. getSocket picks the socket through
 * getMinHsmIndex, which increments a per-index counter, and releaseSocket decrements it; these
 * counters are static and shared by every session. A daemon Timer runs HeartBeatTask each period,
 * which hands each socket's heartbeat to a shared thread pool, reports status changes to the
 * listener and closes sockets marked removed. Status codes are 0 available, 1 unavailable, 2
 * removed; added or edited devices start at 1.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.lpool;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.api.HSMStatus;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSession;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSocket;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSocketPlain;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSocketSSL;
import com.quatetix.devicev4.log.CryptoLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LongHSMSession implements HSMSession {
    private Logger logger = CryptoLogger.logger;
    // 设备状态: 0 可用, 1 不可用, 2 已删除
    private HSMSocket sockets[] = new HSMSocket[101];
    /**
     * Static, so borrow counts per device index are shared by all LongHSMSession instances in the
     * JVM.
     */
    private static AtomicInteger consumeCount[] = new AtomicInteger[101];
    /**
     * Number of configured slots; getMinHsmIndex uses it to end its scan early.
     */
    private int hsmCount = 0;

    private HSMStateListener hsmStateListener;
    private long listenerSleepTime;

    private Timer timer = null;
    /**
     * Heartbeat interval in milliseconds, 10 s unless a device's heartbeat value replaces it.
     */
    private long period = 10000;

    /**
     * Shared by all sessions: the first constructor creates it, and closeSession shuts it down and
     * sets it to null.
     */
    private static ExecutorService executorService = null;

    public LongHSMSession(List<HSMInfo> hsmInfoList) throws CryptoException {
        boolean connect = false;
        // The list position is the device index, so entry 0 is skipped, and null entries leave
        // their slot empty.
        for (int i = 1; i < hsmInfoList.size(); i++) {
            HSMInfo info = hsmInfoList.get(i);
            if (info != null) {
                if (consumeCount[i] == null) {
                    consumeCount[i] = new AtomicInteger();
                }
                try {
                    if (info.isSsl()) {
                        sockets[i] = new HSMSocketSSL(info);
                    } else {
                        sockets[i] = new HSMSocketPlain(info);
                    }
                    sockets[i].login();
                    // A login on any single device is enough for the session to be created.
                    connect = true;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "HSMSession -[" + i + "]-  " + info + " ,cant connect.", e);
                    //出现异常，把当前的硬件设备设置为不可用状态
                    sockets[i].setStatus(1);
                }
                // Seconds to milliseconds, e.g. 30 becomes 30000; the last non-null device decides
                // the period.
                period = info.getHeartbeat().intValue() * 1000;
                hsmCount++;
            }
        }
        if (!connect) {//所有硬件设备不可用
            throw new CryptoException("HSMSession -- all HSM can not connect");
        }
        timer = new Timer(true);
        // The first heartbeat runs 5 s after construction and then once per period; the Timer
        // thread is a daemon.
        timer.schedule(new HeartBeatTask(), 5000, this.period);
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
    }

    @Override
    public void setHsmStateListener(HSMStateListener hsmStateListener, int listenerSleepTime) {
        this.hsmStateListener = hsmStateListener;
        this.listenerSleepTime = listenerSleepTime;
    }

    @Override
    public HSMSocket getSocket() {
        // If no device is available, getMinHsmIndex falls back to index 1.
        int minIndex = getMinHsmIndex();
        HSMSocket socket = sockets[minIndex];
        socket.setInusing(true);
        return socket;
    }

    @Override
    public HSMSocket getSocket(String ip) {
        // The ip argument is not used; the result is the first available socket in index order, or
        // null.
        for (HSMSocket socket : sockets) {
            if (socket != null && socket.getStatus() == 0) {
                socket.setInusing(true);
                return socket;
            }
        }
        return null;
    }

    @Override
    public Map<String, HSMStatus> getHSMStatus() {
        Map<String, HSMStatus> map = new HashMap<>();
        for (int index = 1; index < sockets.length; index++) {
            HSMSocket socket = sockets[index];
            if (socket == null) {
                continue;
            }
            // Keys have the form "Index=3,Ip=" followed by the device's IP; statuses 1 and 2 are
            // both reported as unavailable.
            String key = "Index=" + socket.getHSMInfo().getIndex() + ",Ip=" + socket.getHSMInfo().getIp();
            if (socket.getStatus() == 0) {
                map.put(key, HSMStatus.STATUS_OK);
            } else {
                map.put(key, HSMStatus.STATUS_UNAVAIABLE);
            }
        }
        return map;
    }

    @Override
    public void releaseSocket(HSMSocket socket) {
        socket.setInusing(false);
        // Each call must match an earlier getSocket, whose selection incremented this counter.
        consumeCount[socket.getHSMInfo().getIndex()].decrementAndGet();
    }

    private int getMinHsmIndex() {
        int minIndex = 1;
        Map<Integer, Integer> map = new TreeMap<>();
        for (int i = 1; i < sockets.length; i++) {
            // The map holds only available sockets, so the scan stops early only when every
            // configured slot is available.
            if (map.size() >= hsmCount){
                break;
            }
            if (sockets[i] == null) {
                continue;
            }
            if (sockets[i].getStatus() == 0) {
                int cusCount = consumeCount[i].get();
                map.put(i, cusCount);
            }
        }
        if (!map.isEmpty()) {
            List<Map.Entry<Integer, Integer>> list = new ArrayList<>(map.entrySet());
            // The sort is stable and the TreeMap yields ascending indexes, so ties go to the
            // lowest index, e.g. counts {1:2, 3:0, 5:0} select 3.
            Collections.sort(list, Comparator.comparing(Map.Entry::getValue));
            minIndex = list.get(0).getKey();
        }
        // The borrow is counted before the socket is returned; releaseSocket reverses it.
        consumeCount[minIndex].incrementAndGet();
        return minIndex;
    }

    @Override
    public int getSocketSize() {
        return hsmCount;
    }

    @Override
    public void addHsm(HSMInfo hsmInfo) {
        int index = hsmInfo.getIndex();
        if (consumeCount[index] == null) {
            consumeCount[index] = new AtomicInteger();
        }
        // Resets the counter in case this index was used before.
        consumeCount[index].set(0);
        HSMSocket socket = null;
        if (hsmInfo.isSsl()) {
            socket = new HSMSocketSSL(hsmInfo);
        } else {
            socket = new HSMSocketPlain(hsmInfo);
        }
        // No login happens here; the new socket starts unavailable.
        socket.setStatus(1);
        sockets[index] = socket;
        hsmCount++;
    }

    @Override
    public void delHsm(int index) {
        if (sockets[index] != null) {
            // Only marks the socket; the next heartbeat sees status 2 and calls closeHsm.
            sockets[index].setStatus(2);
        }
    }

    @Override
    public void editHsm(HSMInfo hsmInfo) {
        HSMSocket socket = sockets[hsmInfo.getIndex()];
        if (socket == null) {
            addHsm(hsmInfo);
        } else {
            // Keeps the existing socket, swaps in the new device info and marks it unavailable.
            socket.setHSMInfo(hsmInfo);
            socket.setStatus(1);
        }
    }

    private void closeHsm(int index) {
        HSMSocket socket = sockets[index];
        if (socket != null) {
            // Polls every 100 ms until the borrower releases it; interrupts are ignored, so the
            // wait continues.
            while (socket.isInusing()) { //需要等到使用完成再进行关闭
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) { }
            }
            socket.closeSocket();
            sockets[index] = null;
            consumeCount[index].set(0);
            hsmCount--;
        }
    }

    @Override
    public void closeSession() {
        // Stopping the timer first prevents new heartbeat rounds while the sockets are being
        // closed.
        timer.cancel();
        if (executorService != null) {
            executorService.shutdownNow();
        }
        timer = null;
        executorService = null;
        for (int i = 1; i < sockets.length; i++) {
            closeHsm(i);
        }
    }

    private class HeartBeatTask extends TimerTask {
        @Override
        public void run() {
            for (int index = 1; index < sockets.length; index++) {
                HSMSocket socket = sockets[index];
                if (socket == null) {
                    continue;
                }
                final int tmpIndex = index;
                // After shutdown no task is submitted; a rejected submission is ignored.
                if (!executorService.isShutdown()) {
                    try {
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Comparing status before and after the heartbeat detects a change
                                // to report.
                                final int oldStatus = socket.getStatus();
                                socket.heartbeat(period);
                                final int newStatus = socket.getStatus();
                                if(oldStatus!=newStatus) {  //状态发生改变
                                    String statusMsg = "unavailable";
                                    if (newStatus == 0) {
                                        statusMsg = "available";
                                    } else if (newStatus == 2) {
                                        statusMsg = "removed";
                                    }
                                    // The listener is called only if one is set with a positive
                                    // sleep time.
                                    if (hsmStateListener!=null
                                            && listenerSleepTime>0) {
                                        hsmStateListener.changeState(socket.getHSMInfo().getIp(), newStatus, statusMsg);
                                    }
                                }
                                // Removed devices are closed on the pool thread, which first waits
                                // for any borrower to finish.
                                if (socket.getStatus() == 2) {
                                    closeHsm(tmpIndex);
                                }
                            }
                        });
                    } catch (Exception ignored) { }
                }
            }
        }
    }
}
