package com.belnelor.meposconnect.message;

/**
 * What a reply from the MePOS means, as ResponseMatcher reads it.
 */
public enum MePOSMessageResponse {
	UNKNOWN,
	PRINT_ACKNOWLEDGED,
	ERROR_PRINTER_NOT_OK,
	PRINTER_STATUS_OK,
	PRINTER_STATUS_NOT_READY,
	WIFI_ACKNOWLEDGED,
	IO_CHANGE_OK
}
