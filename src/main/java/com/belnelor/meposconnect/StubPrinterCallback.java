package com.belnelor.meposconnect;

/**
 * Stands for a missing callback in the print queue, so that the receipt and callback lists keep
 * the same length. It does nothing.
 */
class StubPrinterCallback implements MePOSPrinterCallback {

	@Override
	public void onPrinterStarted(MePOSConnectionType connectionType, String ipAddress) {
	}

	@Override
	public void onPrinterCompleted(MePOSConnectionType connectionType, String ipAddress) {
	}

	@Override
	public void onPrinterError(MePOSException exception) {
	}
}
