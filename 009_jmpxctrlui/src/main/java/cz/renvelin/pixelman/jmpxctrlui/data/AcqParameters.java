package cz.renvelin.pixelman.jmpxctrlui.data;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.pixelman.shared.Settings;

/**
 * Třída pro uchování parametrů akvizice
 * 
 */
public class AcqParameters {

	
	/** Typ akvizice - frame po frame */
	public static final int ACQTYPE_FRAMES=0;
	/** Typ akvizice - integrál po dobu uplynutí času */
	public static final int ACQTYPE_INTEGRAL=1;
	/** Typ akvizice - integrál do okamžiku požadované hodnoty Count */
	public static final int ACQTYPE_INTEGRAL_COUNTLIM=2;
	/** Typ akvizice - vstupní energie (testovací pulzy) */
	public static final int ACQTYPE_TESTPULSES=3;	
	
	
	/**
	 * Keys under which the fields are stored in the settings section; changing a key orphans
	 * values saved under the old one.
	 */
	public static final String STG_ACQTIME="AcqTime";
	public static final String STG_ACQCOUNT="AcqCount";
	public static final String STG_ACQTYPE="AcqType";

	public static final String STG_OUTPUT_ENABLED="OutputEnabled";
	public static final String STG_OUTPUT_FILE="OutputFile";
	public static final String STG_OUTPUT_TYPE="OutputType";
	public static final String STG_REPEAT_ENABLED="RepeatEnabled";
	public static final String STG_REPEAT_COUNT="RepeatCount";
	public static final String STG_REPEAT_DELAY="RepeatDelay";
	public static final String STG_REPEAT_DELAY_FROM="RepeatDelayFrom";
	public static final String STG_REPEAT_DELAY_TO="RepeatDelayTo";
	public static final String STG_FILTER_CHAIN="FilterChain";
	public static final String STG_FILTER_OUTPUT_TYPE="FilterChainFormat";
	public static final String STG_FILTER_FILE="FilterChainFile";
	public static final String STG_SINGLE_FILE="SingleFile";	
	
	/** Typ akvizice: ACQTYPE_FRAMES, ACQTYPE_INTEGRAL, ACQTYPE_INTEGRAL_COUNTLIM,  ACQTYPE_TESTPULSES */
	public int acqType=ACQTYPE_FRAMES;
	
	/** Počet frames pro použití v akvizici ve tvaru FRAMES */
	public int acqCount=1;

	/** Délka integrální akvizice */
	public double acqTime=0.1;


	/** Typ výstupního souboru */
	public int fileOutputType=2;
	/** Název výstupního souboru */
	public String fileOutput="";
	/** Výstup do souboru (true) nebo ne (false). */
	public boolean fileOutputEnabled=false;

	/** Opakování měření zapnuto (true) nebo ne (false) */
	public boolean repeatEnabled=false;
	/** Počet opakování */
	public int repeatCount=0;
	/** Fixní pauza mezi opakováními v sekundách. */
	public double delay=0;
	/** Pauza mezi opakováními: spodní mez. */
	public double delayFrom=0;
	/** Pauza mezi opakováními: horní mez. */
	public double delayTo=0;
	
	/** Název zvoleného filtračního řetězce, nebo "". */
	public String filterChain="";
	/** Název souboru filtrační výstup, nebo "". */
	public String filterOutput="";
	/** Formát výstupu filtru */
	public int filterOutputType=2;
	/** ID zvoleného filtračního řetězce, nebo 0. */
	public long filterChainID=0;
	/** Výstup z filtrační výstup zapnutý (true) nebo ne (false). */
	public boolean filterOutputEnabled=false;
	
