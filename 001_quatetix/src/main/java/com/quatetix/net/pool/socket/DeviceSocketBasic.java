/*
 * Manages one connection to a device: login opens a plain or SSL socket, retries the connect once,
 * then runs an optional login exchange and marks the socket ready with status 0. sendAndReceive is
 * the single path for every exchange: it holds the object's lock, rebuilds the connection through
 * repairSocket when the socket is closed or unread bytes are waiting, then writes the encoded
 * request and lets the response decode itself from the stream. heartbeat is meant to be called
 * periodically; it reconnects a socket left at status 1, sends a keep-alive exchange on idle
 * sockets and falls back to status 1 when that fails. Subclasses supply the login and heartbeat
 * messages.
 */
package com.quatetix.net.pool.socket;

import com.quatetix.net.SocketException;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.log.ConsoleLogger;
import com.quatetix.net.pool.DeviceSocket;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.response.IResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * hsm socket，执行登录和心跳命令
 */
public abstract class DeviceSocketBasic implements DeviceSocket {
	private Logger logger = ConsoleLogger.getLogger();

	/**
	 * 16 KiB (16384 bytes), used as both the receive and the send buffer size in connectSocket.
	 */
	protected static final int BUFFER_SIZE = 1024 * 16;

	/**
	 * Starts at 1, which heartbeat treats as needing a reconnect; login sets 0 once ready,
	 * heartbeat skips 2 and 3, and setStatus accepts only 0 to 3.
	 */
	protected int status = 1;

	/**
	 * While true, heartbeat leaves this socket alone.
	 */
	private boolean inusing = false;

	/**
	 * Time in ms of the last exchange or of a failed login; 0 means never used, and heartbeat
	 * skips such sockets.
	 */
	private long lastUseTime = 0x00;

	private Socket socket;

	private OutputStream out;

	private InputStream in;

	protected DeviceInfo deviceInfo;// 包含访问HSM所需信息

	public DeviceSocketBasic(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		if (status >= 0 && status <= 3) {
			this.status = status;
		}
		else {
			throw new IllegalArgumentException("Unsupported status : " + status);
		}
	}

	public boolean isInusing() {
		return inusing;
	}

	public void setInusing(boolean inusing) {
		this.inusing = inusing;
	}

	public void login() throws SocketException {
		logger.info("-> login()...");
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> " + deviceInfo);
		}

