package uk.co.ralverel.gaffa.protocol.messages;

import java.util.Iterator;

/**
 * <p>
 * GAFUtils Protocol Layer Class: Intended for use only in the GAFA Project Generic protocol classes
 * </p>
 * 
 * 
 */
class EventParser implements Iterator<GaffaEvent>
{
	protected byte[] dataToParse;
	int parseIndex;	
	
	static final int eventSizeInBytes = 7;
	
	/**
	 * Copies the bytes from startByteIndex to lastByteIndex (inclusive) for parsing
	 */
	protected EventParser(byte[] dataInput, int startByteIndex, int lastByteIndex)
	{
		// The range is inclusive at both ends: start 4 and last 10 copy 7 bytes, exactly one event
		// record. A last index one below start gives an empty copy; anything lower makes a
		// negative size and the allocation throws.
		int localCopySize = lastByteIndex - startByteIndex +1;
		dataToParse = new byte[localCopySize];
		for (int copIx=0; copIx < localCopySize; copIx++)
		{
			dataToParse[copIx] = dataInput[startByteIndex + copIx];
		}				
		parseIndex = 0;
	}
	
	@Override
	/**
	 * Determines if there is a another event record in the input this parser was initialized with
	 * 
	 * @return true if another event can be parsed, false if not
	 */
	public boolean hasNext() {
		boolean hasAnotherValue = false;		
		
		// An event needs 7 whole bytes, so a trailing fragment shorter than that is never
		// reported.
		if ((dataToParse.length - this.parseIndex) >= eventSizeInBytes)
		{
			hasAnotherValue = true;			
		}
				
		return hasAnotherValue;
	}

	@Override
	/**
	 * Gets the next GaffaEvent in the sequence from the parsers set of input data
	 * @return always null, events are not parsed
	 */
	public GaffaEvent next() {
		return null;
	}

	@Override
	public void remove() {
		//Required Java API method. Unused
		
	}	
}