	/** Jeden soubor pro všechny iterace */
	public boolean singleFile=false;

	
	/**
	 * Načte parametry akvizice ze zadaných nastavení.
	 * @param stg Nastavení, načte z něj parametry akvizice.
	 * @param sect Sekce v nastavení, kde jsou uloženy parametry z pohledu této třídy.
	 * @param pixFncs Rozhraní pro přístup k filtrům.
	 */
	public void loadFromSettings(Settings stg, String sect, PixelmanFuncsInterface pixFncs) {
		// Each value falls back to the current field value when its key is missing, so defaults
		// set in the field initialisers survive a partial settings section.
		acqCount=stg.getIntegerValue(sect, STG_ACQCOUNT, acqCount);
			// typ akvizice
		acqType=stg.getIntegerValue(sect, STG_ACQTYPE, acqType);			

		acqTime=stg.getDoubleValue(sect, STG_ACQTIME, acqTime);

		fileOutputType=stg.getIntegerValue(sect, STG_OUTPUT_TYPE, fileOutputType);			
		fileOutputEnabled=stg.getBooleanValue(sect, STG_OUTPUT_ENABLED, fileOutputEnabled);
		fileOutput=stg.getStringValue(sect, STG_OUTPUT_FILE, fileOutput);
	
		repeatCount=stg.getIntegerValue(sect, STG_REPEAT_COUNT, repeatCount);
		repeatEnabled=stg.getBooleanValue(sect, STG_REPEAT_ENABLED, repeatEnabled);
		delay=stg.getDoubleValue(sect, STG_REPEAT_DELAY, delay);
		delayFrom=stg.getDoubleValue(sect, STG_REPEAT_DELAY_FROM, delayFrom);
		delayTo=stg.getDoubleValue(sect, STG_REPEAT_DELAY_TO, delayTo);

		filterChain=stg.getStringValue(sect, STG_FILTER_CHAIN, filterChain);
		filterOutput=stg.getStringValue(sect, STG_FILTER_FILE, filterOutput);
		filterOutputType=stg.getIntegerValue(sect, STG_FILTER_OUTPUT_TYPE, filterOutputType);
		singleFile=stg.getBooleanValue(sect, STG_SINGLE_FILE, singleFile);

		// The chain ID is looked up after filterChain is read, because only the name is stored in
		// the settings and IDs come from the currently loaded filter chains.
		filterChainID=getFilterChainIDForName(filterChain, pixFncs);
		// Filter output is on only when the stored name matches an existing chain; a renamed or
		// removed chain turns it off, since this flag is never saved.
		filterOutputEnabled=filterChainID>0;
	}


	/**
	 * Uloží parametry akvizice do zadaných nastavení.
	 * @param stg Nastavení, uloží do něj parametry akvizice.
	 * @param sect Sekce v nastavení, kde jsou uloženy parametry z pohledu této třídy.
	 */
	public void saveToSettings(Settings stg, String sect) {
		stg.putIntegerValue(sect, STG_ACQCOUNT, acqCount);
		stg.putIntegerValue(sect, STG_ACQTYPE, acqType);
		stg.putDoubleValue(sect, STG_ACQTIME, acqTime);

		stg.putIntegerValue(sect, STG_OUTPUT_TYPE, fileOutputType);			
		stg.putBooleanValue(sect, STG_OUTPUT_ENABLED, fileOutputEnabled);
		stg.putStringValue(sect, STG_OUTPUT_FILE, fileOutput);

		stg.putIntegerValue(sect, STG_REPEAT_COUNT, repeatCount);
		stg.putBooleanValue(sect, STG_REPEAT_ENABLED, repeatEnabled);
		stg.putDoubleValue(sect, STG_REPEAT_DELAY, delay);
		stg.putDoubleValue(sect, STG_REPEAT_DELAY_FROM, delayFrom);
		stg.putDoubleValue(sect, STG_REPEAT_DELAY_TO, delayTo);

		// Only the chain name is saved; filterChainID and filterOutputEnabled are rebuilt on load
		// from the chains available at that time.
		stg.putStringValue(sect, STG_FILTER_CHAIN, filterChain);
		stg.putStringValue(sect, STG_FILTER_FILE, filterOutput);
		stg.putIntegerValue(sect, STG_FILTER_OUTPUT_TYPE, filterOutputType);
		stg.putBooleanValue(sect, STG_SINGLE_FILE, singleFile);
	}
	
	
	/**
	 * Najde ID filtračního řetězce podle názvu řetězce.
	 * @param name Název hledaného filtru.
	 * @param pixFncs Rozhraní pro přístup k filtrům.
	 * @return Nalezené ID řetězce, nebo 0, když ne nalezeno.
	 */
	public long getFilterChainIDForName(String name, PixelmanFuncsInterface pixFncs) {
		// The first chain whose name matches wins, so duplicate names always resolve to the
		// earliest one in the list.
		for (ExtFilterChainInfo fltrInfo:pixFncs.getFilterChainsList()) {
			if (fltrInfo.filterChainName.equals(name)) {
				return fltrInfo.filterChainID;
			}
		}
		// Zero means "no chain" to callers; loadFromSettings relies on this, treating any ID above
		// zero as a valid chain.
		return 0;
	}
	
}
