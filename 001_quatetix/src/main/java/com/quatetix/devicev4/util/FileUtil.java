/*
 * Reads or overwrites whole files, logging failures to the shared CryptoLogger logger instead of
 * throwing them.
 */
package com.quatetix.devicev4.util;

import com.quatetix.devicev4.log.CryptoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Store file.
 * 
 */
public class FileUtil {
	private static Logger logger = CryptoLogger.logger;
	
	/**
	 * Returns null when filePath has no directory part.
	 */
	public static String getFileDirectory(String filePath) {
		File file = new File(filePath);
		return file.getParent();
	}
	
	
	/**
	 * Read file data.
	 * 
	 * @param filePath file path
	 * @return file data.
	 */
	public static byte[] readData(String filePath) {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
			// The buffer is sized by available() and filled by one read call; any exception is
			// logged and the method returns null.
			byte[] data = new byte[inputStream.available()];
			inputStream.read(data);
			return data;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Store file error:" + e.getMessage());
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception localException1) {
				}
		}
		return null;
	}
	
	
	/**
	 * Write file data.
	 * 
	 * @param filePath file path
	 * 
	 */
	public static  void writeData(String filePath,byte[] data){
		FileOutputStream outputStream = null;
		try {
			// Replaces existing contents, since the stream is not opened for append; errors are
			// logged, not thrown, so callers cannot tell whether the write succeeded.
			outputStream = new FileOutputStream(filePath);
			outputStream.write(data);
			outputStream.flush();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Store file error:" + e.getMessage());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception localException2) {
				}
			}
		}

	}

	
	
}
