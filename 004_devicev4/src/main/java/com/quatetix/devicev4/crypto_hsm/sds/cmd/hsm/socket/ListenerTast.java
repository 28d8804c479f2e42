/*
 * Runs forever as a background health check. Every sleepTime minutes it borrows a session from
 * HSMPool and probes each socket that has status 0 with a fixed request. A socket that fails the
 * probe is marked 1 and handed to a daemon RepairPool thread. Every socket and the session are
 * returned in finally blocks, even when probing throws.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.Request;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.Response;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;

import java.util.logging.Logger;

/**
 * 监听任务
 *
 */
public class ListenerTast implements Runnable{

	private Logger logger = CryptoLogger.logger;
	private int sleepTime=0;

	public ListenerTast(int sleepTime){
		this.sleepTime = sleepTime;
	}

	private static ListenerExceptionHandler exceptionHandler = new ListenerExceptionHandler();

	@Override
	public void run() {
		logger.warning("ListenerTast starting..."+Thread.currentThread().getId());
		Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);
		final HSMPool pool = HSMPool.getPool();
		while(true){
			try {
				// Minutes become milliseconds, so 5 gives 300000, and 0 makes the probes run back
				// to back. Above 35791 the int overflows; a negative value makes sleep throw
				// IllegalArgumentException, which ends the thread through the uncaught handler.
				Thread.sleep(sleepTime * 60 * 1000);
			} catch (InterruptedException e) {
				logger.warning("ListenerTast error,sleepTime is "+sleepTime +"," +e.getMessage());
				e.printStackTrace();
			}
			HSMSession session = pool.getSession();
			int size = session.getSize();
			try {
				for (int i = 0; i < size; i++) {
					HSMSocket hsmSocket = session.getEverySocket();
					if (hsmSocket != null) {
						try {
							// Sockets already marked 1 are skipped and left to their repair
							// threads.
							if (hsmSocket.getStatus() == 0) {
								try {
			                        Request request = new Request(131074, BytesUtil.int2bytes(1));
			                        Response response = hsmSocket.sendAndReceive(request.encode());

			                        if (response.getErrorCode() != 0) {
			                            logger.fine(hsmSocket+" sendAndReceive return: " + response.getErrorInfo());
			                            throw new HSMSocketException(hsmSocket+" return( " + response.getErrorInfo() + " )");
			                        }
			                    }catch (HSMSocketException e) { 
			                        logger.severe("Listener -- IP:( "+hsmSocket.getIp()+" ),cant connect.");
			                        hsmSocket.setStatus(1);
			                        RepairPool rt = new RepairPool(hsmSocket);
			    					Thread t1 = new Thread(rt);
			    					t1.setDaemon(true);
		    						t1.setName("ListenerTast RepairPool");
			    					t1.start();
			                    }
							}
						} finally {
							// 一定要归还
							session.releaseHsmSocket(hsmSocket);
						}
					}
				}
			} finally {
				pool.release(session);
			}
		}
	}

}
