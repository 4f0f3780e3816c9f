/*
 * A two-column name/value table model backed by its own list of items instead of
 * DefaultTableModel's data vector. Each row has a name, a value and an editable flag, and each is
 * set by row index. Setters ignore rows out of range. Only column 1 can be edited through the
 * table, and only on rows flagged editable.
 */
package cz.renvelin.pixelman.shared.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public class TwoColumnsTableModel extends DefaultTableModel
{
	private static final int COLUMNS_COUNT = 2;

	private List<Item> mRowItems = new ArrayList<Item>();

	private String[] columnNames = new String[] {"Name", "Value"};
	
	/**
	 * Every row starts with an empty value and is not editable.
	 */
	public TwoColumnsTableModel(List<String> rowNames)
	{
		mRowItems.clear();
		for(String name: rowNames)
			mRowItems.add(new Item(name, "", false));
	}
	
	/**
	 * Replaces all rows but fires no TableModelEvent itself.
	 */
	public void changeRowNames(List<String> rowNames)
	{
		mRowItems.clear();
		for(String name: rowNames)
			mRowItems.add(new Item(name, "", false));
	}

	public void setItemName(int row, String name)
	{
		if(row < 0 || row >= mRowItems.size())
			return;
		mRowItems.get(row).name = name;
	}
	
	public void setItemValue(int row, String value)
	{
		if(row < 0 || row >= mRowItems.size())
			return;
		mRowItems.get(row).value = value;
	}
	
	public void setItemEditable(int row, boolean editable)
	{
		if(row < 0 || row >= mRowItems.size())
			return;
		mRowItems.get(row).editable = editable;
	}
	
	public boolean isItemEditable(int row)
	{
		if(row < 0 || row >= mRowItems.size())
			return false;
		return mRowItems.get(row).editable;
	}
	
	public Class getColumnClass(int column)
	{
		return String.class;
	}
	
	public int getColumnCount()
	{
		return COLUMNS_COUNT;
	}
	
	public String getColumnName(int column)
	{
		return columnNames[column];
	}
	
	/**
	 * mRowItems is null only while DefaultTableModel's constructor runs, before this class's field
	 * initializers. This guard and the similar ones below cover calls made in that window.
	 */
	public int getRowCount()
	{
		if(mRowItems == null)
			return 0;
		return mRowItems.size();
	}
	
	public Object getValueAt(int row, int column)
	{
		if(mRowItems == null)
			return null;
		
		if(row >= mRowItems.size())
			return null;
        
        // Column 0 is the name, column 1 is the value, and any other column yields null.
        switch(column)
        {
            case 0:
                return mRowItems.get(row).name;
            case 1:
                return mRowItems.get(row).value;
        }
        return null;
	}
    
	public void setValueAt(Object o, int row, int column)
	{
		if(mRowItems == null)
			return;
		
		if(row >= mRowItems.size())
			return;
		
		if((cellChangedIntf != null ) && !cellChangedIntf.itemChanged(row, o.toString()))
			return;
        
        switch(column)
        {
        	case 0:
        		mRowItems.get(row).name = o.toString();
        		break;
        	case 1:
        		mRowItems.get(row).value = o.toString();
        }
	}
	
	/**
	 * Names are never editable, and values are editable only where setItemEditable set the flag.
	 * For example, rows from the constructor stay read-only until it is called.
	 */
	public boolean isCellEditable(int row, int column)
	{
		if(mRowItems == null)
			return false;
		
		if(row < 0 || row >= mRowItems.size())
			return false;
		
		if(column == 0)
			return false;
		
		return mRowItems.get(row).editable;
	}
	
	/**
	 * Changes the shared header array in place without notifying listeners.
	 */
	public void setColumnNames(String name, String value)
	{
		columnNames[0] = name;
		columnNames[1] = value;
	}

    private ItemChanged cellChangedIntf = null;
}