		try {
			// The first failed connect closes the half-open socket, and the retry gets a fresh
			// Socket from connectSocket.
			connectSocket();
		}
		catch (IOException e) {
			// 首次连接hsm失败时，需要关闭socket
			closeSocket();
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "The first connection to hsm failed, try again...", e);
			}
			try {
				connectSocket();
			}
			catch (IOException ee) {
				// 第二次连接hsm失败时，需要关闭socket
				closeSocket();
				// Stamping the failure time makes the socket eligible for heartbeat, which ignores
				// lastUseTime 0, so a later heartbeat can try the reconnect again.
				lastUseTime = System.currentTimeMillis();
				throw new SocketException("Try to connect to hsm failed again", ee);
			}
		}

		IRequest loginRequest = createLoginRequest(deviceInfo);
		IResponse response = createLoginResponse(deviceInfo);
		// A subclass may return null for either object to skip the login exchange; the socket is
		// then marked ready right after connecting.
		if (loginRequest != null && response != null) {
			try {
				sendAndReceive(loginRequest, response);
			}
			catch (SocketException e) {
				closeSocket();
				throw new SocketException("Send login request failed", e);
			}

			// A failed send or an unsuccessful reply closes the socket and leaves status
			// unchanged, so the caller only sees the SocketException.
			if (!response.isSuccess()) {
				closeSocket();
				throw new SocketException("Socket[" + this + "] return [" + response.getErrorInfo() + "]");
			}
		}
		// 连接socket成功，并且login成功
		status = 0;
		logger.info("<- login() end");
	}

	public abstract IRequest createLoginRequest(DeviceInfo deviceInfo);

	public abstract IResponse createLoginResponse(DeviceInfo deviceInfo);

	public abstract IRequest createHeartBeatRequest(DeviceInfo deviceInfo);

	public abstract IResponse createHeartBeatResponse(DeviceInfo deviceInfo);

	/**
	 * Timeouts in DeviceInfo are seconds: a connectTimeout of 5 waits 5000 ms for the connect, and
	 * serviceTimeout bounds each blocking read while a response decodes. Buffers and TCP_NODELAY
	 * are set before connecting.
	 */
	private void connectSocket() throws SocketException, IOException {

		if (deviceInfo.isSsl()) {
			socket = DeviceSocketSSL.createSocket(deviceInfo);
		}
		else {
			socket = DeviceSocketPlain.createSocket(deviceInfo);
		}

		socket.setReceiveBufferSize(BUFFER_SIZE);
		socket.setSendBufferSize(BUFFER_SIZE);
		socket.setTcpNoDelay(true);
		socket.connect(new InetSocketAddress(deviceInfo.getIp(), deviceInfo.getPort()),
				deviceInfo.getConnectTimeout() * 1000);
		socket.setSoTimeout(deviceInfo.getServiceTimeout() * 1000);
		socket.setKeepAlive(true);

		in = socket.getInputStream();
		out = socket.getOutputStream();

	}

	/**
	 * Each close error is ignored, so this can run on a partly opened or already closed socket; a
	 * field is nulled only when its close returns.
	 */
	public void closeSocket() {
		logger.info("-> closeSocket()...");
		try {
			if (in != null) {
				in.close();
				in = null;
			}
		}
		catch (Exception e) {}
		try {
			if (out != null) {
				out.close();
				out = null;
			}
		}
		catch (Exception e2) {}
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}
		catch (Exception e2) {}

		logger.info("<- closeSocket() end");
	}

	/**
	 * A full reconnect: drops the socket and runs login again, which sets status 0 on success or
	 * throws.
	 */
	public void repairSocket() throws SocketException {
		logger.info("-> repairSocket()...");
		closeSocket();
		login();
		logger.info("<- repairSocket() end");
	}

	public void sendAndReceive(IRequest requestObj, IResponse responseObj) throws SocketException {
		// The lock keeps one request and response on the stream at a time; it is reentrant, so the
		// nested login exchange run by repairSocket takes it again without blocking.
		synchronized (this) {
			// Stamped before the exchange, so heartbeat sees the socket as recently used even when
			// the exchange fails.
			lastUseTime = System.currentTimeMillis();

			requestObj.encode();
			byte[] requestMsg = requestObj.getRequestMsg();

			if (logger.isLoggable(Level.INFO)) {
				logger.info("-> sendAndReceive()...");
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.fine("=> lastUseTime=" + lastUseTime);
				requestObj.recordLog(logger);
				logger.fine("=> request length=" + requestMsg.length);
			}

			boolean doRepair = false;
			try {
				// Bytes waiting before a write mean an earlier response was not fully read, which
				// would put replies out of step, so the socket is rebuilt. Any error here leaves
				// doRepair false.
				int available = in.available();
				if (available > 0) {
					doRepair = true;
				}
			}
			catch (Exception e) {}

			if (logger.isLoggable(Level.FINE)) {
				logger.fine("=> doRepair=" + doRepair);
				logger.fine("=> socket.isClosed()=" + socket.isClosed());
				logger.fine("=> socket.isConnected()=" + socket.isConnected());
			}
			// socket被关闭或socket破损需要修复
			if (doRepair || socket.isClosed() || !socket.isConnected()) {
				// 之前的response没读完，应该修复
				repairSocket();
			}

			try {
				out.write(requestMsg);
				out.flush();
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Write command to out error", e);
				throw new SocketException("Send command failed[ " + e.getMessage() + " ]", e);
			}

			try {
				// The response reads its own framing from the stream; a read longer than the
				// serviceTimeout set in connectSocket fails here.
				responseObj.decode(in);
			}
			catch (Exception e) {
				throw new SocketException("Read return response failed[ " + e.getMessage() + " ]", e);
			}

			if (logger.isLoggable(Level.FINE)) {
				responseObj.recordLog(logger);
			}

			if (logger.isLoggable(Level.INFO)) {
				logger.info("<- sendAndReceive() end");
			}
		}
	}

	public void heartbeat(long heartbeatCommandInterval) {
		logger.info("--> heartbeat()...");

		long current = System.currentTimeMillis();
		// Example: interval 30000, lastUseTime 10000, current 35000 gives 25000 < 30000, so
		// nothing runs.
		if (lastUseTime == 0 || current - lastUseTime < heartbeatCommandInterval || this.inusing == true || this.status == 2 || this.status == 3) {
			// 不符合心跳执行条件
			return;
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info(toString());
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> current = " + current);
			logger.fine("=> lastUseTime = " + lastUseTime);
			logger.fine("=> period = " + heartbeatCommandInterval);
		}

		// A failed reconnect is only logged; status stays 1, so the next heartbeat tries again.
		if (status == 1) {
			try {
				repairSocket();
			}
			catch (Exception ne) {
				logger.log(Level.WARNING,
						"Fail to repair socket " + toString() + " " +ne.getMessage()+" cause by "+ (ne.getCause()==null?"":ne.getCause().getMessage()));

				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.WARNING, "Fail to repair socket" + toString(),ne);
				}
			}
		}

		// Only a socket at status 0, whether ready before or just repaired, goes on to the
		// keep-alive exchange.
		if (status == 0) {
		}else{
			logger.warning("Fail to run heartbeat request, status = " + status);
			return;
		}

		// Checked again because the reconnect above can take long enough for a caller to have
		// taken the socket.
		if(this.inusing==true){
			return;
		}

		IRequest request = createHeartBeatRequest(deviceInfo);
		IResponse response = createHeartBeatResponse(deviceInfo);
		try {
			sendAndReceive(request,response);
		}
		catch (SocketException e) {
			logger.log(Level.WARNING, "Fail to run heartbeat request " + toString(),e);
			// Marks the socket for a reconnect on the next heartbeat call.
			status = 1;
			return;
		}
	}

	public String toString() {
		return deviceInfo.toString();
	}

}
