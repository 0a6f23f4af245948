package com.belnelor.meposconnect;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.connection.MePOSConnectionFactory;
import com.belnelor.meposconnect.log.MePOSLogger;
import com.belnelor.meposconnect.message.IOStateChangeListener;
import com.belnelor.meposconnect.message.MePOSErrorListener;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for controlling MePOS functionalities from client applications. The following is an
 * example code that uses and instance of the MePOS class to get the cash drawer status:
 *
 * <pre>
 *
 *  MePOS myMePOS = new MePOS(MePOSConnectionType.WIFI);
 *  myMePOS.getConnectionManager().setConnectionIPAddress("192.168.1.107");
 *  int drawerStatus = -1;
 *
 *  try {
 *      drawerStatus = myMePOS.cashDrawerStatus();
 *      switch (drawerStatus) {
 *          case MePOS.CASH_DRAWER_STATUS_OPENED:
 *              System.out.println("Cash drawer status: open");
 *              break;
 *          case MePOS.CASH_DRAWER_STATUS_CLOSED:
 *              System.out.println("Cash drawer status: closed");
 *              break;
 *          default:
 *              System.out.println("Unknown cash drawer status");
 *              break;
 *      }
 *  } catch (MePOSException e) {
 *      System.out.println("Error obtaining MePOS cash drawer status");
 *  }
 *
 * </pre>
 *
 */
public class MePOS {

	//CASH DRAWER STATUS
	/** Cash drawer status: open */
	public static final int CASH_DRAWER_STATUS_OPENED = 0;
	/** Cash drawer status: closed */
	public static final int CASH_DRAWER_STATUS_CLOSED = 1;


	//MePOSReceiptModel VALUES
    //CUT TYPES
    /** Cut type: full */
    public static final int CUT_TYPE_FULL = 0;
    /** Cut type: partial */
    public static final int CUT_TYPE_PARTIAL = 1;

    //TEXT STYLES
    /** Text style: none */
    public static final int TEXT_STYLE_NONE = 0;
    /** Text style: bold */
    public static final int TEXT_STYLE_BOLD = 1;
    /** Text style: italic */
    public static final int TEXT_STYLE_ITALIC = 2;
    /** Text style: underlined */
    public static final int TEXT_STYLE_UNDERLINED = 4;
    /** Text style: inverse */
    public static final int TEXT_STYLE_INVERSE = 8;

    //TEXT SIZES
    /** Text size: normal */
    public static final int TEXT_SIZE_NORMAL = 0;
    /** Text size: wide */
    public static final int TEXT_SIZE_WIDE = 1;

    //TEXT POSITIONS
    /** Text position: left */
    public static final int TEXT_POSITION_LEFT = 0;
    /** Text position: center */
    public static final int TEXT_POSITION_CENTER = 1;
    /** Text position: right */
    public static final int TEXT_POSITION_RIGHT = 2;

    //BARCODE TYPES
    /** Barcode type UPC-A */
    public static final int BARCODE_TYPE_UPCA = 0;
    /** Barcode type code 39 */
    public static final int BARCODE_TYPE_CODE39 = 1;
    /** Barcode type PDF417 */
    public static final int BARCODE_TYPE_PDF417 = 2;

    //BARCODE HRI POSITION
    /** Barcode human readable position: none */
    public static final int BARCODE_HRI_NONE = 0;
    /** Barcode human readable position: above */
    public static final int BARCODE_HRI_ABOVE = 1;
    /** Barcode human readable position: below */
    public static final int BARCODE_HRI_BELOW = 2;
    /** Barcode human readable position: both */
    public static final int BARCODE_HRI_BOTH = 3;


    /**
     * Available error codes
     */
    public static final int ERROR_CODE_GENERAL = 1;

    /**
     * Shared by every instance: holds the most recently constructed MePOS, so that building a new
     * one can shut down the previous one's communication.
     */
    private static final AtomicReference<MePOS> lastInstance = new AtomicReference<MePOS>();



    //Logging manager
    private MePOSLogger mLogger;
    // Connection manager
    private AbstractConnectionManager mPort;

