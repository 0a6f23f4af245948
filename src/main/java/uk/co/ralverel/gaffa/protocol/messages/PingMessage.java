package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * GAFA Protocol Layer Class: concrete class used as configurable protocol message
 * </p>
 * This class encapsulates the {@link GAFAMessage#PING} command and its response. Neither carries content.
 */
public class PingMessage extends GAFAMessage
{
	/**
	 * Constructor - creates a new {@link GAFAMessage#PING} command with no content.
	 */
	public PingMessage()
	{
		super(PING, (byte)0, true, 0);
	}

	/**
	 * Copy constructor: Reconstructs a typed GAFAMessage instance from one formed from a raw byte[]
	 * @param rawMessage the raw bytes of the message
	 */
	public PingMessage(byte[] rawMessage)
	{
		super(rawMessage);
	}
}
