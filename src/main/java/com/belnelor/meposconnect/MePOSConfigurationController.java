/*
 * Sends configuration and control commands to a MePOS device over the AbstractConnectionManager it
 * is given, logging through the supplied MePOSLogger. Most methods build a GAFA message addressed
 * to node 1 and frame it with a LinkEncoder (CRC on, one-byte length). They write only the first
 * encoded ByteLump. The query methods send through writeAndResponseRaw with an expected reply type
 * and a timeout, then decode the reply with LinkDecoder16 and check the message type. The WiFi
 * methods write fixed byte sequences as they stand. The only state is the port and the logger,
 * both set at construction.
 */
package com.belnelor.meposconnect;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.log.MePOSLogger;
import com.belnelor.meposconnect.message.MessageBuilder;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkEncoder;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;
import uk.co.ralverel.gaffa.protocol.messages.GetControlStateMessage;
import uk.co.ralverel.gaffa.protocol.messages.GetSysInfoMessage;
import uk.co.ralverel.gaffa.protocol.messages.PingMessage;
import uk.co.ralverel.gaffa.protocol.messages.ResetMessage;
import uk.co.ralverel.gaffa.protocol.messages.SetIOStateMessage;
import uk.co.ralverel.gaffa.protocol.messages.SwitchDataMessage;

/**
 * Every message below goes to control node 1. Channel 8 handles reset, system info, serial number
 * and ping, 11 handles USB and the cosmetic LED button, and 12 handles the cash drawer.
 */
class MePOSConfigurationController {
	
	private static final byte GAFA_CHANNEL_CONTROL = 8;
	private static final byte GAFA_CHANNEL_IO = 11;
	private static final byte GAFA_CHANNEL_VGP = 12;
	private static final byte GAFA_CONTROL_NODE = 1;
	/**
	 * Used both as the expected reply type passed to writeAndResponseRaw and as the type that a
	 * decoded ping reply must carry.
	 */
	private static final byte GAFA_MSG_TYPE_PING_MSG = GAFAMessage.PING;
	/**
	 * Expected reply type for both system-information queries, getFWVersion and getSerialNumber.
	 */
	private static final byte GAFA_MSG_TYPE_GET_INFO_PACKET = GAFAMessage.GETSYSINFO;
	/**
	 * Return codes of setIOStateBitField; cashDrawerStatus also returns ERROR_CODE_GENERAL for
	 * connection types it does not query.
	 */
	private static final int MESSAGE_OK = 0;
	private static final int ERROR_CODE_GENERAL = 1;
	
	private AbstractConnectionManager mPort;
	private MePOSLogger mLogger;

	MePOSConfigurationController(AbstractConnectionManager port, MePOSLogger logger){
		this.mPort = port;
		this.mLogger = logger;
	}
	
	void enableWifi(){
		byte[] command = {0x02, 0x24, 0x1B, 0x30, 0x49, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x10, 0x42, 0x00, 0x00, 0x00, 0x10, 0x42, 0x3E, 0x5F};
		
		// Written raw with no GAFA framing and no reply awaited; disableWifi works the same way
		// with its own fixed sequence.
		mPort.write(command);
	}
	
	void disableWifi() {
		byte[] command = {0x02, 0x24, 0x1B, 0x30, 0x49, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x10, 0x42, 0x00, 0x00, 0x00, 0x00, 0x1E, 0x1D};
		
		mPort.write(command);
	}
	
	int enableUSB() {
		return setIOStateBitField(26, 1);
	}

	int disableUSB() {
		return setIOStateBitField(26, 0);
	}

	int enableCosmeticLEDButton() {
		return setIOStateBitField(28, 1);
	}

	int disableCosmeticLEDButton() {
		return setIOStateBitField(28, 0);
	}

