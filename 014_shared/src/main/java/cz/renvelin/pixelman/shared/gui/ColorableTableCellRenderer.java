package cz.renvelin.pixelman.shared.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Table Cell Renderer, class that allows dynamic coloring of table cells based on data.
 * mColors with same size as the table data is needed to do that
 *
 */
public class ColorableTableCellRenderer extends DefaultTableCellRenderer {
	/**
	 * The default colours are captured at construction so cells outside the colour array can be
	 * reset to them after a coloured cell changed the shared renderer state.
	 */
	private Color mBgColor = getBackground();
	private Color mFgColor = getForeground();
	private Color[][] mColors;
	public ColorableTableCellRenderer(Color[][] colors) {
		mColors = colors;
	}
	
	@Override
	public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// A row or column beyond the colour array falls back to the default colours, so the array
		// may be smaller than the table.
		if (mColors != null && mColors.length > row && mColors[row].length > column) {
			// The per-cell colour wins even over the selection highlight; a null entry in the
			// array is passed straight to setBackground.
			setBackground(mColors[row][column]);
			setForeground(mFgColor);
		} else if (! hasFocus  && ! isSelected) {
			setBackground(mBgColor);
			setForeground(mFgColor);
		}
		return cell;
	}
}
