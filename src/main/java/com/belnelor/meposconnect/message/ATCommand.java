package com.belnelor.meposconnect.message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A command for the network module: settings in the order they were added. A command with no
 * setting is a timer, which sends nothing and only listens.
 */
public class ATCommand {

	private final List<String> lines = new ArrayList<>();

	/**
	 * @param value the value to set, or "?" to ask for the current one
	 */
	public ATCommand add(String key, String value) {
		lines.add("at+" + key + "=" + value + "\r\n");
		return this;
	}

	public ATCommand add(String key, int value) {
		return add(key, String.valueOf(value));
	}

	/**
	 * @return the AT text, one line "at+key=value\r\n" a setting
	 */
	public byte[] byteBuild() {
		return String.join("", lines).getBytes(StandardCharsets.ISO_8859_1);
	}

	public boolean isTimer() {
		return lines.isEmpty();
	}
}
