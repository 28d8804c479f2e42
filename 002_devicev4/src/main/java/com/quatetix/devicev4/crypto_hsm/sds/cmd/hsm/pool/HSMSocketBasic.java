/*
 * Manages one TCP connection to an HSM described by HSMInfo, using a socket supplied by the
 * subclass. login connects, retrying once, then sends a LoginRequest and sets status 0 on a zero
 * response code. sendAndReceive checks that the stream holds no stray bytes and that the socket is
 * open, repairing it (close plus login) if needed, then writes the request and decodes a response
 * type chosen by command code. heartbeat pings idle connections and repairs broken ones. status,
 * inusing and lastUseTime are volatile, so a write from one thread is seen by others.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMSocketException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.net.request.IRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.login.LoginRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.random.RandomRequest;
import com.quatetix.net.response.IResponse;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.Response;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.common.GetKeyStatusResponse;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.symm.DecryptAdditionalResponse;
import com.quatetix.devicev4.log.CryptoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class HSMSocketBasic extends HSMSocket {
    protected Logger logger = CryptoLogger.logger;
    /**
     * connectSocket uses the same value as a literal for both socket buffers.
     */
    protected static final int BUFFER_SIZE = 16384;
    /**
     * Starts at 1, and login sets it to 0 on success. heartbeat skips status 2, tries a repair at
     * status 1, and drops 0 back to 1 when a ping fails.
     */
    protected volatile int status = 1;
    private Socket socket;
    private OutputStream out;
    private InputStream in;
    protected HSMInfo hsmInfo;
    /**
     * heartbeat leaves the socket alone while this is true; callers set it through setInusing.
     */
    private volatile boolean inusing = false;
    /**
     * Milliseconds, updated at the start of each sendAndReceive. Because it starts at 0, the first
     * heartbeat sees the socket as idle for any ordinary period.
     */
    private volatile long lastUseTime = 0L;

    public HSMSocketBasic(HSMInfo hsmInfo) {
        super(hsmInfo);
        this.hsmInfo = hsmInfo;
    }

    /**
     * Must return an unconnected socket; connectSocket sets buffers and options, then connects it.
     */
    protected abstract Socket createSocket() throws HSMSocketException;

    public HSMInfo getHSMInfo() {
        return this.hsmInfo;
    }

    public void setHSMInfo(HSMInfo info) {
        this.hsmInfo = info;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        // Only 0 to 2 are accepted; setStatus(3) throws IllegalArgumentException.
        if (status >= 0 && status <= 2) {
            this.status = status;
        } else {
            throw new IllegalArgumentException("Unsupported status : " + status);
        }
    }

    public boolean isInusing() {
        return this.inusing;
    }

    public void setInusing(boolean inusing) {
        this.inusing = inusing;
    }

    public void login() throws HSMSocketException {
        this.logger.info("-> login()...");
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.fine("=> " + this.hsmInfo);
        }

        try {
            this.connectSocket();
        } catch (IOException e) {
            // Partial resources from the failed attempt are released before the single retry; a
            // second IOException is wrapped in HSMSocketException.
            this.closeSocket();
            if (this.logger.isLoggable(Level.FINER)) {
                this.logger.log(Level.FINER, "The first connection to hsm failed, try again...", e);
            }

            try {
                this.connectSocket();
            } catch (IOException retryException) {
                this.closeSocket();
                throw new HSMSocketException("Try to connect to hsm failed again", retryException);
            }
        }

        LoginRequest loginRequest = new LoginRequest(this.hsmInfo);
        IResponse response = null;

        try {
            // Uses the same send path as normal requests; the socket is fresh here, so no repair
            // is triggered.
            response = this.sendAndReceive(loginRequest);
        } catch (HSMSocketException e) {
            this.closeSocket();
            throw new HSMSocketException("Send login request failed", e);
        }

        // A nonzero code closes the socket and leaves status unchanged.
        if (response.getResponseCode() != 0) {
            this.closeSocket();
            throw new HSMSocketException("Socket[" + this + "] return [" + response.getErrorInfo() + "]");
        } else {
            this.status = 0;
            this.logger.info("<- login() end");
        }
    }

    private void connectSocket() throws HSMSocketException, IOException {
        this.socket = this.createSocket();
        this.socket.setReceiveBufferSize(16384);
        this.socket.setSendBufferSize(16384);
        this.socket.setTcpNoDelay(true);
        // HSMInfo timeouts are in seconds and scaled to milliseconds; a connectTimeout of 5 gives
        // 5000 ms.
        this.socket.connect(new InetSocketAddress(this.hsmInfo.getIp(), this.hsmInfo.getPort()), this.hsmInfo.getConnectTimeout() * 1000);
        // Read timeout for each blocking read, so a stalled response decode fails instead of
        // hanging.
        this.socket.setSoTimeout(this.hsmInfo.getServiceTimeout() * 1000);
        this.socket.setKeepAlive(true);
        this.in = this.socket.getInputStream();
        this.out = this.socket.getOutputStream();
    }

    /**
     * Each stream is closed in its own try, so a failure on one still closes the rest. Each field
     * is nulled after a successful close, which makes a second call skip it.
     */
    public void closeSocket() {
        this.logger.info("-> closeSocket()...");

        try {
            if (this.in != null) {
                this.in.close();
                this.in = null;
            }
        } catch (Exception e) {
        }

        try {
            if (this.out != null) {
                this.out.close();
                this.out = null;
            }
        } catch (Exception e) {
        }

        try {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        } catch (Exception e) {
        }

        this.logger.info("<- closeSocket() end");
    }

    public void repairSocket() throws HSMSocketException {
        this.logger.info("-> repairSocket()...");
        // Closing first discards any stale streams; login then reconnects and sets status 0, or
        // throws with the socket closed.
        this.closeSocket();
        this.login();
        this.logger.info("<- repairSocket() end");
    }

    public IResponse sendAndReceive(IRequest request) throws HSMSocketException {
        // The timestamp is taken before sending, so even a failed request counts as use for
        // heartbeat.
        this.lastUseTime = System.currentTimeMillis();
        // encode must run before getRequestMsg so that the bytes reflect the request fields.
        request.encode();
        byte[] requestMsg = request.getRequestMsg();
        if (this.logger.isLoggable(Level.INFO)) {
            this.logger.info("-> sendAndReceive()...");
        }

        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.fine("=> lastUseTime=" + this.lastUseTime);
            request.recordLog(this.logger);
            this.logger.fine("=> request length=" + requestMsg.length);
        }

        // Unread bytes left on the stream mean the connection is out of step and must be rebuilt
        boolean doRepair = false;

        try {
            // If available() throws, the exception is ignored and no repair is forced.
            int available = this.in.available();
            if (available > 0) {
                doRepair = true;
            }
        } catch (Exception e) {
        }

        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.fine("=> doRepair=" + doRepair);
            this.logger.fine("=> socket.isClosed()=" + this.socket.isClosed());
            this.logger.fine("=> socket.isConnected()=" + this.socket.isConnected());
        }

        // Writes directly only when no unread bytes remain and the socket is open and connected;
        // otherwise the socket is rebuilt first. A write failure throws without changing status.
        if (!doRepair && !this.socket.isClosed() && this.socket.isConnected()) {
            try {
                this.out.write(requestMsg);
                this.out.flush();
            } catch (Exception e) {
                this.logger.log(Level.SEVERE, "Write command to out error", e);
                throw new HSMSocketException("Send command failed[ " + e.getMessage() + " ]", e);
            }
        } else {
            this.repairSocket();

            try {
                this.out.write(requestMsg);
                this.out.flush();
            } catch (Exception e) {
                this.logger.log(Level.SEVERE, "Write command to out error", e);
                throw new HSMSocketException("Send command failed[ " + e.getMessage() + " ]", e);
            }
        }

        int command = request.getCommand();
        IResponse response = new Response(command);
        // Commands 1048581, 1048583 and 10485771 decode as DecryptAdditionalResponse, 131077 as
        // GetKeyStatusResponse, and all others as the generic Response.
        if (command != 1048581 && command != 1048583 && command != 10485771) {
            if (command == 131077) {
                response = new GetKeyStatusResponse(command);
            }
        } else {
            response = new DecryptAdditionalResponse(command);
        }

        try {
            // Reads the reply from the same stream the request was written to; a failure is
            // wrapped and status is left unchanged.
            response.decode(this.in);
        } catch (Exception e) {
            throw new HSMSocketException("Read return response failed[ " + e.getMessage() + " ]", e);
        }

        if (this.logger.isLoggable(Level.FINE)) {
            response.recordLog(this.logger);
        }

        if (this.logger.isLoggable(Level.INFO)) {
            this.logger.info("<- sendAndReceive() end");
        }

        return response;
    }

    /**
     * Acts only when the idle time exceeds period, in milliseconds, and the socket is not in use.
     * With lastUseTime 10000, current 70000 and period 30000, the idle time is 60000, so it
     * proceeds.
     */
    public void heartbeat(long period) {
        this.logger.info("--> heartbeat()...");
        long current = System.currentTimeMillis();
        if (current - this.lastUseTime > period && !this.inusing) {
            if (this.logger.isLoggable(Level.FINE)) {
                this.logger.fine(this.toString());
                this.logger.fine("=> current = " + current);
                this.logger.fine("=> lastUseTime = " + this.lastUseTime);
                this.logger.fine("=> period = " + period);
            }

            if (this.status == 2) {
                return;
            }

            if (this.status == 1) {
                try {
                    // A failed repair is only logged; the status check below then stops the ping.
                    this.repairSocket();
                } catch (Exception e) {
                    this.logger.log(Level.WARNING, "Fail to repair socket " + this.toString() + " " + e.getMessage() + " cause by " + (e.getCause() == null ? "" : e.getCause().getMessage()));
                    if (this.logger.isLoggable(Level.FINE)) {
                        this.logger.log(Level.WARNING, "Fail to repair socket" + this.toString(), e);
                    }
                }
            }

            // Covers status 1 after a failed repair, and any other value besides 0.
            if (this.status != 0) {
                this.logger.warning("Fail to run hearbeat requst, status = " + this.status);
                return;
            }

            // A RandomRequest with argument 1 serves as the keep-alive message; sending it also
            // refreshes lastUseTime.
            IRequest request = new RandomRequest(1);

            try {
                this.sendAndReceive(request);
            } catch (HSMSocketException e) {
                this.logger.log(Level.WARNING, "Fail to run hearbeat reqeust " + this.toString(), e);
                if (this.status == 0) {
                    // Moving from 0 to 1 makes the next idle heartbeat attempt a repair.
                    this.status = 1;
                }
            }
        }

    }

    public String toString() {
        // Used in log and exception messages, so it shows the HSMInfo description.
        return this.hsmInfo.toString();
    }
}
