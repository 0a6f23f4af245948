package uk.co.ralverel.gaffa.protocol.messages;

import uk.co.ralverel.gaffa.protocol.ioLines.GaffaIOState;

/**
 * <p>
 * GAFA Protocol Layer Class: concrete class for used as concrete and configurable protocol message
 * </p>
 * This class encapsulates a message sent from PC to GAFA MK2 device to change the state of its 
 * peripheral lines (LEDs, solenoid etc.).
 * <p>
 * The lines to change are flagged in the 32 bit value at content offset 24, and their new values
 * are held in the 32 bit value at content offset 28. A setting of 0x64 leaves a line unchanged.
 * 
 *  
 *
 */
public class SetIOStateMessage extends GAFAMessage
{
	
	/**
	 * Content offsets 0 to 31; the two 32-bit fields at 24 and 28 end on the last byte.
	 */
	private static final int SET_IOCONTROL_PAYLOADSIZE = 32;	
	
	/**
	 * This is initialised before the constructor body runs, so the first applyCurrentIOState sees
	 * a fresh default state.
	 */
	private GaffaIOState gios = new GaffaIOState();
	
	/**
	 * Constructs a new {@link SetIOStateMessage} which can be used to set the states of the
	 * peripheral I/O lines attached to the control and status ports. 
	 */
	public SetIOStateMessage()
	{
		super(SETIOSTATE, (byte)0, true, SET_IOCONTROL_PAYLOADSIZE);
		this.applyCurrentIOState();		
	}
	
	/**
	 * Sets the payload from the current GaffaIOState held by this message
	 */
	protected void applyCurrentIOState()
	{		
		// Settings index the GaffaIOState tables; an index outside a table throws.
		this.setDiagnosticLEDBitField(0,GaffaIOState.RGAColourVals[gios.diagnosticSetting[0]]);
		this.setDiagnosticLEDBitField(1,GaffaIOState.RGAColourVals[gios.diagnosticSetting[1]]);
		this.setDiagnosticLEDBitField(2,GaffaIOState.RGAColourVals[gios.diagnosticSetting[2]]);
		this.setSolenoidBitField(GaffaIOState.SolenoidVals[gios.solenoidSetting]);
	}
	
	protected SetIOStateMessage(byte[] payload)
	{
		super(payload);
	}
	
	/**
	 * @param new_state The new state of the peripherals we want to force for all the I/O peripherals attached to this device
	 */
	protected SetIOStateMessage(GaffaIOState new_state)
	{
		// The default state is applied first, then the new one. Each setter either rewrites its
		// value bits or clears its flag bits, so the second pass overrides the first for every
		// field it touches.
		this();
		this.gios = new_state;
		this.applyCurrentIOState();					
	}	
		
	@Override
	public boolean isWellFormed()
	{
		
		// Requires exactly 36 bytes.
		return super.isWellFormed() 
		&& super.getActualLength() == MESSHEADERSIZE + SET_IOCONTROL_PAYLOADSIZE
  		&& super.getType() == GAFAMessage.SETIOSTATE;
	}	
	
	@Override
	public String toString() 	
	{	
		return "Set port control " + super.messageType() + " (" + super.toString() + " ) ";
	}	
	
	
	//Content offsets of the change flags and the new values
	private final int OUTLINE_SIG = 24;
	private final int OUTLINE_VAL = 28;
	
	public void setDiagnosticLEDBitField(int led_no, int setting)
	{
		long l_sig_orig = super.get32BitPayloadValue(OUTLINE_SIG);
		long l_val_orig = super.get32BitPayloadValue(OUTLINE_VAL);
		
		// Two bits per LED starting at bit led_no*2: LED 1 gives mask 0x0C, and setting 2 gives
		// 0x08. The int mask sign-extends to long, so it is cut back to 32 bits.
		long leds_maskout = ~(0x03 << (led_no * 2)) & 0xffffffffL;
		long leds_maskin = (0x03 << (led_no * 2));
		// setting is not masked and must be 0 to 3, or it overwrites the next LED's bits.
		long leds_val_in = (setting << (led_no * 2));
		
		// 0x64 (100) means leave unchanged: the flag bits are cleared and the old value bits are
		// kept.
		if (setting == 0x64)
		{
			l_sig_orig &= leds_maskout;
		}
		else
		{
			l_sig_orig |= leds_maskin;
			l_val_orig &= leds_maskout;
			l_val_orig |= leds_val_in;
		}
		
		super.put32BitPayloadValue(OUTLINE_SIG, l_sig_orig);
		super.put32BitPayloadValue(OUTLINE_VAL, l_val_orig);
		
	}
	
	public void setCosmeticLEDBitField(int led_no, int setting)
	{
		long l_sig_orig = super.get32BitPayloadValue(OUTLINE_SIG);
		long l_val_orig = super.get32BitPayloadValue(OUTLINE_VAL);
		
		// Here led_no is a bit position, not an LED index: led_no 6 gives mask 0xC0.
		long leds_maskout = ~(0x03 << led_no) & 0xffffffffL;
		long leds_maskin = (0x03 << led_no);
		long leds_val_in = (setting << led_no);
		
		if (setting == 0x64)
		{
			l_sig_orig &= leds_maskout;
		}
		else
		{
			l_sig_orig |= leds_maskin;
			l_val_orig &= leds_maskout;
			l_val_orig |= leds_val_in;
		}
		
		super.put32BitPayloadValue(OUTLINE_SIG, l_sig_orig);
		super.put32BitPayloadValue(OUTLINE_VAL, l_val_orig);
		
	}
	
	public void setCosmeticLEDRBitField(int setting)
	{
		long l_sig = super.get32BitPayloadValue(OUTLINE_SIG);
		long l_val = super.get32BitPayloadValue(OUTLINE_VAL);
		
		//0x64 = no change
		if (setting == 0x64)
		{
			// The flag covers bits 10 and 13. setting is shifted to bit 10, so 1 drives bit 10 and
			// 8 drives bit 13; any other setting bits land on bits 11 and 12.
			l_sig &= 0xffffffffL - 0x2400;			
		}
		else
		{
			l_sig |= 0x2400;
			l_val &= 0xffffffffL - 0x2400;
			l_val |= (setting << 10);
		}
		
		super.put32BitPayloadValue(OUTLINE_SIG, l_sig);
		super.put32BitPayloadValue(OUTLINE_VAL, l_val);
		
	}	
	
	public void setSolenoidBitField(int setting)
	{
		long l_sig = super.get32BitPayloadValue(OUTLINE_SIG);
		long l_val = super.get32BitPayloadValue(OUTLINE_VAL);
		
		//0x64 = no change
		if (setting == 0x64)
		{			
			// Bit 12 only, so setting must be 0 or 1.
			l_sig &= 0xffffffffL - 0x1000;			
		}
		else
		{
			l_sig |= 0x1000;
			l_val &= 0xffffffffL - 0x1000;
			l_val |= (setting << 12);
		}
		
		super.put32BitPayloadValue(OUTLINE_SIG, l_sig);
		super.put32BitPayloadValue(OUTLINE_VAL, l_val);
		
	}		
}
