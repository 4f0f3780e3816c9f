package cz.renvelin.pixelman.shared.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Table of string rows with per-cell editability, sortable and filterable through a row sorter on
 * its own model.
 */
public class JListTable extends JTable {

  private static final Color GRID_COLOR = Color.lightGray;
  public static final int ALLCOLS = -1;
  /**
   * TableModel pouzivany komponentou
   */
  private ListTableModel mTableModel;
  private TableRowSorter<ListTableModel> mSorterer;
  private SelectionInteface mSelInterface = null;

  public JListTable() {
    mTableModel = new ListTableModel();
    setModel(mTableModel);
    setGridColor(GRID_COLOR);
    setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // The sorter is kept so setFilter can replace its row filter later.
    setRowSorter(mSorterer = new TableRowSorter<JListTable.ListTableModel>(mTableModel));
    registerListener();
  }

  /**
   * Nastavi nazvy sloupcu.
   * @param columns Nazvy sloupcu
   */
  public void setColumnNames(List<String> columns) {
    mTableModel.setColumnNames(columns);
  }

  /**
   * Nastavi nazvy sloupcu.
   * @param columns Nazvy sloupcu
   */
  public void setColumnNames(String[] columns) {
    setColumnNames(Arrays.asList(columns));
  }

  /**
   * Prida novou polozku do tabulky
   * @param columns Hodnoty sloupcu
   * @param editable Editovatelnost jednotlivych sloupcu
   */
  public void addItem(List<String> columns, List<Boolean> editable) {
    mTableModel.addItem(columns, editable);
  }

/**
   * Prida novou polozku do tabulky
   * @param columns Hodnoty sloupcu
   * @param editableDefault Vsechny sloupce zda jsou editovatelne
   */
  public void addItem(List<String> columns, boolean editableDefault) {
    mTableModel.addItem(columns, editableDefault);
  }
  
  /**
   * Prida novou polozku do tabulky s needitovatelnymi sloupci
   * @param columns Hodnoty sloupcu
   */
  public void addItem(List<String> columns) {
    addItem(columns, false);
  }
  
  /**
   * Prida novou polozku do tabulky
   * @param columns Hodnoty sloupcu
   * @param editable Editovatelnost jednotlivych sloupcu
   */
  public void addItem(String[] columns, Boolean[] editable) {
    addItem(Arrays.asList(columns), Arrays.asList(editable));
  }

  
  /**
   * Prida novou polozku do tabulky
   * @param columns Hodnoty sloupcu
   * @param editableDefault Vsechny sloupce zda jsou editovatelne
   */
  public void addItem(String[] columns, boolean editableDefault) {
    addItem(Arrays.asList(columns), editableDefault);
  }
  
  /**
   * Prida novou polozku do tabulky s needitovatelnymi sloupci
   * @param columns Hodnoty sloupcu
   */
  public void addItem(String[] columns) {
    addItem(Arrays.asList(columns));
  }
  
  /**
   * Vycisti tabulku
   */
  public void clear() {
    mTableModel.clear();
  }
  
  /**
   * Nastavi filtracni vyraz
   * @param filter Filtracni vyraz
   */
  public void setFilter(String filter) {
    // The filter is a regular expression matched against every column; invalid syntax throws
    // PatternSyntaxException.
    mSorterer.setRowFilter(RowFilter.regexFilter(filter));
  }
  
  /**
   * Nastavi zda je bunka editovatelna
   * @param row Radek tabulky
   * @param column Sloupec
   * @param editable Editovatelna ano/ne
   */
  public void setCellEditable(int row, int column, boolean editable) {
    // Row and column indices here go straight to the model, so they are model indices, not view
    // indices after sorting or filtering.
    mTableModel.setCellEditable(row, column, editable);
  }
  
  /**
   * Zjisti hodnotu bunky
   * @param row Radek
   * @param column Sloupec
   * @return Hodnota bunky
   */
  public String getCell(int row, int column) {
    return mTableModel.getCell(row, column);
  }
  
  /**
   * Nastavi hodnotu bunky
   * @param value Nova hodnota
   * @param row Radek
   * @param column Sloupec
   */
  public void setCell(String value, int row, int column) {
    mTableModel.setValueAt(value, row, column);
  }
  
  /**
   * Nastavi pocet viditelnych sloupcu
   * @param count Pocet sloupcu
   */
  public void setVisibleColumnCount(int count) {
    mTableModel.setVisibleColumnCount(count);
  }
  
  /**
   * Nastavi sirky sloupcu
   * @param widths Sirky sloupcu
   */
  public void setColumnWidths(int[] widths){
    // Widths are applied only when the array length equals the current column count; otherwise the
    // call does nothing.
    if(widths.length != getColumnModel().getColumnCount())
      return;
    
    for(int i = 0; i < widths.length; ++i){
      getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
    }
  }
  
  /**
   * Obnovi data tabulky.
   */
  public void refreshData() {
    mTableModel.fireTableDataChanged();
  }
  
  /**
   * Nastavi obsluhu udalosti vyberu v tabulce.
   * @param interf Obsluha udalosti vyberu
   */
  public void setSelectionInterface(SelectionInteface interf) {
    mSelInterface = interf;
  }
  
