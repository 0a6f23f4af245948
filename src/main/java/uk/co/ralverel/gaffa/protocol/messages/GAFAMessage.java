package uk.co.ralverel.gaffa.protocol.messages;

import uk.co.ralverel.bytelumpFramework.ByteLump;

/**
 * <p>
 * GAFA Protocol common class: used for protocol definitions between PC and GAFA device
 * </p>
 * This is the superclass for commands and messages between a GUI and the GAFA device
 * 
 * 
 * 
 */
public class GAFAMessage extends ByteLump
{	
	/**
	 * The major protocol version the construction and use of the message pertains to.
	 */
	public static final byte MAJORVERSION = 1;
	/**
	 * The minor protocol version the construction and use of the message pertains to.
	 */
	public static final byte MINORVERSION = 0;
	/**
	 * The incremental protocol version the construction and use of the message pertains to.
	 */
	public static final byte INCREVERSION = 0;
	/**
	 * Index of the byte holding the destination node (upper nibble) and destination channel (lower nibble)
	 */		
	private static final int MESSDESTCHANIX= 0;	
	/**
	 * Source node is the upper nibble and source channel the lower nibble, mirroring the
	 * destination byte at index 0.
	 */
	private static final int MESSSRCECHANIX= 1;
	/**
	 * An index into the byte array of the message that returns the type of message being sent or received
	 */
	public static final int MESSTYPEIX= 2;
	/**
	 * An index into the byte array of the message that returns the sequence and command/response values
	 */
	private static final int MESSTAGIX= 3;	
	/**
	 * A convenience - the header length of each protocol message
	 */
	public static final int MESSHEADERSIZE = 4;
	/**
	 * The index value of the first byte of the message specific content in the byte array.
	 * Convenience for writing message classes like {@link PingMessage} etc.
	 * Each protocol message should have constructors of some form.
	 * 1) taking a constructor parameter of destination node and channel
	 * 2) taking a constructor parameter of raw data of correct size for protocol
	 * 
	 */
	public static final int MESSPAYLOADIX = 4;
	/**
	 * The minimum number of bytes in a protocol request packet. Used for assertions and other predicate checks.
	 */
	private static final int MINMESSSIZE = 4;	
	/**
	 * The maximum size of the protocol message in bytes for any send/receive operation
	 */
	private static final int MAXMESSSIZE = 300;	
	
	/**
	 * Gets the serial number of the GAFA device
	 */
	public static final byte GETSERIAL = 121;	
	/**
	 * Gets the protocol version GAFA device uses
	 */
	public static final byte GETVERSION = 118;	
	/**
	 * Keeps the communication between PC and GAFA device alive. Switches/wires of device should still be monitored and events
	 * stored/sent where appropriate
	 */
	public static final byte PING = 112;		
	/**
	 * Gets the current time and date from the GAFA device RTC
	 */
	public static final byte GETCLOCK = 107;		
	/**
	 * Gets the contents of a memory area in the devices memory.
	 */
	public static final byte GETMEMORY = 109;		
	/**
	 * Sets the contents of a memory area in the devices memory.
	 */
	public static final byte SETMEMORY = 77;		
	/**
	 * Executes the GAFA device's built-in self test (BIST) for on-board switches and peripherals
	 */
	public static final byte DOTEST = 84;	
	/**
	 * The payload content and messagetype returned by the GAFA device when a switch has changed state,
	 * or pinging in response to a PING command
	 */
	public static final byte SWITCHDATA = 78;	
	
