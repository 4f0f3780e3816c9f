package cz.renvelin.pixelman.shared.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer that highlights the cells the table lets the user edit.
 */
public class EditableTableCellRenderer extends DefaultTableCellRenderer {

    final Color EDITABLE_BGCOLOR = new Color(255, 204, 153);
    final Color EDITABLE_FGCOLOR = Color.black;
    private Color mBgColor;
    private Color mFgColor;

    /**
     * Just store default colors.
     */
    public EditableTableCellRenderer() {
        // Captured once, so other cells can be restored after a highlighted cell recolored this
        // shared renderer.
        mBgColor = getBackground();
        mFgColor = getForeground();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // super returns this same renderer, coloured from the table for selected and focused
        // cells.
        Component c = super.getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, column);

        // Editable cells are always highlighted, other cells get default colors unless selected or focused.
        if (table.isCellEditable(row, column)) {
            // Editable cells override even the selection colours. DefaultTableCellRenderer also
            // keeps this colour for its later unselected cells, which is why other cells are reset
            // below.
            setBackground(EDITABLE_BGCOLOR);
            setForeground(EDITABLE_FGCOLOR);
        } else if (!hasFocus && !isSelected) {
            // Restores the colours captured in the constructor, undoing an earlier editable cell's
            // highlight.
            setBackground(mBgColor);
            setForeground(mFgColor);
        }
        return c;
    }
}
