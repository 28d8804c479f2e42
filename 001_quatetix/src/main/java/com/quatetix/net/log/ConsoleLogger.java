/*
 * Supplies a shared java.util.logging Logger. A static initializer gives the built-in logger a
 * single console handler at SEVERE, and initLogger can set it up again at another level. setLogger
 * installs a replacement, which getLogger then returns instead of the built-in one.
 */
package com.quatetix.net.log;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.quatetix.devicev4.log.LogFormatter;

public class ConsoleLogger {

    private static Logger logger = Logger.getLogger("ConsoleLogger");

    private static Logger custormLogger;

    static {
        initLogger(Level.SEVERE);
    }

    public static void initLogger(Level level) {
        // Clean all handlers
        Handler[] handlers = logger.getHandlers();
        // Removes every existing handler, closing file handlers first so their files are released,
        // so repeated calls never stack up console handlers.
        for (Handler handler : handlers) {
            if (handler instanceof FileHandler) {
                handler.close();
            }
            logger.removeHandler(handler);
        }

        logger.setUseParentHandlers(false);

        // Add customize ConsoleHandler
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(level);
        consoleHandler.setFormatter(new LogFormatter());
        logger.addHandler(consoleHandler);
    }

    public static void setLogger(Logger logger) {
        ConsoleLogger.custormLogger = logger;
    }

    public static Logger getLogger() {
        return custormLogger == null ? logger : custormLogger;
    }
}
