package cz.renvelin.pixelman.jequalization.gainscan;

/**
 * Interface for communication between Gain scan and JEqualization
 */
public interface GainProgressInterface {

    /**
     * Called from native code during the gain scan; a non-zero return asks the scan to stop.
     */
    int progressFunction(int deviceID, int state, int treshold, int pixelsDone);
}
