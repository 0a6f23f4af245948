package com.belnelor.meposconnect.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MePOSLogger {

	/**
	 * From the most to the least detailed. A logger prints the messages at its level and above.
	 */
	public enum LOG_LEVEL {
		LEVEL_TRACE,
		LEVEL_DEBUG,
		LEVEL_INFO,
		LEVEL_ERROR
	}

	/**
	 * Receives every message that the logger prints.
	 */
	public interface LoggerListener {
		void onLogMessage(LOG_LEVEL level, String message);
	}

	private LOG_LEVEL loggingLevel = LOG_LEVEL.LEVEL_ERROR;
	private LoggerListener listener;
	private String name;

	public MePOSLogger() {
	}

	/**
	 * @param name the name that every line carries after its time, or null for none
	 */
	public MePOSLogger(String name, LOG_LEVEL loggingLevel, LoggerListener listener) {
		this.name = name;
		this.loggingLevel = loggingLevel;
		this.listener = listener;
	}

	public void setLoggingLevel(LOG_LEVEL loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public void trace(String log) {
		print(LOG_LEVEL.LEVEL_TRACE, log);
	}

	public void debug(String log) {
		print(LOG_LEVEL.LEVEL_DEBUG, log);
	}

	public void info(String log) {
		print(LOG_LEVEL.LEVEL_INFO, log);
	}

	public void error(String log) {
		print(LOG_LEVEL.LEVEL_ERROR, log);
	}

	/**
	 * Logs at debug level.
	 */
	public void log(String log) {
		debug(log);
	}

	
	/**
	 * Below the logging level nothing happens. Otherwise the text goes to the listener, and is
	 * prefixed with the local wall-clock time to milliseconds and printed to standard output.
	 */
	private void print(LOG_LEVEL level, String log) {
		if (level.compareTo(loggingLevel) < 0) {
			return;
		}
		if (listener != null) {
			listener.onLogMessage(level, log);
		}
		if (name != null) {
			log = name + " : " + log;
		}
		String DATE_FORMAT_NOW = "HH:mm:ss.SSS";	
		Date date =  new Date();
		// A new formatter is built on every call, so concurrent callers never share one.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.getDefault());
		String stringDate = sdf.format(date);

		log = stringDate + " : " + log;
	
		System.out.println(log);
    }
}
