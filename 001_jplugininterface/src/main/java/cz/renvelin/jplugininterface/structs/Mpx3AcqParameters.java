package cz.renvelin.jplugininterface.structs;

/**
 * Acquisition parameters of a Medipix3 device.
 */
public class Mpx3AcqParameters
{
	public int opMode;
	public int columnBlock;
	public int rowBlock;
	public int counterDepth;
	public int counterSel;
	public double secondCounterStartDelay;
	public double secondCounterTime;
}
