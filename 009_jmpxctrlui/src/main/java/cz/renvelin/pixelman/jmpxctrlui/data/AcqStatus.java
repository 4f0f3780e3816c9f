package cz.renvelin.pixelman.jmpxctrlui.data;

/**
 * Třída pro uchování stavu akvizice
 * 
 */
public class AcqStatus {
	
	/** Celkový progress */
	public double totalProgress=-1;
	/** Celkový čas */
	public double totalTime=-1; 
	
	/** Číslo akvizice */
	public int acqIndex=-1; 
	/** Celkový počet akvizic */
	public int acqCount=-1;
	/** Progress uvnitř jedné akvizice */
	public double acqProgress=-1; 
	/** Proběhlý čas uvnitř jedné akvizice */
	public double acqRunTime=-1;
	
	/** Prodleva mezi akvizicemi */
	public double waitTime=-1;
	
	/** Číslo iterace */
	public int repeatIndex=-1; 
	/** Celkový počet iterací  */
	public int repeatCount=-1; 
	
	/** Čeká se na trigger. */
	public boolean triggerWaiting=false;
	
	/** Stav měření. */
	public int status=0;
	
}
