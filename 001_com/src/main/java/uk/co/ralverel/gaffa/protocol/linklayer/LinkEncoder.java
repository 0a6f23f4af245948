package uk.co.ralverel.gaffa.protocol.linklayer;

import java.io.ByteArrayOutputStream;

import uk.co.ralverel.bytelumpFramework.AbstractBLProcessor;
import uk.co.ralverel.bytelumpFramework.ByteLump;

/**
 * <p>
 * GAFA Link Layer Class: frames a GAFA message for the wire
 * </p>
 * A frame is STX (0x02), the message length, the message and a CRC-16/XMODEM (polynomial 0x1021,
 * initial value 0) over the length and the message, high byte first. After the STX every 0x02 or
 * 0x10 byte is sent as 0x10 followed by the byte XOR 0x40.
 */
public class LinkEncoder extends AbstractBLProcessor
{
	static final int STX = 0x02;
	static final int DLE = 0x10;
	static final int STUFF_XOR = 0x40;

	private boolean crcEnable = true;
	private int lengthSize = 1;

	public LinkEncoder()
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
	 * @return one lump, the whole frame of the message supplied
	 */
	@Override
	public ByteLump[] processByteLump(ByteLump lump, int channel)
	{
		byte[] message = lump.payload;
		byte[] unstuffed = new byte[lengthSize + message.length + (crcEnable ? 2 : 0)];
		for (int ix = 0; ix < lengthSize; ix++)
		{
			unstuffed[ix] = (byte) (message.length >> (8 * (lengthSize - 1 - ix)));
		}
		System.arraycopy(message, 0, unstuffed, lengthSize, message.length);
		if (crcEnable)
		{
			int crc = crc16(unstuffed, lengthSize + message.length);
			unstuffed[unstuffed.length - 2] = (byte) (crc >> 8);
			unstuffed[unstuffed.length - 1] = (byte) crc;
		}

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(STX);
		for (byte b : unstuffed)
		{
			if (b == STX || b == DLE)
			{
				frame.write(DLE);
				frame.write(b ^ STUFF_XOR);
			}
			else
			{
				frame.write(b);
			}
		}
		return new ByteLump[] {new ByteLump(frame.toByteArray())};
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
