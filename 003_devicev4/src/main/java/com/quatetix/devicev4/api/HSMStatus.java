/*
 * Exactly two constants, so any status check is a two-way choice.
 */
package com.quatetix.devicev4.api;

/**
 * 密码机在线状态
 */
public enum HSMStatus {
	STATUS_OK, STATUS_UNAVAIABLE
}
