/*
 * Mutable gain scan settings with defaults, which GainDialog shows in its form and refills from it
 * before each scan.
 */
package cz.renvelin.pixelman.jequalization.gainscan;

/**
     * Class for GainScan Params   
     */
    public class GainScanParams {
        public boolean thh = false;
        public int testpulseCount = 100;
        public int qIn = 2000;
        public boolean lowGain = true;
        public int dacFrom = 200;
        public int dacTo = 0;
        public int dacStep = 2;
    }
