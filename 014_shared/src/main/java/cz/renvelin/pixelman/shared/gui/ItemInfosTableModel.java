/*
 * Abstract Swing table model that shows a list of items as four text columns: value, description,
 * data type name and count. Subclasses fill the item list in updateItemsList and write one item
 * back in setValue(int). An edit to the value column is parsed into the item's data by a native
 * call and, if that works, written back, after which the whole list is reloaded and listeners are
 * told. Reads and writes lock on the model itself.
 */
package cz.renvelin.pixelman.shared.gui;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DataTypes;
import cz.renvelin.jplugininterface.structs.ItemInfo;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public abstract class ItemInfosTableModel<I extends ItemInfo> extends DefaultTableModel {
	protected static final String[] columnNames  = { "Value", "Description", "Type", "Count" };
	protected static final int COLUMNS_COUNT = 4;
	protected PixelmanFuncsInterface mFuncs;
	protected List<I> mItems = null;
    /**
     * Value-column text, read by row index in parallel with mItems, so it must have an entry for
     * every item row.
     */
    protected List<String> mValues = null;
	
	public ItemInfosTableModel(PixelmanFuncsInterface pixelmanFunctions) {
		mFuncs = pixelmanFunctions;
        mValues = new ArrayList<String>();
	}
	
	public Class getColumnClass(int column) {
        return String.class;
	}
	
	@Override
	public int getColumnCount() {
		return COLUMNS_COUNT;
	}
	
	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}
	
	@Override
	public int getRowCount() {
		return mItems != null ? mItems.size() : 0;
	}
	
	@Override
	public Object getValueAt(int row, int column) {
        if (mItems == null)
			return null;
        synchronized (this) {
            switch (column) {
                case 0:
                    return mValues.get(row);
                case 1:
                    return mItems.get(row).descr;
                case 2:
                    return DataTypes.dataTypeToString(mItems.get(row).type);
                case 3:
                    return String.valueOf(mItems.get(row).count);
            }
        }
		return null; 
	}
	
	@Override
	public void setValueAt(Object value, int row, int column) {
        synchronized (this) {
            if (column != 0)
                return;
            // The shown text changes only when parsing and the write-back both succeed; otherwise
            // the old text stays.
            if (setValue(row, value.toString())) {
                mValues.set(row, value.toString());
                updateInfoItemsValues();
            }
        }
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
        synchronized (this) {
            if (mItems == null)
                return false;
            // only the value column of items with flag bit 2 set is editable
            return (mItems.get(row).flags & 2L) > 0 && column == 0;
        }
	}	

	protected abstract void updateItemsList();

    /**
     * Reloading and notifying under the same lock keeps readers from seeing a half-built list.
     */
    public void updateInfoItemsValues() {
        synchronized (this) {
            updateItemsList();
            fireTableDataChanged();
        }
    }

	protected String getValue(int index) {
		// One-element array serves as the out parameter the native call fills; its text is
		// returned trimmed.
		String[] result = new String[1];
		I item = mItems.get(index);
		SharedFuncsNative.getStringFromData(item.type, item.data, (int)item.count, result, false);
		return result[0].trim();
	}	
	
	protected abstract boolean setValue(int index);

	protected boolean setValue(int index, String newValue) {	
		I item = mItems.get(index);
		// A zero return means the text was parsed into item.data; any other result skips the
		// write-back and reports failure.
		if (SharedFuncsNative.getDataFromString(item.type, item.data, (int)item.count, newValue) == 0) {
			return setValue(index);
		}
		return false;
	}

}
