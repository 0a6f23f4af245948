package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * GAFA Protocol Layer Class: concrete class used as concrete and configurable protocol message
 * </p>
 * This encapsulates gaining possible events from the GAFA device.
 * A message of the type {@link #GETSENSORLOG} allows the GAFA 
 * device to identify the next set event.
 * <p>
 * For more information on the layout of the response and request messages, see the 
 * class {@link GaffaProtocol} documentation
 * 
 * 
 * 
 */
class GetSensorLogMessage extends GAFAMessage
{
	
	/**
	 * Command content layout: 0x7f, 0x00, then a 4-byte timestamp.
	 */
	private static final int GETSENSORLOGCMDSIZE = 6;
	
	/**
	 * Constructs a new message used to retrieve from the earliest sensor event stored on the device
	 * There are a number of limitations on this when considered compared to the other GAF protocol messages.
	 * 1) It isn't a particularly safe method to use as new events may have happened on the log between the
	 * last retrieve (if any) and this one. A timestamp based version (see {@link #GetSensorLogMessage(int)}) allows
	 * for this possibility to be managed.
	 * 2) This is ONLY suitable to retrieve events after the current one in the stored log. It is NOT suitable 
	 * for monitoring events as they occur in real time apart from in testing and investigation.
	 * 
	 */
	protected GetSensorLogMessage()
	{
		// A timestamp of 0 asks for the first event after time zero.
		this(0);		
	}
		
	/**
	 * Constructs a new {@link GetSensorLogMessage} that requests the next event taking place
	 * on the GAFA device after the timestamp supplied, which should match the timestamp from a
	 * previously retrieved sensor log event.
	 * 
	 * @param afterTimeStamp the previous event timestamp from a previous event report (typically)
	 */	
	protected GetSensorLogMessage(int afterTimeStamp)
	{
		super(GAFAMessage.GETSENSORLOG, (byte)0, true, GETSENSORLOGCMDSIZE);
		// Fixed leading bytes of every request built by this constructor.
		payload[MESSPAYLOADIX] = 0x7f;
		payload[MESSPAYLOADIX+1] = 0x00;
		//Serialize the time stamp into the message, least significant byte first
		int copyOfTimeStamp = afterTimeStamp;
		// Least significant byte first at content offsets 2 to 5: 0x00000110 becomes 10 01 00 00.
		for(int b=0; b<4; b++)
		{
			payload[MESSPAYLOADIX+2+b] = (byte)(copyOfTimeStamp & 0xff);
			copyOfTimeStamp = copyOfTimeStamp >>8;
		}
	}
	
	/**
	 * Construct a new {@link GetSensorLogMessage} from the raw supplied byte array 
	 * @param rawMessage the raw bytes of the message to be constructed
	 */
	public GetSensorLogMessage(byte[] rawMessage)	
	{
		super(rawMessage);
	}
	
	@Override
	public boolean isWellFormed()
	{
		// The content must hold the timestamp that getTimeStamp reads: 6 bytes in a command, 4 in
		// a response.
		return super.isWellFormed() && this.getType() == GAFAMessage.GETSENSORLOG
				&& this.getActualLength() >= MESSPAYLOADIX + (this.isCommand() ? GETSENSORLOGCMDSIZE : 4);
	}
	
	/**
	 * Gets the timestamp held in the message
	 * 
	 * @return the 32 bit timestamp value 
	 */
	public int getTimeStamp()
	{
		// A command's timestamp sits at content offsets 2 to 5 and a response's at 0 to 3; the
		// loop reads the highest byte first.
		int relStart = 5;
		if (this.isCommand() == false)
		{
			relStart = 3; //A response holds the timestamp at the start of its content
		}
		
		int ts = 0;
		for (int bb=relStart; bb >= relStart-3; bb--)
		{
			ts = ts << 8;
			// Without the mask, a byte of 0x80 or more would sign-extend and overwrite the bits
			// already assembled.
			ts |= this.payload[MESSPAYLOADIX+bb] & 0xff; //Must be unsigned 
		}
		
		// A top byte of 0x80 or more yields a negative int.
		return ts;		  
	}

	@Override
	public String toString()
	{		
		return "Get Sensor Log " + super.messageType() + " - " + Integer.toString(getTimeStamp()) + " (" + super.toString() + " ) ";
	}	
	
}
