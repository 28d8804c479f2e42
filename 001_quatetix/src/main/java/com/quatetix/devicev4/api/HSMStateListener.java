package com.quatetix.devicev4.api;

/**
 * 密码机状态监听器：密码机状态变化时被调用。
 */
public interface HSMStateListener {
	/**
	 * @param IP        密码机IP
	 * @param stateFlag 状态标识，0为正常
	 * @param stateMsg  状态信息
	 */
	void changeState(String IP, int stateFlag, String stateMsg);
}
