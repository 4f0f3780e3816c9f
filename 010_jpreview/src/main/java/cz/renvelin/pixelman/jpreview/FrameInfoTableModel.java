/*
 * Backs a two-column, read-only Swing table of name/value rows that describe a frame: coordinates,
 * count, min, max, total, mean, standard deviation and a comment. The ROW_ constants index the
 * rows the constructor creates. Callers update a row through setStringValue or setPointValue,
 * which replace the value text and fire a table-changed event.
 */
package cz.renvelin.pixelman.jpreview;

import java.awt.Point;
import java.util.ArrayList;

import javax.swing.table.DefaultTableModel;

public class FrameInfoTableModel extends DefaultTableModel {

	private static final int COLUMNS_COUNT = 2;
	public static final int ROW_COORDS = 0;
	public static final int ROW_COUNT = 1;
	public static final int ROW_MIN = 2;
	public static final int ROW_MAX = 3;
	public static final int ROW_TOTAL = 4;
	public static final int ROW_MEAN = 5;
	public static final int ROW_STDDEV = 6;
	public static final int ROW_COMMENT = 7;
	
	public static final String TXT_COORDS = "[X,Y]:";
	public static final String TXT_COUNT = "Count:";
	public static final String TXT_MIN = "Min:";
	public static final String TXT_MAX = "Max:";
	public static final String TXT_TOTAL = "Total:";
	public static final String TXT_MEAN = "Mean:";
	public static final String TXT_STDDEV = "Std.Dev.:";
	public static final String TXT_COMMENT = "Comment:";

	private String[]columnNames = {"Name", "Value"};
	
	/**
	 * Holds the rows: each InfoItem's name fills column 0 and its value fills column 1. The order
	 * of the constructor's add calls must match the ROW_ constants.
	 */
	private ArrayList<InfoItem> mInfoData = new ArrayList<InfoItem>();

	public FrameInfoTableModel() {
		super();
		mInfoData.add(new InfoItem(TXT_COORDS, "[0,0]"));
		mInfoData.add(new InfoItem(TXT_COUNT, "0"));
		mInfoData.add(new InfoItem(TXT_MIN, "0"));
		mInfoData.add(new InfoItem(TXT_MAX, "0"));
		mInfoData.add(new InfoItem(TXT_TOTAL, "0"));
		mInfoData.add(new InfoItem(TXT_MEAN, "0"));
		mInfoData.add(new InfoItem(TXT_STDDEV, "0"));
		mInfoData.add(new InfoItem(TXT_COMMENT, ""));
	}
	
	@Override public Class getColumnClass(int column) {
		return String.class;	
	}

	@Override public int getColumnCount() {
		return COLUMNS_COUNT;	
	}

	@Override public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override public int getRowCount() {
		// Field initializers run only after the superclass constructor returns. If that
		// constructor asks for the row count, this list is still null, so 0 is reported.
		if(mInfoData == null)
			return 0;
		else
			return mInfoData.size();
	}

	@Override public Object getValueAt(int row, int column) {
		return column == 0 ? mInfoData.get(row).name : mInfoData.get(row).value;
	}

	@Override public boolean isCellEditable(int row, int column) {
		return false;
	}
	
	public void setStringValue(int row, String value) {
		// Rows outside the list are ignored without error. A null value is stored as an empty
		// string, so the cell never shows null.
		if(row < 0 || row > mInfoData.size() - 1)
			return;
		
		mInfoData.get(row).value = value == null ? "" : value;
		fireTableDataChanged();
	}

	public void setPointValue(int row, Point value) {
		// Formats the point as [x,y]. For example, Point(3,7) becomes "[3,7]", the same form as
		// the initial "[0,0]".
		setStringValue(row, "["+value.x+","+value.y+"]");
	}

	public void addItem(String name, String value) {
		mInfoData.add(new InfoItem(name, value));
	}
	
	/**
	 * Removes one row from info table.
	 */
	public void removeItem(int row) {
		if(row < 0 || row > mInfoData.size() - 1)
			return;
		
		mInfoData.remove(row);
	}
}
