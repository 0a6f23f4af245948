/*
 * Picks the connection manager for a connection type. USB and GENERIC_USB get the serial USB
 * manager, and WIFI and GENERIC_WIFI get the WiFi one, with the generic forms relabelled by
 * asGeneric on the new object. A null or unmatched type falls back to serial USB.
 */
package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.log.MePOSLogger;

public class MePOSConnectionFactory {

	public AbstractConnectionManager getInstance(MePOSConnectionType type) {
		// Each call builds a new default logger, so managers made here do not share one.
		return getConnectionManagerInstance(type, new MePOSLogger());
	}

	/**
	 * @return a logger at the given level whose lines name the connection type
	 */
	public static MePOSLogger getLoggerInstance(MePOSConnectionType type, MePOSLogger.LOG_LEVEL level,
			MePOSLogger.LoggerListener listener) {
		return new MePOSLogger(String.valueOf(type), level, listener);
	}

	public static AbstractConnectionManager getConnectionManagerInstance(MePOSConnectionType type, MePOSLogger logger) {
		if (type == null) {
			return new MePOSConnectionSerialUsb(logger);
		}

		switch (type) {
		case USB:
			return new MePOSConnectionSerialUsb(logger);
		case WIFI:
			return new MePOSConnectionWiFi(logger);
		case GENERIC_USB:
			return new MePOSConnectionSerialUsb(logger).asGeneric();
		case GENERIC_WIFI:
			return new MePOSConnectionWiFi(logger).asGeneric();
		default:
			return new MePOSConnectionSerialUsb(logger);
		}
	}
}
