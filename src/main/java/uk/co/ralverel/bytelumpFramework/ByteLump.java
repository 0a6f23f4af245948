package uk.co.ralverel.bytelumpFramework;

/**
 * <p>
 * ByteLump Framework Class: the unit of data handed from one processor to the next
 * </p>
 * A lump is a plain array of bytes: a received buffer, a frame or a GAFA message.
 */
public class ByteLump
{
	public byte[] payload;

	/**
	 * Creates a lump of the given size, every byte zero.
	 */
	public ByteLump(int size)
	{
		this.payload = new byte[size];
	}

	/**
	 * Wraps the bytes supplied; they are not copied.
	 */
	public ByteLump(byte[] data)
	{
		this.payload = data;
	}

	/**
	 * @return the payload in hex, a space between bytes
	 */
	@Override
	public String toString()
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : this.payload)
		{
			hex.append(String.format(" %02X", b & 0xff));
		}
		return hex.toString();
	}
}
