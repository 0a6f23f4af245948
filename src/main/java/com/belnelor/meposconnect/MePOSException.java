package com.belnelor.meposconnect;

/**
 * Thrown when a MePOS call cannot be carried out.
 */
public class MePOSException extends Exception {

	public MePOSException(String message) {
		super(message);
	}
}
