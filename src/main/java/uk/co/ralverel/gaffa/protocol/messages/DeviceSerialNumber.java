package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * Meta Data Structure Class: the serial number of a GAFA device
 * </p>
 */
class DeviceSerialNumber
{
	private final long serialNumber;

	protected DeviceSerialNumber(long serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public long longValue()
	{
		return this.serialNumber;
	}
}
