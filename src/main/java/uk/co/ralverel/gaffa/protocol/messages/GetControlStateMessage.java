package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * GAFA Protocol Layer Class: concrete class used as configurable protocol message
 * </p>
 * This class encapsulates the {@link GAFAMessage#GETPCONTROL} command, which asks for the current
 * state of the ports. The command carries no content.
 */
public class GetControlStateMessage extends GAFAMessage
{
	public GetControlStateMessage()
	{
		super(GETPCONTROL, (byte)0, true, 0);
	}
}
