/*
 * Configures the shared "SWSDSCrypto" java.util.logging logger from a Config. The static block
 * holds it at SEVERE until initLogger runs. initLogger drops old handlers and resolves the log
 * file path against the config file's directory or an environment variable. It then writes the
 * resolved path back into the Config and attaches a console handler and, unless the level is OFF,
 * a size-rotating file handler.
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

/**
 * Logger.
 * 
 */
public class CryptoLogger {
	public static final Logger logger = Logger.getLogger("SWSDSCrypto");
	static {
		logger.setLevel(Level.SEVERE);
	}
	
	public static void  initLogger(Config config)
			throws ConfigException {
 
		// File handlers are closed before removal so a repeated call releases their files;
		// disabling parent handlers keeps records from also reaching the root logger's handlers.
		Handler[] handlers   = logger.getHandlers();
        for(Handler handler : handlers) { 
             if(handler instanceof FileHandler) {
                 handler.close();
             }
             logger.removeHandler(handler);
         }
        logger.setUseParentHandlers(false);
		
		String logPath   = config.getLogFile();
 
		
		String configPath   = config.getConfigFilePath();
 

		// Without a config file path a non-empty log path is required; with one, a null log path
		// defaults to DEFAULT_LOG_PATH beside the config file, and a relative path is resolved
		// there or through a ${VAR} prefix.
		if(configPath==null){
			if(logPath==null||logPath.length()==0){
				throw new ConfigException(  "The log file should be FullPath.");
			}
		}else{
			if(logPath==null){
				logPath  = getParentPath(configPath)+ ConfigConst.DEFAULT_LOG_PATH;
			}
			if(isFullPath(logPath)==false){
				if(logPath.contains("$")){
					logPath      =  getEnvPath(logPath, configPath);
				}else{
					logPath      = getParentPath(configPath) + logPath;
				}
			}			
		}
		config.setLogInfo(logPath);
 
		int   iniLevel   = config.getLevel();
		int   iLogSize   = config.getMaxSize();
		int   iLogCount  = config.getCount();
  
		Level level = toLevel(iniLevel);
  
		logger.setLevel(level);
		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(level);
		consoleHandler.setFormatter(new LogFormatter());
		logger.addHandler(consoleHandler);
 
		if(level != Level.OFF){
			 
			File logFile = new File(logPath);
			File logParentFile= logFile.getParentFile();
			
			if(logParentFile != null && (logParentFile.isFile() || !logParentFile.exists()))
				logParentFile.mkdirs();
			FileHandler fileHandler=null;
			try {
				// Size is in megabytes, so 10 gives a 10485760-byte limit per file, rotating over
				// iLogCount files and appending to existing ones; on failure only the console
				// handler stays attached.
				fileHandler = new FileHandler(logPath,
						iLogSize * 1024 * 1024, iLogCount, true);
			} catch (Exception ef) {
				logger.log(Level.SEVERE, "FileHandler error.", ef);
				return;
			}
			fileHandler.setLevel(level);
			fileHandler.setFormatter(new LogFormatter());
			logger.addHandler(fileHandler);
		}
		

		logger.fine("Configfile(swsds.ini) path = " + configPath);		
		logger.fine("[ErrorLog] : log = " + logPath);

		logger.fine("[ErrorLog] : level = " + level);

	}
	
	/**
	 * Maps 0 to 6 onto OFF, SEVERE, WARNING, INFO, CONFIG, FINE and ALL; any other number,
	 * negative included, gives ALL.
	 */
	public static Level toLevel(int n){
		Level level=null;
		switch(n){
		case 0://off
			level = Level.OFF;
			break;
		case 1://severe
			level=Level.SEVERE;
			break;
		case 2://warning
			level=Level.WARNING;
			break;
		case 3://info
			level=Level.INFO;
			break;
		case 4://config
			level=Level.CONFIG;
			break;
		case 5://fine
			level=Level.FINE;
			break;
		case 6://all
			level=Level.ALL;
			break;
		default:
			level=Level.ALL;
		}
		return level;

	}
	
	
	/**
	 * Absolute if it starts with "/" or has ":\" right after a single leading character, as in
	 * "C:\logs".
	 */
	public static boolean isFullPath(String filePath) {
		boolean flag=false;
		if (filePath.startsWith("/")) {
			flag=true;
		} else if(filePath.contains(":\\")&&filePath.indexOf(":\\")==1){
			flag=true;
		}
		return flag;
	}

	/**
	 * Expects "${NAME}rest": for "${LOGDIR}/a.log" it reads LOGDIR from the environment and
	 * appends "/a.log"; if the variable is unset, the config file's directory is used instead.
	 */
	public static String getEnvPath(String oldPath, String filePath) {
		String newPath=null;
		String[] paths=null;
		paths = oldPath.split("}", -1);
		String envPath = System.getenv(paths[0].substring(2));
		if (envPath == null) {
			newPath = getParentPath(filePath) + paths[1];
		} else {
			newPath = envPath + paths[1];
		}
		return newPath;
	}
	
	/**
	 * Returns filePath's directory, or "." when it has none, always ending in a separator so a
	 * file name can be appended.
	 */
	public static String getParentPath(String filePath) {
		File f = new File(filePath);
		String parentPath = f.getParent();
		if (parentPath == null)
			parentPath = ".";
		if ((parentPath.endsWith("/") == false)
				&& (parentPath.endsWith("\\") == false)) {
			parentPath = parentPath + File.separator;
		}
		return parentPath;
	}
	

}
