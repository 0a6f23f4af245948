package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.MePOSConnectionType;

/**
 * Null and unlisted types fall back to USB. Building a USB connection probes for the device
 * straight away.
 */
public class MePOSConnectionFactory {

	public AbstractConnectionManager getInstance(MePOSConnectionType type) {
		if (type == null) {
			return new MePOSConnectionSerialUsb();
		}

		switch (type) {
		case USB:
			return new MePOSConnectionSerialUsb();
		case WIFI:
			return new MePOSConnectionWiFi();
		case GENERIC_USB:
			return new MePOSConnectionSerialUsb().asGeneric();
		case GENERIC_WIFI:
			return new MePOSConnectionWiFi().asGeneric();
		default:
			return new MePOSConnectionSerialUsb();
		}
	}
}
