package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * GAFA Protocol Layer Class: concrete class used as configurable protocol message
 * </p>
 * This class encapsulates a {@link GAFAMessage#SWITCHDATA} command carrying data for a channel of
 * the device: print data, a cash drawer command or AT commands for the network module.
 */
public class SwitchDataMessage extends GAFAMessage
{
	/**
	 * @param data the message specific content, copied into the message
	 */
	public SwitchDataMessage(byte[] data)
	{
		super(SWITCHDATA, (byte)0, true, data.length);
		System.arraycopy(data, 0, this.payload, MESSPAYLOADIX, data.length);
	}
}
