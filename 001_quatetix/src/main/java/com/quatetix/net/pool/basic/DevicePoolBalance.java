/*
 * Picks the device slot by load: among sessions with status 0 it returns the one with the most
 * idle sockets, or the first usable slot when only one device is counted.
 */
package com.quatetix.net.pool.basic;

import com.quatetix.net.NetRuntimeException;
import com.quatetix.net.pool.DeviceSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 对多机集群作负载均衡
 *
 */
public abstract class DevicePoolBalance extends DevicePoolBasic {

	@Override
	public int getHsmIndex() {
		int hsmIndex = 1;
		Map<Integer, Integer> hsmIndexInfo = new TreeMap<>();
		// Scanning stops once as many usable slots as deviceCount have been collected.
		for (int i = 1; i < sessions.length && hsmIndexInfo.size() < deviceCount; i++) {
			DeviceSession hsmSession = sessions[i];
			if (hsmSession != null) {
				if (hsmSession.getDeviceStatus() == 0) {
					if (deviceCount == 1) {
						return i;
					}
					hsmIndexInfo.put(i, hsmSession.getSocketSize());
				}
			}
		}
		if (!hsmIndexInfo.isEmpty()) {
			// 选取空闲连接数最多的密码机
			List<Map.Entry<Integer, Integer>> hsmIndexInfoList = new ArrayList<Map.Entry<Integer, Integer>>(
					hsmIndexInfo.entrySet());
			// The sort is stable and the keys arrive in index order, so the last entry has the
			// most idle sockets and, on ties, the highest index; e.g. {1=3, 2=5, 3=5} picks 3.
			Collections.sort(hsmIndexInfoList, Comparator.comparing(Map.Entry::getValue));
			hsmIndex = hsmIndexInfoList.get(hsmIndexInfoList.size() - 1).getKey();
		} else {
			throw new NetRuntimeException("No fine HSM");
		}
		return hsmIndex;
	}

}
