package com.belnelor.meposconnect;

/**
 * What the receipt composer needs to know of a printer: the characters on a line, and the command
 * that selects code page 1252 (ESC t 16).
 */
class PrinterConfiguration {

	final int receiptCols;
	final byte[] codePage1252 = new byte[]{0x1B, 0x74, 0x10};

	/**
	 * The MePOS printer takes 80 mm paper, 48 characters a line; a generic one is taken to be a
	 * 58 mm printer, 32 characters a line.
	 */
	PrinterConfiguration(PrinterIDs printerId) {
		receiptCols = printerId == PrinterIDs.COGNITIVE ? 48 : 32;
	}
}
