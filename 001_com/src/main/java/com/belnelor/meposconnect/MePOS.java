package com.belnelor.meposconnect;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.connection.MePOSConnectionFactory;

/**
 * Represents the main class to connect to MePOS. 
 * It provides all functionality used to Control the different elements
 * of MePOS device such as the Printer, the Cash drawer, LEDs and of course
 * the configuration of the device itself. 
 */
public class MePOS {
	
	/**
	 * The one connection shared by every controller and the print queue, so closing it or changing
	 * its address affects all of them.
	 */
	private AbstractConnectionManager mPort;
	private MePOSConfigurationController mePOSConfigurationController;
	private MePOSLedController mePosLedController;
	private MePOSPrinterController mePosPrinterController;
	private PrinterQueue printerQueue;

	/**
	 * The int constants below are the values callers pass to or get back from the device calls.
	 */
	public static final int CUT_TYPE_FULL = 0; //!< Set cut type to full cut
	public static final int CUT_TYPE_PARTIAL = 1; //!< Set cut type to partial cut
	
	public static final int TEXT_STYLE_NONE = 0; //!< Set text style to: NONE 
	/**
	 * Each style is a single bit (1, 2, 4, 8), so an OR of styles keeps each one apart, e.g. BOLD
	 * | UNDERLINED = 5.
	 */
	public static final int TEXT_STYLE_BOLD = 1; //!< Set text style to: BOLD
	public static final int TEXT_STYLE_ITALIC = 2; //!< Set text style to: ITALIC
	public static final int TEXT_STYLE_UNDERLINED = 4; //!< Set text style to: UNDERLINED
	public static final int TEXT_STYLE_INVERSE = 8; //!< Set text style to: INVERSE
	
	public static final int TEXT_SIZE_NORMAL = 0; //!< Set text size to: NORMAL
	public static final int TEXT_SIZE_WIDE = 1; //!< Set text size to: WIDE
	
	public static final int TEXT_POSITION_LEFT = 0; //!< Set text position to: LEFT 
	public static final int TEXT_POSITION_CENTER = 1; //!< Set text position to: CENTER
	public static final int TEXT_POSITION_RIGHT = 2; //!< Set text position to: RIGHT
	
	public static final int BARCODE_TYPE_UPCA = 0; //!< Set Barcode type to: UPCA
	public static final int BARCODE_TYPE_CODE39 = 1; //!< Set Barcode type to: CODE39
	public static final int BARCODE_TYPE_PDF417 = 2; //!< Set Barcode type to: PDF417
	
	public static final int BARCODE_HRI_NONE = 0; //!< Show no text on the barcode
	public static final int BARCODE_HRI_ABOVE = 1; //!< Show text above the barcode
	public static final int BARCODE_HRI_BELOW = 2; //!< Show text below the barcode
	public static final int BARCODE_HRI_BOTH = 3; //!< Show text below and above the barcode
	
	/**
	 * These equal the drawer bit read by the configuration controller: bit set gives 1 (CLOSED),
	 * bit clear gives 0 (OPENED).
	 */
	public static final int CASH_DRAWER_STATUS_OPENED = 0; //!< Response from the cashDrawerStatus method: OPENED
	public static final int CASH_DRAWER_STATUS_CLOSED = 1; //!< Response from the cashDrawerStatus method: CLOSED
	
	/**
	 * Returned by the int methods on failure. It is also 1, the same value as
	 * CASH_DRAWER_STATUS_CLOSED.
	 */
	private static final int ERROR_CODE_GENERAL = 1;
	
	private MePOSLogger mLogger = new MePOSLogger();
	
	/**
	 * The class constructor requires the connection type desired to control MePOS.
	 */
	public MePOS(MePOSConnectionType type) {
		// The port must exist before the controllers, since each is built around this same
		// instance. The queue wraps the printer controller, so it is created last.
		mPort = new MePOSConnectionFactory().getInstance(type);
		mePOSConfigurationController = new MePOSConfigurationController(mPort, mLogger);
		mePosLedController = new MePOSLedController(mPort, mLogger);
		mePosPrinterController = new MePOSPrinterController(mPort, mLogger);
		printerQueue = new PrinterQueue(mePosPrinterController);
	}

	/**
	 * Get the connection manager of this MePOS instance
	 * @return the connection manager for this MePOS instance
	 */
	public MePOSConnectionManager getConnectionManager(){
		// Returns the live port, not a copy, so an IP address set through it applies to this
		// instance.
		return mPort;
	}
	
