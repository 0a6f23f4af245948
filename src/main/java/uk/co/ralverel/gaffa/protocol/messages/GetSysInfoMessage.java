package uk.co.ralverel.gaffa.protocol.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * <p>
 * GAFA Protocol Layer Class: concrete class used as configurable protocol message
 * </p>
 * This class encapsulates the {@link GAFAMessage#GETSYSINFO} command and its response, and
 * provides accessors for the system information fields held in a response.
 * 
 * 
 */
public class GetSysInfoMessage extends GAFAMessage
{
	/**
	 * Payload size for a response from the device
	 */	
	private static final int GETSYSRESPPAYLOADSIZE = 72;	
	/**
	 * The arrays indexes of where particular items can be found inside SysInfo instances
	 */
	private static final int POS_AT_SERIAL_NUMBER = 11;
	/**
	 * These positions index the whole payload array, header included, not the message specific
	 * content.
	 */
	private static final int POS_AT_FW_DOC_NUMBER = 19;
	private static final int POS_AT_FW_ARTICLE_CODE = 23;
	private static final int POS_AT_FW_REVISION = 30;
	private static final int POS_AT_YEAR_FW = 37;
	private static final int POS_AT_MONTH_FW = 38;
	private static final int POS_AT_DAY_FW = 39;
	private static final int POS_AT_HOUR_FW = 40;
	private static final int POS_AT_MINUTE_FW = 41;
	private static final int POS_AT_SECOND_FW = 42;
	private static final int POS_AT_SUPPLIER_CODE = 43;	
	
	
	/**
	 * Constructor - creates a new {@link GAFAMessage#GETSYSINFO} command with no content.
	 */
	public GetSysInfoMessage()
	{
		// A command has no content, only the 4 header bytes, which is exactly what isWellFormed
		// requires.
		super(GETSYSINFO, (byte)0, true, 0);
	}
	
	/**
	 * Copy constructor: Reconstructs a fully-formed, typed GAFAMessage instance from one formed from a raw byte[]
	 * @param rawMessage The rawMessage (an array of bytes conforming to the structural format definition of the target message)
	 */
	public GetSysInfoMessage(byte[] rawMessage)
	{
		super(rawMessage);
	}	
	
	/**
	 * @return true if the message is well formed, i.e. of correct length for a command or a response and of the right type
	 */
	@Override
	public boolean isWellFormed()
	{
		
		// Lengths must match exactly: 4 bytes for a command, 76 for a response. Any other length
		// fails even when it is within the generic 4 to 300 limit.
		return super.isWellFormed()	&&
		((this.isCommand() == true && this.getActualLength() == MESSHEADERSIZE)
		|| (this.isCommand() == false && this.getActualLength() == MESSHEADERSIZE + GETSYSRESPPAYLOADSIZE))
  		&& this.getType() == GAFAMessage.GETSYSINFO;
		
	}
	
	/**
	 * If this GAFAMessage instance is a response to the {@link GAFAMessage#GETSYSINFO}
	 * message this method returns the product code from the response
	 * @return an explanatory text if this message instance is a command, the product code from a response
	 */
	public String getProductCode()
	{
		//Only a response contains the product code
		if (this.isCommand())
			return "No product code (message is a command)";
		else
		{
			// The payload is decoded with the platform default charset, so substring indices equal
			// byte indices only when each byte decodes to one char. Indices 2 to 8 of the whole
			// payload give 7 chars.
			String allContent = new String(this.payload);
			String theResponse = allContent.substring(2, 9);
			return theResponse;
		}						
	}

	/**
	 * If this GAFAMessage instance is a response to the {@link GAFAMessage#GETSYSINFO}
	 * message this method returns the last start value
	 * @return an explanatory text if this message instance is a command, the last start value from a response
	 */
	public String getLastStart()
	{
		//Only a response contains the last start value
		String candidateValue = "No last start (message is a command)";
		if (this.isCommand() == false)
		{
			String allContent = new String(this.payload);
			// Indices 18 to 23 of the whole payload, 6 chars.
			candidateValue = allContent.substring(18, 24);
		}			
		return candidateValue;
	}
	
	
	/**
	 * Provides the state of the currently running routine on the device
	 * @return the state of the currently running routine on the device (boolean - true, it is running)
	 */
	public Boolean getRoutineBoolean()
	{
		Boolean routineState;
		// Absolute payload index 14; any non-zero byte counts as running. There is no isCommand
		// check, and a 4-byte command has no index 14.
		if (this.payload[14] != 0)
			routineState = true;
		else
			routineState = false;
		return routineState;
	}
	
	/**
	 * Provides the state of the currently running routine on the device
	 * @return the state of the running routine on the device as a string
	 */
	public String getRoutineString()
	{
		String responseString;
		if (getRoutineBoolean() == true)
			responseString = "IS";
		else
			responseString = "is NOT";
		return responseString;
	}
	
	// Status codes: 0 unknown, 1 OK, 2 bad
	private String getConnectionDescription(byte statusCode)
	{
		String responseDescription;
		// Only 0, 1 and 2 are defined; every other byte, negatives included, maps to "cannot be
		// determined".
		if (statusCode == 0)
			responseDescription = "is UNKNOWN";
		else if (statusCode == 1)
			responseDescription = "IS being provided";
		else if (statusCode == 2)
			responseDescription = "is NOT being provided at acceptable level (if any)";
		else
			responseDescription = "cannot be determined";
		return responseDescription;
	}	
	
	public String getUSBConString()
	{		
		// Absolute payload indices: 26 for USB, 29 for battery, 32 for external.
		byte statusCode = payload[26];
		return getConnectionDescription(statusCode);		
	}
	
	public String getBatConString()
	{
		byte statusCode = payload[29];
		return getConnectionDescription(statusCode);		
	}
	
	public String getExtConString()
	{
		byte statusCode = payload[32];
		return getConnectionDescription(statusCode);		
	}

	@Override
	public String toString()
	{
		return "Get SysInfo " + super.messageType() + " (" + super.toString() + " ) ";
	}
	
	/**
	 * Gets the serial number from the SysInfo and returns it as a string. It can used inside equality test methods
	 * @return The serial number as a string, prefixed by the supplier code
	 */
	public String getSerialNumber()
	{
		if (isCommand())
			return "No product code (message is a command)";
		else
		{	
			int serialNumberLen = 4;
			// wrap sets the position to the offset, so getInt reads bytes 11 to 14. Little endian
			// makes 01 00 00 00 read as 1, giving the supplier code, a dash, then 1.
			ByteBuffer bf = ByteBuffer.wrap(this.payload, POS_AT_SERIAL_NUMBER, serialNumberLen);
			bf.order(ByteOrder.LITTLE_ENDIAN);
			return getSupplierCode() + "-" + bf.getInt();
		}								
	}
	private String getSupplierCode()
	{
		if (isCommand())
			return "No product code (message is a command)";
		else
		{	
			int supplierCodeLen = 4;
			// Reads bytes 43 to 46 the same way and prints them as a signed decimal int.
			ByteBuffer bf = ByteBuffer.wrap(this.payload, POS_AT_SUPPLIER_CODE, supplierCodeLen);
			bf.order(ByteOrder.LITTLE_ENDIAN);
			return "" + bf.getInt();
		}								
	}
	
	public String getFwDocNumber()
	{
		int firmwareDocLen = 4;
		//Only a response contains firmware details
		if (this.isCommand())
			return "No product code (message is a command)";
		else
		{
			String allContent = new String(this.payload);
			// Absolute indices 19 to 22.
			String theResponse = allContent.substring(POS_AT_FW_DOC_NUMBER, POS_AT_FW_DOC_NUMBER + firmwareDocLen); 
			return theResponse;
		}						
	}
	
	public String getFwArticleCode()
	{
		int firmwareArticleCodeLen = 7;
		//Only a response contains firmware details
		if (this.isCommand())
			return "No product code (message is a command)";
		else
		{
			String allContent = new String(this.payload);
			String theResponse = allContent.substring(POS_AT_FW_ARTICLE_CODE, POS_AT_FW_ARTICLE_CODE + firmwareArticleCodeLen); 
			return theResponse;
		}						
	}	
	
	public String getFwRevision()
	{
		int firmwareRevisionLen = 7;
		//Only a response contains firmware details
		if (this.isCommand())
			return "No product code (message is a command)";
		else
		{
			String allContent = new String(this.payload);
			String theResponse = allContent.substring(POS_AT_FW_REVISION, POS_AT_FW_REVISION + firmwareRevisionLen); 
			return theResponse;
		}						
	}	
		
	public String getFwDateAndTime()
	{		
		//Only a response contains firmware details
		if (this.isCommand())
		{
			return "No product code (message is a command)";
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			// Zeroing first leaves the milliseconds at 0, because set() does not touch that field.
			cal.setTimeInMillis(0);
			// The year byte is added to 2000. Bytes are signed, so values above 127 would give
			// years before 2000.
			int year = 2000 + this.payload[POS_AT_YEAR_FW]; //2000 because year is given as just two least significant digits - range of 100
			//Java calendar months start at 0, the device's at 1, hence -1
			cal.set(year, this.payload[POS_AT_MONTH_FW] - 1, this.payload[POS_AT_DAY_FW], this.payload[POS_AT_HOUR_FW] , this.payload[POS_AT_MINUTE_FW], this.payload[POS_AT_SECOND_FW]);
			// The calendar is lenient by default, so out-of-range fields roll over instead of
			// throwing; a device month of 0 becomes December of the previous year.
			return cal.getTime().toString();			
		}						
	}
}
