package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * Meta Data Structure Class: Used in methods and structures for use in the Java codebase
 * </p>
 * This class contains basic information about the GAFA enabled device, currently this comprises of a
 * serial number and a protocol version code. This is a base type, and should be used in preference to the {@link GetSysInfoMessage}
 * which should be kept for sending an actual {@link GAFAMessage} instance
 * 
 *
 */
class DeviceInformation
{
	/**
	 * The serial number of the device
	 */
	private DeviceSerialNumber serialNumber;
	/**
	 * The protocol version code of the device
	 */
	private DeviceVersionCode versionCode;
	
	/**
	 * Starts both fields as zero-valued objects rather than null, so toString works on a freshly
	 * built instance.
	 */
	protected DeviceInformation()
	{
		super();
		this.serialNumber = new DeviceSerialNumber(0L);
		this.versionCode = new DeviceVersionCode(0,0,0);		
	}
	
	/**
	 * @param serialNumber the serial number to set
	 */
	public void setSerialNumber(DeviceSerialNumber serialNumber) {
		// No null check here or in setVersionCode; toString dereferences both fields, so a null
		// stored by either setter makes toString throw.
		this.serialNumber = serialNumber;
	}
	
	/**
	 * @return the serial Number
	 */
	public DeviceSerialNumber getSerialNumber() {
		return this.serialNumber;
	}	
		
	/**
	 * @param versionCode the version code to set
	 */
	public void setVersionCode(DeviceVersionCode versionCode) {
		this.versionCode = versionCode;
	}	
	
	/**
	 * Gets a simple string representation of the contents of the structure
	 * @return a string representation of the system info as a string value
	 */
	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		// Prints the serial through longValue, one field per line, each with a trailing newline.
		buffer.append("Serial number ").append(this.serialNumber.longValue()).append("\n");
		buffer.append("Protocol version ").append(this.versionCode.toString()).append("\n");
		return buffer.toString();
	}
}
