package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * GAFA Protocol common class: used for protocol definitions between PC and GAFA MK2 device
 * </p>
 * This class is used for filtering received and transmitted messages. It can be used to filter
 * on any single field or group of fields in a {@link GAFAMessage}.
 * 
 *
 */
public class MessageMatcher
{
	/**
	 * A 'wild card' value. If the set of matched parameters for a matcher are set to this value
	 * then any values are deemed as matching.
	 */
	public static final byte ANY = (byte) -1;
	
	/**
	 * The destination channel for match test
	 */
	protected byte destChan;
	
	/**
	 * The destination node for match test
	 */
	protected byte destNode;
	
	/**
	 * The source channel for match test
	 */
	protected byte srceChan;
	
	/**
	 * The source node for match test
	 */
	protected byte srceNode;	
	
	/**
	 * The command type for match test
	 */
	protected byte commandType;
	
	/**
	 * The tag value for the match test 
	 */
	protected byte tagValue; 
	
	/**
	 * The command value (0 for a command, 1 for a response) for match test
	 */
	protected byte cmdVal;	

	{
		this.destNode = MessageMatcher.ANY;
		this.destChan = MessageMatcher.ANY;
		this.srceNode = MessageMatcher.ANY;
		this.srceChan = MessageMatcher.ANY;
		this.commandType = MessageMatcher.ANY;
		this.tagValue  = MessageMatcher.ANY;
		this.cmdVal = MessageMatcher.ANY;
	}
	
	/**
	 * Pass ANY for any field that should not be tested. cmdVal takes 0 for commands and 1 for
	 * responses.
	 */
	protected MessageMatcher(byte destNode,
			byte destChan, byte srceNode, byte srceChan, byte commandType,
			byte tagValue, byte cmdVal)
	{
		super();
		this.destNode = destNode;
		this.destChan = destChan;
		this.srceNode = srceNode;
		this.srceChan = srceChan;
		this.commandType = commandType;
		this.tagValue = tagValue;
		this.cmdVal = cmdVal;
	}

	/**
	 * Returns a flag showing if the supplied GAFAMessage matches this matcher's filter setup
	 * @param message the GAFAMessage to compare
	 * @return true if the message is the matching against properties of this matcher (i.e. the
	 * message matches) and false if it doesn't
	 */
	public boolean matches(GAFAMessage message)
	{
		// Fields are tested in order and the first mismatch returns false; a matcher with every
		// field set to ANY accepts every message.
		if (destNode != MessageMatcher.ANY)
		{
			if (destNode != message.getDestNode())
				return false;
		}
		
		if (destChan != MessageMatcher.ANY)
		{
			if (destChan != message.getDestChannel())
				return false;
		}		

		if (srceNode != MessageMatcher.ANY)
		{
			if (srceNode != message.getSourceNode())
				return false;
		}
		
		if (srceChan != MessageMatcher.ANY)
		{
			if (srceChan != message.getSourceChannel())
				return false;
		}		
		
		if (this.commandType != MessageMatcher.ANY)
		{
			if (commandType != message.getType())
				return false;
		}
		
		if (this.tagValue != MessageMatcher.ANY)
		{
			// getTag returns 0 to 15, so only the low nibble of the tag byte is compared.
			if (this.tagValue != message.getTag())
				return false;
		}
		
		// Converts the message's bit 7 into the same 0/1 form that cmdVal uses.
		byte filterpartcmdVal = 0;
		if (message.isCommand() == false)
		{
			filterpartcmdVal = 1;
		}
		
		if (this.cmdVal != MessageMatcher.ANY)
		{
			if (this.cmdVal != filterpartcmdVal)
				return false;
		}		
		
		return true;
	}
}