	/**
	 * Gets the current state of the ports on the GAFA device
	 */
	public static final byte GETPCONTROL = 97;
	/**
	 * Sets the current state of the ports on the GAFA device
	 */
	public static final byte SETPCONTROL = 65;
	/**
	 * Resets the GAFA device
	 */
	public static final byte RESET = 71;		
	/**
	 * Gets the current system information from the  GAFA device
	 */
	public static final byte GETSYSINFO = 122;
	/**
	 * A command sent to the GAFA device to return the setup and current conditions of all the I/O and sensors attached
	 */
	public static final byte GETALLSENSORS = 104;	
	/**
	 * A command sent to the GAFA device to return the setup and current conditions of a specific sensor attached
	 */
	public static final byte GETSENSOR = 99;	
	/**
	 * A command sent to the GAFA device to attempt to set specific sensor setup
	 */
	public static final byte SETSENSOR = 67;	
	/**
	 * A command sent to the GAFA device to retrieve events from its sensor log
	 */
	public static final byte GETSENSORLOG = 108;	
	/**
	 * Message telling device that the sequence of commands following it to get a file onto the SD card is starting.
	 */
	public static final byte PUTFILESTART = 67;
	/**
	 * Message telling device that the sequence of commands to get a file onto the SD card is stopping.
	 */
	public static final byte PUTFILESTOP = 99;
	/**
	 * Message telling device to start playing an attached file on the SD card
	 */
	public static final byte PLAYFILE = 66;
	/**
	 * Message telling device to delete an attached file from the SD card
	 */
	public static final byte DELETEFILE = 98;
	/**
	 * Message to set the state of the GAFA device I/O peripherals
	 */
	public static final byte SETIOSTATE = 73;	
	/**
	 * Message to set the GAFA device internal serial number (factory use only)
	 */
	public static final byte SETSERIAL = 89;	
	/**
	 * Message to set the GAFA device internal real time clock date and time value
	 */
	public static final byte SETRTCLOCK = 75;	
	/**
	 * Code for empty payload field of messages
	 */
	public static final byte BORED = 33;
	/**
	 * Code value for no real command, command received is purely data
	 */
	public static final byte RAW = 0;
	/**
	 * Code value for unimplemented, command found but purposely excluded from being understood/implemented
	 */
	public static final byte NOTSUPPORTED = 97;
	/**
	 * Message indicating an error condition being sent from the GAFA device
	 */
	public static final byte ERRORRESP = 69;
	/**
	 * Error condition states for GAFA device messages 
	 */
	public static final byte ERR_NONE = 0;						
	public static final byte ERR_NOTIMP = 1;
	public static final byte ERR_INVLEN = 2;
	public static final byte ERR_INVVAL = 3;
	public static final byte ERR_NOTPERM = 4;
	public static final byte ERR_NODATA = 5;
	public static final byte ERR_NORESP = 6;
	public static final byte ERR_NOREADER = 7;
	
	
	/** 
	 * Gets view of message as either a command or a response value
	 * If bit 7 (MSB of the byte) of the request sequence/response status byte of the message is clear then
	 * interpret the message as being a command to the device. If set, interpret the message as being a response to a previously 
	 * sent message to the device
	 * 
	 * @return true if the message is interpreted as a command, false if it is interpreted as a command response
	 */
	public boolean isCommand()
	{
		// Bit 7 is the command/response flag and the low nibble is the tag; masking with 0x80
		// keeps only the flag, so the tag never affects the result.
		byte msi = this.payload[MESSTAGIX]; 
		msi &= (byte) 0x80;
		if (msi == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * 
	 * @return the string "command" if the message is a command, the string "response" if the message is a
	 * response from a command
	 */
	public String messageType()
	{
		if (this.isCommand())
			return "command";
		else
			return "response";
	}
	
	/**
	 * Constructs a new {@link GAFAMessage} instance of the specified command type and with the requested 
	 * specific content (payload) size.
	 * 
	 * @param DestinationChannel The channel on the messages destination device the message should be delivered to.
	 * @param CommandType The type of message/command request the message should be sent as
	 * @param requestSequenceNumber A sequence number for all requests sent from the GUI to the GAFA device.
	 * Used to uniquely identify a command and match it to the received response sent to the GUI
	 * @param isCommand If true construct message as a command, if false construct the message as a response
	 * @param payloadContentSize The actual size of the content (payload) of a {@link GAFAMessage}. The total
	 * size of the allocated array is this payload size plus the standard
	 * {@link GAFAMessage} header size. 
	 */
	public GAFAMessage(byte DestinationChannel, byte CommandType, byte requestSequenceNumber, boolean isCommand, int payloadContentSize)
	{
		super(MESSHEADERSIZE + payloadContentSize);
		
		this.setDestChannel(DestinationChannel);
		// Messages built here always carry source node 1, channel 8; the protected constructor
		// uses node 0, channel 2 instead.
		this.setSourceNode((byte)1);
		this.setSourceChannel((byte)8);
		this.setType(CommandType);
		// setTag ORs into the byte, so this relies on the tag byte starting at zero; setCommand
		// afterwards changes only bit 7 and leaves the tag bits as set.
		this.setTag(requestSequenceNumber);
		this.setCommand(isCommand);		
	}
	
	/**
	 * Constructs a Gaffa Message using the parameters supplied. The destination channel and 
	 * source node are set to zero and the source channel is set to 2.
	 * 
	 * @param CommandType See class definitions for list of supported types
	 * @param requestSequenceNumber An increasing number for successive commands issue to the GAFA device
	 * @param isCommand If true sets up for a command (rather than a response)
	 * @param payloadContentSize The remaining size of the content (payload)
	 */
	protected GAFAMessage(byte CommandType, byte requestSequenceNumber, boolean isCommand, int payloadContentSize)
	{
		// Full header plus content: a payloadContentSize of 0 gives a 4-byte, header-only message.
		super(MESSHEADERSIZE + payloadContentSize);
		
		this.setDestChannel((byte) 0);
		this.setSourceNode((byte) 0);
		this.setSourceChannel((byte) 2); 
		
		this.setType(CommandType);
		this.setTag(requestSequenceNumber);
		this.setCommand(isCommand);				
	}	
		
	/**
	 * Creates a new GAFAMessage from a raw byte array representing the message. Data is copied to local array
	 * @param data raw byte message to be copied
	 */
	public GAFAMessage(byte[] data)
	{
		// Every byte is copied, so later changes to data do not reach this message. No length
		// check is made here; isWellFormed is where the size limits are tested.
		super(data.length);
		for(int ix=0; ix<data.length; ix++)
			this.payload[ix]=data[ix];		
	}	
	
	/**
	 * Sets the destination node of this GAFA message. 
	 * 
	 * @param destNodeValue The value to set the destination nibble of the message to.
	 * */
	public void setDestNode(byte destNodeValue)
	{
		// The node nibble is cleared first so old node bits do not survive the OR. The compound
		// assignment narrows the shifted int back to a byte, keeping only the low 4 bits of
		// destNodeValue in the upper nibble.
		this.payload[MESSDESTCHANIX] &= 0x0f;
		this.payload[MESSDESTCHANIX] |= (destNodeValue<<4);		
	}
	
	/**
	 * Gets the value of the destination node of the message
	 * 
	 * @return A byte holding the destination Node value shifted into its lower 4 bits
	 */
	public byte getDestNode()
	{
		// The mask drops the sign bits of the shift, so byte 0xA3 gives 10.
		return  (byte) ((this.payload[MESSDESTCHANIX]>>4) & 0x0f);
	}
	
	/**
	 * Sets the destination channel of the message
	 * @param destChannelValue A byte holding the destination channel value in its lower 4 bits
	 */
	public void setDestChannel(byte destChannelValue)
	{
		// destChannelValue is ORed in unmasked, so it must be 0 to 15; any higher bits would be
		// written into the node nibble.
		this.payload[MESSDESTCHANIX] &= 0xf0;
		this.payload[MESSDESTCHANIX] |= destChannelValue;			
	}
	
	/**
	 * Gets the destination channel 
	 * 
	 * @return A byte holding the destination channel value in its lower 4 bits
	 */
	public byte getDestChannel()
	{
		return  (byte) (this.payload[MESSDESTCHANIX] & 0x0f);
	}
	
	/**
	 * Sets the source channel of the message (stored in lower nibble of the message's 2nd byte)
	 * @param srceChannelValue A byte holding the source channel value in its lower 4 bits
	 */
	public void setSourceChannel(byte srceChannelValue)
	{
		// Same rule as setDestChannel: the value must fit in 4 bits or it spills into the source
		// node nibble.
		this.payload[MESSSRCECHANIX] &= 0xf0;
		this.payload[MESSSRCECHANIX] |= srceChannelValue;				
	}
	
	/**
	 * Gets the source channel of the message (stored in 2nd bytes lower nibble)
	 * 
	 * @return A byte holding the source channel value in its lower 4 bits
	 */
	public byte getSourceChannel()
	{
		return  (byte) (this.payload[MESSSRCECHANIX] & 0x0f);
	}	
	
	/**
	 * Sets the source node of this GAFA message. 
	 * 
	 * @param srcNodeValue The Value be set for the source nibble of the message
	 */
	public void setSourceNode(byte srcNodeValue)
	{
		this.payload[MESSSRCECHANIX] &= 0x0f;
		this.payload[MESSSRCECHANIX] |= (srcNodeValue<<4);				
	}
	
	/**
	 * Gets the value of the source node in the message
	 * 
	 * @return the value of the source node nibble in the message
	 */
	public byte getSourceNode()
	{
		// Masked like getDestNode, so nodes 8 to 15 come back as they are.
		return  (byte) ((this.payload[MESSSRCECHANIX]>>4) & 0x0f);
	}	
	
	/**
	 * Swaps the source and destination details in the message
	 */
	public void swapSrceDest()
	{
		// Both source fields are saved before they are overwritten.
		byte tempSrceNode = getSourceNode();
		byte tempSrceChannel = getSourceChannel();
		setSourceNode(getDestNode());
		setSourceChannel(getDestChannel());
		setDestNode(tempSrceNode);
		setDestChannel(tempSrceChannel);		
	}
	
	/**
	 * Sets the value of the GafaMessageType
	 * 
	 * @param commandValue Byte holding the value of the message type to be set in the message
	 */
	public void setType(byte commandValue)
	{		
		this.payload[MESSTYPEIX] = commandValue;
	}
	
	/**
	 * Gets the value of the message type in the GAFAMessage
	 * 
	 * @return A byte value holding the current message type of the GAFAMessage. See class meta-data for 
	 * details on message types and their meaning
	 */
	public byte getType()
	{
		return this.payload[MESSTYPEIX];
	}
	
	/**
	 * ORs the lower 4 bits of a tag (i.e. a serial number) into the message byte layout.
	 */
	public void setTag(byte msgTagValue)
	{
		// Only the low 4 bits are kept, so the OR cannot touch bit 7. Because it is an OR it
		// cannot clear tag bits already set: setting tag 3 and then 4 leaves 7.
		msgTagValue &= 0x0f;
		this.payload[MESSTAGIX] |= msgTagValue;
	}
	
	/**
	 * Gets the message tag/sequence number as a byte (with other upper bits masked).
	 * @return tag/sequence value of the message
	 */
	public byte getTag()
	{
		// Tag and sequence are the same 4 bits, 0 to 15; getSequence returns the identical value.
		byte msi = this.payload[MESSTAGIX]; 
		msi &= (byte) 0xf;
		return  msi;
	}
	
	/**
	 * Gets the message sequence number as a byte (with other upper bits masked).
	 * @return tag/sequence value of the message
	 */	
	public byte getSequence()
	{
		byte msi = this.payload[MESSTAGIX]; 
		msi &= (byte) 0xf;
		return  msi;
	}	
	
	/**
	 * Sets the message to be a command/request message
	 * @param isCommand sets the message to be a command if true, 
	 * false sets it to be a response to a previous request
	 */
	public void setCommand(boolean isCommand) 
	{
		if (isCommand)
		{
			// Only bit 7 changes; the tag nibble is left as it was.
			this.payload[MESSTAGIX] &= (byte) 0x7f; //Clear bit 7
		}
		else
		{
			this.payload[MESSTAGIX] |= (byte) 0x80; //Set seven bit
		}		
	}
	
	/**
	 * Gets the actual size of the message from memory.
	 * 
	 * @return value of the actual payload length of the {@link GAFAMessage} instance
	 */	
	public int getActualLength()
	{	
		return this.payload.length;
	}
	
	
	/**
	 * Gets the message specific content of this GAFA Message (everything after the header) as a byte array. 
	 * This can be zero in length.
	 * 
	 * @return A byte array representing the actual command specific content of the GAFA Message
	 */
	public byte[] getMessageSpecificContent()
	{				
		// Content is everything after the 4-byte header, so a 4-byte payload gives an empty array.
		// A payload shorter than 4 makes a negative size and the allocation throws.
		int contentSize = this.payload.length - MESSPAYLOADIX;
		byte[] specificContentArray = new byte[contentSize];
		for(int ix=0; ix<contentSize; ix++)
			specificContentArray[ix] = this.payload[MESSPAYLOADIX + ix];
		return specificContentArray;
	}
	
	/**
	 * Is the Message well formed, i.e. the message length is at least as big as the minimum protocol
	 * for all messages and no bigger than the maximum
	 * @return <code>true</code> if the message is well formed (with respect to its size and format)
	 * <code>false</code> if the message is badly formed
	 */
	public boolean isWellFormed()
	{
		boolean wellFormed = false;
		
		// The range is inclusive: 4 to 300 bytes pass.
		if (this.getActualLength() >= MINMESSSIZE)
		{
			if (this.getActualLength() <= MAXMESSSIZE)
			{
				wellFormed = true;
			}
		}					
		
		return wellFormed;
	}
	
	/**
	 * Gets the 32 bit value from the message (formed from 4 bytes of its message specific content starting at the index supplied).
	 * The value is constructed assuming it is in Little Endian format.
	 * @param chunkStart (int) index in the message specific content where any 32 bit value data chunk should begin
	 * @return A 32 bit value obtained from 4 bytes of the payload as described above for the chunkStart parameter
	 */
	public long get32BitPayloadValue(int chunkStart)
	{
		// chunkStart is a content offset, and content bytes chunkStart to chunkStart+3 must exist.
		// The result is a long so values with the top bit set stay positive: FF FF FF FF gives
		// 4294967295, not -1.
		long intValue = 0L;
									
		//Shift in the 4 bytes of the value into the long's lowest byte whilst shifting
		// what is already there up a byte		
		for(int datByt=3; datByt >=0; datByt--)
		{
			// Reads from the highest byte down, so content bytes 01 02 03 04 yield 0x04030201
			// (little endian).
			intValue=intValue<<8;
			// The 0xFF mask stops bytes of 0x80 and above from sign-extending into the upper bits.
			intValue+=this.payload[MESSPAYLOADIX+chunkStart+datByt] & 0xFF;
		}					
				
		return intValue;
	}
	
	/**
	 * Stores the lowest 4 bytes of a value, least significant byte first, into four locations 
	 * of the message specific content starting at the byte index passed as a parameter
	 * @param chunkStart the index in the message specific content where any 32 bit value data chunk should begin
	 * @param dataValue A 32 bit or smaller datatype as a value of which those 4 bytes should be stored
	 */
	public void put32BitPayloadValue(int chunkStart, long dataValue)
	{		
				
		for(int datByt=0; datByt <4; datByt++)
		{			
			// The lowest byte is written first, matching get32BitPayloadValue; bits above 32 are
			// discarded, so 0x100000005 is stored as 05 00 00 00.
			long byteValue = (dataValue & 0xFF);
			//Cast only the lsb byte
			payload[MESSPAYLOADIX+chunkStart+datByt] = (byte) byteValue;
			dataValue = dataValue >>8;
		}					
		
	}	
}
