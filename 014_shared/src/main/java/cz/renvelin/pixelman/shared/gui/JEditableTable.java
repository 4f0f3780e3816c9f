package cz.renvelin.pixelman.shared.gui;

import javax.swing.JTable;

/**
 * Table whose models decide which cells are editable; an edit is committed when the table loses
 * the focus.
 */
public class JEditableTable extends JTable {

    public JEditableTable() {
        super();
        // Without this property, an open cell editor stays open and uncommitted when the focus
        // moves elsewhere.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }
}