  /**
   * Zaregistruje listener pro udalost vyber v radku v tabulce
   * a predani informace o vybranem radku v tabulce implementaci
   * tridy {@link SelectionInteface} pokud byla nasatvena.
   */
  private void registerListener() {
    getSelectionModel().addListSelectionListener(new ListSelectionListener() {

      @Override
      public void valueChanged(ListSelectionEvent e) {
          // Selected rows are view indices; with a filter or sort active they need conversion
          // before indexing the model.
          if (mSelInterface != null) {
              mSelInterface.onSelection(getSelectedRows());
          }
      }
    });
  }

  /**
   * Radek tabulky.
   * 
   */
  class Item {
    /**
     * Position of the row in mItems at insertion time; clear or reordering does not update it.
     */
    int index;
    List<String> columns;
    List<Boolean> editable;

    public Item(List<String> columns, List<Boolean> editable) {
      this.columns = columns;
      this.editable = editable;
    }
  }

  /**
   * Model datove reprezenatce tabulky.
   * 
   */
  class ListTableModel extends DefaultTableModel {
    private List<String> mColumnNames = new ArrayList<String>();
    private List<Item> mItems = new ArrayList<Item>();
    private int mVisibleColumnCount = ALLCOLS;

    public ListTableModel() {
      mColumnNames.add("Key");
      mColumnNames.add("Value");
    }

    /**
     * Existing rows are dropped only when the column count changes. With an equal count, the old
     * rows are kept under the new names.
     */
    public void setColumnNames(List<String> columns) {
      if (mColumnNames.size() != columns.size()) {
        mItems.clear();
      }

      // The given list is stored directly rather than copied, so later changes to it by the caller
      // change the headers.
      mColumnNames = columns;
      fireTableStructureChanged();
            fireTableDataChanged();
        }

        public void setColumnNames(String[] columns) {
          setColumnNames(Arrays.asList(columns));
        }

    public void addItem(List<String> columns, List<Boolean> editable) {
      Item item = new Item(columns, editable);
      mItems.add(item);

      // The new row is appended without firing a table event; callers need refreshData to make it
      // visible.
      item.index = mItems.size() - 1;
    }
    
    public void addItem(List<String> columns, boolean editableDefault) {
      // Builds one flag per column, e.g. 3 values with true give [true, true, true].
      List<Boolean> editable = new ArrayList<Boolean>(columns.size());
      
      for(int i = 0; i < columns.size(); ++i) {
        editable.add(editableDefault);
      }
      
      addItem(columns, editable);
    }
    
    public void addItem(List<String> columns) {
      addItem(columns, false);
    }
    
    public void addItem(String[] columns, Boolean[] editable) {
      addItem(Arrays.asList(columns), Arrays.asList(editable));
    }
    
    public void addItem(String[] columns, boolean editableDefault) {
      addItem(Arrays.asList(columns), editableDefault);
    }
    
    public void addItem(String[] columns) {
      addItem(Arrays.asList(columns));
    }

    public void clear() {
      // No event is fired here; the view shows stale rows until refreshData is called.
      mItems.clear();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Class getColumnClass(int column) {
      return String.class;
    }

    @Override
    public int getColumnCount() {
      // ALLCOLS (-1) means all named columns are shown; any other value is used as is, even if it
      // exceeds the number of names.
      return (mVisibleColumnCount == -1 ? mColumnNames.size() : mVisibleColumnCount);
    }

    @Override
    public String getColumnName(int column) {
      if (column >= 0 && column < mColumnNames.size())
        return mColumnNames.get(column);
      return "";
    }

    @Override
    public int getRowCount() {
      if (mItems == null)
        return 0;
      return mItems.size();
    }

    @Override
    public Object getValueAt(int row, int column) {
      if (!checkRowColRange(row, column))
        return null;
      return mItems.get(row).columns.get(column);
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
      if (!checkRowColRange(row, column))
        return;
      // Values must be Strings; any other type throws ClassCastException. No change event is
      // fired.
      mItems.get(row).columns.set(column, (String) aValue);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      if (!checkRowColRange(row, column))
        return false;
      // Each row's editable list must be at least as long as the column names, or this throws
      // IndexOutOfBoundsException.
      return mItems.get(row).editable.get(column);
    }

    public void setCellEditable(int row, int column, boolean editable) {
      if (!checkRowColRange(row, column))
        return;
      mItems.get(row).editable.set(column, editable);
    }

    public String getCell(int row, int column) {
      return (String) getValueAt(row, column);
    }

    public void setVisibleColumnCount(int count) {
      mVisibleColumnCount = count;
      fireTableDataChanged();
    }

    public void setCell(String value, int row, int column) {
      setValueAt(value, row, column);
    }

    /**
     * Zkontroluje zda radek a sloupec je v rozsahu
     */
    private boolean checkRowColRange(int row, int column) {
      // Both bounds are checked against the model data, not the visible column count.
      if (row < 0 || row >= mItems.size())
        return false;

      if (column < 0 || column >= mColumnNames.size())
        return false;

      return true;
    }
  }
  
  /**
   * Rozhrani pro obsluhu udalosti vyberu v tabulce.
   *
   */
  public static interface SelectionInteface {
    
    /**
     * Provede se pri udalosti vyberu v tabulce.
     * @param rows Vybrane radky
     */
    public void onSelection(int[] rows);
  }
}
