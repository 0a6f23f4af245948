package uk.co.ralverel.gaffa.protocol.linklayer;

import java.io.ByteArrayOutputStream;

import uk.co.ralverel.bytelumpFramework.ByteLump;

/**
 * <p>
 * GAFA Link Layer Class: frames a GAFA message for the wire
 * </p>
 * See {@link LinkProcessor} for the frame.
 */
public class LinkEncoder extends LinkProcessor
{
	/**
	 * @return one lump, the whole frame of the message supplied
	 */
	@Override
	public ByteLump[] processByteLump(ByteLump lump, int channel)
	{
		byte[] message = lump.payload;
		byte[] field = lengthField(message.length);
		byte[] unstuffed = new byte[field.length + message.length + (crcEnable ? 2 : 0)];
		System.arraycopy(field, 0, unstuffed, 0, field.length);
		System.arraycopy(message, 0, unstuffed, field.length, message.length);
		if (crcEnable)
		{
			int crc = crc16(unstuffed, field.length + message.length);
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
}
