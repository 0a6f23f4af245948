package uk.co.ralverel.gaffa.protocol.linklayer;

import uk.co.ralverel.bytelumpFramework.AbstractBLProcessor;

/**
 * <p>
 * GAFA Link Layer Class: what the link encoder and decoder share
 * </p>
 * A frame is STX (0x02), the message length, the message and a CRC-16/XMODEM (polynomial 0x1021,
 * initial value 0) over the length and the message, high byte first. After the STX every 0x02 or
 * 0x10 byte is sent as 0x10 followed by the byte XOR 0x40. A new processor has CRC on and a
 * one-byte length.
 */
abstract class LinkProcessor extends AbstractBLProcessor
{
	static final int STX = 0x02;
	static final int DLE = 0x10;
	static final int STUFF_XOR = 0x40;

	protected boolean crcEnable = true;
	protected int lengthSize = 1;

	protected LinkProcessor()
	{
		super(1);
	}

	public void setCRCEnable(boolean crcEnable)
	{
		this.crcEnable = crcEnable;
	}

	/**
	 * @param lengthSize the number of bytes of the length field, high byte first
	 */
	public void setLengthSize(int lengthSize)
	{
		this.lengthSize = lengthSize;
	}

	/**
	 * CRC-16/XMODEM of the first length bytes of data
	 */
	static int crc16(byte[] data, int length)
	{
		int crc = 0;
		for (int ix = 0; ix < length; ix++)
		{
			crc ^= (data[ix] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++)
			{
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xffff;
	}
}
