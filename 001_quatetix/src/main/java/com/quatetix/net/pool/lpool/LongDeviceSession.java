/*
 * Keeps a pool of logged-in sockets to one device. openDevice creates poolSize sockets, logs in
 * the first at once and the rest on a background thread, and starts a daemon heartbeat timer. The
 * timer refills, probes and re-admits sockets and recomputes the session status. Callers take an
 * idle socket with getSocket and hand it back through releaseSocket. Both synchronize on the idle
 * list, whose notifyAll calls wake waiting callers whenever the status changes. Status 0 means
 * usable, and any other value makes getSocket throw.
 */
package com.quatetix.net.pool.lpool;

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
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LongDeviceSession implements DeviceSession {
	private Logger logger = ConsoleLogger.getLogger();
	/**
	 * Idle sockets ready to hand out, and the monitor for every wait and notify.
	 */
	private List<DeviceSocket> sockets = new LinkedList<>();
	/**
	 * Every socket created for this device, idle or in use, which the heartbeat and closeSession
	 * walk.
	 */
	private List<DeviceSocket> socketsClone = new ArrayList<>();
	private List<DeviceStateListener> stateListenerList = new ArrayList<>();
	private Timer timer;
	private long period;
	private DeviceInfo deviceInfo;
	/**
	 * Stays 1 until the first login succeeds.
	 */
	private int status = 1;
	private boolean stop;
	private DeviceSocketFactory deviceSocketFactory;

	public LongDeviceSession(DeviceInfo deviceInfo, DeviceSocketFactory deviceSocketFactory) {
		this.deviceInfo = deviceInfo;
		this.deviceSocketFactory = deviceSocketFactory;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return this.deviceInfo;
	}

	/**
	 * 建立对设备的连接池
	 */
	@Override
	public void openDevice() throws NetException {
		for (int i = 0; i < deviceInfo.getPoolSize(); i++) {
			DeviceSocket socket = deviceSocketFactory.createDeviceSocket(deviceInfo);
			socketsClone.add(socket);
		}
		// 需要按照poolSize建立每个socket的安全通道，以确保可用
		// 先建立一个服务，让其他部分也能尽快连上设备
		DeviceSocket socket = socketsClone.get(0);
		try {
			socket.login();
			sockets.add(socket);
			status = 0;
			deviceInfo.setStatus(status);
		} catch (SocketException e) {
			socket.setStatus(1);
			throw new NetException(deviceInfo + " can not connect", e);
		} finally {
			// The timer and loader thread start even when the first login failed, so the heartbeat
			// can bring the device up later; e.g. a heartbeat of 10 gives a 10000 ms period after
			// a 5 s delay.
			timer = new Timer(true);
			period = deviceInfo.getHeartbeat() * 1000;
			timer.schedule(new HeartBeatTask(), 5 * 1000, period); // 5秒后开始

			// 单开一个线程把剩余的socketsClone添加入sockets
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 1; i < deviceInfo.getPoolSize(); i++) {
						if (stop) {
							return;
						}
						DeviceSocket socket = socketsClone.get(i);
						try {
							socket.login();
							// releaseSocket queues the socket only if its status is 0, and
							// otherwise sets the whole session to 1.
							releaseSocket(socket); // 利用现有的机制。
						} catch (SocketException e) {
							logger.log(Level.SEVERE, deviceInfo + " ,cant connect.", e);
							socket.setStatus(1);
						}
					}
				}
			}).start();

		}
	}

	/**
	 * 添加状态监听器
	 */
	@Override
	public void addStateListener(DeviceStateListener stateListener) {
		stateListenerList.add(stateListener);
	}

	/**
	 * 获取socket连接
	 */
	@Override
	public DeviceSocket getSocket() {
		DeviceSocket socket = null;
		synchronized (sockets) {
			if (status != 0) {
				throw new NetRuntimeException(deviceInfo + " is not ok, Please select other one");
			}
			// Loops because notifyAll also fires on status changes, and after each wake the status
			// is rechecked so waiters throw when the device goes down or closes. An interrupt just
			// repeats the loop.
			while (sockets.isEmpty()) {
				try {
					sockets.wait();
				} catch (InterruptedException e) {
				}
				if (status != 0) {
					throw new NetRuntimeException(deviceInfo + " is not ok, Please select other one");
				}
			}
			socket = sockets.remove(0);
		}
		socket.setInusing(true);
		return socket;
	}

	/**
	 * 获取当前Session的状态
	 */
	@Override
	public int getDeviceStatus() {
		return status;
	}
	
	/**
	 * 设置设备状态，并同步到所有socket
	 */
	@Override
	public void setDeviceStatus(int _status) {
		// Setting the same status does nothing and wakes no waiters.
		if (this.status == _status) {
			return;
		}
		this.status = _status;
		this.deviceInfo.setStatus(this.status);
		socketsClone.forEach(e -> {
			e.setStatus(_status);
		});
		synchronized (sockets) {
			sockets.notifyAll();
		}
	}

	/**
	 * 将socket 释放到连接池中
	 */
	@Override
	public void releaseSocket(DeviceSocket socket) {
		synchronized (sockets) {
			// A socket with a non-zero status is left out of the idle list, and the session
			// becomes unusable until the heartbeat recomputes its status.
			if (socket.getStatus() != 0) {
				this.status = 1;
				sockets.notifyAll();
			} else {
				sockets.add(socket);
				sockets.notifyAll();
			}
		}
		socket.setInusing(false);
	}

	/**
	 * 可用密码机客户端数量
	 */
	@Override
	public int getSocketSize() {
		// Counts idle sockets only, which is the figure the balancing pool compares.
		return sockets.size();
	}

	/**
	 * 关闭设备,需要将安全通道中的信息都清空掉
	 */
	@Override
	public void closeSession() {
		this.status = 2;
		this.deviceInfo.setStatus(status);
		// stop ends the background login loop, and the notify makes blocked getSocket calls see
		// status 2 and throw.
		stop = true;
		synchronized (sockets) {
			sockets.notifyAll();
		}
		if (timer != null) {
			timer.cancel();
		}

		while (!socketsClone.isEmpty()) {
			DeviceSocket hsmSocket = socketsClone.remove(0);
			// Polls every 100 ms until the holder releases the socket, and only then closes it.
			while (hsmSocket.isInusing()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			hsmSocket.closeSocket();
		}
	}

	/**
	 * 心跳服务，用于检测密码机状态
	 *
	 */
	private class HeartBeatTask extends TimerTask {

		@Override
		public void run() {
			// 如果密码机client数量小于配置值，则需要新建立连接，并建立安全通道
			while (socketsClone.size() < deviceInfo.getPoolSize()) {
				DeviceSocket socket = deviceSocketFactory.createDeviceSocket(deviceInfo);
				socketsClone.add(socket);
				try {
					socket.login();
					releaseSocket(socket); // 放回空闲队列。
				} catch (SocketException e) {
					socket.setStatus(1);
				}
			}

			int tmpStatus = 0;
			boolean sendMsg = false;
			for (int i = 0; i < socketsClone.size(); i++) {
				DeviceSocket socket = socketsClone.get(i);
				int oldDeviceStatus = socket.getStatus();
				socket.heartbeat(period);
				int newDeviceStatus = socket.getStatus();
				if (oldDeviceStatus != newDeviceStatus) {
					String prefix = "unavailable";
					if (newDeviceStatus == 0) {
						prefix = "available";
						// A socket that recovers is queued again unless it is already idle.
						if (!sockets.contains(socket)) {// 如果密码机恢复服务了，将密码机重新加入
							releaseSocket(socket);
						}
					}
					// 心跳检测时，第一个状态发生变化的通道通知所有状态监听者
					if (!sendMsg) {
						String finalPrefix = prefix;
						stateListenerList.forEach(e -> {
							logger.info("send device status message: IP:" + socket.getDeviceInfo().getIp() + ", state="
									+ finalPrefix);
							e.changeState(socket.getDeviceInfo().getIp(), newDeviceStatus, finalPrefix);
						});
						sendMsg = true;
					}
				}
				// Any socket status other than 0 or 3 sets the session to 1; e.g. statuses 0,3,0
				// give 0 and 0,1,0 give 1.
				if (newDeviceStatus != 0 && newDeviceStatus != 3) {
					tmpStatus = 1;
				}
			}
			// A session at status 3 keeps that status; otherwise the computed status replaces it
			// and waiters are woken to recheck.
			if(status != 3) {
				status = tmpStatus;
				deviceInfo.setStatus(status);
				synchronized (sockets) {
					sockets.notifyAll();
				}
			}
		}
	}

}
