/*
 * Holds threshold-equalization settings as public mutable fields with defaults, plus integer codes
 * for the equalization types. saveToSettings writes each field under the section "ThEqualization"
 * with its own key. loadFromSettings reads the same keys and passes each field's current value as
 * the default, so a missing key keeps that value. THL_EQ_TYPE and THH_EQ_TYPE group the codes, and
 * supportAutoRange picks out the four codes that accept an automatic range.
 */
package cz.renvelin.pixelman.jthsequalization;

import cz.renvelin.pixelman.shared.Settings;

public class EqParams {
    /**
     * Codes 1 to 12 are distinct; the chosen code is stored in type and saved as a plain integer.
     */
    public static final int THL_SOURCE = 1;
    public static final int THL_NOISE = 2;
    public static final int THL_NOISECENTER = 3;
    public static final int THL_NOISECENTER_CROSS = 4;
    public static final int THL_TESTPULS = 5;
    public static final int THL_TESTPULS_TOT = 6;
    public static final int THL_EXTTESTPULS = 7;
    public static final int THH = 8;
    public static final int THH_SOURCE = 9;
    public static final int THH_TESTPULS = 10;
    public static final int THH_NOISE = 11;
    public static final int THH_EXTTESTPULS = 12;

    /**
     * Lists the THL codes in declaration order. THH (8) belongs to neither array.
     */
    public static final int[] THL_EQ_TYPE = {THL_SOURCE, THL_NOISE, THL_NOISECENTER, THL_NOISECENTER_CROSS, THL_TESTPULS, THL_TESTPULS_TOT, THL_EXTTESTPULS};
    public static final int[] THH_EQ_TYPE = {THH_SOURCE, THH_TESTPULS, THH_NOISE, THH_EXTTESTPULS};

    /**
     * True only for THL_NOISE, THL_NOISECENTER, THL_NOISECENTER_CROSS and THH_TESTPULS. Every
     * other code, including an unknown value, gives false.
     */
    public static boolean supportAutoRange(int eqType) {
        return eqType == THL_NOISE || eqType == THL_NOISECENTER || eqType == THL_NOISECENTER_CROSS || eqType == THH_TESTPULS;
    }

    public int equalize = 0;
    public int type = THL_NOISE;
    public boolean interpolate = true;
    public boolean maskPixels = false;
    public int maskPixelsCnt = 3;
    public int acqCount = 1;
    public double acqTime = 0.1;
    public int acqSpacing = 4;
    /**
     * Defaults in decimal: from 0xA0 is 160 and to 0xC8 is 200, scanned with step 1.
     */
    public int from = 0xA0;
    public int to = 0xC8;
    public int step = 1;
    public boolean automatic = true;
    public int thCount = 1;
    public boolean optimizeTHS = false;
    public double tpHeight = 0.5;
    public double tpPeriod = 0.0;
    public int tpCount = 0;
    public boolean maskDigBad = true;
    public boolean setThCoarse = true;
    public boolean balanceThlViaFBK = true;
    public boolean eqChipSeparately = false; //Equalize chip by chip

    /**
     * The keys must match loadFromSettings exactly. A key renamed on one side only makes the
     * reload fall back to the field's default.
     */
    public void saveToSettings(Settings settings) {
        settings.putIntegerValue("ThEqualization", "Equalize", equalize);
        settings.putIntegerValue("ThEqualization", "Type", type);
        settings.putBooleanValue("ThEqualization", "Interpolate", interpolate);
        settings.putBooleanValue("ThEqualization", "MaskPixels", maskPixels);
        settings.putIntegerValue("ThEqualization", "MaskPixelsCnt", maskPixelsCnt);
        settings.putIntegerValue("ThEqualization", "AcqCount", acqCount);
        settings.putDoubleValue("ThEqualization", "AcqTime", acqTime);
        settings.putIntegerValue("ThEqualization", "AcqSpacing", acqSpacing);
        settings.putIntegerValue("ThEqualization", "From", from);
        settings.putIntegerValue("ThEqualization", "To", to);
        settings.putIntegerValue("ThEqualization", "Step", step);
        settings.putBooleanValue("ThEqualization", "Automatic", automatic);
        settings.putIntegerValue("ThEqualization", "ThCount", thCount);
        settings.putBooleanValue("ThEqualization", "OptimizeTHS", optimizeTHS);
        settings.putDoubleValue("ThEqualization", "TpHeight", tpHeight);
        settings.putDoubleValue("ThEqualization", "TpPeriod", tpPeriod);
        settings.putIntegerValue("ThEqualization", "TpCount", tpCount);
        settings.putBooleanValue("ThEqualization", "MaskDigBad", maskDigBad);
        settings.putBooleanValue("ThEqualization", "SetThCoarse", setThCoarse);
        settings.putBooleanValue("ThEqualization", "BalanceThlViaFBK", balanceThlViaFBK);
        settings.putBooleanValue("ThEqualization", "EqChipSeparately", eqChipSeparately);
    }

    /**
     * A key not yet stored keeps the value the field already holds, so a fresh object keeps its
     * declared defaults. Loaded values are not range-checked, so type can come back outside 1 to
     * 12.
     */
    public void loadFromSettings(Settings settings) {
        equalize = settings.getIntegerValue("ThEqualization", "Equalize", equalize);
        type = settings.getIntegerValue("ThEqualization", "Type", type);
        interpolate = settings.getBooleanValue("ThEqualization", "Interpolate", interpolate);
        maskPixels = settings.getBooleanValue("ThEqualization", "MaskPixels", maskPixels);
        maskPixelsCnt = settings.getIntegerValue("ThEqualization", "MaskPixelsCnt", maskPixelsCnt);
        acqCount = settings.getIntegerValue("ThEqualization", "AcqCount", acqCount);
        acqTime = settings.getDoubleValue("ThEqualization", "AcqTime", acqTime);
        acqSpacing = settings.getIntegerValue("ThEqualization", "AcqSpacing", acqSpacing);
        from = settings.getIntegerValue("ThEqualization", "From", from);
        to = settings.getIntegerValue("ThEqualization", "To", to);
        step = settings.getIntegerValue("ThEqualization", "Step", step);
        automatic = settings.getBooleanValue("ThEqualization", "Automatic", automatic);
        thCount = settings.getIntegerValue("ThEqualization", "ThCount", thCount);
        optimizeTHS = settings.getBooleanValue("ThEqualization", "OptimizeTHS", optimizeTHS);
        tpHeight = settings.getDoubleValue("ThEqualization", "TpHeight", tpHeight);
        tpPeriod = settings.getDoubleValue("ThEqualization", "TpPeriod", tpPeriod);
        tpCount = settings.getIntegerValue("ThEqualization", "TpCount", tpCount);
        maskDigBad = settings.getBooleanValue("ThEqualization", "MaskDigBad", maskDigBad);
        setThCoarse = settings.getBooleanValue("ThEqualization", "SetThCoarse", setThCoarse);
        balanceThlViaFBK = settings.getBooleanValue("ThEqualization", "BalanceThlViaFBK", balanceThlViaFBK);
        eqChipSeparately = settings.getBooleanValue("ThEqualization", "EqChipSeparately", eqChipSeparately);
    }

}
