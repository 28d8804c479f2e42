/*
 * Provides a device session in which each getSocket opens and logs in a new DeviceSocket and
 * releaseSocket closes it, so no connection outlives a request. The status field drives the
 * behaviour: it starts at 1, openDevice sets it to 0 after a trial connection, and getSocket
 * refuses unless it is 0. A daemon timer runs HeartBeatTask, which probes with a new connection
 * and passes the result to changeStatus. getSocket and releaseSocket also call changeStatus when a
 * connection fails.
 */
package com.quatetix.net.pool.spool;

import com.quatetix.net.DeviceSocketFactory;
import com.quatetix.net.DeviceStateListener;
import com.quatetix.net.NetException;
import com.quatetix.net.NetRuntimeException;
import com.quatetix.net.SocketException;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.log.ConsoleLogger;
import com.quatetix.net.pool.DeviceSession;
import com.quatetix.net.pool.DeviceSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 短连接会话：每次取socket时新建连接并登录，释放时关闭连接；心跳以新建连接检测设备状态
 *
 */
public final class ShortDeviceSession implements DeviceSession {
	private Logger logger = ConsoleLogger.getLogger();
	private List<DeviceStateListener> stateListenerList = new ArrayList<>();
	/**
	 * Counts sockets handed out and not yet released; getSocketSize subtracts it from the pool
	 * size.
	 */
	private AtomicInteger consumeCount = new AtomicInteger();
	private Timer timer;
	private DeviceInfo deviceInfo;
	private int status = 1;
	private DeviceSocketFactory deviceSocketFactory;

	public ShortDeviceSession(DeviceInfo deviceInfo, DeviceSocketFactory deviceSocketFactory) {
		this.deviceInfo = deviceInfo;
		this.deviceSocketFactory = deviceSocketFactory;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return this.deviceInfo;
	}

	/**
	 * 试连设备，并启动心跳
	 */
	@Override
	public void openDevice() throws NetException {
		try {
			// The trial connection is closed at once; only the switch of status to 0 matters.
			connect().closeSocket();
			status = 0;
			deviceInfo.setStatus(status);
		} catch (SocketException e) {
			throw new NetException(deviceInfo + " can not connect", e);
		} finally {
			// The heartbeat starts in finally, so it also runs when the first connect fails and
			// can later raise status to 0.
			timer = new Timer(true);
			long period = deviceInfo.getHeartbeat() * 1000L;
			// The heartbeat setting is in seconds, so 30 gives a 30000 ms period. A heartbeat of 0
			// or less makes schedule throw IllegalArgumentException.
			timer.schedule(new HeartBeatTask(), 5 * 1000, period); // 5秒后开始
		}
	}

	private DeviceSocket connect() throws SocketException {
		DeviceSocket socket = deviceSocketFactory.createDeviceSocket(deviceInfo);
		try {
			// If login fails, the socket is closed before the exception is rethrown, so a failed
			// connect leaves no open socket.
			socket.login();
		} catch (SocketException e) {
			socket.closeSocket();
			throw e;
		}
		return socket;
	}

	@Override
	public void addStateListener(DeviceStateListener stateListener) {
		stateListenerList.add(stateListener);
	}

	/**
	 * 新建一条已登录的连接；连不上时设备置为不可用，返回的socket状态非0，由调用方另选设备
	 */
	@Override
	public DeviceSocket getSocket() {
		if (status != 0) {
			throw new NetRuntimeException(deviceInfo + " is not ok, Please select other one");
		}
		DeviceSocket socket = deviceSocketFactory.createDeviceSocket(deviceInfo);
		try {
			socket.login();
		} catch (SocketException e) {
			logger.log(Level.SEVERE, deviceInfo + " can not connect", e);
			socket.closeSocket();
			// With status 1, later getSocket calls throw until a heartbeat succeeds.
			changeStatus(1);
		}
		// The count rises even for a failed socket and only releaseSocket lowers it, so every
		// socket returned here has to be released.
		consumeCount.incrementAndGet();
		socket.setInusing(true);
		return socket;
	}

	@Override
	public int getDeviceStatus() {
		return status;
	}

	@Override
	public void setDeviceStatus(int _status) {
		this.status = _status;
		this.deviceInfo.setStatus(this.status);
	}

	/**
	 * 关闭用完的连接
	 */
	@Override
	public void releaseSocket(DeviceSocket socket) {
		// A socket that reports a non-zero status marks an available device unavailable; a later
		// heartbeat can restore it.
		if (socket.getStatus() != 0 && status == 0) {
			changeStatus(1);
		}
		socket.setInusing(false);
		socket.closeSocket();
		consumeCount.decrementAndGet();
	}

	/**
	 * 尚可新建的连接数：连接池大小减去正在使用的连接数
	 */
	@Override
	public int getSocketSize() {
		return deviceInfo.getPoolSize() - consumeCount.get();
	}

	@Override
	public void closeSession() {
		// setDeviceStatus bypasses changeStatus, so no listener hears of status 2. Status 2 makes
		// HeartBeatTask return early and makes getSocket throw.
		setDeviceStatus(2);
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 心跳服务，用于检测密码机状态
	 *
	 */
	private class HeartBeatTask extends TimerTask {

		@Override
		public void run() {
			if (status == 2 || status == 3) {
				return;
			}
			int newStatus = 0;
			try {
				connect().closeSocket();
			} catch (SocketException e) {
				logger.log(Level.FINE, deviceInfo + " heartbeat failed", e);
				newStatus = 1;
			}
			changeStatus(newStatus);
		}
	}

	/**
	 * 设备状态变化时设置状态，并通知所有状态监听者
	 */
	private synchronized void changeStatus(int newStatus) {
		// Listeners are told only when the value really changes, so repeated identical heartbeat
		// results send nothing.
		if (newStatus == status) {
			return;
		}
		setDeviceStatus(newStatus);
		String prefix = newStatus == 0 ? "available" : "unavailable";
		// Each listener gets the device IP, the new status, and "available" for 0 or "unavailable"
		// for any other value.
		stateListenerList.forEach(e -> {
			logger.info("send device status message: IP:" + deviceInfo.getIp() + ", state=" + prefix);
			e.changeState(deviceInfo.getIp(), newStatus, prefix);
		});
	}
}
