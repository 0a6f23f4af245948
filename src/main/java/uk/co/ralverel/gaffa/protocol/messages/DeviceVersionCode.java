package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * Meta Data Structure Class: the protocol version code of a GAFA device
 * </p>
 */
class DeviceVersionCode
{
	private final int major;
	private final int minor;
	private final int incremental;

	protected DeviceVersionCode(int major, int minor, int incremental)
	{
		this.major = major;
		this.minor = minor;
		this.incremental = incremental;
	}

	/**
	 * @return the version as major.minor.incremental
	 */
	@Override
	public String toString()
	{
		return major + "." + minor + "." + incremental;
	}
}
