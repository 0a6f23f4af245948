package com.belnelor.meposconnect;

/**
 * Told when a queued receipt starts and completes printing, and of each error on the way.
 */
public interface MePOSPrinterCallback {

	void onPrinterStarted(MePOSConnectionType connectionType, String ipAddress);

	void onPrinterCompleted(MePOSConnectionType connectionType, String ipAddress);

	void onPrinterError(MePOSException exception);
}
