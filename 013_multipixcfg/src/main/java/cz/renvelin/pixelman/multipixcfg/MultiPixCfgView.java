/*
 * A Swing window with one table row per chip, where the user picks a pixel configuration file for
 * each chip, and a button that hands all picked names to registered observers. PixCfgTableModel
 * owns the list of names, and TableMouseListener fills it when a file cell is double-clicked and a
 * file is chosen. The button's listener passes that same list object to the observers.
 * setChipCount must run before the button is used, since the listener reads mTableModel, and
 * calling it again replaces the model and drops earlier choices.
 */
package cz.renvelin.pixelman.multipixcfg;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.multidevmgr.DevView;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class MultiPixCfgView extends DevView {

    private Observable<List<String>> mSetToDeviceObservable = new Observable<List<String>>();
    private PixCfgTableModel mTableModel;

    /**
     * Layout and handlers are added before pack so the frame is sized to its content, and
     * centering follows pack so it uses that size. The renderer is set on the table, not the
     * model, so it stays in effect after setChipCount swaps models; it covers every column because
     * getColumnClass reports String for all of them.
     */
    public MultiPixCfgView() {
        mFrame.setIconImage(SharedFuncs.getPixelmanIcon());
        layoutPanels();
        addHandlers();
        mFrame.pack();
        mFrame.setTitle(MultiPixCfg.PLUGIN_NAME_LONG);
        mFrame.setLocationRelativeTo(null);
        jTblPixCfgs.setDefaultRenderer(String.class, new EditableTableCellRenderer());
        jTblPixCfgs.addMouseListener(new TableMouseListener());
    }

    public void showDialog() {
        mFrame.setVisible(true);
    }

    /**
     * Builds a fresh model with count empty names; for example, 4 gives rows 0 to 3, all empty.
     */
    public void setChipCount(int count) {
        mTableModel = new PixCfgTableModel(count);
        jTblPixCfgs.setModel(mTableModel);
    }

    public void registerSetToDeviceObserver(Observer<List<String>> observer) {
        mSetToDeviceObservable.addObserver(observer);
    }

    public JFrame getFrame() {
        return mFrame;
    }

    /**
     * Keeps its own list of file names instead of the DefaultTableModel storage, so row count and
     * values come only from mChipCount and mPixCfgs.
     */
    class PixCfgTableModel extends DefaultTableModel {
        private String[] columnNames = {"Chip number", "Pixel configuration file (.bpc)"};

        private int mChipCount;

        private ArrayList<String> mPixCfgs;

        public PixCfgTableModel(int chipCount) {
            mChipCount = chipCount;

            mPixCfgs = new ArrayList<String>(chipCount);

            for (int i = 0; i < chipCount; i++) {
                mPixCfgs.add("");
            }
        }

        @Override
        public Class getColumnClass(int column) {
            return String.class;
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public int getRowCount() {
            return mChipCount;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // There is no in-place editing: file names only enter through the double-click dialog,
            // which calls setValueAt directly.
            return false;
        }

        public Object getValueAt(int row, int column) {

            switch (column) {
                case 0:
                    // The chip column shows the row index, so row 2 displays 2, matching the chip
                    // index the controller sends to.
                    return String.valueOf(row);
                case 1:
                    if (mPixCfgs.size() > row) {
                        return mPixCfgs.get(row);
                    } else {
                        return null;
                    }
            }

            return null;
        }

        public void setValueAt(Object aValue, int row, int column) {

            if (column != 1) {
                return;
            }

            // Out-of-range rows and column 0 are ignored without any message.
            if (row >= 0 && row < mPixCfgs.size()) {
                mPixCfgs.set(row, (String) aValue);
            }
        }

        /**
         * Returns the list itself, not a copy, so observers see the model's current entries.
         */
        public List<String> getPixCfgs() {
            return mPixCfgs;
        }
    }

    class TableMouseListener extends MouseAdapter {

        public TableMouseListener() {
        }

        public void mousePressed(MouseEvent mE) {
            // Only double-clicks on a real row of the file column open the dialog; rowAtPoint
            // gives -1 below the last row.
            if (mE.getClickCount() == 2) {

                int row = jTblPixCfgs.rowAtPoint(mE.getPoint());

                int col = jTblPixCfgs.columnAtPoint(mE.getPoint());

                if (col != 1 || row < 0) {
                    return;
                }

                String fileName = OpenSaveFileDialog.showDialog(true, mFrame, "Load binnary pixel configuration",
                        OpenSaveFileDialog.MPX_BINARY_CONFIG);
                // Cancelling the dialog leaves the existing name unchanged.
                if (fileName == null) {
                    return;
                }
                mTableModel.setValueAt(fileName, row, 1);
            }
        }
    }

    class EditableTableCellRenderer extends cz.renvelin.pixelman.shared.gui.EditableTableCellRenderer {

        final Color EDITABLE_BGCOLOR = new Color(255, 204, 153);
        final Color EDITABLE_FGCOLOR = Color.black;
        private Color mBgColor;
        private Color mFgColor;

        /**
         * Just store default colors.
         */
        public EditableTableCellRenderer() {
            // Captures the label's default colors before any rendering changes them, because this
            // one renderer paints every cell and must restore non-file cells after painting a file
            // cell orange.
            mBgColor = getBackground();
            mFgColor = getForeground();
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);

            // File column is always highlighted, other cells get default colors unless selected or focused.
            if (column == 1) {
                setBackground(EDITABLE_BGCOLOR);
                setForeground(EDITABLE_FGCOLOR);
            } else if (!hasFocus && !isSelected) {
                setBackground(mBgColor);
                setForeground(mFgColor);
            }
            return c;
        }
    }
    /*
     * GUI
     */
    private JMenuBar mMenuBar = new JMenuBar();
    private JTable jTblPixCfgs = new JTable();
    private JButton jBtnLoadCfgs = new JButton("Load into device");

    /*
     * End of declaration
     */
    private void layoutPanels() {
        // MigLayout constraints give 10-pixel margins around one growing column; the table row
        // grows, followed by a related gap and the button row.
        mFrame.add(jPnlMainPanel = new JPanel(new MigLayout("", "10 [fill, grow]  10", " 10 [fill, grow] r []  10 ")));

        // The table keeps at least 200 by 300 pixels, wrap puts the button on the next row, and
        // gapafter push holds the button at the left.
        jPnlMainPanel.add(new JScrollPane(jTblPixCfgs), "wrap, w 200::, h 300::");
        jPnlMainPanel.add(jBtnLoadCfgs, "gapafter push");

        mMenuBar.add(mDockingMenu);
        mFrame.setJMenuBar(mMenuBar);
    }

    protected JPanel getMainPanel() {
        return jPnlMainPanel;
    }

    protected JMenuBar getMainMenuBar() {
        return mMenuBar;
    }

    public void addHandlers() {

        jBtnLoadCfgs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evnt) {
                // Sends the model's current list, where entries never chosen are empty strings
                // that the observer skips.
                mSetToDeviceObservable.notifyObservers(mTableModel.getPixCfgs());
            }
        });
    }
    /** Main panel. */
    private JPanel jPnlMainPanel;
}
