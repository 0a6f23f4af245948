package com.belnelor.meposconnect;

/**
 * Told of each step of a network configuration of the MePOS.
 */
public interface MePOSConfigurationCallback {

	void onConfigurationProgress(int step, String message);
}
