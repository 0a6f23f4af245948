package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * GAFAUtils Protocol Layer Class: Extract for use in GAFA protocol commands and structures.
 * </p>
 * Placeholder representation of an event logged on the GAFA device. It currently holds no data.
 * 
 * 
 */
class GaffaEvent
{
	/**
	 * Protected, so only this package and subclasses can create one; the object carries no data.
	 */
	protected GaffaEvent()
	{
		
	}	
}
