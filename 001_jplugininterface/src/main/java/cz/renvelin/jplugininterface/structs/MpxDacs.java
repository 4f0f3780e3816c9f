package cz.renvelin.jplugininterface.structs;

/**
 * DACs of the chip types (PixelmanFuncsInterface.MPX_ORIG, MPX_MXR, MPX_TPX, MPX_3).
 */
public class MpxDacs
{
	/**
	 * Indexed by mpxType: code 0 has no DACs, code 3 has 14.
	 */
	private static final int[] DACS_COUNT = {0, 13, 13, 14, 25};

	public static int getDACsCount(int mpxType)
	{
		// Types outside 0 to 4 count as having no DACs.
		if (mpxType < 0 || mpxType >= DACS_COUNT.length)
		{
			return 0;
		}
		return DACS_COUNT[mpxType];
	}
}