	/**
	 * Writes the value to an IO state bit field: 26 is the USB, 28 the cosmetic LED and button.
	 */
	private int setIOStateBitField(int bitField, int value) {
		// The only check made; a connected port gets MESSAGE_OK once the frame is written, whether
		// or not the device acts on it.
		if(mPort.getConnectionStatus() == AbstractConnectionManager.STATUS_NOT_CONNECTED) return ERROR_CODE_GENERAL;

		LinkEncoder linkEncoder = new LinkEncoder();
		linkEncoder.setCRCEnable(true);
		linkEncoder.setLengthSize(1);
		
		SetIOStateMessage msg = new SetIOStateMessage();
		// The value is written to the given bit field, so USB and the cosmetic LED share this
		// path.
		msg.setCosmeticLEDBitField(bitField, value);
		
		msg.setDestChannel(GAFA_CHANNEL_IO);
		msg.setDestNode(GAFA_CONTROL_NODE);
		
		ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
		
		mPort.write(bl[0].payload);
		
		return MESSAGE_OK;
    }

	/**
	 * Sets the serial number that the system information reports, as 4 bytes, least significant
	 * first. The message is written without waiting for a reply.
	 */
	void changeSerialNumber(long serialNumber) {
		GAFAMessage msg = new GAFAMessage(new byte[GAFAMessage.MESSHEADERSIZE + 4]);
		msg.setType(GAFAMessage.SETSERIAL);
		msg.put32BitPayloadValue(0, serialNumber);
		mPort.write(new MessageBuilder(msg).withDestinyChannel(GAFA_CHANNEL_CONTROL).withDestinyNode(GAFA_CONTROL_NODE)
				.withLogger(mLogger).build());
	}
	
	/**
	 * Check the status of the cash drawer and indicate if there's one connected
	 * @return cash drawer status: OPEN or CLOSED.
	 */
	int cashDrawerStatus() throws MePOSException{
		byte[] messageEncoded;
		byte[] response;
		// Only the MePOS USB and WIFI types are queried; the generic types return
		// ERROR_CODE_GENERAL without sending anything.
		if (mPort.getType() == MePOSConnectionType.USB || mPort.getType() == MePOSConnectionType.WIFI) {
			GetControlStateMessage message = new GetControlStateMessage();
			messageEncoded = new MessageBuilder(message).withDestinyChannel(GAFA_CHANNEL_VGP).withDestinyNode(GAFA_CONTROL_NODE)
					.withType(GAFAMessage.GETPCONTROL).withTagNumber(0).withLogger(mLogger).build();
		} else {
			return ERROR_CODE_GENERAL;
		}
		try{
			// Waits up to 2000 ms for a reply of type GETPCONTROL.
			response = mPort.writeAndResponseRaw(messageEncoded, GAFAMessage.GETPCONTROL,
					0x0, 2000);
			if (response == null || response.length < 0)
				throw new MePOSException("Cash drawer status message not received.");
			else {
				ByteLump blDecode = new ByteLump(response);
				LinkDecoder16 linkDecoder = new LinkDecoder16();
				ByteLump[] processedByteLumps = linkDecoder
						.processByteLump(blDecode, 0);

				// A frame is skipped if it is not GETPCONTROL or has 7 or fewer specific bytes,
				// since index 6 must exist. The first frame that passes decides the result.
				for (ByteLump byteLump : processedByteLumps) {
					GAFAMessage incoming = new GAFAMessage(
							byteLump.payload);
					byte[] messageSpecific = incoming.getMessageSpecificContent();
					if (messageSpecific.length <= 7
							|| incoming.getType() != GAFAMessage.GETPCONTROL) {
						continue;
					}
					// Bit 6 of the seventh specific byte carries the drawer state
					byte byteSpecificResponse = messageSpecific[6];
					// Masking leaves 0x00 or 0x40, and the shift then gives 0 or 1. For example,
					// 0x4A & 0x40 is 0x40, which becomes 1; 0x0A gives 0.
					byte maskedResponseCarrierDetect = (byte) (byteSpecificResponse & 0x40);
					maskedResponseCarrierDetect >>= 6;
					return maskedResponseCarrierDetect;
				}

				// Reached when every decoded frame was skipped or none was decoded.
				throw new MePOSException("Cash drawer status message not received.");
			}
		}
		catch(Exception e){
			// Every failure, including the MePOSExceptions thrown above, is logged and replaced by
			// one exception with the same message.
			mLogger.log(e.toString());
			throw new MePOSException("Cash drawer status message not received.");
		}
	}
	