	/**
	 * Resets MePOS device and disconnect from it
	 */
	public void sendOTAResetMessage() throws MePOSException{
		// There is no generic-instance check here. The write, the pause and the disconnect run in
		// this order, and any failure, including an interrupted sleep, becomes a MePOSException.
		try{
			mePOSConfigurationController.sendOTAResetMessage();
			// The port is closed only 5000 ms after the reset is written. The caller is blocked
			// for that time.
			Thread.sleep(5000);
			mPort.disconnect();
		}catch(Exception e){
			throw new MePOSException("Error at sending OTA Message: " + e.getMessage());
		}
	}
	
	/**
	 * Set the Wireless radio ON
	 */
	public void enableWifi() throws MePOSException {
		// Throws before any bytes are written when the port is GENERIC_USB or GENERIC_WIFI.
		validateInstance();
		try{
			mePOSConfigurationController.enableWifi();
		}catch(Exception e){
			throw new MePOSException("Error at enabling WiFi: " + e.getMessage());
		}
	}
	
	/**
	 * Set the Wireless radio OFF
	 */
	public void disableWifi() throws MePOSException {
		validateInstance();
		try{
		mePOSConfigurationController.disableWifi();
		}catch(Exception e){
			throw new MePOSException("Error at disabling WiFi: " + e.getMessage());
		}
	}
	
	/**
	 * Set the USB IC as ONLINE
	 */
    public void enableUSB() throws MePOSException {
    	validateInstance();
    	try{
    		// The controller's int result is not passed on, so a port that is not connected
    		// returns here without an exception.
    		mePOSConfigurationController.enableUSB();
    	}catch(Exception e){
    		throw new MePOSException("Error at enabling USB: " + e.getMessage());
    	}
    }
	 
    /**
     * Set the USB IC as OFFLINE
     */
    public void disableUSB() throws MePOSException {
    	validateInstance();
    	try{
    	mePOSConfigurationController.disableUSB();
    	}catch(Exception e){
    		throw new MePOSException("Error at disabling USB: " + e.getMessage());
    	}
    }
    
    /**
	 * Check the status of the cash drawer and indicate if there`s one connected
	 * 
	 * @return cash drawer status: OPEN or CLOSED.
	 */
	public int cashDrawerStatus() throws MePOSException {
		validateInstance();
		try{
		// After validateInstance the port is USB or WIFI, so the result is 0 (OPENED) or 1
		// (CLOSED).
		return mePOSConfigurationController.cashDrawerStatus();
		}catch(Exception e){
			throw new MePOSException("Error at obtaining cash drawer Status: " + e.getMessage());
		}
	}
    
    
    /**
	 * Open the cash drawer.
	 * 
	 * @return true if the cash drawer was open, false if it`s not closed.
	 */
	public boolean openCashDrawer() throws MePOSException{
		return openCashDrawer(true);
	}
	
	/**
	 * Open the cash drawer validating the status of the cash drawer previously or not.
	 * 
	 * @param validateCashDrawerStatus if true, the cash drawer status is checked first and
	 * the drawer is only opened when it is closed.
	 * 
	 * @return true if the cash drawer was open, false if the status check did not report it closed.
	 */
	public boolean openCashDrawer(boolean validateCashDrawerStatus) throws MePOSException{
		// There is no generic-instance check. On a generic port the status call returns 1, which
		// equals CASH_DRAWER_STATUS_CLOSED, so the drawer command is still written. A failed
		// status read throws instead of returning false.
		if(validateCashDrawerStatus){
			if(mePOSConfigurationController.cashDrawerStatus() == CASH_DRAWER_STATUS_CLOSED){
				mePOSConfigurationController.openCashDrawer();
				return true;
			}else
				return false;
		}else{
			mePOSConfigurationController.openCashDrawer();
			return true;
		}
	}
	
	/**
	 * Allows the User to set manually the diagnostic LED (The MePOS presence indicator).
	 * 
	 * @param position the LED position
	 * @param colour the colour to set
	 * @return Status of the message, OK or ERROR.
	 */
	public int setDiagnosticLed(int position, int colour){
		// On generic ports the LED and serial calls return 1 instead of throwing. Here, unlike the
		// other LED setters, controller exceptions are not caught.
		if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
			return ERROR_CODE_GENERAL;
		return mePosLedController.setDiagnosticLed(position, colour);
	}
	
	
	/**
	 * Turn ON the first LED colour of MePOS.
	 * @param colour the colour of the LED
	 * @return MESSAGE_OK = 0, MESSAGE_ERROR = 1.
	 */
	public int setLedOneCol(Integer colour){
		if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
			return ERROR_CODE_GENERAL;
		try{
			// The controller's own result passes through unchanged. Any exception is reduced to 1.
			return mePosLedController.setLedOneCol(colour);
			}catch(Exception e){
				return ERROR_CODE_GENERAL;
			}
	}
	
