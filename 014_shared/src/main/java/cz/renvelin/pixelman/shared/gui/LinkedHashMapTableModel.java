/*
 * Shows a LinkedHashMap of strings as a read-only two-column Swing table, with keys in column 0
 * and values in column 1. The constructor and changeData copy the key set into a Vector so that
 * rows follow the map's iteration order by index. A null map yields zero rows.
 */
package cz.renvelin.pixelman.shared.gui;

import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class LinkedHashMapTableModel extends DefaultTableModel {

    private static final int    COLUMNS_COUNT = 2;

    private LinkedHashMap<String, String> mHashMap = null;
    /**
     * Key snapshot: row i shows mKeys.get(i). It stays null when the constructor gets a null map.
     */
    private Vector<String>      mKeys = null;
    private String[]            columnNames = {"Name", "Value"};

    public LinkedHashMapTableModel(LinkedHashMap<String, String> hashMap) {
        mHashMap = hashMap;
        if (mHashMap != null) {
            mKeys = new Vector<String>();
            for (String item : mHashMap.keySet()) {
                mKeys.add(item);
            }
        }
    }

    /**
     * With null, the old keys remain, but getRowCount and getValueAt check mHashMap first and
     * treat the model as empty.
     */
    public void changeData(LinkedHashMap<String, String> hashMap) {
        mHashMap = hashMap;
        if (mHashMap != null) {
            mKeys = new Vector<String>();
            for (String item : mHashMap.keySet()) {
                mKeys.add(item);
            }
        }
    }

    @Override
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
        return (mHashMap != null) ? mHashMap.size() : 0;
    }

    @Override
    public Object getValueAt(int row, int column) {

        if (mHashMap == null) {
            return null;
        }

        // Rows past the snapshot, for example after the map grew, give null.
        if (row >= mKeys.size()) {
            return null;
        }

        switch (column) {
            case 0:
                return mKeys.get(row);
            case 1:
                // Looks up the value by the row's key: row 1 of {a=1, b=2} gives "2".
                return mHashMap.get(mKeys.get(row));
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public void setColumnNames(String name, String value) {
        columnNames[0] = name;
        columnNames[1] = value;
    }
}
