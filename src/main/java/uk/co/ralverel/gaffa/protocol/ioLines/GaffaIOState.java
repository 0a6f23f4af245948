package uk.co.ralverel.gaffa.protocol.ioLines;

/**
 * <p>
 * Protocol Layer Class: the state of the peripheral I/O lines that a SetIOStateMessage applies
 * </p>
 * The settings are indexes into the tables of line values below. A new state changes no
 * diagnostic LED and sets the solenoid to 0.
 */
public class GaffaIOState
{
	/**
	 * The values of a diagnostic LED: its colours 0 to 3, then 0x64, which leaves it unchanged
	 */
	public static final int[] RGAColourVals = {0, 1, 2, 3, 0x64};
	/**
	 * The values of the solenoid: off, on, then 0x64, which leaves it unchanged
	 */
	public static final int[] SolenoidVals = {0, 1, 0x64};

	/**
	 * One setting for each of the three diagnostic LEDs
	 */
	public int[] diagnosticSetting = {4, 4, 4};
	public int solenoidSetting = 0;
}
