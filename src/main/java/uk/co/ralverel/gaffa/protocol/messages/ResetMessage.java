package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * GAFA Protocol Layer Class: concrete class used as configurable protocol message
 * </p>
 * This class encapsulates the {@link GAFAMessage#RESET} command. What is reset is told by its content.
 */
public class ResetMessage extends GAFAMessage
{
	/**
	 * @param contentSize the number of content bytes, all zero until set
	 */
	public ResetMessage(int contentSize)
	{
		super(RESET, (byte)0, true, contentSize);
	}

	/**
	 * @param contentIndex the index in the message specific content
	 * @param value the value of that byte; only its lowest 8 bits are kept
	 */
	public void setByteValue(int contentIndex, int value)
	{
		this.payload[MESSPAYLOADIX + contentIndex] = (byte) value;
	}
}
