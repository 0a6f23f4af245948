package uk.co.ralverel.gaffa.protocol.messages;

/**
 * <p>
 * Protocol Layer Class: Used as part of SetPortMessage
 * </p>
 * This class represents the state of a gaffa port line. By having a set of these items - one for each port line - 
 * the state of all lines of a GAFA device can be set and got<p>
 * 
 * @param <code>boxFunction<code> one of LINEMASKVALUE, LINEACTUALVALUE or LINEEVENTVALUE
 * @param <code>lineName</code> a name for the line, not otherwise used
 * @param <code>readWrite</code> allows the user to set that a particular line can/cannot have it's value set. the GAFA device itself does not provide this  - this should be seen as a host machine function
 */
class LineState
{
	
	private static final long serialVersionUID = -5557923714155242358L;
	/**
	 * the 3 ports control code constants - tells and gets the software on the Gaffa device what the line functions are
	 */
	public static final int LINEMASKVALUE = 0;
	/**
	 * The function codes select how a line's value is read: as a mask, as its actual level, or as
	 * a change event.
	 */
	public static final int LINEACTUALVALUE = 1;
	public static final int LINEEVENTVALUE = 2;
	/**
	 * constants for tracking of any change in ports LINE state
	 */
	public static final int LINENOTCHANGED = 0;
	/**
	 * These groups reuse 0 and 1, so a value only has meaning alongside boxFunction.
	 */
	public static final int LINECHANGED = 1;	
	/**
	 * generic values for line state - exclusive of 3 function values for the lines 
	 */
	public static final int LINELOW = 0x0;
	public static final int LINEHIGH = 0x1;
	/**
	 * values for port masks - used in determining what is monitored on each line and what is not.
	 */
	public static final int LINEMONITOR = 0x1;
	public static final int LINENOMONITOR = 0x0;
	/**
	 * values for accessible/unaccessible lines - used to determine what the software can access.
	 */
	public static final int LINEREADONLY = 0x0;
	public static final int LINEREADWRITE = 0x1;
	
	/**
	 * values for radiomodem PORTS RADIOMODEM line state
	 */
	public static final int LINESERIAL = 0x0;
	public static final int LINERADIOMODEM = 0x1;
	
	/**
	 * value used for an invalid line state.
	 */
	public static final int LINEINVALIDVALUE = 0x2;
	
	/**
	 * one of the 3 values for function values of the lines 
	 */
	public static final int LINENAORUNKNOWN = 0x3;
	

	/**
	 * Set in the constructor: false only for an actual-value line created read-only; mask and
	 * event lines are always accessible.
	 */
	public boolean lineAccessable;
	
	/**
	 * The type of line this class represents
	 */
	public int lineType;
	
	/**
	 * Unique name for the line, unused in the software currently.
	 */
	public String lineName;

	public int boxFunction;
	
	protected LineState(String name, int readWrite, int function) 
	{
		lineName = name; //not used
		boxFunction = function;
		
		// readWrite is ignored for mask and event lines.
		if (boxFunction == LINEACTUALVALUE && readWrite == LINEREADONLY)
		{
			setAccessable(false);
		}
		else
		{
			setAccessable(true);
		}
			
		
		String[] labels = new String[4];
		if (boxFunction == LINEEVENTVALUE)
		{
			labels[LINENOTCHANGED] = "no change";
			labels[LINECHANGED] = "changed";
			labels[LINEINVALIDVALUE] ="invalid"; //shallnever be seen
			labels[LINENAORUNKNOWN] = "N/A";
		}

		if (boxFunction == LINEMASKVALUE)
		{
			labels[LINENOMONITOR] = "ignore";
			labels[LINEMONITOR] = "monitor";
			labels[LINEINVALIDVALUE] ="invalid"; //shallnever be seen
			labels[LINENAORUNKNOWN] = "as is";
		}
		
		if (boxFunction == LINEACTUALVALUE)
		{
			labels[LINELOW] = "low";
			labels[LINEHIGH] = "high";
			labels[LINEINVALIDVALUE] ="invalid"; //shallnever be seen
			labels[LINENAORUNKNOWN] = "as is";
		}
				
	}	
		
	/**
	 * Overrides the constructor's decision; boxFunction is not re-checked here.
	 */
	public void setAccessable(boolean readWrite) 
	{
		lineAccessable = readWrite;
	}
}
