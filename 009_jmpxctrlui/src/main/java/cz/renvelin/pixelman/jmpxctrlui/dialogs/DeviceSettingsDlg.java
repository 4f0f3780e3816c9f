/*
 * Builds and drives a modal Swing dialog for editing one detector device: acquisition settings and
 * digital test results, one spinner per named DAC, an editable interface info table, and a chip
 * matrix layout tab that is added only when there is more than one chip. The caller loads values
 * through the set and fill methods, shows the dialog with ShowDialog, and reads values back
 * through the getters. User actions reach the caller through observers registered for OK, Cancel,
 * Apply, tab and chip changes, auto refresh and the tool buttons. Edits to the acquisition combos
 * or any DAC spinner enable Apply, and setDacsChanged clears the DAC dirty flag and disables Apply
 * again.
 */
package cz.renvelin.pixelman.jmpxctrlui.dialogs;

import cz.renvelin.pixelman.jmpxctrlui.data.DevAcqSettings;
import cz.renvelin.pixelman.shared.dialogs.JEscDialog;
import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.gui.EditableTableCellRenderer;
import cz.renvelin.pixelman.shared.gui.JEditableTable;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.ObservableJButton;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class DeviceSettingsDlg {
    public static final String TAB_DEV_STG_NAME = "Device Settings/Info";
    public static final String TAB_DACS_NAME = "Device DACs";
    public static final String TAB_INTERFACE_NAME = "Interface Specific Info";
    public static final String TAB_LAYOUT_NAME = "Matrix layout";
    public static final int TAB_DEV_INDEX = 0;
    public static final int TAB_DACS_INDEX = 1;
    public static final int TAB_INTERFACE_INDEX = 2;
    public static final int TAB_LAYOUT_INDEX = 3;

    /**
     * Polarity and timer constants are combo indices, matching what getPolarity and getTimer
     * return; TIMER_HW and TIMER_PC are also the values sent to auto-refresh observers.
     */
    public static final int POLARITY_POSITIVE = 0;
    public static final int POLARITY_NEGATIVE = 1;
    public static final int TIMER_HW = 0;
    public static final int TIMER_PC = 1;
    public static final int TIMER_AUTO = 2;

    private static final int PREF_WIDTH_VALUE = 145;
    private static final int PREF_WIDTH_DESCRIPTION = 240;
    private static final int PREF_WIDTH_TYPE = 60;
    private static final int PREF_WIDTH_COUNT = 50;
    private static final Color GRID_COLOR = Color.lightGray;
    /**
     * Instance field declared before the combo models because field initialisers run in textual
     * order, and the models below are built from it.
     */
    private final String[] DEFAULT_STRINGS = { "-" };

    private JEscDialog mDialog;
    private int mChipsCount;
    // array of names of DACs
    private List<String> mDacNames;
    // set when a DAC value has been changed by the user
    private boolean mDacsChanged = false;
    /**
     * One listener instance is shared by every DAC spinner, so any spinner edit marks the whole
     * DAC set as changed.
     */
    private DacsChangeListener mDacsChangedListener = new DacsChangeListener();

    // observable objects
    private Observable<Object> mOKObservable = new Observable<Object>();
    private Observable<Object> mCancelObservable = new Observable<Object>();
    private Observable<Integer> mChipNumberObservable = new Observable<Integer>();
    private Observable<Integer> mTabMainObservable = new Observable<Integer>();
    private Observable<Integer> mAutoRefreshObservable = new Observable<Integer>();

    // data models - require frequent refresh
    private DefaultComboBoxModel mChipNumberModel = new DefaultComboBoxModel(DEFAULT_STRINGS);
    private DefaultComboBoxModel mAcqModesModel = new DefaultComboBoxModel(DEFAULT_STRINGS);
    /**
     * Row of the interface table last right-clicked in column 0; fillFileNameDir writes the chosen
     * path into column 0 of this row.
     */
    private int mSelectedHwInfoIndex = 0;

    // GUI controls
    private JPanel jPnlMain;
    private JTabbedPane jTabMain;
    private JPanel jPnlInterface;
    private JPanel jPnlDevSettings;
    private JPanel jPnlDACs;
    private JPanel jPnlButton;
    private ChipLayouter jPnlLayout;
    private JPanel jPnlCustomName;

    // constructor
    public DeviceSettingsDlg(JFrame owner, String title, List<String> dacNames, int chipsCount) {
        mDialog = new JEscDialog(owner);
        mDacNames = dacNames;
        mChipsCount = chipsCount;
        mDialog.setTitle(title);
        mDialog.setModal(true);
        mDialog.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        mDialog.setResizable(true);

        initComponents();
        mDialog.pack();

        // Runs after pack so the final size is known; a null parent centres the dialog on the
        // screen.
        mDialog.setLocationRelativeTo(null);
        addHandlers();
        setChipsCount(chipsCount);

        // Apply starts disabled, so it is enabled only by later user edits.
        setApplyButtonEnabled(false);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // DIALOG GUI METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////
    public void ShowDialog() {
        // Each show starts on the first tab with Apply disabled; setVisible blocks on a modal
        // dialog until it is hidden by closeDialog or the window close.
        jTabMain.setSelectedIndex(TAB_DEV_INDEX);
        setApplyButtonEnabled(false);

        mDialog.setVisible(true);
    }

    public void closeDialog() {
        mDialog.setVisible(false);
    }

    /**
     * The model needs at least four columns, because getColumn throws for a missing index; with
     * auto resize off in layoutInterfacePanel, these widths stay as set.
     */
    public void setHwInfoItemsTableModel(TableModel model) {
        jTblHwInfo.setModel(model);
        jTblHwInfo.getColumnModel().getColumn(0).setPreferredWidth(PREF_WIDTH_VALUE);
        jTblHwInfo.getColumnModel().getColumn(1).setPreferredWidth(PREF_WIDTH_DESCRIPTION);
        jTblHwInfo.getColumnModel().getColumn(2).setPreferredWidth(PREF_WIDTH_TYPE);
        jTblHwInfo.getColumnModel().getColumn(3).setPreferredWidth(PREF_WIDTH_COUNT);
    }

    public void setDevInfoTableModel(TableModel model) {
        jTblDevInfo.setModel(model);
    }

    /**
     * Each spinner's upper bound comes from the DAC's bit precision, e.g. precision 10 gives (1 <<
     * 10) - 1 = 1023, so a value of 1500 is clamped to 1023, and the clamped value is written back
     * into the caller's array. Values past the spinner count are ignored. dacPrecisions must have
     * an entry for every index used.
     */
    public void fillDacsValues(short[] dacValues, int[] dacPrecisions) {
        for (int i = 0; i < dacValues.length; i++) {
            if (i < jSpnDacValues.length) {
                // check the number of bits of DAC precision and set the maxVal accordingly
                int maxVal = (1 << dacPrecisions[i]) - 1;

                // check the bounds
                if (dacValues[i] > maxVal)
                    dacValues[i] = (short) maxVal;

                // SpinnerNumberModel rejects a value below the minimum 0, e.g. a negative short;
                // the exception is swallowed and that spinner keeps its previous model.
                try {
                    jSpnDacValues[i].setModel(new SpinnerNumberModel(dacValues[i], 0, maxVal, 1));
                }
                catch (Exception ex) {}
            }
        }
    }
  
    /**
     * A negative analog value means no reading and shows "N/A"; others are shown with up to four
     * decimals, e.g. 0.123456 becomes "0.1235" and 2.0 becomes "2".
     */
    public void fillDacsAnalogValues(double[] analogValues) {
        DecimalFormat format = new DecimalFormat("0.####");
        for (int i = 0; i < analogValues.length; i++) {
            if (i < jLblDacAnalogs.length) {
                if (analogValues[i] < 0)
                    jLblDacAnalogs[i].setText("N/A");
                else
                    jLblDacAnalogs[i].setText(format.format(analogValues[i]));
            }
        }
    }

    /**
     * Adding to the emptied model selects its first mode, which fires the combo's item listener
     * and enables Apply; ShowDialog disables it again. An empty list leaves the combo empty, and
     * getAcqMode then returns -1.
     */
    public void fillAcqModes(List<String> acqModes) {
        mAcqModesModel.removeAllElements();
        // fill in the acquisition modes
        for (String mode : acqModes)
            mAcqModesModel.addElement(mode);
    }

    /**
     * Entries are the chip indices as text, e.g. 3 chips give "0", "1", "2", so the combo's
     * selected index equals the chip number.
     */
    private void setChipsCount(int chipsCount) {
        String chipsStr[] = new String[chipsCount];
        for (int i = 0; i < chipsCount; i++)
            chipsStr[i] = String.valueOf(i);
        mChipNumberModel = new DefaultComboBoxModel(chipsStr);
        jCmbChipNumber.setModel(mChipNumberModel);
    }

    /**
     * The result has one entry per DAC name, the same length as the spinner array built in
     * layoutDACsTab. Each spinner's value is an Integer because its number model is built from int
     * values, and an unfilled spinner reads 0.
     */
    public short[] getDacsValues() {
        short result[] = new short[mDacNames.size()];
        for (int i = 0; i < jSpnDacValues.length; i++)
            result[i] = (short) ((Integer) jSpnDacValues[i].getValue()).intValue();
        return result;
    }

    /**
     * Meant to be called after the caller has consumed the DAC edits; it clears the dirty flag
     * that DacsChangeListener sets and disables Apply.
     */
    public void setDacsChanged(boolean dacsChangedValue) {
        mDacsChanged = dacsChangedValue;
        setApplyButtonEnabled(false);
    }

    public boolean dacsChanged() {
        return mDacsChanged;
    }

    public int getCurrentTab() {
        return jTabMain.getSelectedIndex();
    }

    public int getAcqMode() {
        return jCmbAcqMode.getSelectedIndex();
    }

    public void setAcqMode(int mode) {
        jCmbAcqMode.setSelectedIndex(mode);
    }

    public void setCustomName(String customName) {
        jEdtCustomName.setText(customName);
    }

    public String getCustomName() {
        return jEdtCustomName.getText();
    }

    public int getTimer() {
        return jCmbTimer.getSelectedIndex();
    }

    /**
     * Indices below TIMER_HW or above 3 are ignored and the current selection stays.
     */
    public void setTimer(int index) {
        if (index < TIMER_HW || index > 3)
            return;
        jCmbTimer.setSelectedIndex(index);
    }

    public int getPolarity() {
        return jCmbPolarity.getSelectedIndex();
    }

    /**
     * Indices below POLARITY_POSITIVE or above 2 are ignored and the current selection stays.
     */
    public void setPolarity(int index) {
        if (index < POLARITY_POSITIVE || index > 2)
            return;
        jCmbPolarity.setSelectedIndex(index);
    }

    public boolean getExtShutter() {
        return jChbExtShutter.isSelected();
    }

    public void setExtShutter(boolean on) {
        jChbExtShutter.setSelected(on);
    }

    public boolean getBurst() {
        return jChbBurst.isSelected();
    }

    public void setBurst(boolean on) {
        jChbBurst.setSelected(on);
    }

    public boolean getShowInPreview() {
        return jChbShowInPreview.isSelected();
    }

    public void setShowInPreview(boolean on) {
        jChbShowInPreview.setSelected(on);
    }

    public boolean getMaskedPixel() {
        return jChbMaskBadPixels.isSelected();
    }

    public void setMaskedPixel(boolean on) {
        jChbMaskBadPixels.setSelected(on);
    }

    public void setGoodPixels(String value) {
        jLblGoodPixels.setText(value);
    }

    public void setBadPixels(String value) {
        jLblBadPixels.setText(value);
    }

    /**
     * Disabling also unchecks the box, so getExtShutter reports false while the option is
     * unavailable.
     */
    public void setExtShutterEnabled(boolean enabled) {
        jChbExtShutter.setEnabled(enabled);
        if (!enabled) {
            jChbExtShutter.setSelected(false);
        }
    }

    /**
     * Disabling also unchecks the box, so getBurst reports false while burst is unavailable.
     */
    public void setBurstEnabled(boolean enabled) {
        jChbBurst.setEnabled(enabled);
        if (!enabled) {
            jChbBurst.setSelected(false);
        }
    }

    /**
     * The layout panel always exists, so this works with a single chip even though its tab is not
     * shown then.
     */
    public void setMatrixLayout(int width, int height, int[] chips, int[] angles, boolean createSubFrames) {
        jPnlLayout.setMatrixLayout(width, height, chips, angles, createSubFrames);
    }

    /**
     * Results come back through the arguments: size is updated in place, createSubFrames[0]
     * receives the flag, and the layouter fills chips and angles, so the caller must pass arrays
     * large enough.
     */
    public void getMatrixLayout(Dimension size, int[] chips, int[] angles, boolean[] createSubFrames) {
        Dimension d = jPnlLayout.getMatrixSize();
        createSubFrames[0] = jPnlLayout.getCreateSubFrames();
        size.width = d.width;
        size.height = d.height;
        jPnlLayout.getChipsAngles(chips, angles);
    }

    public boolean isMatrixLayoutChanged() {
        return jPnlLayout.getChanged();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // OBSERVABLE METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////
    public void registerOKObserver(Observer<Object> o) {
        // OK and Cancel use separate observables because their action listeners first stop auto
        // refresh and then notify these observers.
        mOKObservable.addObserver(o);
    }

    public void registerCancelObserver(Observer<Object> o) {
        mCancelObservable.addObserver(o);
    }

    public void registerApplyObserver(Observer<Object> o) {
        // Apply, Test now, Refresh Sense and Default Values observers attach straight to their
        // ObservableJButton.
        jBtnApply.addObserver(o);
    }

    public void registerTestNowObserver(Observer<Object> o) {
        jBtnTestNow.addObserver(o);
    }

    public void registerRefreshSenseObserver(Observer<Object> o) {
        jBtnRefreshSense.addObserver(o);
    }

    public void registerDefaultValuesObserver(Observer<Object> o) {
        jBtnDefaultValues.addObserver(o);
    }

    public void registerChipNumberObserver(Observer<Integer> o) {
        mChipNumberObservable.addObserver(o);
    }

    public void registerTabMainObserver(Observer<Integer> o) {
        mTabMainObservable.addObserver(o);
    }

    public void registerAutoRefreshObserver(Observer<Integer> o) {
        mAutoRefreshObservable.addObserver(o);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////
    private void setApplyButtonEnabled(boolean enabled) {
        jBtnApply.setEnabled(enabled);
    }

    private void fillFileNameDir() {
        // The chooser accepts files and directories; a null result means the user cancelled, and
        // the table is then left untouched.
        OpenSaveFileDialog dialog = new OpenSaveFileDialog();
        dialog.getDialog().setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        String fileName = dialog.show(true, mDialog, "Select File/Directory",
                OpenSaveFileDialog.ALL_FILES);
        if (fileName != null)
            jTblHwInfo.getModel().setValueAt(fileName, mSelectedHwInfoIndex, 0);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // GUI
    ////////////////////////////////////////////////////////////////////////////////////////////
    private void initComponents() {
        // Two rows with no insets: the tab pane grows to fill the dialog, and the button panel
        // sits below it at its natural height.
        jPnlMain = new JPanel(new MigLayout("", "0 [grow, fill] 0", "0 [grow, fill] 0 [] 0"));
        jTabMain = new JTabbedPane();

        layoutDevSettingsTab();
        layoutDACsTab();
        layoutInterfacePanel();
        layoutButtonPanel();

        // create chip layout panel with default values
        jPnlLayout = new ChipLayouter(1, 1, new int[] { 0 }, new int[] { 0 });

        jTabMain.addTab(TAB_DEV_STG_NAME, jPnlDevSettings);
        jTabMain.addTab(TAB_DACS_NAME, jPnlDACs);
        jTabMain.addTab(TAB_INTERFACE_NAME, jPnlInterface);
        // With one chip only three tabs exist, so TAB_LAYOUT_INDEX is valid only for multi-chip
        // devices.
        if (mChipsCount > 1)
            jTabMain.addTab(TAB_LAYOUT_NAME, jPnlLayout);

        jPnlMain.add(jTabMain, "wrap");
        // "gapleft push" pushes the OK/Cancel/Apply row to the right edge.
        jPnlMain.add(jPnlButton, "gapleft push");

        mDialog.getContentPane().add(jPnlMain);

        // The popup's only entry opens the file/directory chooser for the right-clicked row.
        jHwInfoPopup.add(jPopSetFile);
    }

    private void layoutDevSettingsTab() {
        // Four stacked rows; only the last one, device info, grows vertically when the dialog is
        // resized.
        jPnlDevSettings = new JPanel(new MigLayout("",
                "10 [grow, fill] 10", " r[] 0 [] 0  [] 0 [grow, fill] r"));

        // 1st row: Custom name
        jPnlDevSettings.add(jPnlCustomName = new JPanel(new MigLayout("", "r [] r [grow, fill] r",
                "r [] r ")), "wrap");
        jPnlCustomName.add(jLblCustomName, "");
        jPnlCustomName.add(jEdtCustomName, "");

        // 2nd row: Acquisition settings
        jPnlDevSettings.add(jPnlAcqSettings = new JPanel(new MigLayout("",
                "r [grow, fill] r [] r [] r", "r [] r []  [] r")), "wrap");
        jPnlAcqSettings.setBorder(new TitledBorder("Acquisition settings"));

        jPnlAcqSettings.add(jLblAcqMode, "");
        jPnlAcqSettings.add(jLblTimer, "");
        jPnlAcqSettings.add(jLblPolarity, "wrap");

        // The mode combo takes the spare width up to 250 px, while timer and polarity share size
        // group 1 so they are equally wide, at most 90 px.
        jPnlAcqSettings.add(jCmbAcqMode, "grow x, w ::250");
        jPnlAcqSettings.add(jCmbTimer, "w ::90, sgx 1");
        jPnlAcqSettings.add(jCmbPolarity, "w ::90, sgx 1, wrap");

        jPnlAcqSettings.add(jChbExtShutter, "grow x");
        jChbExtShutter.setBorder(BorderFactory.createEmptyBorder());

        // Burst spans the two columns under timer and polarity, so the checkbox row lines up with
        // the combo row above.
        jPnlAcqSettings.add(jChbBurst, "span 2");
        jChbBurst.setBorder(BorderFactory.createEmptyBorder());

        // 3rd row: Digital test
        jPnlDevSettings.add(jPnlDigitalTest = new JPanel(new MigLayout("",
                "r [] r [grow, fill] [] r [] r", "")), "wrap");
        jPnlDigitalTest.setBorder(new TitledBorder("Digital test"));

        jPnlDigitalTest.add(jLblGoodPixelsLabel, "");
        jPnlDigitalTest.add(jLblGoodPixels, "grow x");
        jPnlDigitalTest.add(jChbShowInPreview, "");
        jChbShowInPreview.setBorder(BorderFactory.createEmptyBorder());
        // Test now spans both test rows and sits to the right of the good and bad pixel counts.
        jPnlDigitalTest.add(jBtnTestNow, "wrap, spany 2");

        jPnlDigitalTest.add(jLblBadPixelsLabel, "");
        jPnlDigitalTest.add(jLblBadPixels, "grow x");
        jPnlDigitalTest.add(jChbMaskBadPixels, "");
        jChbMaskBadPixels.setBorder(BorderFactory.createEmptyBorder());

        // 4th row: Device info
        jPnlDevSettings.add(jPnlDeviceInfo =
                new JPanel(new MigLayout("", "r [grow, fill] r", "r [] r [grow, fill] r")), "");
        jPnlDeviceInfo.add(jLblDevInfoLabel, "wrap, grow x");

        jTblDevInfo.setGridColor(GRID_COLOR);
        jPnlDeviceInfo.add(jTxtDevInfoScrollPane = new JScrollPane(jTblDevInfo),
                "grow x, grow y, h :150:");
        jTxtDevInfoScrollPane.getViewport().setBackground(Color.white);
        jTxtDevInfoScrollPane.setAutoscrolls(true);
    }

    private void layoutDACsTab() {
        jPnlDACs = new JPanel(new MigLayout("", "r [grow, fill]  r", "r []r [grow, fill]r"));

        // chip number drop-down, Refresh Sense and Default Values buttons
        JPanel pnlChipNum;
        // Chip selector and the two DAC tool buttons share one row above the DAC grid.
        pnlChipNum = new JPanel(new MigLayout("", "r [] r [] r [] r [] r"));
        pnlChipNum.add(jLblChipNumber);
        pnlChipNum.add(jCmbChipNumber);
        pnlChipNum.add(jBtnRefreshSense);
        pnlChipNum.add(jBtnDefaultValues);

        jPnlDACs.add(pnlChipNum, "wrap");

        // panel with DAC labels and spinners in two columns
        jPnlDACs.add(jPnlDacsVal = new JPanel(new MigLayout(
                "",
                "r []  [] 5:: [grow, fill] 10:: []  [] 5:: [grow, fill]  ",
                "r [] r")), "");

        jLblDacNames = new JLabel[mDacNames.size()];
        jLblDacAnalogs = new JLabel[mDacNames.size()];
        jSpnDacValues = new JSpinner[mDacNames.size()];
        // Left-column count is the rounded half, e.g. 7 DACs give round(3.5) = 4, so indices 0..3
        // go left and 4..6 right; 6 DACs give 3 on each side. Row i pairs DAC i with DAC
        // half_plus_one + i.
        int half_plus_one = (int) Math.round((double) mDacNames.size() / 2);

        // create labels and spinner
        for (int i = 0; i < half_plus_one; i++) {
            jPnlDacsVal.add(jLblDacNames[i] = new JLabel(mDacNames.get(i) + ": "), "");
            // All spinners share size group 1 with a minimum width of 80 px, so both columns line
            // up.
            jPnlDacsVal.add(jSpnDacValues[i] = new JSpinner(), "sgx 1,w 80::");
            jPnlDacsVal.add(jLblDacAnalogs[i] = new JLabel("-"), "grow x");
            jSpnDacValues[i].addChangeListener(mDacsChangedListener);
            // The right column is missing for the last row when the count is odd; the wrap is only
            // added here, and that lone row is the last one anyway.
            if (half_plus_one + i < mDacNames.size()) {
                //second DAC column
                jPnlDacsVal.add(jLblDacNames[half_plus_one + i] = new JLabel(mDacNames.get(half_plus_one + i) + ": "), "");
                jPnlDacsVal.add(jSpnDacValues[half_plus_one + i] = new JSpinner(), "sgx 1,w 80::");
                jPnlDacsVal.add(jLblDacAnalogs[half_plus_one + i] = new JLabel("-"), "grow x, wrap");
                jSpnDacValues[half_plus_one + i].addChangeListener(mDacsChangedListener);
            }
        }
    }

    private void layoutInterfacePanel() {
        jPnlInterface = new JPanel(new MigLayout("", "[grow, fill]", "[grow, fill] []"));
        // The shared renderer draws every String column, and auto resize off lets the widths from
        // setHwInfoItemsTableModel stand, with horizontal scrolling when the table is wider than
        // the pane.
        jTblHwInfo.setDefaultRenderer(String.class, new EditableTableCellRenderer());
        jTblHwInfo.setGridColor(GRID_COLOR);
        jTblHwInfo.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JScrollPane scrlPane = new JScrollPane(jTblHwInfo);
        scrlPane.getViewport().setBackground(Color.white);
        scrlPane.setAutoscrolls(true);
        // The table area has a minimum height of 300 px, with the auto-refresh checkbox below it.
        jPnlInterface.add(scrlPane, "wrap, h :300:");
        jPnlInterface.add(jChbAutoRefresh);
        jChbAutoRefresh.setBorder(BorderFactory.createEmptyBorder());
    }

    private void layoutButtonPanel() {
        jPnlButton = new JPanel(new MigLayout("", "r [] [] [] r", " r [] r"));

        jPnlButton.add(jBtnOK, "sgx 2");
        jPnlButton.add(jBtnCancel, "sgx 2");
        jPnlButton.add(jBtnApply, "sgx 2");
    }

    private void addHandlers() {
        jBtnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Auto refresh is stopped before the OK observers run. If the box was checked,
                // unchecking it already notifies TIMER_HW through its item listener, so
                // auto-refresh observers may receive TIMER_HW twice.
                jChbAutoRefresh.setSelected(false);
                mAutoRefreshObservable.notifyObservers(TIMER_HW);
                mOKObservable.notifyObservers();
            }
        });

        jBtnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Same order as OK: auto refresh is stopped first, then the Cancel observers run.
                jChbAutoRefresh.setSelected(false);
                mAutoRefreshObservable.notifyObservers(TIMER_HW);
                mCancelObservable.notifyObservers();
            }
        });

        // all the handlers concerning the property changes
        jCmbAcqMode.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Item listeners fire for both the deselected and the selected item, so one user
                // change calls this twice; enabling Apply twice has no further effect.
                setApplyButtonEnabled(true);
            }
        });

        jCmbTimer.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setApplyButtonEnabled(true);
            }
        });

        jCmbPolarity.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setApplyButtonEnabled(true);
            }
        });

        jCmbChipNumber.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Fires on deselect and on select; the model already holds the new item during the
                // deselect event, so observers receive the new chip index twice per change.
                mChipNumberObservable.notifyObservers(jCmbChipNumber.getSelectedIndex());
            }
        });

        jTabMain.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Programmatic tab changes notify observers too, e.g. ShowDialog moving back to
                // the first tab from another one.
                JTabbedPane pane = (JTabbedPane) e.getSource();
                int sel = pane.getSelectedIndex();
                mTabMainObservable.notifyObservers(sel);
            }
        });

        jChbAutoRefresh.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A checked box sends TIMER_PC and an unchecked one TIMER_HW, reusing the timer
                // constants as refresh modes.
                mAutoRefreshObservable.notifyObservers(jChbAutoRefresh.isSelected() ? TIMER_PC
                        : TIMER_HW);
            }
        });

        // adding a listener to show popup menu with the possibility to set value from a file/dir
        jTblHwInfo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                if (SwingUtilities.isRightMouseButton(me)) {
                    int row = jTblHwInfo.rowAtPoint(me.getPoint());
                    // check the column
                    if (jTblHwInfo.columnAtPoint(me.getPoint()) != 0)
                        return;
                    // select the row
                    jTblHwInfo.clearSelection();
                    jTblHwInfo.addRowSelectionInterval(row, row);
                    // The row is remembered because the popup's menu action runs later and needs
                    // to know which cell to fill.
                    mSelectedHwInfoIndex = row;
                    jHwInfoPopup.show(jTblHwInfo, me.getX(), me.getY());
                }
            }
        });

        jPopSetFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fillFileNameDir();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // HELPER CLASSES
    ////////////////////////////////////////////////////////////////////////////////////////////
    class DacsChangeListener implements ChangeListener {
        /**
         * Set by every change a spinner reports and stays true until setDacsChanged resets it;
         * Apply is enabled at the same time.
         */
        public void stateChanged(ChangeEvent e) {
            mDacsChanged = true;
            setApplyButtonEnabled(true);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    // GUI VARIABLES
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Device Settings/Info
    private JLabel jLblCustomName = new JLabel("Custom name:");
    private JTextField jEdtCustomName = new JTextField("");
    // - acquisition settings
    private JPanel jPnlAcqSettings;
    private JLabel jLblAcqMode = new JLabel("Acquisition mode:");
    private JLabel jLblTimer = new JLabel("Timer:");
    private JLabel jLblPolarity = new JLabel("Polarity:");
    /**
     * Uses mAcqModesModel, which is already initialised because it is declared earlier in the
     * class, so fillAcqModes updates this combo.
     */
    private JComboBox jCmbAcqMode = new JComboBox(mAcqModesModel);
    private JComboBox jCmbTimer = new JComboBox(new DefaultComboBoxModel(DevAcqSettings.TIMER_TEXTS));
    private JComboBox jCmbPolarity = new JComboBox(new DefaultComboBoxModel(
            DevAcqSettings.POLARITY_TEXTS));
    private JCheckBox jChbExtShutter = new JCheckBox("Control shutter externally");
    private JCheckBox jChbBurst = new JCheckBox("Burst");
    // - digital test
    private JPanel jPnlDigitalTest;
    private JLabel jLblGoodPixelsLabel = new JLabel("Good pixels:");
    private JLabel jLblGoodPixels = new JLabel("-");
    private JCheckBox jChbShowInPreview = new JCheckBox("Show in preview");
    private ObservableJButton jBtnTestNow = new ObservableJButton("Test now");
    private JLabel jLblBadPixelsLabel = new JLabel("Bad pixels:");
    private JLabel jLblBadPixels = new JLabel("-");
    private JCheckBox jChbMaskBadPixels = new JCheckBox("Mask bad pixels");
    // - device info
    private JPanel jPnlDeviceInfo;
    private JLabel jLblDevInfoLabel = new JLabel("Device info:");
    private JTable jTblDevInfo = new JTable();
    private JScrollPane jTxtDevInfoScrollPane;

    // Device DACs
    private JLabel jLblChipNumber = new JLabel("Chip number: ");
    /**
     * Bound to the placeholder model at first; setChipsCount later sets a new model on this combo.
     */
    private JComboBox jCmbChipNumber = new JComboBox(mChipNumberModel);
    private ObservableJButton jBtnRefreshSense = new ObservableJButton("Refresh Sense");
    private ObservableJButton jBtnDefaultValues = new ObservableJButton("Default Values");
    private JPanel jPnlDacsVal;
    /**
     * These three arrays are created in layoutDACsTab with one slot per DAC name and are indexed
     * by DAC number.
     */
    private JLabel[] jLblDacNames;
    private JSpinner[] jSpnDacValues;
    private JLabel[] jLblDacAnalogs;

    // Interface Specific
    private JEditableTable jTblHwInfo = new JEditableTable();
    private JCheckBox jChbAutoRefresh = new JCheckBox("Auto Refresh");

    // buttons
    private JButton jBtnOK = new JButton("OK");
    private JButton jBtnCancel = new JButton("Cancel");
    /**
     * Observable so the caller can react to Apply directly; it stays disabled until a setting or
     * DAC is edited.
     */
    private ObservableJButton jBtnApply = new ObservableJButton("Apply");

    // hw specific info popup menu
    private JPopupMenu jHwInfoPopup = new JPopupMenu();
    private JMenuItem jPopSetFile = new JMenuItem("Fill File/Directory Path...");
}
