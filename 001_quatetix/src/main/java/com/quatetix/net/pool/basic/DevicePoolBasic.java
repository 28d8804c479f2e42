/*
 * Holds one DeviceSession per device in an array slot given by DeviceInfo.getIndex(), with slot 0
 * unused and every scan starting at 1. openPool fills the slots and opens each device. Subclasses
 * supply the session type through createDeviceSession and the selection rule through getHsmIndex,
 * which getSession uses. Every public operation except openPool, hasClosed, releaseSession,
 * closePool and getSessionSize first calls checkPool. Such calls throw NetRuntimeException after
 * closePool, or before any device has opened.
 */
package com.quatetix.net.pool.basic;

import com.quatetix.net.DeviceSocketFactory;
import com.quatetix.net.DeviceStateListener;
import com.quatetix.net.NetException;
import com.quatetix.net.NetRuntimeException;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.log.ConsoleLogger;
import com.quatetix.net.pool.DevicePool;
import com.quatetix.net.pool.DeviceSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 长连接池的基本实现
 *
 */
public abstract class DevicePoolBasic implements DevicePool {
	private Logger logger = ConsoleLogger.getLogger();
	/**
	 * 注意init文件 hsm_index 从1开始
	 */
	protected DeviceSession[] sessions = new DeviceSession[100];
	/**
	 * Starts true, turns false as soon as one device opens, and closePool sets it back.
	 */
	private boolean closed = true;
	/**
	 * Counts devices added through openPool and addDevice, whether or not they connected.
	 */
	protected int deviceCount = 0;
	protected DeviceSocketFactory deviceSocketFactory;

	/**
	 * 根据init传过来的连接信息创建对应的连接池
	 */
	@Override
	public void openPool(List<DeviceInfo> deviceInfoList, DeviceSocketFactory _deviceSocketFactory)
			throws NetException {
		this.deviceSocketFactory = _deviceSocketFactory;
		for (DeviceInfo deviceInfo : deviceInfoList) {
			if (deviceInfo == null) {
				continue;
			}
			DeviceSession session = createDeviceSession(deviceInfo, _deviceSocketFactory);
			// Indexes must lie between 1 and 99, because slot 0 is never scanned.
			sessions[deviceInfo.getIndex()] = session;
			try {
				session.openDevice();
				closed = false;
			} catch (Exception e) {
				// A device that fails to connect is only logged and keeps its slot, so the pool
				// opens as long as one device connected.
				logger.log(Level.SEVERE, "DeviceSession" + " -[" + deviceInfo.getIndex() + "]- " + " " + deviceInfo
						+ " ,cant connect.", e);
			}
			deviceCount++;
		}
		// Throws only when no device connected, and leaves the failed sessions in their slots.
		if (closed) {
			throw new NetException("DeviceSession" + " -- all HSM can not connect");
		}
	}

	/**
	 * 创建Session 类对象（子类实现）
	 */
	public abstract DeviceSession createDeviceSession(DeviceInfo deviceInfo, DeviceSocketFactory _deviceSocketFactory);

	@Override
	public boolean hasClosed() {
		return closed;
	}

	@Override
	public void addStateListener(DeviceStateListener stateListener) {
		checkPool();
		for (int i = 1; i < sessions.length; i++) {
			DeviceSession session = sessions[i];
			if (session != null) {
				session.addStateListener(stateListener);
			}
		}
	}
	
	@Override
	public Map<String, Integer> getDeviceRunStatus() {
		checkPool();
		Map<String, Integer> runStatusMap = new HashMap<>(deviceCount);
		for (int i = 1; i < sessions.length; i++) {
			DeviceSession session = sessions[i];
			if (session != null) {
				DeviceInfo deviceInfo = session.getDeviceInfo();
				// Keys combine index and IP, so two devices that share an IP still get separate
				// entries.
				String key = "Index=" + deviceInfo.getIndex() + ",Ip=" + deviceInfo.getIp();
				runStatusMap.put(key, session.getDeviceStatus());
			}
		}
		return runStatusMap;
	}

	@Override
	public void editDeviceStatus(int index, int status) {
		checkPool();
		// An empty slot is ignored without error.
		if (sessions[index] == null) {
			return;
		}
		DeviceSession session = sessions[index];
		session.setDeviceStatus(status);
	}

	/**
	 * 动态添加密码机
	 */
	@Override
	public void addDevice(DeviceInfo deviceInfo) {
		checkPool();
		if (deviceInfo == null) {
			return;
		}
		DeviceSession session = createDeviceSession(deviceInfo, this.deviceSocketFactory);
		sessions[deviceInfo.getIndex()] = session;
		// As in openPool, a connect failure is only logged, and the session stays in its slot with
		// whatever status openDevice left.
		try {
			session.openDevice();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DeviceSession" + " -[" + deviceInfo.getIndex() + "]- " + " " + deviceInfo
					+ " ,cant connect.", e);
		}
		deviceCount++;
	}

	/**
	 * 动态删除密码机
	 */
	@Override
	public void delDevice(int index) {
		checkPool();
		DeviceSession session = sessions[index];
		if (session == null) {
			return;
		}
		// The slot is cleared before closing, so new lookups stop finding the session while
		// closeSession waits for sockets that are still in use.
		sessions[index] = null;
		session.closeSession();
	}

	/**
	 * 动态编辑密码机信息
	 */
	@Override
	public void editDevice(DeviceInfo deviceInfo) {
		checkPool();
		if (deviceInfo == null) {
			return;
		}
		DeviceSession session = sessions[deviceInfo.getIndex()];
		if (session != null) {
			// Editing is a close followed by a fresh session built from the new info.
			delDevice(deviceInfo.getIndex());
		}
		addDevice(deviceInfo);
	}

	/**
	 * 根据子类的选择策略，获取当前可用的密码机
	 */
	@Override
	public DeviceSession getSession() {
		checkPool();
		// The subclass picks the slot, or throws NetRuntimeException when no slot is usable.
		int hsmIndex = getHsmIndex();
		return sessions[hsmIndex];
	}
	
	@Override
	public DeviceSession getSession(String ip) {
		checkPool();
		for (int i = 1; i < sessions.length; i++) {
			DeviceSession session = sessions[i];
			// Returns the lowest-index session with a matching IP, or null.
			if (session != null && session.getDeviceInfo().getIp().equals(ip)) {
				return session;
			}
		}
		return null;
	}

	public abstract int getHsmIndex();

	/**
	 * Empty body, because the pool keeps no per-caller state.
	 */
	@Override
	public void releaseSession(DeviceSession session) {
	}

	@Override
	public void closePool() {
		closed = true;
		// Each session is closed and its slot cleared, while deviceCount is left unchanged.
		for (int i = 1; i < sessions.length; i++) {
			DeviceSession session = sessions[i];
			if (session != null) {
				session.closeSession();
			}
			sessions[i] = null;
		}
	}

	@Override
	public int getSessionSize() {
		return deviceCount;
	}

	private void checkPool() {
		if (closed) {
			throw new NetRuntimeException("The pool is closed");
		}
	}

}