	/**
	 * Turn ON the LED of MePOS with specific second colour.
	 * @param colour the colour of the LED
	 * @see #setLedOneCol(Integer)
	 */
	public int setLedTwoCol(Integer colour){
		if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
			return ERROR_CODE_GENERAL;
		try{
			return mePosLedController.setLedTwoCol(colour);
			}catch(Exception e){
				return ERROR_CODE_GENERAL;
			}
	}
	
	/**
	 * Turn ON the LED of MePOS with specific third colour.
	 * @param colour the colour of the LED
	 * @see #setLedOneCol(Integer)
	 */
	public int setLedThreeCol(Integer colour){
		if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
			return ERROR_CODE_GENERAL;
		try{
			return mePosLedController.setLedThreeCol(colour);
			}catch(Exception e){
				return ERROR_CODE_GENERAL;
			}
	}

	/**
	 * Turn on the cosmetic LED to specific colour.
	 * @param colour the colour of the LED
	 * @see #setLedOneCol(Integer)
	 */
	public int setCosmeticLedCol(Integer colour){
		if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
			return ERROR_CODE_GENERAL;
		try{
			return mePosLedController.setCosmeticLedCol(colour);
			}catch(Exception e){
				return ERROR_CODE_GENERAL;
			}
	}
	
	/**
	 * Prints the dynamic receipt and add it to the printing queue
	 * To print an empty receipt, use as follow:
	 * 		MePOSReceipt receipt = new MePOSReceipt();
	 *		mePos.print(receipt);
	 * @param receipt Receipt instance to print
	 * @see MePOSReceipt for receipt manipulations
	 */
	public int print(MePOSReceipt receipt){
		try{
		// No type check, so queued printing works on all four connection types. Errors are logged
		// and reported as 1.
		return printerQueue.addToQueue(receipt);
		}catch(Exception e){
			mLogger.log(e.getMessage());
			return ERROR_CODE_GENERAL;
		}
	}
	
	/**
	 * Prints the dynamic receipt and add it to the printing queue
	 * 
	 * @param receipt Receipt instance to print
	 * @see MePOSReceipt for receipt manipulations
	 * @param callback method called at the end of printing, can be used the get the response status
	 */
	public int print(MePOSReceipt receipt, MePOSPrinterCallback callback){
		try{
		return printerQueue.addToQueue(receipt, callback);
		}catch(Exception e){
			mLogger.log(e.getMessage());
			return ERROR_CODE_GENERAL;
		}
	}
	
	/**
	 * Prints raw data received as String. 
	 * Be aware, this is not recommended, it may behave erratic if a Printer Reset is sent.
	 * Also there is no response from the printer.
	 * @param rawData String to print.
	 */
	public int printRAW(String rawData) {
		try {
			// Goes straight to the controller and bypasses printerQueue.
			return mePosPrinterController.printRaw(rawData);
		} catch (Exception e) {
			mLogger.log(e.getMessage());
			return ERROR_CODE_GENERAL;
		}
	}
	
	/**
	 * Prints raw data received as byte[]. 
	 * Be aware, this is not recommended, it may behave erratic if a Printer Reset is sent.
	 * Also there is no response from the printer.
	 * @param data bytes to print.
	 */
	public int printBytes(byte[] data) {
		try {
			return mePosPrinterController.printRaw(data);
		} catch (Exception e) {
			mLogger.log(e.getMessage());
			return ERROR_CODE_GENERAL;
		}
	}
	
	/**
	 * Sends raw data received as String to the device. 
	 * Not available on generic instances.
	 * @param rawData String to send.
	 */
	public int serialRAW(String rawData) {
		if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
			return ERROR_CODE_GENERAL;
		try {
			return mePosPrinterController.sendRAW(rawData);
		} catch (Exception e) {
			mLogger.log(e.getMessage());
			return ERROR_CODE_GENERAL;
		}
	}
	
	
	/**
	 * Checks if the printer is BUSY or not
	 * 
	 * @return true if the Printer is BUSY or the check failed, false otherwise.
	 */
	public boolean printerBusy() {
		// Generic ports always report not busy. A failed check reports busy, so a caller waiting
		// for false does not proceed after an error.
		if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
			return false;
		try {
			return mePosPrinterController.isPrinterBusy();
		} catch (Exception e) {
			mLogger.log(e.getMessage());
			return true;
		}
	}
	
