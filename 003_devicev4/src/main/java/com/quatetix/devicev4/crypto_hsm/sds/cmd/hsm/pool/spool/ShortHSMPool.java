/*
 * Wraps one ShortHSMSession as an HSMPool. openPool builds the session from the configured HSM
 * list and clears the closed flag. The listener, status, add, delete, edit, getSession() and
 * releaseSession calls first run checkPool and then delegate to that single session. closePool
 * shuts the session and drops it, so those guarded calls throw until openPool runs again.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.spool;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.CryptoRuntimeException;
import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.api.HSMStatus;
import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMPool;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSession;

import java.util.Map;

/**
 * @Description hsm pool backed by a single shared session
 */
public class ShortHSMPool implements HSMPool {

    private ShortHSMSession session = null;
    /**
     * Starts true so every guarded call fails until openPool succeeds.
     */
    private boolean closed = true;

    @Override
    public void openPool(Config config) throws CryptoException {
        // A failed first construction is tried once more; an exception from the second attempt
        // leaves this method with closed still true.
        try {
            session = new ShortHSMSession(config.getHsmInfoList());
        } catch (Exception e) {
            // retry once
            session = new ShortHSMSession(config.getHsmInfoList());
        }

        closed = false;
    }

    @Override
    public boolean hasClosed() {
        return closed;
    }

    @Override
    public void setHsmStateListener(HSMStateListener hsmStateListener, int listenerSleepTime) {
        checkPool();
        session.setHsmStateListener(hsmStateListener, listenerSleepTime);

    }

    @Override
    public Map<String, HSMStatus> getDeviceRunStatus() {
        checkPool();
        return session.getHSMStatus();
    }

    @Override
    public void addHsm(HSMInfo hsmInfo) {
        checkPool();
        session.addHsm(hsmInfo);
    }

    @Override
    public void delHsm(int index) {
        checkPool();
        session.delHsm(index);
    }

    @Override
    public void editHsm(HSMInfo hsmInfo) {
        checkPool();
        session.editHsm(hsmInfo);
    }

    @Override
    public HSMSession getSession() {
        checkPool();
        return session;
    }

    @Override
    public HSMSession getSession(String ip) {
        throw new CryptoRuntimeException("not support this function");
    }

    @Override
    public void releaseSession(HSMSession session) {
        // Every caller shares the same session, so releasing only checks that the pool is open and
        // leaves the session running.
        checkPool();

    }

    @Override
    public void closePool() {
        // This guard makes a second close do nothing instead of dereferencing the nulled session.
        if (!closed) {
            closed = true;
            session.closeSession();
            session = null;
        }

    }

    @Override
    public int getSessionSize() {
        // This is 1 because getSession hands the same session to every caller.
        return 1;
    }

    private void checkPool() {
        if (closed) {
            throw new CryptoRuntimeException("The pool is closed");
        }
    }

}
