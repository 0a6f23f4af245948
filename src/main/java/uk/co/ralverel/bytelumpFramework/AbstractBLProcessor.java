package uk.co.ralverel.bytelumpFramework;

/**
 * <p>
 * ByteLump Framework Class: the base of every processor that turns one lump into others
 * </p>
 * A processor takes a lump in on a channel and gives back the lumps it makes of it.
 */
public abstract class AbstractBLProcessor
{
	/**
	 * @param outChannels the number of channels the processor hands its lumps out on; every
	 * processor here has one, channel 0
	 */
	protected AbstractBLProcessor(int outChannels)
	{
	}

	/**
	 * @param lump the lump to process
	 * @param channel the channel the lump came in on
	 * @return the lumps made from the one supplied
	 */
	public abstract ByteLump[] processByteLump(ByteLump lump, int channel);

	/**
	 * @return the channel an out lump goes out on; a processor with one out channel always gives 0
	 */
	public int determineOutChannel(ByteLump inLump, ByteLump outLump, int channel)
	{
		return 0;
	}
}
