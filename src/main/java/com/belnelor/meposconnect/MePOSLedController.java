/*
 * Sends LED commands to a device over the connection manager given at construction, and returns 0
 * after a write or 1 when that connection's status is 0. The diagnostic and cosmetic methods build
 * a SetIOStateMessage and frame it with one LinkEncoder kept for the whole object. The three
 * numbered setters pick a fixed, prebuilt frame by colour and write it as-is, without the encoder.
 * The message-based methods log through the logger's log(), which is debug level.
 */
package com.belnelor.meposconnect;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.log.MePOSLogger;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkEncoder;
import uk.co.ralverel.gaffa.protocol.messages.SetIOStateMessage;

class MePOSLedController {

    /**
     * Every send writes here, and a connection status of 0 makes each colour setter return 1
     * before anything is built.
     */
    private AbstractConnectionManager mPort;
    private MePOSLogger mLogger;
    /**
     * Created and configured once in the constructor, then reused by setDiagnosticLed and
     * setCosmeticLedCol for every frame they send.
     */
    private LinkEncoder linkEncoder;

	/**
	 * Class constructor
	 * 
	 * @param port
	 * @param logger
	 */
    public MePOSLedController(AbstractConnectionManager port, MePOSLogger logger){
    	mPort = port;
    	mLogger = logger;
    	
    	linkEncoder = new LinkEncoder();
    	// Framing settings are set before any method can call processByteLump, so every encoded
    	// frame gets a CRC and a one-byte length field.
    	linkEncoder.setCRCEnable(true);
    	linkEncoder.setLengthSize(1);
    }
    
    /**
     * Sets the position and colour in the diagnostic bit field of a message sent to channel 11,
     * node 1, encodes it, and writes the first encoded lump. Returns 0 whenever the write returns.
     */
    public int setDiagnosticLed(int position, int color){
    	
    	SetIOStateMessage msg = new SetIOStateMessage();
		msg.setDestChannel((byte)11);
		msg.setDestNode((byte)1);
		msg.setSourceNode((byte)1);
		msg.setTag((byte)0);
		
		msg.setDiagnosticLEDBitField(position, color);
			
		// Only element 0 of the returned lumps is written below.
		ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
		
		int numBytes = 0;
		mPort.write(bl[0].payload, false);
		
		// Goes through log(), so it prints only when the logger level is LEVEL_TRACE or
		// LEVEL_DEBUG.
		mLogger.log("Sent diagnostic led message, " + Integer.toString(numBytes) + " bytes.");
		
    	return 0;
    }
    
