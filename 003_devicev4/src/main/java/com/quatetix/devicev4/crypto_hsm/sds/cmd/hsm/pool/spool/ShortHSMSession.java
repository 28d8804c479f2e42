/*
 * Tracks HSMs by slot index and hands out freshly logged-in sockets to the least-loaded available
 * one. The constructor probes each HSM once, then a daemon Timer runs HeartBeatTask every period
 * to refresh statuses and apply pending removals. Status codes and in-use counts live in static
 * 101-slot arrays shared by every instance. getSocket raises a count and releaseSocket lowers it.
 * addHsm and editHsm store an entry as unavailable and delHsm marks one for removal, leaving the
 * heartbeat to confirm or clear it.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.spool;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.api.HSMStatus;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMSocketException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSession;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSocket;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSocketBasic;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSocketPlain;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSocketSSL;
import com.quatetix.devicev4.log.CryptoLogger;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * @Description HSMSession
 * 
 * 
 */
public class ShortHSMSession implements HSMSession {

    private Logger logger = CryptoLogger.logger;

    // 0:OK 1:UnAvaliable 2:Removing -1:unused
    private static int[] hsmStatus = new int[101];
    // sockets currently in use per HSM
    private static AtomicInteger[] consumeCount = new AtomicInteger[101];

    /**
     * Position i holds the HSM with index i, and position 0 is never probed. The constructor uses
     * the position as the index while other methods use HSMInfo.getIndex(), so the two must match.
     */
    private List<HSMInfo> hsmInfoList;

    private HSMStateListener hsmStateListener;
    // listener is only notified when this is positive
    private long listenerSleepTime;

    /**
     * This is a daemon timer, so the heartbeat thread does not keep the JVM alive.
     */
    private Timer timer = new Timer(true);

    /**
     * The default is 10 seconds; the constructor replaces it with the heartbeat of the last
     * non-null HSM.
     */
    private long period = 10 * 1000L;

    /**
     * Any constructor recreates this executor when it is missing or shut down, and any session's
     * closeSession shuts it down.
     */
    private static ExecutorService executorService = null;

    private int hsmCount;

    public ShortHSMSession(List<HSMInfo> hsmInfoList) throws CryptoException {
        // Resets all 101 statuses to unused, including slots set by earlier sessions, because the
        // array is static.
        Arrays.fill(hsmStatus, -1);
        int index;
        HSMInfo hsmInfo;
        HSMSocket socket;
        boolean connect = false;
        // Each HSM from position 1 is probed with a full connect and login, and the socket is
        // closed at once. Only the status is kept: 0 if reachable, 1 if not.
        for (int i = 1; i < hsmInfoList.size(); i++) {
            hsmInfo = hsmInfoList.get(i);
            if (hsmInfo == null) {
                continue;
            }
            index = i;
            if (consumeCount[index] == null) {
                consumeCount[index] = new AtomicInteger();
            }
            socket = null;
            try {
                socket = createHSMSocket(hsmInfo);
                hsmStatus[index] = 0;
                connect = true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "HSMSession -[" + index + "]- IP:( " + hsmInfo.getIp() + " ),cant connect.", e);
                hsmStatus[index] = 1;
            } finally {
                closeHSMSocket(socket);
            }

            period = hsmInfo.getHeartbeat();
            hsmCount ++;
        }

        // An empty list, or one holding only position 0, also fails here.
        if (!connect) {
            throw new CryptoException("HSMSession -- all HSM can not connect");
        }
        this.hsmInfoList = hsmInfoList;
        // The first heartbeat comes after 5000 ms and the next ones follow every period ms. For
        // example, a period of 30000 gives probes at 5000, 35000 and 65000 ms.
        timer.schedule(new HeartBeatTask(), 5 * 1000L, period);
        if (executorService == null || executorService.isShutdown()) {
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
        HSMSocket socket = null;

        // The chosen HSM is counted before its socket exists. When no HSM has status 0, position 0
        // is used, which yields null if that entry is null. A creation failure is logged and null
        // is returned.
        int minIndex = getMinHsmIndex();
        try {
            socket = createHSMSocket(hsmInfoList.get(minIndex));
        } catch (HSMSocketException e) {
            logger.log(Level.SEVERE, "getSocket error: fail to create socket ", e);
        }
        return socket;
    }

    @Override
    public HSMSocket getSocket(String ip) {
        HSMSocket socket = null;
        for (HSMInfo hsmInfo : hsmInfoList) {
            if (hsmInfo == null) {
                continue;
            }
            // The IP match ignores case. A match whose status is not 0 returns null at once, and a
            // later match that connects replaces an earlier socket. This path never increments
            // consumeCount.
            if (hsmInfo.getIp().equalsIgnoreCase(ip)) {
                if (hsmStatus[hsmInfo.getIndex()] != 0) {
                    return null;
                }
                try {
                    socket = createHSMSocket(hsmInfo);
                } catch (HSMSocketException e) {
                    logger.log(Level.SEVERE, "getSocket error: fail to create socket ", e);
                }
            }
        }
        return socket;
    }

    @Override
    public void releaseSocket(HSMSocket socket) {
        if (socket != null) {
            // A slot at 2 (removing) keeps that status, so a pending removal is not undone before
            // the heartbeat applies it.
            int index = socket.getHSMInfo().getIndex();
            consumeCount[index].decrementAndGet();
            if (hsmStatus[index] != 2) {
                hsmStatus[index] = socket.getStatus();
            }
            socket.closeSocket();
        }
    }

