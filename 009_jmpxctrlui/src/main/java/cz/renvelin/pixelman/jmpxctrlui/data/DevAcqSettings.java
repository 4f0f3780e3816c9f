package cz.renvelin.pixelman.jmpxctrlui.data;

import cz.renvelin.pixelman.shared.Settings;

/**
 * Třída pro uchování parametrů akvizice
 * 
 */
public class DevAcqSettings {
	
	public static final String[] ACQ_MODES_TEXTS={
		"Started immediately, stopped by timer",
		"Started immediately, stopped by HW trigger",
		"Started immediately, stopped by SW trigger",
		"Started by HW trigger, stopped by timer",
		"Started by HW trigger, stopped by HW trigger",
		"Started by SW trigger, stopped by timer",
		"Started by SW trigger, stopped by SW trigger"
	};
	/**
	 * Each entry belongs to the text at the same index in ACQ_MODES_TEXTS, and both arrays must
	 * keep the same length and order.
	 */
	public static final int[] ACQ_MODES={1, 2, 4, 16, 32, 64, 128};
	
	public static final String[] POLARITY_TEXTS={"Positive", "Negative"};
	
	public static final String[] TIMER_TEXTS={"HW", "PC", "Auto"};
	
	public static final String STG_ACQ_MODE="AcqMode";
	public static final String STG_ACQ_TIMER="Timer";
	public static final String STG_ACQ_POLARITY="Polarity";
	public static final String STG_ACQ_EXTSHUTTER="ExtShutter";
	
	/**
	 * The mode, timer and polarity fields hold indices into the arrays above, not the flag values
	 * in ACQ_MODES.
	 */
	public int mode=0;
	public int timer=0;
	public int polarity=0;
	public boolean extShutter=false;

	
	/**
	 * Načte nastavení akvizice z daného objektu se statickými nastaveními.
	 * @param stg Objekt se statickými nastaveními tohoto programu.
	 * @param sect Sekce v nastavení
	 */
	public void loadFromSettings(Settings stg, String sect) {
		// The array length is passed as the largest allowed value, so the index equal to the
		// length also passes the check.
		mode=getAllowedValue(stg.getIntegerValue(sect, STG_ACQ_MODE, mode), ACQ_MODES.length,0);
		timer=getAllowedValue(stg.getIntegerValue(sect, STG_ACQ_TIMER, timer), TIMER_TEXTS.length,0);
		polarity=getAllowedValue(stg.getIntegerValue(sect, STG_ACQ_POLARITY, polarity), POLARITY_TEXTS.length,0);
		extShutter=stg.getBooleanValue(sect, STG_ACQ_EXTSHUTTER, extShutter);
	}

	
	/**
	 * Uloží nastavení akvizice do daného objektu se statickými nastaveními.
	 
	 * @param stg Objekt se statickými nastaveními tohoto programu.
	 * @param sect Sekce v nastavení
	 */
	public void saveToSettings(Settings stg, String sect) {
		stg.putIntegerValue(sect, STG_ACQ_MODE, mode);
		stg.putIntegerValue(sect, STG_ACQ_TIMER, timer);
		stg.putIntegerValue(sect, STG_ACQ_POLARITY, polarity);
		stg.putBooleanValue(sect, STG_ACQ_EXTSHUTTER, extShutter);
	}
	

	private int getAllowedValue(int set, int maxVal, int defVal) {
		// Both bounds are inclusive; for example, with maxVal 3, values 0 to 3 are kept and
		// anything else becomes defVal.
		if ((set>=0) && (set<=maxVal)) {
			return set;
		} else {
			return defVal;
		}
	}
}
