/*
 * Sets up one shared java.util.logging logger for the crypto code. initLogger removes any existing
 * handlers and works out the log file path from the config. It then maps the numeric level and
 * attaches a console handler and a size-rotating, appending file handler, both with the same level
 * and formatter. Relative log paths resolve against the config file's directory, and a leading
 * "${VAR}" is read from the environment. Until initLogger runs, only SEVERE records pass.
 */
package com.quatetix.devicev4.log;

import com.quatetix.devicev4.crypto_hsm.config.Config;
import com.quatetix.devicev4.crypto_hsm.config.ConfigConst;
import com.quatetix.devicev4.crypto_hsm.config.ConfigException;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CryptoLogger {

	public static final Logger logger = Logger.getLogger("SWSDSCrypto");

	static {
		logger.setLevel(Level.SEVERE);
	}

	public static void initLogger(Config config) throws ConfigException {

		// 移除所有handler
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			if (handler instanceof FileHandler) {
				// Closing each FileHandler before removing it releases its stream and lock file,
				// so calling initLogger again does not leave the old log file open.
				handler.close();
			}
			logger.removeHandler(handler);
		}
		// Without this, records would also reach the root logger's handlers and print to the
		// console twice.
		logger.setUseParentHandlers(false);

		String logPath = config.getLogFile();
		String configPath = config.getConfigFilePath();
		// With no config file there is no directory to resolve against, so the log path is only
		// required to be non-empty and is used as given.
		if (configPath == null) {
			if (logPath == null || logPath.length() == 0) {
				throw new ConfigException("The log file should be FullPath.");
			}
		} else {
			if (logPath == null) {
				logPath = getParentPath(configPath) + ConfigConst.DEFAULT_LOG_PATH;
			}
			// For example, config "/etc/app/swsds.ini" with log "logs/a.log" gives
			// "/etc/app/logs/a.log".
			if (!isFullPath(logPath)) {
				if (logPath.contains("$")) {
					logPath = getEnvPath(logPath, configPath);
				} else {
					logPath = getParentPath(configPath) + logPath;
				}
			}
		}
		int iniLevel = config.getLevel();
		int iLogSize = config.getMaxSize();
		int iLogCount = config.getCount();
		Level level = toLevel(iniLevel);

		logger.setLevel(level);

		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(level);
		consoleHandler.setFormatter(new LogFormatter());
		logger.addHandler(consoleHandler);

		File logFile = new File(logPath);
		File logParentFile = logFile.getParentFile();
		if (logParentFile != null && (logParentFile.isFile() || !logParentFile.exists())) {
			logParentFile.mkdirs();
		}
		FileHandler fileHandler = null;
		try {
			// 第二个参数单位为 Byte
			fileHandler = new FileHandler(logPath, iLogSize * 1024 * 1024, iLogCount, true);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "FileHandler error.", e);
			// On failure only the console handler stays attached, so the error is reported there
			// and the fine-level path lines below are skipped.
			return;
		}
		fileHandler.setLevel(level);
		fileHandler.setFormatter(new LogFormatter());
		logger.addHandler(fileHandler);

		logger.fine("Configfile(swsds.ini) path = " + configPath);
		logger.fine("[ErrorLog] : log = " + logPath);
		logger.fine("[ErrorLog] : level = " + level);
	}

	// 将配置中的日志等级数值 对应到 java.util.logging.Level
	public static Level toLevel(int n) {
		Level level = null;

		switch (n) {
		case 0:
			level = Level.OFF;
			break;
		case 1:
			level = Level.SEVERE;
			break;
		case 2:
			level = Level.WARNING;
			break;
		case 3:
			level = Level.INFO;
			break;
		case 4:
			level = Level.CONFIG;
			break;
		case 5:
			level = Level.FINE;
			break;
		case 6:
			level = Level.ALL;
			break;
		// Any value outside 0 to 6, including negatives, logs everything.
		default:
			level = Level.ALL;
		}
		return level;
	}

	public static boolean isFullPath(String filePath) {
		if (filePath.startsWith("/")) {
			return true;
		} else if (filePath.contains(":\\") && filePath.indexOf(":\\") == 1) {
			return true;
		}
		return false;
	}

	// 解析 "${VAR}rest" 形式的路径，环境变量不存在时使用配置文件所在目录
	public static String getEnvPath(String oldPath, String filePath) {
		String newPath = null;
		String[] paths = null;

		// "${HOME}/log/a.log" splits into "${HOME" and "/log/a.log", and substring(2) strips "${"
		// to leave the variable name.
		paths = oldPath.split("}", -1);
		String envPath = System.getenv(paths[0].substring(2));
		if (envPath == null) {
			newPath = getParentPath(filePath) + paths[1];
		} else {
			newPath = envPath + paths[1];
		}

		return newPath;
	}

	public static String getParentPath(String filePath) {
		File f = new File(filePath);
		String parentPath = f.getParent();
		// A bare file name has no parent, so the current directory "." is used.
		if (parentPath == null) {
			parentPath = ".";
		}
		// A trailing separator is added so a file name can be appended directly.
		if (!parentPath.endsWith("/") && !parentPath.endsWith("\\")) {
			parentPath += File.separator;
		}
		return parentPath;
	}
}