    // MePOS Configuration Controller
    private MePOSConfigurationController mePOSConfigurationController;
    // MePOS Led Controller
    private MePOSLedController mePosLedController;
    // MePOS Printer Controller
    private MePOSPrinterController mePosPrinterController;
    // MePOS Printer Stack
    private PrinterQueue printerQueue;


    /**
     * Constructs a new object
     * 
     * @param type The connection type
     */
    public MePOS(MePOSConnectionType type) {
    	// Defaults to error-level logging.
    	this(type, MePOSLogger.LOG_LEVEL.LEVEL_ERROR);
    }

    /**
     * Constructs a new object
     * 
     * @param type The connection type
     * @param loggingLevel
     *            The logging level
     */
    public MePOS(MePOSConnectionType type, MePOSLogger.LOG_LEVEL loggingLevel) {
        // No listener is registered for log messages.
        this(type, loggingLevel, null);
    }

    /**
     * Constructs a new object. Terminates the communication of the previously created instance.
     * 
     * @param type The connection type
     * @param logLevel
     *            The logging level
     * @param loggerListener
     *            The logger listener. Callback function to receive log messages
     */
    public MePOS(MePOSConnectionType type, MePOSLogger.LOG_LEVEL logLevel, MePOSLogger.LoggerListener loggerListener) {
        // The logger is created first because the connection manager and every controller below
        // receive it.
        mLogger = MePOSConnectionFactory.getLoggerInstance(type, logLevel, loggerListener);
        mPort = MePOSConnectionFactory.getConnectionManagerInstance(type, mLogger);

        // Only one instance keeps a live link: the previous instance's connection is terminated
        // once this one has registered itself, with its connection manager built, and before its
        // print queue starts. Instances built at once each replace a different one.
        MePOS previous = MePOS.lastInstance.getAndSet(this);
        if (previous != null) {
            previous.getConnectionManager().terminateCommunication();
        }

        // All controllers and the queue get the current mPort reference; each keeps the reference
        // it was given.
        mePOSConfigurationController = new MePOSConfigurationController(mPort, mLogger);
        mePosLedController = new MePOSLedController(mPort, mLogger);
        mePosPrinterController = new MePOSPrinterController(mPort, mLogger);
        // Receipts go through the queue, which wraps the printer controller, while raw and byte
        // printing call the controller directly.
        printerQueue = new PrinterQueue(mePosPrinterController, mLogger);
    }

    /**
     * Constructs a probe: an instance with a connection manager and the configuration controller
     * only. It leaves the last instance as it is and starts no print queue.
     */
    private MePOS(MePOSConnectionType type, MePOSLogger logger) {
        mLogger = logger;
        mPort = MePOSConnectionFactory.getConnectionManagerInstance(type, mLogger);
        mePOSConfigurationController = new MePOSConfigurationController(mPort, mLogger);
    }

    /**
     * Sets a listener to detect error notification from MePOS device
     * 
     * @param meListener the ME listener
     */
    public void setMeListener(MePOSErrorListener meListener) {
        mPort.setMeListener(meListener);
    }

    /**
     * Sets a listener to receive IO state changes from MePOS device 
     * 
     * @param ioscListener the IO state change listener
     */
    public void setIoscListener(IOStateChangeListener ioscListener) {
    	mPort.setIoscListener(ioscListener);
    }
    

    /**
     * Returns the connection manager instance used to connect to the MePOS device
     * 
     * @return the connection manager
     */
    public MePOSConnectionManager getConnectionManager() {
        return mPort;
    }

    /**
     * Updates the Connection Manager
     * 
     * @param connManager the connection manager
     */
    public void setConnectionManager(AbstractConnectionManager connManager) {
        // The controllers are built again on the new manager, and the print queue hands its
        // receipts to the new printer controller, so every command goes to the new manager.
        mPort = connManager;
        mePOSConfigurationController = new MePOSConfigurationController(mPort, mLogger);
        mePosLedController = new MePOSLedController(mPort, mLogger);
        mePosPrinterController = new MePOSPrinterController(mPort, mLogger);
        printerQueue.setPrinterController(mePosPrinterController);
    }

