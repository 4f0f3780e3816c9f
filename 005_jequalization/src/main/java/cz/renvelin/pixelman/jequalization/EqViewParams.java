package cz.renvelin.pixelman.jequalization;

/**
 * Settings chosen in the view; the controller saves part of them through the settings store, but
 * threshold select, type, operation mode and pitch are not saved.
 */
public class EqViewParams {
	
	private static final int PREAMP_DEFAULT = 100;
	private static final int IKRUM_DEFAULT = 20;
	private static final int SHAPER_DEFAULT = 140;
	private static final int RPZ_DEFAULT = 255;
	/**
	 * Values of type; only TESTPULSE turns on test pulse equalization, and only SOURCE uses
	 * acqTime.
	 */
	public static final int NOISE = 0;
	public static final int SOURCE = 1;
	public static final int TESTPULSE = 2;

	/** threshold dropdown box. 0 - Threshold Low only, otherwise Low and High */
	public int thresholdSelect = 0;
	
	/** type dropdown box. Noise X Source X Test pulse */
	public int type = EqViewParams.NOISE;
	
	/** operation mode Pixel X Color */
	public int operationMode = 0;
	
	/** pitch */
	public int pitchSelect = 0;
	
	/** gain */
	public int gainSelect = 0;	

	/**Maximum number of masked pixels for tested threshold */
	public int maxMasked = 100;

	/** (hexa) Threshold */
	public int thresholdLevel = 0x0A;

	/* Target of Equalization */
	public int eqTarget = 10;

	public boolean fixEqTarget = false;
	
	public boolean optimizeLoadedMask = false;
	
	/** acquisition Time */
	public double acqTime = 0.5;
	
	/** recalibrate */
	public boolean recalibrate = false;

	/**
	 * Written into slots 8, 9, 10 and 18 of the default DAC array before a fresh equalization.
	 */
	public int preamp = PREAMP_DEFAULT;
	public int ikrum = IKRUM_DEFAULT;
	public int shaper = SHAPER_DEFAULT;
	public int rpz = RPZ_DEFAULT;
}
