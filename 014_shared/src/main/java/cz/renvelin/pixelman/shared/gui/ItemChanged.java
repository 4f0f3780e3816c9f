package cz.renvelin.pixelman.shared.gui;

/**
 * Callback notified when a value of a grid row is changed.
 */
interface ItemChanged {

    /**
     * This method is called when a value in the grid is changed.
     * @param row number of the row which value has been changed
     * @param mValues actual values of the grid
     * @return if true, value change is recognized
     */
    public boolean itemChanged(int row, Object mValues);
}