	/**
	 * Turn on the LED on MEPOS
	 * 
	 * Color parameter: 0 to 3.
	 * 
	 * Return code:
	 * 0: No error
	 * 1: Not connected yet
	 * 
	 * @param colour 
	 * @return  
	 */
	public int setLedOneCol(Integer colour){
		 
    	if (mPort.getConnectionStatus() == 0) return 1;
		 // A colour outside 0 to 3 leaves this empty array, which is still written, and the method
		 // returns 0. A null colour throws NullPointerException at the first equals.
		 byte[] buffer = new byte[0]; 

		 // equals autoboxes 0 to Integer, so this compares values and not references.
		 if (colour.equals(0)){
			 // Each colour has its own complete frame, written byte for byte with no encoding
			 // step.
			 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,3,16,80,0,0,0,0,0,0,95,64};
		     }
		 else if (colour.equals(1)){
		   	 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
					0,0,0,0,0,0,0,3,16,80,0,0,1,0,0,0,41,-12};
		     }
		 else if (colour.equals(2)){
			 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
					0,0,0,0,0,0,0,3,16,80,0,0,16,66,0,0,0,-78,40};
		     }
		 else if (colour.equals(3)){
			 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
					0,0,0,0,0,0,0,3,16,80,0,0,3,0,0,0,-60,-100};
		     }
		 mPort.write(buffer);
		 return 0;
	 }
	
    /**
     * Turn on the LED on MEPOS
     * 
     * Color parameter: 0 to 3.
     * 
     * Return code:
     * 0: No error
     * 1: Not connected yet
     * 
     * @param colour 
     * @return  
     */
	public int setLedTwoCol(Integer colour){
		 
		 // Same flow as setLedOneCol, with its own frame for each colour 0 to 3.
		 if(mPort.getConnectionStatus() == 0) return 1;
		 
		 byte[] buffer = new byte[0]; 

		 if (colour.equals(0)){
			 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,12,16,80,0,0,0,0,0,0,-122,-126};
		     }
		 else if (colour.equals(1)){
		   	 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,12,16,80,0,0,4,0,0,0,76,115};
		     }
		 else if (colour.equals(2)){
			 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
					0,0,0,0,0,0,0,12,16,80,0,0,8,0,0,0,3,65};
		     }
		 else if (colour.equals(3)){
			 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
					0,0,0,0,0,0,0,12,16,80,0,0,12,0,0,0,-55,-80};
		     }
		 mPort.write(buffer);
		 return 0;
	 }
	
	/**
	 * Turn on the LED on MEPOS
	 * 
	 * Color parameter: 0 to 3.
	 * 
	 * Return code:
	 * 0: No error
	 * 1: Not connected yet
	 * 
	 * @param colour 
	 * @return  
	 */
	public int setLedThreeCol(Integer colour){
		 
		 // Same flow as setLedOneCol, with its own frame for each colour 0 to 3.
		 if(mPort.getConnectionStatus() == 0) return 1;
		 
		 byte[] buffer = new byte[0]; 

		 if (colour.equals(0)){
			 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
					0,0,0,0,0,0,0,48,16,80,0,0,0,0,0,0,-47,-23};
		     }
		 else if (colour.equals(1)){
		   	 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,48,16,80,0,0,16,80,0,0,0,-54,78};
		     }
		 else if (colour.equals(2)){
			 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
					0,0,0,0,0,0,0,48,16,80,0,0,32,0,0,0,-26,-89};
		     }
		 else if (colour.equals(3)){
			 buffer	= new byte[] {2,36,27,16,66,73,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
					0,0,0,0,0,0,0,48,16,80,0,0,48,0,0,0,-3,0};
		     }
		 mPort.write(buffer);
		 return 0;
	 }
	
	/**
	 * Spreads colour 0 to 7 over cosmetic bits 8, 9 and 10. Bit 9 takes the lowest bit of the
	 * colour, bit 8 the middle bit and bit 10 the highest. For example, 6 is binary 110, which
	 * gives bit 8 = 1, bit 9 = 0 and bit 10 = 1.
	 */
	public int setCosmeticLedCol(Integer colour){
		 
		 if(mPort.getConnectionStatus() == 0) return 1;
		 
		 SetIOStateMessage msg = new SetIOStateMessage();
		 // Unboxing a null colour throws here. A value outside 0 to 7 matches no case, so the
		 // message is sent without any cosmetic bit being set.
		 switch (colour){
		 	case 0:
		 		msg.setCosmeticLEDBitField(8, 0);
		 	    msg.setCosmeticLEDBitField(9, 0);
		 	   	msg.setCosmeticLEDBitField(10, 0);
		 		 break;
		 	case 1:
		 		msg.setCosmeticLEDBitField(8, 0);
		 	    msg.setCosmeticLEDBitField(9, 1);
		 	   	msg.setCosmeticLEDBitField(10, 0);
		 		 break;
		 	case 2:
		 		msg.setCosmeticLEDBitField(8, 1);
		 	    msg.setCosmeticLEDBitField(9, 0);
		 	   	msg.setCosmeticLEDBitField(10, 0);
		 		 break;
		 	case 3:
		 		msg.setCosmeticLEDBitField(8, 1);
		 	    msg.setCosmeticLEDBitField(9, 1);
		 	   	msg.setCosmeticLEDBitField(10, 0);
		 		 break;
		 	case 4:
		 		msg.setCosmeticLEDBitField(8, 0);
		 	    msg.setCosmeticLEDBitField(9, 0);
		 	   	msg.setCosmeticLEDBitField(10, 1);
		 		 break;
		 	case 5:
		 		msg.setCosmeticLEDBitField(8, 0);
		 	    msg.setCosmeticLEDBitField(9, 1);
		 	   	msg.setCosmeticLEDBitField(10, 1);
		 		 break;
		 	case 6:
		 		msg.setCosmeticLEDBitField(8, 1);
		 	    msg.setCosmeticLEDBitField(9, 0);
		 	   	msg.setCosmeticLEDBitField(10, 1);
		 		 break;
		 	case 7:
		 		msg.setCosmeticLEDBitField(8, 1);
		 	    msg.setCosmeticLEDBitField(9, 1);
		 	   	msg.setCosmeticLEDBitField(10, 1);
		 		 break;
		 }
		
		 msg.setDestChannel((byte)11);
		 msg.setDestNode((byte)1);
		 msg.setTag((byte)0);
		 
		 // Framed by the shared encoder, then only the first lump's payload is written.
		 ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
		
		
		int numBytes = 0;
	
		mPort.write(bl[0].payload, false);

		 mLogger.log("Sent cosmetic led message, " + Integer.toString(numBytes) + " bytes.");
		 return 0;
	 }
}
