/*
 * Keeps one process-wide pool of HSMSession objects, which callers take out and hand back.
 * initialize builds the first session on the calling thread and marks the pool ready. It then
 * starts a background Pool thread that adds poolsize minus one more sessions. getSession blocks on
 * the sessions list until one is idle and removes it; release(HSMSession) puts it back and wakes
 * any waiters. allSessions records every session ever created, for addHsm and for cleanup, while
 * sessions holds only the idle ones.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.crypto_hsm.config.ConfigFile;
import com.quatetix.devicev4.log.CryptoLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class HSMPool {

    private Logger logger = CryptoLogger.logger;
    /**
     * Every session created, idle or in use; entries are removed only in finalize.
     */
    private List<HSMSession> allSessions = new ArrayList();
    /**
     * The idle sessions; this list is also the monitor for wait and notify between getSession,
     * release and the filler thread.
     */
    private List<HSMSession> sessions = new ArrayList();
    /**
     * Created eagerly; the static release() swaps in a new, uninitialized pool.
     */
    private static HSMPool pool = new HSMPool();
    private boolean initialize = false;
    private HSMStateListener hsmStateListener = null;
    /**
     * Saved by initialize and read by HSMSession.addHsm when it builds sockets for newly added
     * HSMs.
     */
    public String loginPass = null;
    public String keyStorePass = null;
    public String trustKeyStorePass = null;
    public ConfigFile profile = null;

    private HSMPool() {
    }

    public static HSMPool getPool() {
        return pool;
    }

    /**
     * A null listener changes nothing. A zero or negative sleep time stores the listener but
     * starts no ListenerTast daemon thread.
     */
    public void setHsmStateListener(HSMStateListener hsmStateListener, int listenerSleepTime) {
        if (hsmStateListener != null) {
            this.hsmStateListener = hsmStateListener;
            if (listenerSleepTime > 0) {
                ListenerTast lt = new ListenerTast(listenerSleepTime);
                Thread t1 = new Thread(lt);
                t1.setDaemon(true);
                t1.setName("listenerTast");
                t1.start();
            }
        }
    }

    public HSMStateListener getHsmStateListener() {
        return hsmStateListener;
    }

    public List<HSMSession> getAllSessions() {
        return allSessions;
    }

    /**
     * Adds the server at configuration position index into slot i of every recorded session. Only
     * the socket made for the last session gets a RepairPool thread, and with no sessions nothing
     * is started.
     */
    public void addHsm(ConfigFile configFile, int i, int index) {
        HSMSocket socket = null;
        for (HSMSession session : allSessions) {
            socket = session.addHsm(configFile, i, index);
        }
        if (socket == null) {
            return;
        }

        try {
            RepairPool rt = new RepairPool(socket);
            Thread t1 = new Thread(rt);
            t1.setDaemon(true);
            t1.setName("RepairPool");
            t1.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Existing sessions are not closed; later getPool callers simply receive a fresh pool.
     */
    public static void release() {
        pool = new HSMPool();
    }

    /**
     * The flag check under the pool lock means only the first call on this pool object stores
     * passwords and builds sessions.
     */
    public synchronized void initialize(ConfigFile profile, String loginPass, String keyStorePass, String trustKeyStorePass) throws CryptoException {
        if (this.initialize) {
            return;
        }
        try {
            this.profile = profile;
            this.loginPass = loginPass;
            this.keyStorePass = keyStorePass;
            this.trustKeyStorePass = trustKeyStorePass;
            // The first session is built before initialize returns, so at least one is idle for
            // getSession. If it throws, the catch builds it once more and lets a second failure
            // reach the caller with the flag still false.
            HSMSession hsmSession = new HSMSession(profile, loginPass, keyStorePass, trustKeyStorePass);
            sessions.add(hsmSession);
            allSessions.add(hsmSession);
        } catch (Exception e) {
            HSMSession hsmSession = new HSMSession(profile, loginPass, keyStorePass, trustKeyStorePass);
            sessions.add(hsmSession);
            allSessions.add(hsmSession);
        }
        initialize = true;

        try {
            // The remaining sessions are built on a separate thread; this catch covers only thread
            // creation and start, not failures inside run.
            new Thread(new Pool(profile, loginPass, keyStorePass, trustKeyStorePass)).start();
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Waits with no timeout, and an interrupt is swallowed so the wait resumes. Every session
     * taken must come back through release(HSMSession), or it never returns to the idle list.
     */
    public HSMSession getSession() {
        HSMSession session = null;
        synchronized (sessions) {
            while (sessions.size() == 0) {
                try {
                    sessions.wait();
                } catch (InterruptedException ex) {
                }
            }
            session = sessions.remove(0);
        }
        return session;
    }

    public synchronized void release(HSMSession session) {

        synchronized (sessions) {
            sessions.add(session);
            if (sessions.size() >= 1) {
                sessions.notifyAll();
            }
        }
    }

    public synchronized boolean isInitialize() {
        return this.initialize;
    }

    /**
     * On collection, walks up to the root thread group, stops live threads in the main group whose
     * name starts with "repair", then closes sockets of all recorded sessions.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        ThreadGroup parentThread = Thread.currentThread().getThreadGroup();
        ThreadGroup system = null;
        while ((system = parentThread.getParent()) != null) {
            parentThread = system;
        }
        Thread[] ts = new Thread[parentThread.activeCount()];
        parentThread.enumerate(ts);
        for (int i = 0; i < ts.length; i++) {
            if (ts[i] != null) {
                if (ts[i].isAlive()) {
                    try {
                        String threadName = ts[i].getThreadGroup().getName();
                        if (threadName.equalsIgnoreCase("main")) {
                            String n1 = ts[i].getName();
                            // Names are cut to six characters before the case-insensitive compare,
                            // so "RepairPool" becomes "Repair" and matches.
                            if (n1.length() >= 6) {
                                n1 = n1.substring(0, 6);
                            }
                            if (n1.equalsIgnoreCase("repair")) {
                                ts[i].stop();

                            }
                        } else {
                            continue;
                        }
                    } catch (Throwable tt) {
                        System.out.println("stop thread error:" + tt.getMessage());
                    }
                }
            }
        }
        while (allSessions.size() > 0) {

            HSMSession session = allSessions.remove(0);
            // Each getHsmSocket call goes through the least-used selection, so the sockets closed
            // follow that choice, once per counted slot.
            int size1 = session.getSize();
            while (size1 > 0) {
                HSMSocket socket = session.getHsmSocket();
                socket.close();
                size1--;
            }
        }
    }

    /**
     * Background filler that builds the sessions initialize did not, adding each to both lists
     * under the sessions lock.
     */
    private class Pool implements Runnable {

        private ConfigFile profile;
        private String loginPass;
        private String keyStorePass;
        private String trustStorePass;

        public Pool(ConfigFile profile, String loginPass, String keyStorePass, String trustStorePass) {
            super();
            this.profile = profile;
            this.loginPass = loginPass;
            this.keyStorePass = keyStorePass;
            this.trustStorePass = trustStorePass;
        }

        @Override
        public void run() {
            int poolsize = profile.getPoolsize();
            int i = 0;
            // Starts one short because initialize already built one; for example, poolsize 10 adds
            // 9 here for 10 in total, and poolsize 1 or less adds none.
            while (i < poolsize - 1) {
                HSMSession session;
                try {
                    session = new HSMSession(profile, loginPass, keyStorePass, trustStorePass);
                    synchronized (sessions) {
                        sessions.add(session);
                        allSessions.add(session);
                        i++;
                    }
                } catch (CryptoException ex) {
                    // A failed session ends this thread, leaving the pool with fewer sessions than
                    // poolsize and skipping the notify below.
                    throw new RuntimeException(ex);
                }
            }
            synchronized (sessions) {
                // Waiters are woken once, after every session is built, rather than after each
                // add.
                if (sessions.size() >= 1) {
                    sessions.notifyAll();
                }
            }
        }
    }
}
