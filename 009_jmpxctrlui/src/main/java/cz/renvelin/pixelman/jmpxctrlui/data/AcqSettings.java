package cz.renvelin.pixelman.jmpxctrlui.data;

import cz.renvelin.pixelman.shared.Settings;

/**
 * Třída pro uchování parametrů akvizice
 * 
 */
public class AcqSettings {
	
	
	/**
	 * The constants in each group run from 0 upward without gaps, which getAllowedValue depends on
	 * when it checks the range 0 to the largest one.
	 */
	public static final int REPOUTPUT_FILESUFIX=0;
	public static final int REPOUTPUT_SEPDIR=1;

	public static final int REPSTART_FROM_0=0;
	public static final int REPSTART_CONTINUE=1;
	
	public static final int IMGDATA_NONE=0;
	public static final int IMGDATA_RAW=1;
	public static final int IMGDATA_FILTERED=2;
	public static final int IMGDATA_RAWFILT=3;

	public static final int INCINT_NONE=0;
	public static final int INCINT_DATA=1;
	public static final int INCINT_IMG=2;
	public static final int INCINT_DATAIMG=3;
	
	public static final int IMGRANGE_MINMAX=0;
	public static final int IMGRANGE_MANUAL=1;
	public static final int IMGRANGE_SMART=2;
	
	
	public static final String STG_REP_OUTPUT="RepetitionOutput";
	public static final String STG_REP_DIGITS="RepetitionDigits";
	public static final String STG_REP_START="RepetitionStart";

	public static final String STG_IMGDATA="ImageData";
	public static final String STG_IMG_FRAME="ImageFrame";
	public static final String STG_IMG_INT="ImageIntegral";
	public static final String STG_INC_INTEGRAL="IncIntegral";
	
	public static final String STG_IMGRANGE_FRAME_FROM="ImgRangeFrameFrom";
	public static final String STG_IMGRANGE_FRAME_TO="ImgRangeFrameTo";
	public static final String STG_IMGRANGE_INT_FROM="ImgRangeIntegralFrom";
	public static final String STG_IMGRANGE_INT_TO="ImgRangeIntegralTo";
	public static final String STG_COLORMAP="ColorMap";
	
	/** Výstup odpočtu opakování, REPOUTPUT_... */
	public int repOutput=REPOUTPUT_FILESUFIX;
	public int repDigits=4;
	/** Výstup od 0, nebo pokračování předešlé série měření, REPSTART_... */
	public int repStart=REPSTART_FROM_0;
	
	/** Ukládat rastr, IMGDATA_... */
	public int imgOutputType=IMGDATA_NONE;
	/** Rozsah kreslení obrazu pro k-tý frame, IMGRANGE_... */
	public int imgRangeFrame=IMGRANGE_MINMAX;
	/** Rozsah kreslení obrazu pro integrál, IMGRANGE_... */
	public int imgRangeIntegral=IMGRANGE_MINMAX;
	/** Zda se integrál inkrementuje, INCINT_... */
	public int incIntegral=INCINT_NONE;
	/** Počáteční hodnota rozsahu - frames */
	public int imgRangeFrameFrom=0;
	/** Koncová hodnota rozsahu - frames */
	public int imgRangeFrameTo=0;
	/** Počáteční hodnota rozsahu - integrál */
	public int imgRangeIntFrom=0;
	/** Koncová hodnota rozsahu - integrál */
	public int imgRangeIntTo=0;
	/** Index zvolené mapy barev */
	public int colorMap=0;
	
	
	
