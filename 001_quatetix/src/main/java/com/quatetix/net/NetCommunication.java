/*
 * Sends a request to a device through a DevicePool and fills the response, either failing over
 * across pooled sessions or targeting one device by IP. Both entry points borrow a session, then
 * its socket, and pass them to primaryService, which does one exchange with a single repaired
 * retry. The socket is released before the session, in nested finally blocks. Errors reported by
 * the device stop the search at once, while socket faults move on to the next session.
 */
package com.quatetix.net;

import com.quatetix.net.log.ConsoleLogger;
import com.quatetix.net.pool.DevicePool;
import com.quatetix.net.pool.DeviceSession;
import com.quatetix.net.pool.DeviceSocket;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.response.IResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Socket communication.
 * 
 */
public class NetCommunication {

    private static Logger logger = ConsoleLogger.getLogger();

    /**
     * Sequential query, from the head to the tail
     * @param hsmPool
     * @param request
     * @param response
     * @throws NetException
     */
    public static void socketCommunication(DevicePool hsmPool,
                                           IRequest request, IResponse response)
            throws NetException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> socketCommunication()...");

        // At most one attempt per session slot: with 3 sessions where the first device status is
        // nonzero and the second socket works, the loop skips one, succeeds on the second and
        // breaks; if the third were reached and also unusable, a NetException is thrown.
        int size = hsmPool.getSessionSize();

        for (int i = 0; i < size; i++) {
            DeviceSession session = hsmPool.getSession();
            try {
                // Only status 0 counts as usable, for both the session's device and its socket; an
                // unusable one is skipped unless it is the last, which ends the search with an
                // error.
                if (session.getDeviceStatus() != 0) {
                    if (i == size - 1) {
                        logger.severe(
                                "error: all Socket( in session ) can not connected failed! session size=" + size);
                        throw new NetException("all hsm can not connected ");
                    }
                    continue;
                }
                DeviceSocket hsmSocket = session.getSocket();
                try {
                    if (hsmSocket == null
                            || hsmSocket.getStatus() != 0) {
                        if (i == size - 1) {
                            logger.severe(
                                    "error: all Socket( in session ) can not connected failed! session size=" + size);
                            throw new NetException("all hsm can not connected ");
                        }
                        continue;
                    }
                    try {

                        primaryService(hsmSocket, request, response, false);
                    } catch (Exception ex) {
                        // A failed repair marks the socket with status 1 and lets the loop try the
                        // next session, as does a SocketException left after the retry; a
                        // NetException, meaning an error code or a task number mismatch, is
                        // rethrown at once.
                        if (ex instanceof SocketRepairException) {
                            // mark the socket to be reopened
                            hsmSocket
                                    .setStatus(1);
                            logger.severe(
                                    "Set DeviceSocket status reopen, ip=" + hsmSocket
                                            .getDeviceInfo().getIp() + " status=" + hsmSocket
                                            .getStatus());
                        } else if (ex instanceof NetException) {
                            throw (NetException) ex;
                        }
                        if (i != size - 1) {
                            logger.severe("select another hsm,continue");
                            continue;
                        } else {
                            logger.severe(
                                    "all Socket( in session ) can not connected failed!... session size="
                                            + size);
                            throw new NetException("all hsm can not connected ",
                                    ex);
                        }
                    }

                } catch (Exception ex2) {
                    // Any exception escaping the inner block, including the NetExceptions thrown
                    // above, is wrapped in a new NetException.
                    throw new NetException(ex2);
                } finally {
                    session.releaseSocket(hsmSocket);
                }

                // Reached only after a successful exchange; the continue statements skip it but
                // still run both finally blocks.
                break;
            } finally {
                hsmPool.releaseSession(session);
            }
        }
        logger.fine("<- socketCommunication() end");
    }

    public static void socketCommunication(DevicePool hsmPool,
                                           IRequest request, IResponse response, String ipAddress)
            throws NetException {

        if (logger.isLoggable(Level.FINE))
            logger.fine("-> socketCommunicationIP()...");

        // No failover here: the request goes only to the session for ipAddress, and a missing
        // session, an unusable socket or any error from primaryService becomes a NetException.
        DeviceSession session = hsmPool.getSession(ipAddress);
        if (session == null) {
            logger.severe(
                    "error: No specific IP in the  Pool,  IP=" + ipAddress);
            throw new NetException(
                    "The ip Error. No specific IP in the  Pool,  IP="
                            + ipAddress);
        }
        try {

            DeviceSocket hsmSocket = session.getSocket();
            try {
                if (hsmSocket != null
                        && hsmSocket.getStatus() == 0) {
                    try {
                        primaryService(hsmSocket, request, response, false);

                    } catch (Exception ex) {
                        throw new NetException(ex);
                    }
                } else {
                    logger.severe(
                            "error: Specify IP(" + ipAddress + ") Socket( in session )  connect status is not ok! ");
                    throw new NetException(
                            " hsm " + ipAddress + " can not connected ");
                }

            } finally {
                session.releaseSocket(hsmSocket);
            }

        } finally {
            hsmPool.releaseSession(session);
        }
        logger.fine("<- socketCommunicationIP() end");
    }

    /**
     * repair is false on the first call; a SocketException or a task number mismatch triggers
     * exactly one recursive call with repair true, which first rebuilds the socket, so each call
     * makes at most two exchanges.
     */
    private static void primaryService(DeviceSocket hsmSocket,
                                       IRequest request, IResponse response, boolean repair)
            throws NetException, SocketRepairException, SocketException {

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("-> primaryService()...");
            logger.fine("=> hsmSocket=" + hsmSocket);
            logger.fine("=> repair=" + repair);
        }

        if (repair) {
            try {
                hsmSocket.repairSocket();
            } catch (SocketException ex) {
                logger.log(Level.SEVERE,
                        hsmSocket + " repair socket failed: ", ex);

                // Converted so the caller can mark this socket for reopening rather than treat it
                // as a device error.
                throw new SocketRepairException(
                        hsmSocket + "repair socket failed:" + ex.getMessage(),
                        ex);
            }
        }

        try {
            hsmSocket.sendAndReceive(request, response);
        } catch (SocketException ex) {
            if (repair == false) {
                if (logger.isLoggable(Level.FINE))
                    logger.log(Level.FINE,
                            hsmSocket + " first sendAndReceive failure: ", ex);
                primaryService(hsmSocket, request, response, true);
                return;
            }
            logger.log(Level.SEVERE,
                    hsmSocket + " second sendAndReceive failure: ", ex);

            throw new SocketException(
                    hsmSocket + " sendAndReceive failure", ex);
        }

        // A nonzero code comes back in the device's response, so it is not retried.
        if (response.getResponseCode() != 0) {
            logger.severe(hsmSocket + " sendAndReceive return: "
                    + response.getErrorInfo());
            throw new NetException(hsmSocket + " return( "
                    + response.getErrorInfo() + " )");
        }

        // A reply whose task number differs from the request's is not accepted; the exchange is
        // redone once on a repaired socket, and a second mismatch fails.
        if (response.getTaskSN() != request.getTaskSN()) {

            if (repair == false) {
                primaryService(hsmSocket, request, response, true);
                return;
            } else {
                logger.severe(hsmSocket + " second sendAndReceive "
                        + "response.getTaskSN() [" + response.getTaskSN()
                        + "] != " + "request.getnTaskSN() [ " + request.getTaskSN()
                        + "] ");

                throw new NetException(hsmSocket + " task not equal");
            }
        }

        logger.fine("<- primaryService() end");
    }

}