    /**
     * Updates the Logging level to be used
     * 
     * @param loggingLevel the log level
     */
    public void setLoggingLevel(MePOSLogger.LOG_LEVEL loggingLevel) {
        mLogger.setLoggingLevel(loggingLevel);
    }

    /**
     * Resets the device into OTA mode and disconnects from it.
     * 
     * @throws MePOSException the ME POS exception
     */
    public void sendOTAResetMessage() throws MePOSException {
        // validateInstance() is not run, so generic instances do not throw here.
        mLogger.trace("Calling to method sendOTAResetMessage");
        // The write, the pause and the disconnect run in this order, and any failure, including an
        // interrupted sleep, becomes a MePOSException.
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
     * Enables the wifi port
     * 
     * @throws MePOSException the ME POS exception
     */
    public void enableWifi() throws MePOSException {
        mLogger.trace("Calling to method enableWifi");
        validateInstance();
        mePOSConfigurationController.enableWifi();
    }

    /**
     * Disables the wifi port
     * 
     * @throws MePOSException the ME POS exception
     */
    public void disableWifi() throws MePOSException {
        mLogger.trace("Calling to method disableWifi");
        validateInstance();
        mePOSConfigurationController.disableWifi();
    }

    /**
     * Enables the USB port
     * 
     * @throws MePOSException the ME POS exception
     */
    public void enableUSB() throws MePOSException {
        mLogger.trace("Calling to method enableUSB");
        validateInstance();
        mePOSConfigurationController.enableUSB();
    }

    /**
     * Disables the USB port
     * 
     * @throws MePOSException the ME POS exception
     */
    public void disableUSB() throws MePOSException {
        mLogger.trace("Calling to method disableUSB");
        validateInstance();
        mePOSConfigurationController.disableUSB();
    }

    /**
     * Enables the Cosmetic Led and button
     * 
     * @throws MePOSException the ME POS exception
     */
    public void enableCosmeticLEDButton() throws MePOSException {
        mLogger.trace("Calling to method enableCosmeticLEDButton");
        validateInstance();
        mePOSConfigurationController.enableCosmeticLEDButton();
    }

    /**
     * Disables the Cosmetic Led and button
     * 
     * @throws MePOSException the ME POS exception
     */
    public void disableCosmeticLEDButton() throws MePOSException {
        mLogger.trace("Calling to method disableCosmeticLEDButton");
        validateInstance();
        mePOSConfigurationController.disableCosmeticLEDButton();
    }



    /**
     * Used to get the cash drawer status
     * 
     * @return The cash drawer state
     * @throws MePOSException the ME POS exception
     */
    public int cashDrawerStatus() throws MePOSException {
        mLogger.trace("Calling to method cashDrawerStatus");
        validateInstance();
        try {
            return mePOSConfigurationController.cashDrawerStatus();
        } catch (Exception e) {
            // Any failure is rethrown as MePOSException carrying only the original message.
            throw new MePOSException("Error at obtaining cash drawer Status: " + e.getMessage());
        }
    }

    /**
     * Sends the command to open the cash drawer
     * 
     * @return
     * this will return true if the cash drawer was opened or false in other case
     * @throws MePOSException the ME POS exception
     */
    public boolean openCashDrawer() throws MePOSException {
        return openCashDrawer(true);
    }

    /**
     * Sends the command to open the cash drawer
     *
     * @param validateCashDrawerStatus
     * @return this will return true if the cash drawer was opened or false in other case.
     * If validateCashDrawerStatus is true, then the function will first check cash drawer
     * status... so that opening a already opened won't be possible. If it is set to false
     * then it will send the open command always even if it is already opened
     * @throws MePOSException
     */
    public boolean openCashDrawer(boolean validateCashDrawerStatus) throws MePOSException {
        mLogger.trace("Calling to method openCashDrawer. validateCashDrawerStatus value: " + validateCashDrawerStatus);
        // No validateInstance() here, so a generic instance still sends the commands. When
        // validating, the drawer is opened only if it reports CASH_DRAWER_STATUS_CLOSED. An open
        // drawer or any other status value returns false.
        if (validateCashDrawerStatus) {
            if (mePOSConfigurationController.cashDrawerStatus() == CASH_DRAWER_STATUS_CLOSED) {
                mePOSConfigurationController.openCashDrawer();
                return true;
            }
        } else {
            mePOSConfigurationController.openCashDrawer();
            return true;
        }
        return false;
    }

    /**
     * Sends the colour hex value to set the assigned led's color
     * 
     * @param ledId
     * Id of the diagnostic led in order to set the related color.
     * @param colour
     * Hex color value to set. Ex.: 0x732139
     * @return
     * Possible returned values are: 0 means ok, else some other error
     */
    public int setDiagnosticLed(int ledId, int colour) {        
        // Locale.ENGLISH keeps the digits the same whatever the default locale. The colour is
        // logged in decimal, e.g. 0x732139 appears as 7545145.
        mLogger.trace(String.format(Locale.ENGLISH, "Calling to method setDiagnosticLed on position %d and color %d ", ledId, colour));
        
        // Generic USB and generic WiFi connections return ERROR_CODE_GENERAL without contacting
        // the device.
        if ((mPort.getType() == MePOSConnectionType.GENERIC_USB) || (mPort.getType() == MePOSConnectionType.GENERIC_WIFI)) {
            return ERROR_CODE_GENERAL;
        } else {
            return mePosLedController.setDiagnosticLed(ledId, colour);
        }
    }

    /**
     * Turn ON the first LED colour of MePOS.
     * Use setDiagnosticLed to set each led independently
     * @param colour the colour of the LED
     * @return MESSAGE_OK = 0, MESSAGE_ERROR = 1.
     */
    @Deprecated
    public int setLedOneCol(Integer colour) {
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
     * Use setDiagnosticLed to set each led independently
     * @param colour the colour of the LED
     * @see #setLedOneCol(Integer)
     */
    @Deprecated
    public int setLedTwoCol(Integer colour) {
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
     * Use setDiagnosticLed to set each led independently
     * @param colour the colour of the LED
     * @see #setLedOneCol(Integer)
     */
    @Deprecated
    public int setLedThreeCol(Integer colour) {
        if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI)
            return ERROR_CODE_GENERAL;
        try{
            return mePosLedController.setLedThreeCol(colour);
        }catch(Exception e){
            return ERROR_CODE_GENERAL;
        }
    }

    /**
     * Sends the colour hex value to set the Cosmetic Led color. Only a single color led
     * 
     * @param colour the colour
     * @return the int
     */
    public int setCosmeticLedCol(Integer colour) {
        mLogger.trace("Calling to method setCosmeticLedCol. colour value: " + colour);
        if ((mPort.getType() == MePOSConnectionType.GENERIC_USB) || (mPort.getType() == MePOSConnectionType.GENERIC_WIFI))
            return ERROR_CODE_GENERAL;
        else {
            try {
                return mePosLedController.setCosmeticLedCol(colour);
            } catch (Exception e) {
                mLogger.debug("Exception while setting the cosmetic led: " + e.toString());
                return ERROR_CODE_GENERAL;
            }
        }
    }

    /**
     * Loads an image from the given stream
     * 
     * @param imagePath the image stream
     * @return true if the image was loaded
     */
    public boolean loadImage(InputStream imagePath) throws MePOSException {
        return mePosPrinterController.loadImage(imagePath);
    }

    /**
     * Loads an image from the given path
     * 
     * @param imagePath the image path
     * @return true if the image was loaded
     */
    public boolean loadImage(Path imagePath) throws MePOSException {
        return mePosPrinterController.loadImage(imagePath);
    }

    /**
     * Loads the given image data
     * 
     * @param imageData the image
     * @return true if the image was loaded
     * @throws MePOSException the ME POS exception
     */
    public boolean loadImage(BufferedImage imageData) throws MePOSException {
        return mePosPrinterController.loadImage(imageData);
    }
   
    /**
     * Prints the given object MePOSReceiptModel
     * 
     * @param mePOSReceiptModel the receipt
     * @return the queue result, or ERROR_CODE_GENERAL on an exception
     */
    public int print(MePOSReceipt mePOSReceiptModel) {
        mLogger.trace("Calling to method print");
        try {
			// The result of addToQueue is returned as is. An exception also returns
			// ERROR_CODE_GENERAL (1), so a queue result of 1 cannot be told apart from a failure.
			return printerQueue.addToQueue(mePOSReceiptModel);
		} catch (Exception e) {
			mLogger.debug("Exception while printing: " + e.toString());
			return ERROR_CODE_GENERAL;
		}
    }
    
    /**
     * Prints the given object MePOSReceiptModel
     *
     * @param mePOSReceiptModel the receipt
     * @param callback the printer callback
     * @return the queue result, or ERROR_CODE_GENERAL on an exception
     */
    public int print(MePOSReceipt mePOSReceiptModel, MePOSPrinterCallback callback) {
        mLogger.trace("Calling to method print");
        try {
            return printerQueue.addToQueue(mePOSReceiptModel, callback);
        } catch (Exception e) {
            mLogger.debug("Exception while printing: " + e.toString());
            return ERROR_CODE_GENERAL;
        }
    }    

    /**
     * Sends the RAW message to print
     * 
     * @param rawData the raw data
     * @return the int
     */
    public int printRAW(String rawData) {
        mLogger.trace("Calling to method printRAW");
        try {
			// Not checked for generic connections. Exceptions are logged at debug level and turned
			// into ERROR_CODE_GENERAL.
			return (mePosPrinterController.printRaw(rawData));
		} catch (Exception e) {
			mLogger.debug("Exception while calling print Raw method: " + e.toString());
			return ERROR_CODE_GENERAL;
		}
    }

    /**
     * Prints the data as byte array 
     *
     * @param data the data
     * @return the printer result, or ERROR_CODE_GENERAL on an exception
     */
    public int printBytes(byte[] data) {
        // Unlike the other print methods, nothing is traced, and failures are logged at error
        // level.
        try {
            return (mePosPrinterController.printRaw(data));
        } catch(Exception e) {
            mLogger.error(e.getMessage());
            return ERROR_CODE_GENERAL;
        }
    }


    /**
     * Sends the RAW message to external serial device such as a scale, a barcode reader, etc
     * 
     * @param rawData the raw data
     * @return the int
     */
    public int serialRAW(String rawData) {
        mLogger.trace("Calling to method serialRAW");
        // Serial passthrough is only attempted on MePOS connection types.
        if ((mPort.getType() == MePOSConnectionType.GENERIC_USB) || (mPort.getType() == MePOSConnectionType.GENERIC_WIFI)) {
            return ERROR_CODE_GENERAL;
        } else {
            try {
                return mePosPrinterController.sendRAW(rawData);
            } catch (Exception e) {
                mLogger.debug("Exception while calling serial Raw method: " + e.toString());
                return ERROR_CODE_GENERAL;
            }
        }
    }

    /**
     * Returns true if the printer is busy
     * 
     * @return the boolean
     */
    public boolean printerBusy() {
        mLogger.trace("Calling to method printerBusy");
        // Generic connections always report not busy.
        if ((mPort.getType() == MePOSConnectionType.GENERIC_USB) || (mPort.getType() == MePOSConnectionType.GENERIC_WIFI)) {
            return false;
        } else {
            try {
				return (mePosPrinterController.isPrinterBusy());
			} catch (Exception e) {
				mLogger.debug("Exception while calling printerBusy method: " + e.toString());
				// A failed query reports busy, so callers that wait on this flag do not send more
				// data after an error.
				return true;
			}
        }
    }

    /**
     * Prints the configuration page
     */
    public void printConfigPage() {
        mLogger.trace("Calling to method printConfigPage");

        // No generic check and no exception handling. Whatever the controller throws reaches the
        // caller.
        mePosPrinterController.printConfigPage();
    }

    /**
     * Gets the firmware version of the printer
     * 
     * @return the FW version
     * @throws MePOSException the ME POS exception
     */
    public String getFWVersion() throws MePOSException {
        mLogger.trace("Calling to method getFWVersion");
        validateInstance();
        try {
            return mePOSConfigurationController.getFWVersion();
        } catch (Exception e) {
            mLogger.debug("Exception while calling getFWVersion method: " + e.toString());
            throw new MePOSException(e.getMessage());
        }
    }

    /**
     * Gets the serial number
     * 
     * @return the serial number, or null when the device does not answer
     */
    public String getSerialNumber() {
        mLogger.trace("Calling to method getSerialNumber");
        if ((mPort.getType() == MePOSConnectionType.GENERIC_USB) || (mPort.getType() == MePOSConnectionType.GENERIC_WIFI)) {
            // Generic instances get this fixed text instead of an exception.
            return "NOT VALID ON GENERIC INSTANCES";
        } else {
            return mePOSConfigurationController.getSerialNumber();
        }
    }

    /**
     * Returns if a MePOS connection is possible or not
     * 
     * @return the boolean
     */
    public boolean isMePOSConnected() {
        mLogger.trace("Calling to method isMePOSConnected");
        // Generic connections always report false, even when the device answers.
        if ((mPort.getType() == MePOSConnectionType.GENERIC_USB) || (mPort.getType() == MePOSConnectionType.GENERIC_WIFI)) {
            return false;
        } else {
            try {
				return (mePOSConfigurationController.isMePOSConnected());
			} catch (Exception e) {
				mLogger.debug("Exception while calling isMePOSConnected method: " + e.toString());
				// Any exception is reported as not connected.
				return false;
			}
        }
    }

    /**
     * This command request the product id to the printer 
     * 
     * @return The connected printer id
     */
    public int requestPrinterId() {
        mLogger.trace("Calling to method requestPrinterId");

        // Not checked for generic connections. The controller's result and exceptions pass through
        // unchanged.
        return mePosPrinterController.getPrinterId();
    }

    /**
     * This command request the status to the printer 
     * 
     * @return The connected printer status
     */
    public int requestPrinterStatus() {
        // Same as requestPrinterId, and no trace is logged.
        return mePosPrinterController.getPrinterStatus();
    }


    /**
     * Checks that the instance is not a generic one
     * 
     * @throws MePOSException the ME POS exception
     */
    private void validateInstance() throws MePOSException {
        // Passes for every type except GENERIC_USB and GENERIC_WIFI. Those throw MePOSException
        // before any device command is sent.
        if ((mPort.getType() != MePOSConnectionType.GENERIC_USB) && (mPort.getType() != MePOSConnectionType.GENERIC_WIFI)) {
            return;
        } else
            throw new MePOSException("Method is only callable using a MePOS instance, not generic");
    }

    /**
     * Changes the serial number that the device reports. Generic instances send nothing.
     * @param serialNumber the new serial number, in decimal
     */
    public void changeSerialNumber(String serialNumber) {
        mLogger.trace("Calling to method changeSerialNumber");
        if ((mPort.getType() != MePOSConnectionType.GENERIC_USB) && (mPort.getType() != MePOSConnectionType.GENERIC_WIFI)) {
            mePOSConfigurationController.changeSerialNumber(Long.parseLong(serialNumber));
        }
    }


    /**
     * Detects if a MePOS device connected by USB is available
     * 
     * @return true if there is a connected MePOS device or false in other case
     */
    public static boolean isMePOSAvailable() {
        // A probe instance: the communication of any existing MePOS goes on.
        MePOS mepos = new MePOS(MePOSConnectionType.USB, new MePOSLogger());
        return mepos.isMePOSConnected();
    }

    /**
     * Detects if a MePOS device connected by WIFI is available
     * 
     * @param ipAddress the ip address
     * @return true if there is a connected MePOS device or false in other case
     */
    public static boolean isMePOSAvailable(String ipAddress) {
        // A probe instance, as for the USB check.
        MePOS mepos = new MePOS(MePOSConnectionType.WIFI, new MePOSLogger());
        mepos.getConnectionManager().setConnectionIPAddress(ipAddress);
        return mepos.isMePOSConnected();
    }
}