    @Override
    public int getSocketSize() {
        return hsmCount;
    }

    @Override
    public void addHsm(HSMInfo hsmInfo) {
        // The slot gets status 1, so getMinHsmIndex skips it until a heartbeat login sets it to 0.
        // hsmInfoList.set requires the index to be below the list size.
        int index = hsmInfo.getIndex();
        if (consumeCount[index] == null) {
            consumeCount[index] = new AtomicInteger();
        }
        consumeCount[index].set(0);

        hsmStatus[index] = 1;

        hsmInfoList.set(index, hsmInfo);
    }

    @Override
    public void delHsm(int index) {
        // The entry stays in the list but is excluded from getSocket and reported unavailable
        // until the next heartbeat clears it.
        if (hsmInfoList.get(index) != null) {
            hsmStatus[index] = 2;
        }
    }

    @Override
    public void editHsm(HSMInfo hsmInfo) {
        addHsm(hsmInfo);
    }

    @Override
    public void closeSession() {
        // Shutting down the static executor also stops heartbeat probes for any other live
        // session, because each HeartBeatTask returns once it sees the shutdown.
        timer.cancel();
        executorService.shutdownNow();
    }

    private int getMinHsmIndex() {
        int minIndex = 0;
        // The TreeMap iterates slots in ascending order and the sort is stable, so the lowest
        // index wins a tie. For example, counts {1:3, 2:1, 3:1} pick 2, whose count becomes 2.
        Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
        for (int i = 1; i < hsmStatus.length; i++) {
            if (hsmStatus[i] == 0) {
                int cusCount = consumeCount[i].get();
                map.put(i, cusCount);
            }
        }
        if (!map.isEmpty()) {
            List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>(map.entrySet());
            Collections.sort(list, Comparator.comparing(Map.Entry::getValue));
            minIndex = list.get(0).getKey();
            consumeCount[minIndex].incrementAndGet();
        }
        return minIndex;
    }

    private HSMSocket createHSMSocket(HSMInfo hsmInfo) throws HSMSocketException {
        if (hsmInfo == null) {
            return null;
        }
        HSMSocketBasic socket = null;
        if (hsmInfo.isSsl()) {
            socket = new HSMSocketSSL(hsmInfo);
        } else {
            socket = new HSMSocketPlain(hsmInfo);
        }
        socket.login();
        return socket;
    }

    private void closeHSMSocket(HSMSocket socket) {
        if (socket != null) {
            socket.closeSocket();
        }
    }

    @Override
    public Map<String, HSMStatus> getHSMStatus() {
        Map<String, HSMStatus> map = new HashMap<String, HSMStatus>();
        HSMInfo hsmInfo;
        for (int index = 1; index < hsmInfoList.size(); index++) {
            hsmInfo = hsmInfoList.get(index);
            if (hsmInfo == null) {
                continue;
            }
            String key = "Index=" + hsmInfo.getIndex() + ",Ip=" + hsmInfo.getIp();
            // Only status 0 counts as OK, so removing slots (2) also report unavailable.
            if (hsmStatus[hsmInfo.getIndex()] == 0) {
                map.put(key, HSMStatus.STATUS_OK);
            } else {
                map.put(key, HSMStatus.STATUS_UNAVAIABLE);
            }
        }
        return map;
    }

    private void statusChange(HSMInfo hsmInfo, int status, String statusMsg) {
        if (hsmStateListener != null && listenerSleepTime > 0) {
            hsmStateListener.changeState(hsmInfo.getIp(), status, statusMsg);
        }
    }

    /**
     * Each round queues one probe per non-null slot on the shared executor, so a slow HSM does not
     * hold up the others.
     */
    private class HeartBeatTask extends TimerTask {

        @Override
        public void run() {
            int index;
            for (index = 1; index < hsmInfoList.size(); index++) {
                if (executorService.isShutdown()) {
                    return;
                }
                final HSMInfo hsmInfo = hsmInfoList.get(index);
                if (hsmInfo == null) {
                    continue;
                }
                final int tmpIndex = index;
                try {
                    // Submission errors, such as a rejection after shutdown, are caught and
                    // ignored so the loop goes on.
                    executorService.execute(new Runnable() {

                        @Override
                        public void run() {
                            int newStatus, oldStatus;
                            HSMSocket socket = null;
                            String statusMsg = "available";
                            oldStatus = hsmStatus[tmpIndex];
                            // Applies the pending removal: the slot is emptied, reset to -1 with a
                            // count of 0, and the listener receives status 2 with "removed".
                            if (oldStatus == 2) {
                                hsmInfoList.set(tmpIndex, null);
                                hsmStatus[tmpIndex] = -1;
                                consumeCount[tmpIndex].set(0);
                                statusMsg = "removed";
                                statusChange(hsmInfo, oldStatus, statusMsg);
                            } else {
                                // The listener hears only about a change, for example 1 to 0 when
                                // an HSM comes back.
                                newStatus = 0;
                                try {
                                    socket = createHSMSocket(hsmInfo);
                                } catch (HSMSocketException e) {
                                    newStatus = 1;
                                    statusMsg = "unavailable";
                                } finally {
                                    closeHSMSocket(socket);
                                }
                                hsmStatus[tmpIndex] = newStatus;
                                if (oldStatus != newStatus) {
                                    statusChange(hsmInfo, newStatus, statusMsg);
                                }
                            }

                        }
                    });
                } catch (Exception e1) {
                }
            }
        }
    }
}