	/**
	 * Open the cash drawer.
	 */
	void openCashDrawer(){		
		byte[] b = new byte[5];
		// ESC p
		b[0] = 0x1B;
		b[1] = 0x70;
		
		// Byte 2 keeps the array default of 0.
		b[3] = (byte) 0xFF;
		b[4] = (byte) 0xFF;

		// MePOS USB and WIFI connections get the bytes wrapped in a SwitchDataMessage for channel
		// 12. Any other type gets the five bytes written as they are.
		if(mPort.getType() == MePOSConnectionType.USB || mPort.getType() == MePOSConnectionType.WIFI){
			LinkEncoder linkEncoder = new LinkEncoder();
			linkEncoder.setCRCEnable(true);
			linkEncoder.setLengthSize(1);
			
			LinkDecoder16 linkDecoder = new LinkDecoder16();
			linkDecoder.setCRCEnable(false);
			linkDecoder.setLengthSize(1);
			
			SwitchDataMessage msg = new SwitchDataMessage(b);
			
			msg.setDestChannel(GAFA_CHANNEL_VGP);
			msg.setDestNode(GAFA_CONTROL_NODE);
			
			ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
			
			mPort.write(bl[0].payload);
		}else{
			mPort.write(b);
		}
	}
    
    /**
     * Checks no connection status and waits for no reply.
     */
    void sendOTAResetMessage() {
    	LinkEncoder linkEncoder = new LinkEncoder();
    	linkEncoder.setCRCEnable(true);
		linkEncoder.setLengthSize(1);
		
		// A reset message with a two-byte payload, set to 4 and 0.
		ResetMessage msg = new ResetMessage(2);
		msg.setByteValue(0, 4);
		msg.setByteValue(1, 0);
		msg.setDestChannel(GAFA_CHANNEL_CONTROL);
		msg.setDestNode(GAFA_CONTROL_NODE);
		
		ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
    	mPort.write(bl[0].payload);
    }
    
	String getFWVersion() throws MePOSException {
		// Only a USB connection is checked; a WIFI connection goes straight to the query.
		if(mPort.getType() == MePOSConnectionType.USB && mPort.getConnectionStatus() != AbstractConnectionManager.STATUS_CONNECTED_USB) 
			throw new MePOSException("USB is not connected");
		
		// Create the ByteLumps encoder and encode the getSysInfo Message
		LinkEncoder linkEncoder = new LinkEncoder();
		linkEncoder.setCRCEnable(true);
		linkEncoder.setLengthSize(1);
		
		GetSysInfoMessage msg = new GetSysInfoMessage();
		msg.setDestChannel(GAFA_CHANNEL_CONTROL);
		msg.setDestNode(GAFA_CONTROL_NODE);
		
		ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
		
		GetSysInfoMessage incoming = null;
		// Up to 5 attempts of 5000 ms each, about 25 s at worst. A read that times out decodes to
		// no frame and is tried again; when no reply matches, the call fails.
		for (int i=0; i<5; i++){
    		// The same encoded frame is sent again on each attempt.
    		byte[] message = mPort.writeAndResponseRaw(bl[0].payload, GAFA_MSG_TYPE_GET_INFO_PACKET, 0x0, 5000);
    		ByteLump blDecode = new ByteLump(message);
    		
    		LinkDecoder16 linkDecoder = new LinkDecoder16();
    		ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);
    		if (processedByteLumps.length == 0){
    			continue;
    		}
    		
    		// Only the first decoded frame is examined; any others in the same reply are ignored.
    		incoming = new GetSysInfoMessage(processedByteLumps[0].payload);
    		if (incoming.getType() == GAFA_MSG_TYPE_GET_INFO_PACKET){
    			break;
    		}
    		
    	}
		// incoming holds the last frame decoded, so if all five attempts end on a frame of another
		// type, this still fails.
		if (incoming == null || incoming.getType() != GAFA_MSG_TYPE_GET_INFO_PACKET)
			throw new MePOSException("System information not received.");
		
