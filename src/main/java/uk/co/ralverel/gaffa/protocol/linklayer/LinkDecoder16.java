package uk.co.ralverel.gaffa.protocol.linklayer;

import java.util.ArrayList;
import java.util.List;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

/**
 * <p>
 * GAFA Link Layer Class: takes the GAFA messages out of received bytes
 * </p>
 * Reads the frames that {@link LinkEncoder} makes. Bytes before an STX, frames cut short, frames
 * whose CRC does not match and frames too short for a GAFA message header give nothing: an STX
 * cut off before a zero tail reads as an empty frame with a matching CRC.
 */
public class LinkDecoder16 extends LinkProcessor
{
	/**
	 * @return the message of every whole frame in the lump, in order; an empty array when there is none
	 */
	@Override
	public ByteLump[] processByteLump(ByteLump lump, int channel)
	{
		byte[] in = lump.payload;
		List<ByteLump> messages = new ArrayList<ByteLump>();
		int ix = 0;
		while (ix < in.length)
		{
			if (in[ix] != STX)
			{
				ix++;
				continue;
			}
			// An STX inside a frame can only start the next frame, so the frame before it was cut short.
			ix++;
			byte[] unstuffed = new byte[in.length];
			int count = 0;
			int fieldSize = -1;
			int needed = -1;
			while (ix < in.length && in[ix] != STX && count != needed)
			{
				byte b = in[ix++];
				if (b == DLE)
				{
					if (ix == in.length)
						break;
					b = (byte) (in[ix++] ^ STUFF_XOR);
				}
				unstuffed[count++] = b;
				if (count == 1)
					fieldSize = lengthFieldSize(b);
				if (count == fieldSize)
					needed = fieldSize + readLength(unstuffed, fieldSize) + (crcEnable ? 2 : 0);
			}
			if (count != needed)
				continue;
			int messageLength = needed - fieldSize - (crcEnable ? 2 : 0);
			if (messageLength < GAFAMessage.MESSHEADERSIZE)
				continue;
			if (crcEnable)
			{
				int crc = ((unstuffed[needed - 2] & 0xff) << 8) | (unstuffed[needed - 1] & 0xff);
				if (crc != crc16(unstuffed, fieldSize + messageLength))
					continue;
			}
			byte[] message = new byte[messageLength];
			System.arraycopy(unstuffed, fieldSize, message, 0, messageLength);
			messages.add(new ByteLump(message));
		}
		return messages.toArray(new ByteLump[0]);
	}
}
