package com.belnelor.meposconnect;

/**
 * The printers that the printer's id query tells apart: it answers 0x00 for the MePOS printer.
 */
enum PrinterIDs {
	COGNITIVE(0),
	GENERIC(1);

	private final int printerID;

	PrinterIDs(int printerID) {
		this.printerID = printerID;
	}

	int getPrinterID() {
		return printerID;
	}

	/**
	 * Any id other than the MePOS printer's gives GENERIC.
	 */
	static PrinterIDs getForPrinterId(int printerId) {
		return printerId == COGNITIVE.printerID ? COGNITIVE : GENERIC;
	}
}
