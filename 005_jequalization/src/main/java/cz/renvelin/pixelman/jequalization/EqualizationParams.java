package cz.renvelin.pixelman.jequalization;

/**
 * Passed as a whole to NativeFunctions.setEqParams before each native pass, so field changes take
 * effect only at the next setEqParams.
 */
public class EqualizationParams {
	
	// MPX config
	public int thresholdSelect = 0;                  // 0 DACS_THL_LOW, 1 DACS_THL_HIGH
	public int acqMode = 0;			       // 0 - Pixel Mode, 1 - Color mode
	public boolean initialScans = true;           // Start with default DACs
	public boolean optimizeSavedMask = true;      // Optimize saved mask
	public int optDacPixel = 10;                 // Fine tunning DacPixel value
	/**
	 * The first low pass of a low and high run sets this to false so DacPixel stays fixed.
	 */
	public boolean optDacPixelEnabled = true;     // Enable Dac tuning loop - if FALSE, DacPixel will be used as constant while fine tunning
	public int spacing = 1;                   // Spacing between tested points (pixels)
	public int thresholdLevel = 10;              // Initial threshold for TESTPULSEs or SOURCE                                       

	// Equalizer     
	public boolean fixEqTarget = true;            // Use Fix Target value
	/**
	 * The controller sets fixEqTarget to true on every run, so this value always applies.
	 */
	public int fixEqTargetVal = 10;             // Value of fixed target (used even if fixEqTarget = false) //default=10
	public boolean optimizeTHRN = true;           // Find optimal threshold
	public boolean optimizeDacPixel = true;       // Find optimal DACPIXEL
	public boolean useTP  = false;                 // use test pulse equalization
	public boolean fineTunning = true;            // use eqDone in fine-tunning

	// Equalizer convergency
	public int loopCount = 6; 	                // number of loops
	public int maxMaskedPixels = 100;            // Maximum number of masked pixels

	// Equalizer masked or unequalized pixels
	public boolean saveMask = true;                // Write masked/unequalized pixel to file
	/**
	 * Recalibration and the last low pass set this to true so the loaded mask is reused.
	 */
	public boolean optimizeLoadedMask = false;     // Optimize even unequalized, masked pixels, which are spacing specific

	public boolean highGainMode = false;          // Equalize in High gain
	// Test pulse settings
	public double tpPeriod = 1e-5; public double tpHeight1 = 2.0; public double tpHeight2 = 2.0; public int tpCount = 1000; 

	public double acqTime = .5;                   // Acquisition time in double seconds
	public boolean colorMode	 = false;           // Color mode enabled
	/**
	 * Set to 1 only during the colour noise high pass, then back to 0.
	 */
	public int counter = 0;                      // Advanced Color Mode - counter
};
