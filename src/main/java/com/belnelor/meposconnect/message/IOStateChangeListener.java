package com.belnelor.meposconnect.message;

/**
 * Told of each change of the MePOS ports that the device reports, such as the cash drawer opening.
 * The state is the 18-byte port state, laid out as the answer to a GETPCONTROL message.
 */
public interface IOStateChangeListener {

	void onIOStateChanged(byte[] state);
}
