package cz.renvelin.pixelman.jdacpanel;

/**
 * Told by JDacsPanel when the user moves a DAC slider or spinner.
 */
public interface JDacsPanelObserver {

    /**
     * locked is the state of the column's lock checkbox; dacIndex is taken from DacInfo.dacIndex,
     * so the Ext DAC arrives as the DAC count.
     */
    void dacValueChanged(int dacIndex, double value, boolean locked);
}
