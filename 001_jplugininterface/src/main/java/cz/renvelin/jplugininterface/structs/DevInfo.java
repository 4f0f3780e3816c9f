/*
 * Holds one device's description as plain public fields with no logic; mpxType gives the chip
 * type, while pixCount and rowLen give the pixel matrix size.
 */
package cz.renvelin.jplugininterface.structs;

/**
 * Description of a device, filled by the host.
 */
public class DevInfo
{
	public int pixCount;
	public int rowLen;
	public int numberOfChips;
	public int mpxType;
	public String chipboardID;
	public String ifaceName;
	public int suppAcqModes;
	public double timerMinVal;
	public double timerMaxVal;
	public double timerStep;
	public double clockTimepix;
	public double clockReadout;
	public double maxPulseHeight;
	public double maxPulsePeriod;
	public long maxPulseCount;
}