		String fwDocNum = incoming.getFwDocNumber(); 
		String fwArticleCode = incoming.getFwArticleCode();
		String fwRevision = incoming.getFwRevision();
		String fwDate = incoming.getFwDateAndTime();
		// Builds four "label: value" lines, each ending in a newline, in the order doc number,
		// article code, revision, date.
		String response = "";
		response += "FW Doc number: "; 
		response += fwDocNum; 
		response +=  "\n"; 
		response += "FW Article Code: "; 
		response += fwArticleCode; 
		response += "\n"; 
		response += "FW Revision: "; 
		response += fwRevision; 
		response += "\n"; 
		response += "FW Date: "; 
		response += fwDate; 
		response += "\n"; 

		return response;
	}
	
	String getSerialNumber() {
		LinkEncoder linkEncoder = new LinkEncoder();
		linkEncoder.setCRCEnable(true);
		linkEncoder.setLengthSize(1);
		
		GetSysInfoMessage msg = new GetSysInfoMessage();
		msg.setDestChannel(GAFA_CHANNEL_CONTROL);
		msg.setDestNode(GAFA_CONTROL_NODE);
		
		ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
		GetSysInfoMessage incoming = null;
		// Same retry as getFWVersion, but with no connection check.
		// When no reply matches, there is no serial number: null.
		for (int i=0; i<5; i++){
    		byte[] message = mPort.writeAndResponseRaw(bl[0].payload, GAFA_MSG_TYPE_GET_INFO_PACKET, 0x0, 5000);
    		ByteLump blDecode = new ByteLump(message);
    		
    		LinkDecoder16 linkDecoder = new LinkDecoder16();
    		ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);
    		if (processedByteLumps.length == 0){
    			continue;
    		}
    		
    		incoming = new GetSysInfoMessage(processedByteLumps[0].payload);
    		if (incoming.getType() == GAFA_MSG_TYPE_GET_INFO_PACKET){
    			break;
    		}
    		
    	}
		if (incoming == null || incoming.getType() != GAFA_MSG_TYPE_GET_INFO_PACKET)
			return null;
		// Read from the same system-information reply that getFWVersion uses.
		return incoming.getSerialNumber();
	}
	
	/**
	 * Checks no connection status first, so on a closed port it spends up to the full 5 × 1000 ms
	 * before returning false.
	 */
	boolean isMePOSConnected() {
		LinkEncoder linkEncoder = new LinkEncoder();
		linkEncoder.setCRCEnable(true);
		linkEncoder.setLengthSize(1);
		
		PingMessage pingMessage = new PingMessage();
		pingMessage.setDestChannel(GAFA_CHANNEL_CONTROL);
		pingMessage.setDestNode(GAFA_CONTROL_NODE);
		
		ByteLump[] bl = linkEncoder.processByteLump(pingMessage, 0);
		PingMessage incoming = null;
    	// Up to 5 pings at 1000 ms each. The result is true only when a ping reply arrives; a read
    	// that times out decodes to no frame and is tried again.
    	for (int i=0; i<5; i++){
    		byte[] message = mPort.writeAndResponseRaw(bl[0].payload, GAFA_MSG_TYPE_PING_MSG, 0x0, 1000);
    		ByteLump blDecode = new ByteLump(message);
    		
    		LinkDecoder16 linkDecoder = new LinkDecoder16();
    		ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);
    		if (processedByteLumps.length == 0){
    			continue;
    		}
    		
    		incoming = new PingMessage(processedByteLumps[0].payload);
    		if (incoming.getType() == GAFA_MSG_TYPE_PING_MSG){
    			break;
    		}
    	}
		return incoming != null && incoming.getType() == GAFA_MSG_TYPE_PING_MSG;
	}
}
