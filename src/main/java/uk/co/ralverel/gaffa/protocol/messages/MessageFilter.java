package uk.co.ralverel.gaffa.protocol.messages;

import uk.co.ralverel.bytelumpFramework.AbstractBLProcessor;
import uk.co.ralverel.bytelumpFramework.ByteLump;

/**
 * <p>
 * GAFA Protocol Common class: used for protocol definitions between PC and GAFA MK2 device
 * </p>
 * This class matches {@link ByteLump} messages that match the protocol definition and
 * are also specifically identified. It is a filter for non-specific protocol and one 
 * that needs to be supplied with sufficient detail to match the specific messages 
 * required. 
 * 
 * @category GAFA Protocol 
 * 
 */
class MessageFilter extends AbstractBLProcessor
{
	/**
	 * The specific matcher to be applied to any byte lump received
	 */
	protected MessageMatcher matcher;
	
	/**
	 * Create a new message filter using the supplied message matcher to match against for any
	 * incoming messages to the processor
	 * @param matcher the matcher to be used to test whether any message means the filter criteria
	 */
	protected MessageFilter(MessageMatcher matcher)
	{
		super(1);
		// The reference is stored as given, so later changes to the matcher change which lumps
		// this filter passes. processByteLump tests a copy of the lump's payload and, on a match,
		// returns the same lump instance unchanged.
		this.matcher = matcher;
	}

	/* 
	 *  (non-Javadoc)
	 * @see uk.co.ralverel.bytelumpFramework.AbstractBLProcessor#processByteLump(uk.co.ralverel.bytelumpFramework.ByteLump, int)
	 */
	@Override
	public ByteLump[] processByteLump(ByteLump lump, int channel)
	{
		//Findout if the message is the sort of one we should be matching
		if (this.matcher.matches(new GAFAMessage(lump.payload)))
	    //If we have a match...
		{
			//turn it into an array and send it to all connected processors as a message
			return new ByteLump[] {lump};
		}
		else
		{
			//...if not return null
			return null;
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see uk.co.ralverel.bytelumpFramework.AbstractBLProcessor#determineOutChannel(uk.co.ralverel.bytelumpFramework.ByteLump, uk.co.ralverel.bytelumpFramework.ByteLump, int)
	 */
	@Override
	public int determineOutChannel(ByteLump inLump, ByteLump outLump,
			int channel)
	{
		//This is a general filter, no additional test are possible of the byte lump (they've already been done on it)
		//so there is no way to pick different destinations for a matching or non-matching one.
		return 0; 
	}
}
