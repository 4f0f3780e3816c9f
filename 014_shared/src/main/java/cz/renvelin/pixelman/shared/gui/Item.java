package cz.renvelin.pixelman.shared.gui;

/**
 * Stores name, value and possibility of editing of one grid row.
 */
class Item {
    String name;
    String value;
    boolean editable = false;

    /**
     * Constructor.
     * @param aName item's and grid's row name
     * @param aValue item's and grid's row value
     * @param aEditable if true, the item's value of the grid row can be edited
     */
    public Item(String aName, String aValue, boolean aEditable) {
        // All three fields stay mutable after construction.
        name = aName;
        value = aValue;
        editable = aEditable;
    }
}
