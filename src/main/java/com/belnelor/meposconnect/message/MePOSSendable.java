package com.belnelor.meposconnect.message;

import java.util.concurrent.CompletableFuture;

import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

/**
 * A message for the connection manager to send, with what it waits for in reply. The manager
 * sends sendables one at a time; blocking() completes once the exchange has ended, whatever its
 * outcome, which the callback, if any, is told first.
 */
public class MePOSSendable {

	public interface ResponseCallback {
		void trasmitionFailed(TransmitionFailureCode code, String reason);

		void responseReceived(GAFAMessage message);
	}

	public enum TransmitionFailureCode {
		/** The link could not be opened, written or read. */
		CONNECTION_ERROR,
		/** The awaited reply did not come in time. */
		TIMEOUT,
		/** The MePOS answered with an error message. */
		DEVICE_ERROR,
		/** The connection manager's communication was terminated. */
		TERMINATED
	}

	private final GAFAMessage message;
	private final boolean waitResponse;
	private final boolean waitData;
	private final byte responseType;
	private final ResponseCallback callback;
	private final CompletableFuture<Void> finished = new CompletableFuture<>();

	public MePOSSendable(GAFAMessage message, boolean waitResponse, byte responseType, ResponseCallback callback) {
		this(message, waitResponse, false, responseType, callback);
	}

	/**
	 * @param waitData when true, only a reply that carries content counts, not an empty acknowledge
	 */
	public MePOSSendable(GAFAMessage message, boolean waitResponse, boolean waitData, byte responseType,
			ResponseCallback callback) {
		this.message = message;
		this.waitResponse = waitResponse;
		this.waitData = waitData;
		this.responseType = responseType;
		this.callback = callback;
	}

	public GAFAMessage getMessage() {
		return message;
	}

	public boolean isWaitResponse() {
		return waitResponse;
	}

	/**
	 * @return true when the message is the reply this sendable waits for
	 */
	public boolean isAwaitedReply(GAFAMessage reply) {
		return reply.getType() == responseType && (!waitData || reply.getMessageSpecificContent().length > 0);
	}

	public void responseReceived(GAFAMessage reply) {
		try {
			if (callback != null) {
				callback.responseReceived(reply);
			}
		} finally {
			finished.complete(null);
		}
	}

	public void trasmitionFailed(TransmitionFailureCode code, String reason) {
		try {
			if (callback != null) {
				callback.trasmitionFailed(code, reason);
			}
		} finally {
			finished.complete(null);
		}
	}

	/**
	 * Marks the exchange ended, for a sendable that waits for nothing.
	 */
	public void sent() {
		finished.complete(null);
	}

	/**
	 * @return a future that completes when the exchange has ended
	 */
	public CompletableFuture<Void> blocking() {
		return finished;
	}
}
