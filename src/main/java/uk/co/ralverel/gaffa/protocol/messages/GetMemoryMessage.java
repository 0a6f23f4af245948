package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * GAFA Protocol Layer Class: concrete class for used as concrete and configurable protocol message
 * </p>
 * Concrete class to encapsulate reading memory from the GAFA device via the 
 * {@link GAFAMessage#GETMEMORY} message type.
 * <p>
 * The command carries a memory area byte followed by a 32 bit start address (least significant byte first).
 * A response carries the memory dump as its message specific content.
 * 
 * 
 * 
 */
class GetMemoryMessage extends GAFAMessage
{
	
	/**
	 * One memory area byte followed by a 4-byte start address.
	 */
	private static final int GETMEMCMD_PAYLOADSIZE = 5;		
	
	/**
	 * Constructs a new {@link GetMemoryMessage} to be sent to the GAFA device.
	 * This encapsulates a message of the type  {@link GAFAMessage#GETMEMORY}.
	 * 
	 * @param area_to_read the memory area to read data from.
	 * @param origin_address the address in the target memory area to read data from
	 */
	protected GetMemoryMessage(byte area_to_read, int origin_address)
	{
		// The sequence number is always 0 for commands built here.
		super(GETMEMORY, (byte)0, true, GETMEMCMD_PAYLOADSIZE);
		setArea(area_to_read);
		setAddress(origin_address);
	}
	
	/**
	 * Constructs a new {@link GetMemoryMessage} from the raw byte array supplied.
	 * @param ByteArray the byte array representing that message.
	 */
	protected GetMemoryMessage(byte[] ByteArray)
	{
		super(ByteArray);
	}
	
	/**
	 * Sets the destination area the get memory message is targeting
	 * @param memory_area The memory area of the GAFA device we want to read from.
	 * 
	 */
	public void setArea(byte memory_area)
	{
		payload[MESSPAYLOADIX] = memory_area;		
	}
	
	/**
	 * Sets the start address in the above memory of the first byte to be read,
	 * stored least significant byte first after the area byte.
	 * @param start_at start address in the target memory area (see above) to read data from
	 */
	public void setAddress(int start_at)
	{
		// Little endian at content offsets 1 to 4: address 0x00012345 is written as 45 23 01 00.
		// The mask keeps only the selected byte after the shift.
		for(int tx_by=0; tx_by<4; tx_by++)
		{
			//Shift right 0, 8, 16, 24 to get successive bytes
			int addr_byte = start_at >> (tx_by*8);
			addr_byte &= 0x00ff;
			payload[MESSPAYLOADIX + tx_by + 1] = (byte) addr_byte;
		}
	}
	
	/**
	 * If this GAFAMessage instance is a response to the {@link GAFAMessage#GETMEMORY}
	 * message this method returns the memory content from the response
	 * @return byte array containing the memory content, null if this message
	 * instance is a command
	 */
	public byte[] getMemoryDump()
	{
		byte[] response = null;
		
		if (this.isCommand() == false)
		{
			// The whole content from offset 0 is returned; no area or address bytes are stripped
			// from a response.
			response = super.getMessageSpecificContent();
		}	
		return response;
	}
	
	@Override
	public boolean isWellFormed()
	{
		boolean isOK = super.isWellFormed();		
		isOK &= this.getType() == GAFAMessage.GETMEMORY;
		
		//If we've got a command then need to check the received one has the correct length
		if (this.isCommand() == true)
		{	
			// A command must hold the header plus 5 content bytes, 9 or more in total; a response
			// only has to meet the generic 4 to 300 byte limit.
			isOK &= this.getActualLength() >= MESSHEADERSIZE + GETMEMCMD_PAYLOADSIZE;
		}		
		return isOK;
	}

	@Override
	public String toString() 	
	{	
		return "Get Memory " + super.messageType() + "(" + super.toString() + ") ";  
	}
	
}
