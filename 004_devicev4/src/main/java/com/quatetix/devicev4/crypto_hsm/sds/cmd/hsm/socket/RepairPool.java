/*
 * Runs recovery for one failing HSM address and reports the outcome to the pool's state listener.
 * A static list of addresses under repair, read and changed by the two synchronized static
 * methods, stops a second run for the same address from starting. checkHsmIP claims the address
 * and sets every pooled socket with that address to status 1. run then retries repair on those
 * sockets every three seconds until their status leaves 1, and removeHsmIP releases the address.
 * The listener hears "unavailable" at the start and the final state at the end.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket;

import com.quatetix.devicev4.api.HSMStateListener;
import com.quatetix.devicev4.log.CryptoLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class RepairPool implements Runnable {
	private Logger logger = CryptoLogger.logger;
	private static RepairExceptionHandler exceptionHandler = new RepairExceptionHandler();
	private HSMSocket hsmSocket;
	/**
	 * Addresses currently under repair, shared by every instance.
	 */
	private static List<String> repairHsmIP = new ArrayList<String>();

	/**
	 * Both are read once when the class loads, so every repair walks the session list the pool
	 * returned at that time.
	 */
	static HSMPool pool = HSMPool.getPool();
	static List<HSMSession> allSessions = pool.getAllSessions();

	public RepairPool(HSMSocket socket) {
		this.hsmSocket = socket;
	}

	/**
	 * Returns the live list, not a copy, so a caller sees later additions and removals.
	 */
	public static List<String> getRepairHsmIP() {
		return repairHsmIP;
	}

	/**
	 * Returns 1 with no side effects when the address is already listed, compared
	 * case-insensitively. Otherwise it lists the address, marks matching sockets and returns 0.
	 * The class lock means two callers cannot both get 0 for the same address.
	 */
	public static synchronized int checkHsmIP(String IP) {
		for (int i = 0; i < repairHsmIP.size(); i++) {
			if (repairHsmIP.get(i).equalsIgnoreCase(IP)) {
				return 1;
			}
		}

		repairHsmIP.add(IP);

		for (int i = 0; i < allSessions.size(); i++) {
			HSMSession session = allSessions.get(i);
			int size = session.getSize();
			// Asks the session for a socket getSize() times rather than indexing into it.
			for (int j = 0; j < size; j++) {
				HSMSocket hsmSocket = null;
				hsmSocket = session.getEverySocket();
				if (hsmSocket != null && hsmSocket.getIp().equals(IP)) {
					hsmSocket.setStatus(1);
				}
			}
		}

		return 0;
	}

	@Override
	public void run() {
		// This thread object only supplies the id that tags the log lines and is passed to repair.
		Thread curthread = new Thread(this);
		curthread.setUncaughtExceptionHandler(exceptionHandler);
		logger.warning("class RepairPool ->run......first line...... , curthread.getId=" + curthread.getId());
		String ip = hsmSocket.getIp();
		// A result of 1 means another run already owns this address, so this one exits without
		// telling the listener anything.
		if (checkHsmIP(ip) == 1) {
			logger.warning(ip + " is already in repairpool.");
			logger.warning("class RepairPool -> checkHsmIP(hsmSocket.getIp())==1......return , curthread.getId="
					+ curthread.getId());
			return;
		} else {
			logger.warning(ip + " is added in repairpool.");
		}

		int stateFlag = 1;
		String stateMsg = "unavailable";
		HSMStateListener listener = pool.getHsmStateListener();
		if (listener != null)
			listener.changeState(hsmSocket.getIp(), stateFlag, stateMsg);

		try {
			// Pauses before the first repair attempt; an interrupt only shortens the wait.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			logger.warning("class RepairPool -> Thread.sleep InterruptedException ,IP:" + hsmSocket.getIp() + " "
					+ e.getMessage());
		}

		for (int i = 0; i < allSessions.size(); i++) {
			HSMSession session = allSessions.get(i);
			int size = session.getSize();
			for (int j = 0; j < size; j++) {
				HSMSocket hsmSocket = session.getEverySocket();
				if (hsmSocket != null && hsmSocket.getIp().equals(this.hsmSocket.getIp())) {
					if (hsmSocket.getStatus() == 1) {
						// Retries until the status moves off 1. An error from repair is logged and
						// another attempt follows three seconds later.
						while (hsmSocket.getStatus() == 1) {
							try {
								logger.warning("class RepairPool -> hsmSocket.repair() run...... , curthread.getId="
										+ curthread.getId());
								hsmSocket.repair(curthread.getId());
							} catch (Exception e) {
								logger.warning("class RepairPool -> hsmSocket.repair() CryptoException ,IP:"
										+ this.hsmSocket.getIp() + " " + e.getMessage());
							}

							if (hsmSocket.getStatus() == 1) {
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									logger.warning("class RepairPool -> Thread.sleep InterruptedException ,IP:"
											+ this.hsmSocket.getIp() + " " + e.getMessage());
								}
							} else {
								// For example, a socket at status 1 whose repair sets it to 0
								// gives flag 0, "available", in the final report.
								stateFlag = 0;
								stateMsg = "available";
							}
						}
					}

					// Status 3 gives flag 2, "removed". When several sockets match, the last
					// assignment wins. If no socket was at status 1 or 3, the flag stays 1,
					// "unavailable".
					if (hsmSocket.getStatus() == 3) {
						stateFlag = 2;
						stateMsg = "removed";
					}
				}
			}
		}

		// The address is released before the listener is told, so a later failure on it can start
		// a new repair.
		removeHsmIP(ip);
		logger.warning(ip + " is removed from repairpool.");
		if (listener != null) {
			logger.warning("do changeState");
			listener.changeState(hsmSocket.getIp(), stateFlag, stateMsg);
		}
		logger.warning("class RepairPool -> hsmSocket.repair()   success......last line..... , curthread.getId="
				+ curthread.getId());
	}

	public static synchronized int removeHsmIP(String IP) {
		for (int i = 0; i < repairHsmIP.size(); i++) {
			if (repairHsmIP.get(i).equalsIgnoreCase(IP)) {
				repairHsmIP.remove(i);
				return 0;
			}
		}

		return 1;
	}
}
