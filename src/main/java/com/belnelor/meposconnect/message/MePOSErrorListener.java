package com.belnelor.meposconnect.message;

/**
 * Told of each error message from the MePOS, with its code, one of the GAFAMessage.ERR_* values.
 */
public interface MePOSErrorListener {

	void onMePOSError(int errorCode);
}
