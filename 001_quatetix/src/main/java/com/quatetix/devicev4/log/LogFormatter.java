/*
 * Formats each java.util.logging record as one line: a timestamp with milliseconds, the level
 * name, the thread name and the message, followed by the stack trace when the record carries a
 * throwable.
 */
package com.quatetix.devicev4.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log line format: time [level] [thread] message.
 * 
 */
public class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder line = new StringBuilder();
		// A new SimpleDateFormat is made on each call, because that class is not thread-safe and
		// format may run on several threads.
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		line.append(" [").append(record.getLevel().getName()).append("]");
		// The name comes from the thread that calls format, not from the record.
		line.append(" [").append(Thread.currentThread().getName()).append("] ");
		line.append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter stack = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(stack));
			line.append(stack);
		}
		return line.toString();
	}
}
