package cz.renvelin.pixelman.jdacpanel;

/**
 * Description of one DAC column of the panel: its name, range and how it is shown.
 */
public class DacInfo {

    public String dacName;
    /**
     * Lower and upper bounds of the column's value.
     */
    public double from;
    public double to;
    /** The lock checkbox of the column is enabled. */
    public boolean lock;
    /** The value is a double (Ext DAC), not a whole DAC value. */
    public boolean doubleDac;
    /** Index reported to the observer: the DAC index of a chip, or the DAC count for the Ext DAC. */
    public int dacIndex;
    public boolean visible;
}
