package com.belnelor.meposconnect;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MePOSLogger {

	
	/**
	 * Prefixes the text with the local wall-clock time to milliseconds and prints it to standard
	 * output.
	 */
	public void log(String log) {
		String DATE_FORMAT_NOW = "HH:mm:ss.SSS";	
		Date date =  new Date();
		// A new formatter is built on every call, so concurrent callers never share one.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.getDefault());
		String stringDate = sdf.format(date);

		log = stringDate + " : " + log;
	
		System.out.println(log);
    }
}
