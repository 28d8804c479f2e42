/*
 * Keeps a blocking pool of long-lived HSM sessions, each of which connects to every configured
 * device. openPool builds one session on the calling thread, then a daemon thread builds the rest
 * and offers each through releaseSession, so getSession can be served before the pool is full. Two
 * lists cooperate: sessions holds only idle sessions and is guarded by its own monitor, while
 * sessionsClone records every session ever created and is used for device changes, status and
 * shutdown. openPool must run first; after closePool, every method that calls checkPool throws
 * CryptoRuntimeException.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.lpool;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.CryptoRuntimeException;
import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.api.HSMStatus;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMPool;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LongHSMPool implements HSMPool{
    /**
     * Idle sessions waiting to be borrowed; every access is synchronized on this list, which is
     * also the wait/notify monitor for getSession.
     */
    private List<HSMSession> sessions = new ArrayList<>();
    /**
     * Every created session, borrowed or idle, so that device edits and closePool reach all of
     * them.
     */
    private List<HSMSession> sessionsClone = new ArrayList<>();
    private Thread initThread = null;

    private boolean closed = false;

    @Override
    public void openPool(final Config config) throws CryptoException {
        // If the first construction throws, the catch makes a second attempt; an exception from
        // that attempt leaves openPool.
        try {
            HSMSession session = new LongHSMSession(config.getHsmInfoList());
            sessions.add(session);
            sessionsClone.add(session);
        }catch (Exception e){
            HSMSession session = new LongHSMSession(config.getHsmInfoList());
            sessions.add(session);
            sessionsClone.add(session);
        }

        closed = false;
        try {
            initThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int poolSize = config.getPoolSize();
                    // Creates poolSize - 1 further sessions, e.g. poolSize 4 gives three more;
                    // poolSize 0 or 1 gives none. The interrupt check lets closePool stop it
                    // early.
                    for (int i = 0; i < poolSize - 1 && !Thread.interrupted(); i++) {
                        try{
                            HSMSession session = new LongHSMSession(config.getHsmInfoList());
                            // Offering the session here wakes any getSession caller already
                            // blocked on an empty pool.
                            releaseSession(session);
                            sessionsClone.add(session);
                        }catch (CryptoException e){
                            // A failed connection ends the background thread; sessions built
                            // before it stay in the pool.
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
            initThread.setDaemon(true);
            initThread.start();
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    @Override
    public boolean hasClosed() {
        return closed;
    }

    @Override
    public void setHsmStateListener(HSMStateListener hsmStateListener, int listenerSleepTime) {
        checkPool();
        sessionsClone.get(0).setHsmStateListener(hsmStateListener, listenerSleepTime);
    }

    @Override
    public  Map<String, HSMStatus>  getDeviceRunStatus() {
        checkPool();
        HSMSession session = sessionsClone.get(0);
        return session.getHSMStatus();
    }

    @Override
    public void addHsm(HSMInfo hsmInfo) {
        checkPool();
        for (int i = 0; i < sessionsClone.size(); i++) {
            sessionsClone.get(i).addHsm(hsmInfo);
        }
    }

    @Override
    public void delHsm(int index) {
        checkPool();
        for (int i = 0; i < sessionsClone.size(); i++) {
            sessionsClone.get(i).delHsm(index);
        }
    }

    @Override
    public void editHsm(HSMInfo hsmInfo) {
        checkPool();
        for (int i = 0; i < sessionsClone.size(); i++) {
            sessionsClone.get(i).editHsm(hsmInfo);
        }
    }

    @Override
    public HSMSession getSession() {
        checkPool();
        HSMSession session = null;
        synchronized (sessions) {
            // Waits until releaseSession or closePool notifies. Interrupts are swallowed, and
            // checkPool throws if the pool was closed during the wait.
            while (sessions.isEmpty()) { // 没有可用的连接
                try {
                    sessions.wait();
                } catch (InterruptedException e) { }
                checkPool();
            }
            // Takes the oldest idle session; the caller must return it through releaseSession.
            session = sessions.remove(0); // 返回第一个连接
        }
        return session;
    }

    @Override
    public HSMSession getSession(String ip) {
        throw new CryptoRuntimeException("not support this function");
    }

    @Override
    public void releaseSession(HSMSession session) {
        checkPool();
        synchronized (sessions) {
            sessions.add(session);
            sessions.notifyAll();
        }
    }

    @Override
    public void closePool() {
        closed = true;
        try {
            // Interrupts background creation and polls once a second until that thread ends, so no
            // session is added after the clone list has been closed.
            if (initThread.isAlive()) {
                initThread.interrupt();
            }
            while (initThread.isAlive()) {
                Thread.sleep(1000);
            }
        }catch (Exception ignored) {}
        for (int i = 0; i < sessionsClone.size(); i++) {
            HSMSession session = sessionsClone.get(i);
            session.closeSession();
        }
        // notifyAll wakes callers blocked in getSession, which then throw from checkPool because
        // closed is already true.
        synchronized (sessions) {
            sessions.clear();
            sessions.notifyAll();
        }
        sessionsClone.clear();
    }

    @Override
    public int getSessionSize() {
        // Counts every created session, not just the idle ones.
        return sessionsClone.size();
    }

    private void checkPool(){
        if(closed==true){
            throw new CryptoRuntimeException("The pool is closed");
        }
    }
}
