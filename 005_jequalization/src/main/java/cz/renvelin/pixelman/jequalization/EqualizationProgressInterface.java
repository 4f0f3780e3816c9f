/*
 * Callback signatures for threshold-finder and equalization progress, each keyed by device ID and
 * returning an int.
 */
package cz.renvelin.pixelman.jequalization;

public interface EqualizationProgressInterface {
	// threshold finder progress
	int thresholdFinderProgress(int devID, int spacing, int thr0, int pixelsToBeTested, int pixelsDone);
	
	// equalization progress
	int equalizationProgress(int devID, double meanThl, double meanThh, double sigmaThl, double sigmaThh,
			int equalizedPixels, int maskedPixels, String statusText);
	
}