	/**
	 * Prints the configuration page of MePOS
	 */
	public void printConfigPage() {
		// No guard and no catch: exceptions reach the caller unwrapped.
		mePosPrinterController.printConfigPage();
	}
	
	
	/**
	 * Return a String with the firmware version information
	 * 
	 * @return firmware document number, article code, revision and date
	 */
	public String getFWVersion() throws MePOSException{
		validateInstance();
		try{
			return mePOSConfigurationController.getFWVersion();
		}catch(Exception e){
			// Only the message of the cause is kept in the new exception.
			throw new MePOSException(e.getMessage());
		}
	}

	
	/**
	 * Return the serial number of MePOS Device
	 * 
	 * @return serial number
	 */
	public String getSerialNumber(){
		// Generic ports get this fixed text rather than an exception, so callers must compare
		// against it.
		if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
			return "NOT VALID ON GENERIC INSTANCES";
		return mePOSConfigurationController.getSerialNumber();
	}

	/**
	 * Check if MePOS device is connected
	 * 
	 * @return true if connected, false on generic instances or on error
	 */
	public boolean isMePOSConnected(){
		if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
			return false;
		try {
			// Any exception during the ping counts as not connected.
			return mePOSConfigurationController.isMePOSConnected();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Sends to the printer a WhatAreYou message to identify the device
	 * @return    Printer status see below<br>
	 * @see Printer Status RX (int8)<br>
 	 * valid_model_id                        (0x00)<br>
 	 * invalid_model_id                      (0x01)<br>
	 */
	public int requestPrinterId(){
		// No generic check or exception handling. The controller's value is returned as is.
		return this.mePosPrinterController.getPrinterId();
	}
	
	/**
	 * Sends to the printer a sendPrinterStatus message to request the printer status without verify error codes.
	 * @return  Printer status see below<br>
	 * @see Printer Status RX (int8)<br>
 	 * OK 						(0x00) <br>
 	 * COVER OPEN 					(0x01)<br>
 	 * POWER 						(0x02)<br>
 	 * PUSH ROLLER HOME 				(0x03)<br>
 	 * NO ROLL 						(0x04)<br>
 	 * LOW ROLL 					(0x05)<br>
 	 * MECHANICAL ERROR 				(0x06)<br>
 	 * BLACK MARK ERROR 				(0x07)<br>
 	 * AUTO SENSE EXECUTED 				(0x08)<br>
 	 * AUTO SENSE WRONG PAPER 			(0x09)<br>
 	 * AUTO SENSE ERROR 				(0x0a)<br>
 	 * CUTTER ERROR 					(0x0b)<br>
 	 * ERROR BUN 					(0x0c)<br>
 	 * AUTO SENSE DONE 					(0x0d)<br>
 	 * AUTO SENSE ERROR BUN 			(0x0e)<br>
 	 * ERROR EAP 					(0x0f)<br>
 	 * ERROR HEAD UP 					(0x10)<br>
 	 * ERROR HEAD DOWN 					(0x11)<br>
 	 * ERROR MECHANICAL ERROR 			(0x12)<br>
 	 * ERROR BAD STROBE CH1 			(0x13)<br>
 	 * ERROR BAD STROBE CH2 			(0x14)<br>
 	 * ERROR NOT ALLOW EXECUTED 			(0x15)<br>
	 */
	public int requestPrinterStatus(){
		return this.mePosPrinterController.getPrinterStatus();
	}

	/**
	 * Check if MePOS is the connection manager the user instantiated. This way we could be sure if the functionality 
	 * is allowed or not to the user
	 * 
	 * @throws MePOSException if the connection manager isn`t of MePOS type it will throw a protecting Exception.
	 */
	private void validateInstance() throws MePOSException{
		// Device-only calls are limited to USB and WIFI by excluding exactly these two types.
		if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
			throw new MePOSException("Method is only callable using a MePOS instance, not generic");
	}
	
	/**
	 * Static method to easy and fast check if we can communicate to some MePOS device through the USB port of the Terminal
	 * @return True if there`s a MePOS connected and available for communication, false if not;
	 */
	public static boolean isMePOSAvailable(){
		// Each call builds a new instance and connection manager over USB.
		MePOS mepos = new MePOS(MePOSConnectionType.USB);
		return mepos.isMePOSConnected(); 
	}
	
	/**
	 * Static method to easy and fast check if we can communicate to some MePOS device through the WiFi connection
	 * @return True if there`s a MePOS connected and available for communication, false if not;
	 */
	public static boolean isMePOSAvailable(String ip){
		MePOS mepos = new MePOS(MePOSConnectionType.WIFI);
		// The address must be set before the ping, because the ping goes out over this manager.
		mepos.getConnectionManager().setConnectionIPAddress(ip);
		return mepos.isMePOSConnected(); 
	}
}
