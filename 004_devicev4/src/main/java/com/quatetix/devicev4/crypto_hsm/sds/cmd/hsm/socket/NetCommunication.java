/*
 * Sends a request to an HSM through a session borrowed from HSMPool. Sockets are tried in turn,
 * and those with non-zero status are skipped. A normal request stops at the first success. A
 * forSync request keeps going for all size iterations and fails as soon as any socket is down or
 * errs. primaryService() sends at most twice per socket, reconnecting before the second attempt. A
 * failed reconnect marks the socket 1 and starts a daemon RepairPool thread.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.UnavailableException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.Request;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.Response;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;
import com.quatetix.net.SocketRepairException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NetCommunication
{
    Logger logger = CryptoLogger.logger;
    private HSMPool pool = HSMPool.getPool();

    public Response socketCommunication(Request request)
            throws CryptoException, UnavailableException
    {
        this.logger.fine("-> socketCommunication()...");
        this.logger.fine("=> request=" + request.toString());

        Response response = null;

        HSMSession session = this.pool.getSession();
        int size = session.getSize();
        try
        {
            hsmLoop: for (int i = 0; i < size; i++)
            {
                HSMSocket hsmSocket = session.getHsmSocket();
                try
                {
                    if (hsmSocket.getStatus() != 0) {
                        if (request.forSync()) {
                            throw new CryptoException(
                                    "This is sync request, but hsm is not ok, so throw exception");
                        }
                        // Only a failure on the last socket of a pass decides the outcome. If the
                        // session now reports fewer sockets, the pass restarts from index 0,
                        // because i = -1 increments to 0. For example, a size of 3 that shrinks to
                        // 2 retries sockets 0 and 1; otherwise the request fails with
                        // UnavailableException.
                        if (i != size - 1) continue hsmLoop;
                        int newSize = session.getSize();
                        if (newSize < size) {
                            size = newSize; i = -1; continue hsmLoop;
                        }
                        this.logger.severe(
                                "error: all Socket( in session ) can not connected failed! session size="
                                + size);
                        throw new UnavailableException("all hsm can not connected ");
                    }

                    try
                    {
                        response = primaryService(hsmSocket, request, false);
                    } catch (Exception e) {
                        // Only a failed reconnect triggers background repair. A device error code
                        // or a task mismatch is rethrown at once without failover. A repeated send
                        // failure falls through to the failover below.
                        if ((e instanceof SocketRepairException)) {
                            hsmSocket.setStatus(1);
                            this.logger.severe("info: new Thread.RepairPool(hsmSocket)).start(), ip=" + hsmSocket.getIp() + " status=" + hsmSocket.getStatus());
                            RepairPool rt = new RepairPool(hsmSocket);
                            Thread t1 = new Thread(rt);
                            t1.setDaemon(true);
                            t1.setName("RepairPool");
                            t1.start();
                        } else if ((e instanceof CryptoException)) {
                            throw ((CryptoException)e);
                        }
                        if (request.forSync()) {
                            throw new CryptoException("This is sync request, but hsm is not ok, so throw exception", e);
                        }
                        if (i != size - 1) {
                            this.logger.severe("select another hsm,continue");
                            continue hsmLoop;
                        }
                        int newSize = session.getSize();
                        if (newSize < size) {
                            size = newSize; i = -1; continue hsmLoop;
                        }
                        this.logger.severe(
                                "error: all Socket( in session ) can not connected failed!... session size="  + size);
                        throw new UnavailableException("all hsm can not connected ", e);
                    }
                    // For a sync request the loop continues, so the response returned is the one
                    // from the last socket.
                    if (!request.forSync()) {
                        break;
                    }
                }
                catch (UnavailableException e) {
                    throw e;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new CryptoException(e);
                }
                finally {
                    // Runs on continue as well, so every socket taken is returned before the next
                    // is fetched.
                    session.releaseHsmSocket(hsmSocket);
                }
            }
        }
        finally {
            this.pool.release(session);
        }
        this.logger.fine("<- socketCommunication() end");
        return response;
    }

    /**
     * First call with repair false. If the send throws or the task serial number differs, it calls
     * itself once with repair true, which reconnects the socket first. A second failure is thrown.
     * A failed reconnect becomes SocketRepairException, which the caller treats as needing
     * background repair.
     */
    private Response primaryService(HSMSocket hsmSocket, Request request, boolean repair)
            throws CryptoException, SocketRepairException, HSMSocketException
    {
        this.logger.fine("-> primaryService()...");
        this.logger.info("=> hsmSocket=" + hsmSocket);
        this.logger.fine("=> request=" + BytesUtil.bytes2hex(request.encode()));
        this.logger.fine("=> repair=" + repair);

        if (repair)
        {
            try {
                if (!request.forSync())
                    hsmSocket.repair(Thread.currentThread().getId());
                else
                    hsmSocket.repair(Thread.currentThread().getId());
            }
            catch (HSMSocketException ex) {
                this.logger.log(Level.SEVERE, hsmSocket + " repair socket failed: ", ex);
                throw new SocketRepairException(hsmSocket + "repair socket failed:" + ex.getMessage(), ex);
            }
        }

        Response response = null;
        try
        {
            response = hsmSocket.sendAndReceive(request.encode());
        }
        catch (HSMSocketException ex) {
            if (!repair)
            {
                this.logger.log(Level.WARNING, hsmSocket + " first sendAndReceive failded: ", ex);
                return primaryService(hsmSocket, request, true);
            }
            this.logger.log(Level.SEVERE, hsmSocket + " second sendAndReceive failded: ", ex);
            throw new HSMSocketException(hsmSocket + " sendAndReceive failded", ex);
        }

        // A non-zero device error code is not retried; it fails this request at once.
        if (response.getErrorCode() != 0) {
            this.logger.severe(hsmSocket + " sendAndReceive return: " + response.getErrorInfo());
            throw new CryptoException(hsmSocket + " return( " + response.getErrorInfo() + " )");
        }

        // For example, request serial 7 answered with serial 6 causes a reconnect and one resend;
        // a second mismatch throws CryptoException.
        if (response.getTaskSN() != request.getnTaskSN()) {
            if (!repair) {
                this.logger.warning(hsmSocket + " first sendAndReceive response.getTaskSN() [" + response.getTaskSN() + "] != request.getnTaskSN() [ " + request.getnTaskSN() + "] ");
                return primaryService(hsmSocket, request, true);
            }

            this.logger.severe(hsmSocket + " second sendAndReceive response.getTaskSN() [" + response.getTaskSN() + "] != request.getnTaskSN() [ " + request.getnTaskSN() + "] ");
            throw new CryptoException(hsmSocket + " task not equal");
        }

        this.logger.fine("<- primaryService() end");
        return response;
    }
}
