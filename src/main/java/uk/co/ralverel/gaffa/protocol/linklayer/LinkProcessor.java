package uk.co.ralverel.gaffa.protocol.linklayer;

import uk.co.ralverel.bytelumpFramework.AbstractBLProcessor;

/**
 * <p>
 * GAFA Link Layer Class: what the link encoder and decoder share
 * </p>
 * A frame is STX (0x02), the message length, the message and a CRC-16/XMODEM (polynomial 0x1021,
 * initial value 0) over the length and the message, high byte first. After the STX every 0x02 or
 * 0x10 byte is sent as 0x10 followed by the byte XOR 0x40. A new processor has CRC on and a
 * one-byte length: a length below 0x80 is one byte, a longer one (up to 0x7FFF) two bytes, high
 * byte first, with the top bit of the first set.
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
	 * @return the length field of a message of the length
	 */
	byte[] lengthField(int length)
	{
		int size = (lengthSize == 1 && length >= 0x80) ? 2 : lengthSize;
		byte[] field = new byte[size];
		for (int ix = 0; ix < size; ix++)
			field[ix] = (byte) (length >> (8 * (size - 1 - ix)));
		if (size > lengthSize)
			field[0] |= 0x80;
		return field;
	}

	/**
	 * @return the size of the length field whose first byte is given
	 */
	int lengthFieldSize(byte first)
	{
		return (lengthSize == 1 && (first & 0x80) != 0) ? 2 : lengthSize;
	}

	/**
	 * @return the message length in the length field of the size given at the start of data
	 */
	int readLength(byte[] data, int size)
	{
		int length = 0;
		for (int ix = 0; ix < size; ix++)
			length = (length << 8) | (data[ix] & 0xff);
		return (size > lengthSize) ? length & 0x7fff : length;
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