	/**
	 * Načte nastavení akvizice z daného objektu se statickými nastaveními
	 * @param stg Objekt se statickými nastaveními tohoto programu.
	 * @param sect Sekce v nastavení
	 */
	public void loadFromSettings(Settings stg, String sect) {
		// Out-of-range stored values are replaced by the default given as the last argument, so a
		// corrupted section cannot leave an unknown mode here.
		repOutput=getAllowedValue(stg.getIntegerValue(sect, STG_REP_OUTPUT, repOutput), REPOUTPUT_SEPDIR, REPOUTPUT_FILESUFIX);
		// The digit count is taken as stored, with no range check.
		repDigits=stg.getIntegerValue(sect, STG_REP_DIGITS, repDigits);
		// The bound here is REPSTART_FROM_0, so only 0 passes the check and any other stored value
		// resolves to REPSTART_CONTINUE.
		repStart=getAllowedValue( stg.getIntegerValue(sect, STG_REP_START, repStart), REPSTART_FROM_0, REPSTART_CONTINUE); 
		
		// Valid values are 0 to IMGDATA_RAWFILT; any other value becomes IMGDATA_NONE.
		imgOutputType=getAllowedValue(
				stg.getIntegerValue(sect, STG_IMGDATA, imgOutputType), IMGDATA_RAWFILT, IMGDATA_NONE);
		incIntegral=getAllowedValue(
				stg.getIntegerValue(sect, STG_INC_INTEGRAL, incIntegral), INCINT_DATAIMG, INCINT_NONE);
		imgRangeFrame=getAllowedValue(
				stg.getIntegerValue(sect, STG_IMG_FRAME, imgRangeFrame), IMGRANGE_SMART, IMGRANGE_MINMAX);
		imgRangeIntegral=getAllowedValue(
				stg.getIntegerValue(sect, STG_IMG_INT, imgRangeIntegral), IMGRANGE_SMART, IMGRANGE_MINMAX);
		
		// Manual range limits are read without checks, so From may be greater than To.
		imgRangeFrameFrom=stg.getIntegerValue(sect, STG_IMGRANGE_FRAME_FROM, imgRangeFrameFrom);
		imgRangeFrameTo=stg.getIntegerValue(sect, STG_IMGRANGE_FRAME_TO, imgRangeFrameTo);
		imgRangeIntFrom=stg.getIntegerValue(sect, STG_IMGRANGE_INT_FROM, imgRangeIntFrom);
		imgRangeIntTo=stg.getIntegerValue(sect, STG_IMGRANGE_INT_TO, imgRangeIntTo);
		colorMap=stg.getIntegerValue(sect, STG_COLORMAP, colorMap);
	}
	
	
	/**
	 * Uloží nastavení akvizice do daného objektu se statickými nastaveními.
	 
	 * @param stg Objekt se statickými nastaveními tohoto programu.
	 * @param sect Sekce v nastavení
	 */
	public void saveToSettings(Settings stg, String sect) {
		stg.putIntegerValue(sect, STG_REP_OUTPUT, repOutput);
		stg.putIntegerValue(sect, STG_REP_DIGITS, repDigits);
		stg.putIntegerValue(sect, STG_REP_START, repStart);
		
		stg.putIntegerValue(sect, STG_IMGDATA, imgOutputType);
		stg.putIntegerValue(sect, STG_INC_INTEGRAL, incIntegral);
		stg.putIntegerValue(sect, STG_IMG_FRAME, imgRangeFrame);
		stg.putIntegerValue(sect, STG_IMG_INT, imgRangeIntegral);
		
		stg.putIntegerValue(sect, STG_IMGRANGE_FRAME_FROM, imgRangeFrameFrom);
		stg.putIntegerValue(sect, STG_IMGRANGE_FRAME_TO, imgRangeFrameTo);
		stg.putIntegerValue(sect, STG_IMGRANGE_INT_FROM, imgRangeIntFrom);
		stg.putIntegerValue(sect, STG_IMGRANGE_INT_TO, imgRangeIntTo);
		stg.putIntegerValue(sect, STG_COLORMAP, colorMap);
	}	
	/**
	 * Interpretuje zadanou hodnotu. Pokud není mezi 0 a maxVal, vrátí default hodnotu v defVal.
	 * @param set Zadaná hodnota.
	 * @param maxVal Maximální platná hodnota.
	 * @param defVal Defaultní hodnota.
	 * @return Zadanou hodnotu, nebo defaultní hodnotu při špatně zadané hodnotě.
	 */
	private int getAllowedValue(int set, int maxVal, int defVal) {
		// Both bounds are inclusive; for example, with maxVal 3, values 0 to 3 are returned
		// unchanged and -1 or 4 become defVal.
		if ((set>=0) && (set<=maxVal)) {
			return set;
		} else {
			return defVal;
		}
	}
}
