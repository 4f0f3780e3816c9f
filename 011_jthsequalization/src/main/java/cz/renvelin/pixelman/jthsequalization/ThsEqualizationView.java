/*
 * Builds and drives a Swing window that runs threshold equalization on one device and shows its
 * progress. Settings are read from the widgets into the shared EqParams object, pushed to
 * NativeLib, and the run is started. Progress comes back as numbered callback messages, registered
 * in initialize and keyed by the device ID. Those handlers write text into the mStats map behind
 * the statistics table and draw threshold distributions into the plot, one line per adjustment
 * level and one layer per chip. Callers construct the view, call initialize to register the
 * callback, then call showDialog. Two pause flags keep the paired combo boxes from reacting to
 * each other's changes.
 */
package cz.renvelin.pixelman.jthsequalization;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.dialogs.TestPulseSettingsDlg;
import cz.renvelin.pixelman.shared.dialogs.TestPulsesSettings;
import cz.renvelin.pixelman.shared.gui.ColorableTableCellRenderer;
import cz.renvelin.pixelman.shared.gui.Colors;
import cz.renvelin.pixelman.shared.gui.LinkedHashMapTableModel;
import cz.renvelin.pixelman.shared.gui.ObservableJButton;
import cz.renvelin.pixelman.shared.gui.ObservableJCheckBox;
import cz.renvelin.pixelman.shared.gui.validation.DecimalRangeValidator;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.logging.FileLogger;
import cz.renvelin.pixelman.shared.multidevmgr.DevView;
import cz.renvelin.pixelman.shared.plot2D.Plot2D;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Extends DevView, which provides mFrame, mParentFrame and mDockingMenu; getMainPanel and
 * getMainMenuBar hand the panel and menu bar built here back to it.
 */
public class ThsEqualizationView extends DevView {

    /**
     * Pref. width of the statistic column.
     *
     */
    private static final int PREF_WIDTH_STAT_COLUMN = 130;

    /**
     * Pref. width of the value column.
     *
     */
    private static final int PREF_WIDTH_VALUE_COLUMN = 130;
    /**
     * Lower and upper bounds for the acquisition time field, enforced by its DecimalRangeValidator
     * in layoutPanels.
     */
    public static final double MIN_ACQ_TIME = 1.e-9;
    public static final double MAX_ACQ_TIME = 1.e9;
    /**
     * Operation codes compared against the wparam of a UWM_THSEQ_OPERATION message in
     * onThSeqOperation.
     */
    public static final int INITIAL_RANGE = 0;
    public static final int THS_OPTIMIZATION = 1;
    public static final int TH_EQUALIZATION = 2;
    /**
     * Callback message identifiers.
     *
     */
    public static final int UWM_THSEQ_ACQCOMPL = 0; // acquisittion complete
    /**
     * These codes are the msg argument dispatched by the switch in initialize; wparam and lparam
     * carry data only for FINISHED (status), OPERATION (operation code) and RANGE (from, to).
     */
    public static final int UWM_THSEQ_ADJSTEPCOMPL = 1;
    public static final int UWM_THSEQ_ADJSTEPSTART = 2;
    public static final int UWM_THSEQ_FINISHED = 3;
    public static final int UWM_THSEQ_DISTREADY = 4;
    public static final int UWM_THSEQ_OPERATION = 5;
    public static final int UWM_THSEQ_RANGE = 6;
    /**
     * Colors of the table cells.
     *
     */
    private static final Color mTableColors[][] = {
        {Colors.BG_LIGHT_YELLOW, Colors.BG_LIGHT_YELLOW},
        {Colors.BG_LIGHT_YELLOW, Colors.BG_LIGHT_YELLOW},
        {Colors.BG_LIGHT_YELLOW, Colors.BG_LIGHT_YELLOW},
        {Colors.BG_LIGHT_RED, Colors.BG_LIGHT_RED},
        {Colors.BG_LIGHT_RED, Colors.BG_LIGHT_RED},
        {Colors.BG_LIGHT_RED, Colors.BG_LIGHT_RED},
        {Colors.BG_RED, Colors.BG_RED},
        {Colors.BG_LIGHT_GREEN, Colors.BG_LIGHT_GREEN},
        {Colors.BG_LIGHT_GREEN, Colors.BG_LIGHT_GREEN},
        {Colors.BG_LIGHT_GREEN, Colors.BG_LIGHT_GREEN},
        {Colors.BG_LIGHT_GREEN, Colors.BG_LIGHT_GREEN},
        {Colors.BG_LIGHT_BLUE, Colors.BG_LIGHT_BLUE},
        {Colors.BG_LIGHT_BLUE, Colors.BG_LIGHT_BLUE},
        {Colors.BG_LIGHT_BLUE, Colors.BG_LIGHT_BLUE},
        {Colors.BG_LIGHT_BLUE, Colors.BG_LIGHT_BLUE},
        {Colors.BG_LIGHT_YELLOW, Colors.BG_LIGHT_YELLOW},
        {Colors.BG_LIGHT_YELLOW, Colors.BG_LIGHT_YELLOW},};
    /**
     * Operation statistic string.
     *
     */
    private static final String OPERATION = "Operation:";
    /**
     * Filled only while the native operation equals 2, as a percentage such as "42.4%".
     */
    private static final String COMPLETED = "Completed:";
    private static final String ELAPSED = "Elapsed time:";
    /**
     * Adjustement statistics strings.
     *
     */
    private static final String ADJBITS = "Adj. bits:";
    /**
     * Shown as a 1-based "current/total" pair, for example "1/4" when the native current
     * sub-acquisition is 0 of 4.
     */
    private static final String SUBACQ = "Subacq.:";
    private static final String THVALUE = "TH value.:";
    private static final String MASKED = "Masked pixels:";
    private static final String MEAN_ADJ0 = "Mean adj0:";
    private static final String MEAN_ADJM = "Mean adjM:";
    private static final String MEAN_EQUAL = "Mean equal.:";
    private static final String MEAN_MASK = "Mean mask:";
    private static final String STDDEV_ADJ0 = "Std.dev. adj0:";
    private static final String STDDEV_ADJM = "Std.dev. adjM:";
    private static final String STDDEV_EQ = "Std.dev. eq:";
    private static final String STDDEV_MASK = "Std.dev. mask:";
    private static final String DISTANCE = "Distance:";
    private static final String OPT_DIST = "Optimal dist.:";
    /**
     * Format for statistics.
     *
     */
    private ExponentialFormat mExpFormat = new ExponentialFormat(3, 3);
    /**
     * Linked hash map for the table.
     *
     */
    private LinkedHashMap<String, String> mStats = new LinkedHashMap<String, String>();
    /**
     * Table model for log table.
     *
     */
    private LinkedHashMapTableModel mLogTableModel;
    /**
     * Date formater which shows abslolute time.
     *
     */
    private DateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Value 3 changes the window: no THH equalize entry, an extra "Test pulses in TOT" THL type,
     * and a 0..1023 limit on the range fields instead of 0..511.
     */
    private int mMpxType = 0;
    /**
     * Device ID.
     *
     */
    private int mDevID = 0;
    /**
     * Number of chips.
     *
     */
    private int mChipCount = 0;
    /**
     * Pixelman functions inteface.
     *
     */
    private PixelmanFuncsInterface mFuncs;
    /**
     * Both hold a 1-based position in the type combo for their equalize mode, remembered while the
     * other mode is shown; updateEqType turns them into codes with pos - 1.
     */
    private int mEqTypeThl = 1; // type of equalization - THL
    private int mEqTypeThh = 1; // type of equalization - THH
    /**
     * Shared settings object: getEqParams overwrites it from the widgets, and the start, enable
     * and finish logic all read its type, equalize and masking fields.
     */
    private EqParams mEqParams = new EqParams();
    private long mStartTime; // time of start of the equalization
    private DevInfo mDevInfo; // device info
    /**
     * Chip whose statistics are shown and which Balance THL uses; changed by the chip toggle
     * buttons, 0 by default to match the preselected first button.
     */
    private int mSelChip; // selected chip
    /**
     * Created fresh on each start and cancelled in onEqFinished, so a finish message assumes a
     * start has run first.
     */
    private Timer mTimer; // timer for elapsed time updating

    /**
     * Index of finished equalization type. Negative value means abort.
     */
    private int mEqFinished = 0;
    /**
     * Disable combo-box event handlers which could change equalization type.
     * Needed when changing equalization mode which also changes the type.
     *
     */
    private boolean mPauseCmbTypeListener = false;
    /**
     * Disable combo-box event handlers which could change equalization mode.
     * Needed when changing equalization type which can also change the mode.
     *
     */
    private boolean mPauseCmbEqListener = false;

    /**
     * Order matters here: the table model must exist before layoutPanels assigns it to jTblLog,
     * and initMenus must run before layoutPanels so the docking menu is appended after the other
     * menus.
     */
    public ThsEqualizationView(int mpxType, int devID, int chipCount, DevInfo devInfo, PixelmanFuncsInterface funcs) {

        // Pushes a default EqParams into the widgets before the frame is packed.
        setEqParams(mEqParams);
        mMpxType = mpxType;
        mDevID = devID;
        mChipCount = chipCount;
        mDevInfo = devInfo;
        mFuncs = funcs;

        clearStats();
        // The model wraps mStats itself, so later puts into the map show up after
        // fireTableDataChanged.
        mLogTableModel = new LinkedHashMapTableModel(mStats);
        mLogTableModel.setColumnNames("Stat", "Value");

        initMenus();
        layoutPanels();
        addHandlers();
        addMenuHandlers();

        // Packs after layout and menus exist so the preferred size accounts for all panels.
        mFrame.pack();
        mFrame.setTitle("Threshold Equalization");
        mFrame.setLocationRelativeTo(null);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The THH mode is offered only for devices whose type is not 3.
        if (mMpxType != 3) {
            jCmbEqualize.addItem("THH");
        }

        jPltGraph.setRangeY(0, 1);
        jPltGraph.fixAxisRanges(false, false, true, false);
        jPltGraph.setLayerVisible(false, -2);
        jPltGraph.setLayerVisible(true, 0);
        jPltGraph.setAutoRangeX(false);
        jPltGraph.setAutoRangeY(true);
        jPltGraph.setDefLineStyle(2);

        // Creates one toggle button per chip in the toolbar.
        setChipCount(mChipCount);
    }

    /**
     * Registers one callback for mDevID that routes each native message to its handler; unknown
     * message codes fall through the switch and are ignored. Always returns true.
     */
    public boolean initialize() {

        // register in jni
        NativeLib.registerCallback(mDevID, new CallbackInterface() {
            // Each branch only reads the parameters its handler needs; the other messages ignore
            // wparam and lparam.
            public void callback(int msg, int wparam, int lparam) {
                switch (msg) {
                    case UWM_THSEQ_ACQCOMPL:
                        onAcqCompl();
                        break;
                    case UWM_THSEQ_ADJSTEPCOMPL:
                        onAdjStepCompl();
                        break;
                    case UWM_THSEQ_ADJSTEPSTART:
                        onAdjStepStart();
                        break;
                    case UWM_THSEQ_FINISHED:
                        // wparam is the finish status, where a positive value marks an aborted
                        // run.
                        onEqFinished(wparam);
                        break;
                    case UWM_THSEQ_OPERATION:
                        onThSeqOperation(wparam);
                        break;
                    case UWM_THSEQ_RANGE:
                        // wparam and lparam become the X axis range of the plot.
                        onSetRange(wparam, lparam);
                        break;
                    case UWM_THSEQ_DISTREADY:
                        onDistribReady();
                        break;
                }
            }
        });
        return true;
    }

    public void showDialog() {
        mFrame.setVisible(true);
    }

    /**
     * Copies params into the widgets and makes it the shared settings object. The pause flags are
     * raised first because selecting combo items fires their action listeners, which would
     * otherwise rewrite the type or mode in the middle of the update.
     */
    public void setEqParams(EqParams params) {
        mPauseCmbEqListener = true;
        mPauseCmbTypeListener = true;

        mEqParams = params;

        // main settings
        if (params.equalize < jCmbEqualize.getItemCount()) {
            // The type list is refilled for the selected mode before the type itself is looked up
            // below.
            jCmbEqualize.setSelectedIndex(params.equalize);
            setTypeItems(params.equalize);
        }

        // params.type is a code of the mode's list; the combo shows its position there.
        int pos = Arrays.binarySearch(typeCodes(), params.type);
        // A type code that is not in the mode's list, or whose position is past the combo's items,
        // leaves the type selection and the remembered positions unchanged.
        if (pos >= 0 && pos < jCmbType.getItemCount()) {
            jCmbType.setSelectedIndex(pos);
            if (jCmbEqualize.getSelectedIndex() == 0) {
                // Stores the 1-based position for the mode now shown, so switching modes later
                // restores it.
                mEqTypeThl = pos + 1;
            } else {
                mEqTypeThh = pos + 1;
            }
        }

        jChbInterpolate.setSelected(params.interpolate);
        jChbMaskPix.setSelected(params.maskPixels);
        jEdtMaskedPix.setText(String.valueOf(params.maskPixelsCnt));

        // acquisiton
        jEdtAcqCount.setText(String.valueOf(params.acqCount));
        jEdtAcqTime.setText(mExpFormat.format(params.acqTime));
        jEdtAcqSpacing.setText(String.valueOf(params.acqSpacing));

        // range
        jEdtRangeFrom.setText(String.valueOf(params.from));
        jEdtRangeTo.setText(String.valueOf(params.to));
        jEdtRangeStep.setText(String.valueOf(params.step));
        jChbAutomatic.setSelected(params.automatic);

        // options
        jEdtThCount.setText(String.valueOf(params.thCount));
        jChbOptimizeTHS.setSelected(params.optimizeTHS);

        jMitMaskDigBad.setSelected(mEqParams.maskDigBad);
        jMitBalanceFBK.setSelected(mEqParams.balanceThlViaFBK);
        jMitSetThCoarse.setSelected(mEqParams.setThCoarse);
        jMitEqSeparately.setSelected(mEqParams.eqChipSeparately);

        // Listeners resume only after every widget has been set.
        mPauseCmbEqListener = false;
        mPauseCmbTypeListener = false;
        // enableGUI starts with getEqParams, so the widgets just filled are read straight back
        // into mEqParams before the enable states are worked out.
        enableGUI(true);
    }

    /**
     * Reads every widget into mEqParams and returns that same object, not a copy. Combo and
     * checkbox values are always taken, while the numeric text fields are parsed inside one try
     * block.
     */
    public EqParams getEqParams() {
        // main settings
        mEqParams.equalize = jCmbEqualize.getSelectedIndex();
        int pos = jCmbType.getSelectedIndex();
        // Guards against an empty type combo (index -1) or a list longer than the code table.
        if (pos >= 0 && pos < typeCodes().length) {
            mEqParams.type = typeCodes()[pos];
        }

        mEqParams.interpolate = jChbInterpolate.isSelected();
        mEqParams.maskPixels = jChbMaskPix.isSelected();

        // Parsing stops at the first field that is not a number: the fields before it keep their
        // new values and the rest keep their old ones.
        try {
            mEqParams.maskPixelsCnt = Integer.valueOf(jEdtMaskedPix.getText());

            // acquisition
            mEqParams.acqCount = Integer.valueOf(jEdtAcqCount.getText());
            mEqParams.acqTime = Double.valueOf(jEdtAcqTime.getText());
            mEqParams.acqSpacing = Integer.valueOf(jEdtAcqSpacing.getText());

            // range
            mEqParams.from = Integer.valueOf(jEdtRangeFrom.getText());
            mEqParams.to = Integer.valueOf(jEdtRangeTo.getText());
            mEqParams.step = Integer.valueOf(jEdtRangeStep.getText());

            // options
            mEqParams.thCount = Integer.valueOf(jEdtThCount.getText());
        } catch (Exception ex) {
            // A parse failure is only logged; the method still returns the partly updated
            // parameters.
            FileLogger.logException(ex);
        }

        // options
        mEqParams.automatic = jChbAutomatic.isSelected();
        mEqParams.optimizeTHS = jChbOptimizeTHS.isSelected();
        mEqParams.maskDigBad = jMitMaskDigBad.isSelected();
        mEqParams.balanceThlViaFBK = jMitBalanceFBK.isSelected();
        mEqParams.setThCoarse = jMitSetThCoarse.isSelected();
        mEqParams.eqChipSeparately = jMitEqSeparately.isSelected();

        return mEqParams;
    }

    /**
     * Switches the window between editing (true) and running (false): Start and Abort are always
     * opposite, and most other widgets also depend on the current type and state. It refreshes
     * mEqParams first because several rules read its type and maskPixels fields.
     */
    public void enableGUI(boolean enable) {
        getEqParams();
        // equalization buttons
        jBtnStart.setEnabled(enable);
        jBtnAbort.setEnabled(!enable);

        // settings
        jChbInterpolate.setEnabled(enable);
        // Automatic range can be ticked only for types that EqParams reports as supporting it.
        jChbAutomatic.setEnabled(enable && EqParams.supportAutoRange(mEqParams.type));
        // THS optimization applies only to the THL mode (equalize index 0).
        jChbOptimizeTHS.setEnabled(enable && jCmbEqualize.getSelectedIndex() == 0);
        jChbMaskPix.setEnabled(enable);
        jCmbEqualize.setEnabled(enable);
        jCmbType.setEnabled(enable);
        jEdtAcqSpacing.setEnabled(enable);
        // Manual From/To stay locked while the automatic range is ticked.
        jEdtRangeFrom.setEnabled(enable && !jChbAutomatic.isSelected());
        jEdtRangeTo.setEnabled(enable && !jChbAutomatic.isSelected());
        jEdtRangeStep.setEnabled(enable);
        // Set now needs pixel masking enabled and no aborted last run (mEqFinished of -1 disables
        // it).
        jBtnSetNow.setEnabled(enable && mEqParams.maskPixels && mEqFinished >= 0);

        // settings which are context sensitive
        jEdtAcqCount.setEnabled(enable && (mEqParams.type == 2
                || mEqParams.type == 3
                || mEqParams.type == 4
                || mEqParams.type == 11));

        // Follows the checkbox itself, which getEqParams has just copied into maskPixels.
        jEdtMaskedPix.setEnabled(enable && jChbMaskPix.isSelected());

        // Types 5, 6 and 10 are the test-pulse types: they replace the acquisition time with the
        // test pulse dialog.
        boolean pulses = (mEqParams.type == 5
                || mEqParams.type == 6
                || mEqParams.type == 10);
        jEdtAcqTime.setEnabled(enable && !pulses);
        jBtnTestPulses.setEnabled(enable && pulses);

        // The TH count field is enabled for non-pulse types and for pulse type 6, but never for
        // types 3 or 11.
        jEdtThCount.setEnabled(enable && (!pulses || mEqParams.type == 6)
                && (mEqParams.type != 3)
                && (mEqParams.type != 11));

        // menu
        jMitStart.setEnabled(enable);
        jMitAbort.setEnabled(!enable);

        jMitMaskDigBad.setEnabled(enable);
        // Balancing, separate equalization and the Balance THL tool make sense only with more than
        // one chip.
        jMitBalanceFBK.setEnabled(enable && mChipCount > 1);
        jMitSetThCoarse.setEnabled(enable);
        jMitEqSeparately.setEnabled(enable && mChipCount > 1);
        jMitBalanceTHL.setEnabled(enable && mChipCount > 1);

        // mEqFinished holds the type of the last completed run, so THL saving needs a finished run
        // with a type below 8 and THH saving one above 8; type 8 enables neither.
        jMitSaveTHL.setEnabled(enable && mEqFinished > 0 && mEqParams.type < 8);
        jMitSaveTHH.setEnabled(enable && mEqFinished > 0 && mEqParams.type > 8);
        jMitSavePixCfg.setEnabled(enable);
        jMitSaveDistrib.setEnabled(enable && mEqFinished > 0);
    }

    /**
     * Clears the statistics.
     *
     */
    private void clearStats() {
        // Resets every statistic to "-" in a fixed order. Since mStats is a LinkedHashMap,
        // re-putting existing keys keeps that order, and its 17 rows line up with the 17 rows of
        // mTableColors: 3 yellow, 3 light red, 1 red, 4 green, 4 blue, 2 yellow.
        mStats.put(OPERATION, "-");
        mStats.put(COMPLETED, "-");
        mStats.put(ELAPSED, "-");
        mStats.put(ADJBITS, "-");
        mStats.put(SUBACQ, "-");
        mStats.put(THVALUE, "-");
        mStats.put(MASKED, "-");
        mStats.put(MEAN_ADJ0, "-");
        mStats.put(MEAN_ADJM, "-");
        mStats.put(MEAN_EQUAL, "-");
        mStats.put(MEAN_MASK, "-");
        mStats.put(STDDEV_ADJ0, "-");
        mStats.put(STDDEV_ADJM, "-");
        mStats.put(STDDEV_EQ, "-");
        mStats.put(STDDEV_MASK, "-");
        mStats.put(DISTANCE, "-");
        mStats.put(OPT_DIST, "-");
    }

    /**
     * Sets the type according to the selected equalize combo box.
     *
     */
    private void updateEqType() {
        // Maps the remembered 1-based position to a type code. For example, THL position 2 becomes
        // THL_EQ_TYPE[1].
        if (mEqParams.equalize == 0) {
            mEqParams.type = EqParams.THL_EQ_TYPE[mEqTypeThl - 1];
        } else {
            mEqParams.type = EqParams.THH_EQ_TYPE[mEqTypeThh - 1];
        }
    }

    /** The type codes of the equalize mode chosen (THL or THH), in the order of its type list. */
    private int[] typeCodes() {
        // Chooses the table from the combo, not from mEqParams, so it matches the list currently
        // shown in jCmbType.
        return jCmbEqualize.getSelectedIndex() == 0 ? EqParams.THL_EQ_TYPE : EqParams.THH_EQ_TYPE;
    }

    /** Fills the type list of an equalize mode (0 THL, 1 THH). */
    private void setTypeItems(int equalize) {
        // Removing and adding items fires combo events, which is why callers raise
        // mPauseCmbTypeListener around this call.
        jCmbType.removeAllItems();
        if (equalize == 0) {
            jCmbType.addItem("Source");
            jCmbType.addItem("Noise edge");
            jCmbType.addItem("Noise center (centroid)");
            jCmbType.addItem("Noise center (cross)");
            jCmbType.addItem("Test pulses");
            // The TOT test-pulse type exists only for device type 3.
            if (mMpxType == 3) {
                jCmbType.addItem("Test pulses in TOT");
            }
        } else {
            jCmbType.addItem("Source");
            jCmbType.addItem("Test pulses");
            jCmbType.addItem("Noise");
        }
    }

    /**
     * Sets the number of chips and generates the toolbar buttons.
     *
     */
    private void setChipCount(int chipCount) {
        // Rebuilds the chip toolbar. The ButtonGroup keeps exactly one chip selected, and each
        // button's action command is its chip index.
        jTlbChips.removeAll();
        // create chips toolbar
        mBtnGroup = new ButtonGroup(); // holds buttons for groupping into toolbar
        for (int i = 0; i < chipCount; i++) {
            // Chip 0 starts selected, matching the default mSelChip of 0.
            JToggleButton button = new JToggleButton("Chip " + String.valueOf(i));
            if (i == 0) {
                button.setSelected(true);
            }
            // The listener reads this index back from the group's selected model.
            button.setActionCommand(String.valueOf(i));
            button.setMargin(new Insets(2, 4, 2, 4));
            button.setFocusPainted(false);
            jTlbChips.add(button);
            mBtnGroup.add(button);

            button.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Takes the selection from the group rather than the event source, which is
                    // the same button because clicking selects it.
                    jTblChipsChanged(Integer.valueOf(mBtnGroup.getSelection().getActionCommand()));
                }
            });
        }
    }

    /**
     * Runs after each acquisition: it updates the progress, sub-acquisition and threshold rows.
     * When the library reports instant distributions, it also plots the current threshold's value
     * for each chip.
     */
    private void onAcqCompl() {
        // Progress is shown only during operation 2, the same value as TH_EQUALIZATION.
        if (NativeLib.GetOperation(mDevID) == 2) {
            mStats.put(COMPLETED, String.format("%.1f%%", NativeLib.GetProgress(mDevID)));
        }
        mStats.put(MASKED, String.valueOf(NativeLib.GetMaskedPixels(mDevID, mSelChip)));
        mStats.put(SUBACQ, String.valueOf(NativeLib.GetCurSubAcq(mDevID) + 1) + "/" + String.valueOf(NativeLib.GetSubAcqCount(mDevID)));
        mStats.put(THVALUE, String.valueOf(NativeLib.GetCurThVal(mDevID)));
        mLogTableModel.fireTableDataChanged();

        // Without instant distributions, the whole curve is drawn later by onDistribReady.
        if (!NativeLib.InstantDistrib(mDevID)) {
            return;
        }

        // instant histogramming
        int adjVal = NativeLib.GetCurAdjVal(mDevID);
        // By default the line index equals the adjustment level.
        int lineIdx = adjVal;

        if (jChbInterpolate.isSelected()) {
            if (adjVal == NativeLib.GetAdjLevelsCount(mDevID) - 1) {
                lineIdx = 1;
            } else if (adjVal == NativeLib.GetAdjLevelsCount(mDevID)) {
                lineIdx = 2;
            }
        }

        int subAcq = NativeLib.GetCurSubAcq(mDevID);
        int thVal = NativeLib.GetCurThVal(mDevID);

        for (int k = 0; k < mChipCount; k++) {
            // The first sub-acquisition appends a point; later ones replace the point at the same
            // threshold, so each threshold keeps a single point per line.
            if (subAcq > 0) {
                jPltGraph.replacePoint(thVal, NativeLib.GetDistribVal(mDevID, k, adjVal, thVal), lineIdx, k);
            } else {
                jPltGraph.addPoint(thVal, NativeLib.GetDistribVal(mDevID, k, adjVal, thVal), lineIdx, k, true);
            }
        }
    }

    /**
     * Fills the statistic table with styatistics of the adjustement of one
     * chip.
     *
     */
    private void updateChipEqStat() {
        // Refreshes the selected chip's adjustment statistics in one pass and fires a single table
        // update at the end.
        setStatVal(MASKED, NativeLib.GetMaskedPixels(mDevID, mSelChip));
        setStatVal(MEAN_ADJ0, NativeLib.GetAdjMean(mDevID, mSelChip, 0));
        setStatVal(STDDEV_ADJ0, NativeLib.GetAdjStdDev(mDevID, mSelChip, 0));
        setStatVal(MEAN_ADJM, NativeLib.GetAdjMeanE(mDevID, mSelChip));
        setStatVal(STDDEV_ADJM, NativeLib.GetAdjStdDevE(mDevID, mSelChip));
        setStatVal(DISTANCE, NativeLib.GetDistrDistance(mDevID, mSelChip));
        setStatVal(OPT_DIST, NativeLib.GetOptimalDistance(mDevID, mSelChip));
        setStatVal(MEAN_EQUAL, NativeLib.GetEqualMean(mDevID, mSelChip));
        setStatVal(STDDEV_EQ, NativeLib.GetEqualStdDev(mDevID, mSelChip));
        setStatVal(MEAN_MASK, NativeLib.GetMaskMean(mDevID, mSelChip));
        setStatVal(STDDEV_MASK, NativeLib.GetMaskStdDev(mDevID, mSelChip));
        mLogTableModel.fireTableDataChanged();
    }

    /**
     * Sets statistic string value.
     *
     * @param key key istring
     * @param value value
     *
     */
    private void setStatVal(String key, double value) {
        // -1 is the "no value" marker and is shown as "-"; any other value goes through the 3/3
        // exponential format.
        String val = value == -1 ? "-" : mExpFormat.format(value);
        mStats.put(key, val);
    }

    /**
     * Sets statistic string value.
     *
     * @param key key istring
     * @param value value
     *
     */
    private void setStatVal(String key, int value) {
        // Integer version: -1 again becomes "-", and other values are written in plain decimal.
        String val = value == -1 ? "-" : String.valueOf(value);
        mStats.put(key, val);
    }

    /**
     * Called when the native library finishes one adjustment step.
     */
    private void onAdjStepCompl() {
        updateChipEqStat();
    }

    private void onAdjStepStart() {
        // create new layer and add line
        for (int k = 0; k < mChipCount; k++) {
            // Each new adjustment step starts an empty line in every chip's layer, which the
            // distribution points are then added to.
            jPltGraph.addEmptyLine(k);
        }
        // update adjustment level
        int adjVal = NativeLib.GetCurAdjVal(mDevID);
        // A level equal to the level count means the final, equalized pass rather than a plain
        // adjustment value.
        if (adjVal == NativeLib.GetAdjLevelsCount(mDevID)) {
            mStats.put(ADJBITS, "Equalized");
        } else {
            mStats.put(ADJBITS, String.valueOf(adjVal));
        }
        mLogTableModel.fireTableDataChanged();
    }

    private void onThSeqOperation(int op) {
        switch (op) {
            case INITIAL_RANGE:
                mStats.put(OPERATION, "Initial range");
                break;
            case THS_OPTIMIZATION:
                mStats.put(OPERATION, "THS optimization");
                // Both later operations wipe the plot so their curves are not drawn over the
                // earlier ones; the initial range keeps it.
                jPltGraph.clearAllLayers();
                break;
            case TH_EQUALIZATION:
                mStats.put(OPERATION, "Equalization");
                jPltGraph.clearAllLayers();
                break;
        }
        mLogTableModel.fireTableDataChanged();
    }

    private void onEqFinished(int status) {
        // on abort selected
        if (status > 0) {
            // -1 marks an abort, which keeps the save items and Set now disabled.
            mEqFinished = -1;
        } else {
            // On success the finished type is stored; enableGUI uses it to choose which save items
            // to enable.
            mEqFinished = mEqParams.type;
            // Applies distance-based masking at once and refreshes the chip statistics.
            jBtnSetNowClicked(null);
        }
        // Stops the elapsed-time updates before the window is switched back to editing.
        mTimer.cancel();
        enableGUI(true);
    }

    private void onSetRange(int from, int to) {
        // Used when the native automatic range has picked the threshold limits.
        jPltGraph.setRangeX(from, to);
    }

    /**
     * Redraws the full distribution of the current adjustment level for every chip. Automatic
     * repaint is switched off during the many point updates and a single repaint is made at the
     * end.
     */
    private void onDistribReady() {
        jPltGraph.setAutoRepaint(false);

        int adjVal = NativeLib.GetCurAdjVal(mDevID);
        int subAcq = NativeLib.GetCurSubAcq(mDevID);
        int lineIdx = adjVal;

        // Same line mapping as onAcqCompl, but based on the stored interpolate flag rather than
        // the checkbox.
        if (mEqParams.interpolate) {
            if (adjVal == NativeLib.GetAdjLevelsCount(mDevID) - 1) {
                lineIdx = 1;
            } else if (adjVal == NativeLib.GetAdjLevelsCount(mDevID)) {
                lineIdx = 2;
            }
        }

        for (int k = 0; k < mChipCount; k++) {
            // Walks from the start threshold by the step until it exactly reaches the end value,
            // which is itself left out. For example, from 0 to 10 by 2 covers 0, 2, 4, 6, 8.
            for (int th = NativeLib.GetThFrom(mDevID);
                    th != NativeLib.GetThTo(mDevID);
                    th += NativeLib.GetThStep(mDevID)) {
                // Points already exist when a later sub-acquisition runs or when instant
                // distributions were plotted, so these are replaced instead of appended.
                if (subAcq > 0 || NativeLib.InstantDistrib(mDevID)) {
                    jPltGraph.replacePoint(th, NativeLib.GetDistribVal(mDevID, k, adjVal, th), lineIdx, k);
                } else {
                    jPltGraph.addPoint(th, NativeLib.GetDistribVal(mDevID, k, adjVal, th), lineIdx, k, true);
                }
            }
        }

        jPltGraph.setAutoRepaint(true);
        jPltGraph.repaint();

    }

    /**
     * Switches between THL (0) and THH (1). Before refilling the type list it saves the type
     * position of the mode being left, then restores the remembered position of the new mode. For
     * example, leaving THL while on "Noise edge" saves mEqTypeThl = 2.
     */
    private void jCmbEqualizeChanged(java.awt.event.ItemEvent ie) {
        if (mPauseCmbEqListener) {
            return;
        }

        // Refilling and reselecting jCmbType fires its listener, which would otherwise record
        // positions against the wrong mode.
        mPauseCmbTypeListener = true;

        if (jCmbEqualize.getSelectedIndex() == 0) { // THL
            // get index of THH equalize mode from combo
            mEqTypeThh = jCmbType.getSelectedIndex() + 1;

            // The list must be refilled before setSelectedIndex, or the restored index could fall
            // outside the old item count.
            setTypeItems(0);
            jCmbType.setSelectedIndex(mEqTypeThl - 1);
            mEqParams.equalize = 0;
        } else { // THH
            // get index of THL equalize mode from combo
            mEqTypeThl = jCmbType.getSelectedIndex() + 1;
            setTypeItems(1);
            jCmbType.setSelectedIndex(mEqTypeThh - 1);
            mEqParams.equalize = 1;
        }
        // The type listener is released before updateEqType, which turns the restored position
        // into a type code.
        mPauseCmbTypeListener = false;
        updateEqType();
        enableGUI(true);
    }

    /**
     * Records the new 1-based position for whichever mode is active, then updates the type code
     * and the enable states, since those depend on the type.
     */
    private void jCmbTypeChanged(java.awt.event.ItemEvent ie) {
        if (mPauseCmbTypeListener) {
            return;
        }

        // get index of equalize mode from combo
        if (mEqParams.equalize == 0) {
            mEqTypeThl = jCmbType.getSelectedIndex() + 1;
        } else {
            mEqTypeThh = jCmbType.getSelectedIndex() + 1;
        }
        updateEqType();
        enableGUI(true);
    }

    /**
     * Starts a run. Settings are read and the plot and statistics are cleared first. All native
     * parameters are set before the timer starts and before Start, so the library runs with the
     * values shown and the finish handler has a timer to cancel.
     */
    private void jBtnStartClicked(java.awt.event.ActionEvent evt) {
        getEqParams();

        // Removes the curves of any previous run.
        jPltGraph.clearAllLayers();

        // if automatic range is disabled, set range immediately
        if (!jChbAutomatic.isSelected() || !EqParams.supportAutoRange(mEqParams.type)) {
            // The X range is fixed now unless the library will report it later through
            // UWM_THSEQ_RANGE. From and To may be in either order, for example 300 and 100 give
            // 100..300.
            jPltGraph.setRangeX(Math.min(mEqParams.from, mEqParams.to), Math.max(mEqParams.from, mEqParams.to));
        }

        clearStats();
        // Locks the settings and enables Abort for the length of the run.
        enableGUI(false);

        // set test pulses and acquisition parameters
        NativeLib.SetTpParams(mDevID, mEqParams.acqSpacing, mEqParams.tpCount, mEqParams.tpHeight, mEqParams.tpPeriod);
        // Test pulse values come from the last Test pulses dialog, not from the text fields.
        NativeLib.SetAcqParams(mDevID, mEqParams.acqCount, mEqParams.acqSpacing, mEqParams.acqTime, mEqParams.thCount);
        NativeLib.SetEqParams(mDevID, mEqParams.type, mEqParams.interpolate, mEqParams.from, mEqParams.to, mEqParams.step);

        NativeLib.SetMaskingDigBad(mDevID, mEqParams.maskDigBad);
        NativeLib.EnableSetThCoarse(mDevID, mEqParams.setThCoarse);
        NativeLib.EnableThsOptim(mDevID, mEqParams.optimizeTHS);
        NativeLib.EnableThAutoRange(mDevID, mEqParams.automatic);
        NativeLib.SetBalanceChipsThl(mDevID, mEqParams.balanceThlViaFBK);
        NativeLib.EqChipsSeparately(mDevID, mEqParams.eqChipSeparately);

        // Start time for the elapsed-time row.
        mStartTime = System.currentTimeMillis();
        mTimer = new Timer();
        // Runs on the timer's own thread every 100 ms from now. 12345 ms elapsed, for example,
        // shows as "12.3 s".
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mStats.put(ELAPSED, String.format("%.1f s", (System.currentTimeMillis() - mStartTime) / 1000.));
                mLogTableModel.fireTableDataChanged();
            }
        }, new Date(), 100);
        // Starts the run; from here progress arrives only through the registered callback.
        NativeLib.Start(mDevID);
    }

    private void jBtnAbortClicked(java.awt.event.ActionEvent evt) {
        // Only asks the library to abort; the window is re-enabled when the finish message arrives
        // with a positive status.
        NativeLib.Abort(mDevID, true);
    }

    /**
     * Shows the test pulse dialog filled from mEqParams and stores the returned count, height and
     * period for the next start.
     */
    private void jBtnTestPulsesClicked(java.awt.event.ActionEvent evt) {
        getEqParams();

        // dialog for TP count and height and period
        TestPulseSettingsDlg dlg = new TestPulseSettingsDlg(mFrame, mDevInfo);

        TestPulsesSettings tpSettings = new TestPulsesSettings();
        tpSettings.count = mEqParams.tpCount;
        // The single stored height is given to both height slots of the dialog, and only slot 0 is
        // read back.
        tpSettings.height[0] = mEqParams.tpHeight;
        tpSettings.height[1] = mEqParams.tpHeight;
        tpSettings.period = mEqParams.tpPeriod;

        tpSettings = dlg.showDialog(tpSettings);

        // set test pulses
        mEqParams.tpCount = tpSettings.count;
        mEqParams.tpHeight = tpSettings.height[0];
        mEqParams.tpPeriod = tpSettings.period;
    }

    private void jTblChipsChanged(int chipNum) {
        // Only changes which chip later statistics and Balance THL use; it does not refresh the
        // table.
        mSelChip = chipNum;
    }

    private void jChbMaskPixClicked(java.awt.event.ActionEvent evt) {
        // Syncs maskPixels from the checkbox before it decides whether the count field and Set now
        // are enabled.
        getEqParams();
        jEdtMaskedPix.setEnabled(mEqParams.maskPixels);
        jBtnSetNow.setEnabled(mEqParams.maskPixels && mEqFinished >= 0);
    }

    private void jBtnSetNowClicked(java.awt.event.ActionEvent evt) {
        // With masking off, nothing is masked but the statistics are still refreshed.
        if (mEqParams.maskPixels) {
            try {
                // If the text is not a number, the previous count is kept and the failure is not
                // reported.
                mEqParams.maskPixelsCnt = Integer.valueOf(jEdtMaskedPix.getText());
            } catch (Exception ex) {
            }
            // Masks pixels further from the mean than the given number of standard deviations,
            // which the validator limits to 0..20.
            NativeLib.MaskDistantPixels(mDevID, mEqParams.maskPixelsCnt);
        }

        // Refreshes the statistics so the masked count and mask mean and spread reflect the new
        // mask.
        updateChipEqStat();
    }

    private void jChbAutomaticClicked(java.awt.event.ActionEvent evt) {
        // Only the enable states change: the range fields lock or unlock with the checkbox.
        enableGUI(true);
    }

    /**
     * Wires the widgets to their handlers. Both combos use action listeners, which also fire when
     * their items are changed from code, so the handlers depend on the pause flags and the
     * equalize check below.
     */
    private void addHandlers() {
        jCmbEqualize.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Reacts only to a real change of mode, so selecting the same entry again does not
                // refill the type list.
                if (jCmbEqualize.getSelectedIndex() != mEqParams.equalize) {
                    jCmbEqualizeChanged(null);
                }
            }
        });
        jCmbType.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                jCmbTypeChanged(null);
            }
        });
        jChbMaskPix.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jChbMaskPixClicked(evt);
            }
        });
        jBtnSetNow.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnSetNowClicked(evt);
            }
        });
        jBtnStart.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnStartClicked(evt);
            }
        });
        jBtnAbort.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnAbortClicked(evt);
            }
        });
        jBtnTestPulses.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnTestPulsesClicked(evt);
            }
        });
        jChbAutomatic.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jChbAutomaticClicked(evt);
            }
        });
    }

    /**
     * Wires the menu items. The File items each open a save dialog and do nothing when it returns
     * null; the Equalization items reuse the button handlers.
     */
    private void addMenuHandlers() {
        // menu file
        jMitSaveTHL.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                String fileName = OpenSaveFileDialog.showDialog(false, mFrame, "Save ASCII THL", OpenSaveFileDialog.MPX_ASCII_FILTER);
                if (fileName != null) {
                    // The ASCII THL and THH saves differ only in the mode argument passed to the
                    // Pixelman call (3 here, 4 for THH).
                    mFuncs.mpxCtrlSavePixelsCfgAscii(mDevID, fileName, 3, true);
                }
            }
        });
        jMitSaveTHH.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                String fileName = OpenSaveFileDialog.showDialog(false, mFrame, "Save ASCII THH", OpenSaveFileDialog.MPX_ASCII_FILTER);
                if (fileName != null) {
                    mFuncs.mpxCtrlSavePixelsCfgAscii(mDevID, fileName, 4, true);
                }
            }
        });
        jMitSavePixCfg.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                String fileName = OpenSaveFileDialog.showDialog(false, mFrame, "Save Binary Pixels Cfg", OpenSaveFileDialog.MPX_BINARY_CONFIG);
                if (fileName != null) {
                    mFuncs.mpxCtrlSavePixelsCfg(mDevID, fileName, true);
                }
            }
        });
        jMitSaveDistrib.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                String fileName = OpenSaveFileDialog.showDialog(false, mFrame, "Save Distributions", OpenSaveFileDialog.MPX_ASCII_FILTER);
                if (fileName != null) {
                    // Writes the distributions held by the native library for this device.
                    NativeLib.SaveDistrib(mDevID, fileName);
                }
            }
        });
        // menu equalization

        jMitStart.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Same path as the Start button, including reading the current settings.
                jBtnStartClicked(ae);
            }
        });
        jMitAbort.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                jBtnAbortClicked(ae);
            }
        });

        // tools 
        jMitBalanceTHL.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Uses the chip currently chosen in the toolbar.
                NativeLib.BalanceChipsThl(mDevID, mSelChip);
            }
        });
    }
    /**
     * The bar holds File, Equalization, Options and Tools, with the docking menu from DevView
     * appended last by layoutPanels.
     */
    private JMenuBar mMenuBar = new JMenuBar();
    private JPanel jPnlMainPanel;
    // settings
    private JPanel jPnlEqSetting;
    private JLabel jLblEqualize = new JLabel("Equalize:");
    /**
     * Starts with THL only; the constructor adds THH for device types other than 3.
     */
    private JComboBox jCmbEqualize = new JComboBox(new String[]{"THL"});

    private JLabel jLblType = new JLabel("Type:");
    /**
     * These initial items are replaced by setTypeItems as soon as settings are applied.
     */
    private JComboBox jCmbType = new JComboBox(new String[]{"Source", "Noise edge", "Noise center (centroid)", "Noise center (cross)", "Test pulses", "Test pulses in TOT"});

    private ObservableJCheckBox jChbInterpolate = new ObservableJCheckBox("Interpolate");

    private ObservableJCheckBox jChbMaskPix = new ObservableJCheckBox("Mask pixels further [std. dev.]:");
    /**
     * The number of standard deviations beyond which pixels are masked.
     */
    private JTextField jEdtMaskedPix = new JTextField("3");
    private ObservableJButton jBtnSetNow = new ObservableJButton("Set now");
    // progress
    private JPanel jPnlProgress;
    private JTable jTblLog = new JTable();
    /**
     * Each chip gets its own layer, indexed by chip number, and each adjustment level gets a line
     * within that layer.
     */
    private Plot2D jPltGraph = new Plot2D(1);
    private ObservableJButton jBtnStart = new ObservableJButton("Start");
    private ObservableJButton jBtnAbort = new ObservableJButton("Abort");
    // acquisiton options
    private JPanel jPnlAcqOptions;
    private JLabel jLblAcqCount = new JLabel("Acq. Count:");
    private JLabel jLblAcqTime = new JLabel("Time:");
    private JLabel jLblAcqSpacing = new JLabel("Spacing:");
    private JTextField jEdtAcqCount = new JTextField();
    private JTextField jEdtAcqTime = new JTextField();
    private JTextField jEdtAcqSpacing = new JTextField();
    private ObservableJButton jBtnTestPulses = new ObservableJButton("Test pulses");
    // range
    private JPanel jPnlRange;
    private ObservableJCheckBox jChbAutomatic = new ObservableJCheckBox("Automatic");
    private JLabel jLblRangeFrom = new JLabel("From:");
    private JLabel jLblRangeTo = new JLabel("To:");
    private JLabel jLblRangeStep = new JLabel("Step:");
    private JTextField jEdtRangeFrom = new JTextField();
    private JTextField jEdtRangeTo = new JTextField();
    private JTextField jEdtRangeStep = new JTextField();
    // options
    private JPanel jPnlOptions;
    private JLabel jLblThCount = new JLabel("TH count:");
    private JTextField jEdtThCount = new JTextField();
    private ObservableJCheckBox jChbOptimizeTHS = new ObservableJCheckBox("Optimize THS");
    // toolbar for chips
    private JToolBar jTlbChips = new JToolBar(JToolBar.HORIZONTAL);
    /**
     * Replaced by a new group each time setChipCount rebuilds the toolbar.
     */
    private ButtonGroup mBtnGroup = new ButtonGroup();
    // begin menu
    // menu file
    private JMenu jMenFile = new JMenu("File");
    private JMenuItem jMitSaveTHL = new JMenuItem("Save ASCII THL Adj...");
    private JMenuItem jMitSaveTHH = new JMenuItem("Save ASCII THH Adj...");
    private JMenuItem jMitSavePixCfg = new JMenuItem("Save Binary Pixel Cfgs...");
    private JMenuItem jMitSaveDistrib = new JMenuItem("Save Distributions...");
    // menu equalization
    private JMenu jMenEq = new JMenu("Equalization");
    private JMenuItem jMitStart = new JMenuItem("Start");
    private JMenuItem jMitAbort = new JMenuItem("Abort");

    // menu options
    private JMenu jMenOptions = new JMenu("Options");
    private JCheckBoxMenuItem jMitMaskDigBad = new JCheckBoxMenuItem("Mask Digitally Bad");
    private JCheckBoxMenuItem jMitSetThCoarse = new JCheckBoxMenuItem("Set Th Coarse Bits");
    private JCheckBoxMenuItem jMitBalanceFBK = new JCheckBoxMenuItem("Balance Chips via FBK");
    private JCheckBoxMenuItem jMitEqSeparately = new JCheckBoxMenuItem("Equalize Chips Separately");

    // menu tools
    private JMenu jMenTools = new JMenu("Tools");
    private JMenuItem jMitBalanceTHL = new JMenuItem("Balance THL via FBK");

    // end menu

    private void layoutPanels() {
        // A two-column layout: the settings panels stack in the left column while the progress
        // panel spans five rows on the right.
        mFrame.add(jPnlMainPanel = new JPanel(new MigLayout("", "10 [fill] r [grow, fill] 10", "10 [t] [] [] [] 0[grow] 10")));

        // settings
        jPnlMainPanel.add(jPnlEqSetting = new JPanel(new MigLayout("", "r [fill] r [fill] r", "r [] r [] r [] r [] r [nogrid]  r")), "");
        jPnlEqSetting.setBorder(new TitledBorder("Equalization settings"));
        jPnlEqSetting.add(jLblEqualize, "");
        jPnlEqSetting.add(jCmbEqualize, "w ::90,wrap");
        jPnlEqSetting.add(jLblType, "");
        jPnlEqSetting.add(jCmbType, "wrap, w ::140");
        jPnlEqSetting.add(jChbInterpolate, "span 2, wrap");
        jChbInterpolate.setBorder(BorderFactory.createEmptyBorder());
        jPnlEqSetting.add(jChbMaskPix, "span 2, wrap");
        jChbMaskPix.setBorder(BorderFactory.createEmptyBorder());
        jPnlEqSetting.add(jEdtMaskedPix, "w :100:");
        jPnlEqSetting.add(jBtnSetNow, "");

        // progress
        jPnlMainPanel.add(jPnlProgress = new JPanel(new MigLayout("", "r [] r [grow, fill] r", "r [grow, fill] r [] r")), "grow,spany 5,wrap, w :700:");
        jPnlProgress.setBorder(new TitledBorder("Progress"));
        jPnlProgress.add(new JScrollPane(jTblLog), "w :220:");
        jPnlProgress.add(new JScrollPane(jPltGraph), "wrap");
        jPnlProgress.add(jBtnStart, "split 2");
        jPnlProgress.add(jBtnAbort, "");
        jPnlProgress.add(jTlbChips, "");

        // acquisiton options
        jPnlMainPanel.add(jPnlAcqOptions = new JPanel(new MigLayout("", "r [fill] r [fill] r [fill] r", "r [] r [] r [nogrid] r")), "wrap");
        jPnlAcqOptions.setBorder(new TitledBorder("Acquisition options"));

        jPnlAcqOptions.add(jLblAcqCount, "");
        jPnlAcqOptions.add(jLblAcqTime, "");
        jPnlAcqOptions.add(jLblAcqSpacing, "wrap");
        jPnlAcqOptions.add(jEdtAcqCount, "");
        jPnlAcqOptions.add(jEdtAcqTime, "w :60:");
        jPnlAcqOptions.add(jEdtAcqSpacing, "wrap");

        jPnlAcqOptions.add(jBtnTestPulses, "w ::120");

        // range
        jPnlMainPanel.add(jPnlRange = new JPanel(new MigLayout("", "r [fill] r [fill] r [fill] r", "r []  [] r [] r")), "wrap");
        jPnlRange.setBorder(new TitledBorder("THL/THH range"));

        jPnlRange.add(jChbAutomatic, "span 3, wrap");
        jChbAutomatic.setBorder(BorderFactory.createEmptyBorder());
        jPnlRange.add(jLblRangeFrom, "");
        jPnlRange.add(jLblRangeTo, "");
        jPnlRange.add(jLblRangeStep, "wrap");

        jPnlRange.add(jEdtRangeFrom, "w :60:, sgx 1");
        jPnlRange.add(jEdtRangeTo, "sgx 1");
        jPnlRange.add(jEdtRangeStep, "sgx 1");

        // options
        jPnlMainPanel.add(jPnlOptions = new JPanel(new MigLayout("", "r [fill] r  [fill] r", "r [] r [] r")), "wrap");
        jPnlOptions.setBorder(new TitledBorder("Options"));
        jPnlOptions.add(jLblThCount, "wrap");
        jPnlOptions.add(jEdtThCount, "");
        jPnlOptions.add(jChbOptimizeTHS, "");
        jChbOptimizeTHS.setBorder(BorderFactory.createEmptyBorder());

        // filler
        jPnlMainPanel.add(new JPanel(new MigLayout("", "0[]0", "0[grow]0")), "growy");

        // begin other layout stuff
        jTblLog.setDefaultRenderer(String.class, new ColorableTableCellRenderer(mTableColors));
        jTblLog.setShowGrid(true);
        jTblLog.setShowHorizontalLines(false);
        jTblLog.setShowVerticalLines(false);
        jTblLog.setGridColor(Color.lightGray);
        // The model was created in the constructor before this method runs.
        jTblLog.setModel(mLogTableModel);

        jTblLog.getColumnModel().getColumn(0).setPreferredWidth(PREF_WIDTH_STAT_COLUMN);
        jTblLog.getColumnModel().getColumn(1).setPreferredWidth(PREF_WIDTH_VALUE_COLUMN);

        jTblLog.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        jTblLog.setIntercellSpacing(new java.awt.Dimension(0, 0));

        // input verifiers
        jEdtMaskedPix.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtMaskedPix, 0, 20));
        jEdtAcqTime.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtAcqTime, MIN_ACQ_TIME, MAX_ACQ_TIME));
        jEdtAcqCount.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtAcqCount, 1, 99));
        jEdtAcqSpacing.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtAcqSpacing, 1, 32));
        // The threshold range limit depends on the device type: 0..1023 for type 3, 0..511
        // otherwise.
        jEdtRangeFrom.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtRangeFrom, 0, mMpxType == 3 ? 1023 : 511));
        jEdtRangeTo.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtRangeTo, 0, mMpxType == 3 ? 1023 : 511));
        jEdtRangeStep.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtRangeStep, 1, 100));
        jEdtThCount.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtThCount, 1, 12000));

        jTlbChips.setFloatable(false);
        jTlbChips.setRollover(true);
        jTlbChips.setBorder(new javax.swing.border.EtchedBorder(EtchedBorder.LOWERED));

        // main menu
        mMenuBar.add(mDockingMenu);
        mFrame.setJMenuBar(mMenuBar);
    }

    /**
     * Fills the File, Equalization, Options and Tools menus; it must run before layoutPanels
     * installs the bar on the frame.
     */
    private void initMenus() {
        // menu file
        mMenuBar.add(jMenFile);
        jMenFile.add(jMitSaveTHL);
        jMenFile.add(jMitSaveTHH);
        jMenFile.addSeparator();
        jMenFile.add(jMitSavePixCfg);
        jMenFile.addSeparator();
        jMenFile.add(jMitSaveDistrib);
        // menu equalization
        mMenuBar.add(jMenEq);
        jMenEq.add(jMitStart);
        jMenEq.add(jMitAbort);
        // menu options        
        mMenuBar.add(jMenOptions);

        jMenOptions.add(jMitMaskDigBad);
        jMenOptions.add(jMitSetThCoarse);

        jMenOptions.add(jMitBalanceFBK);
        jMenOptions.add(jMitEqSeparately);
        // menu tools
        mMenuBar.add(jMenTools);
        jMenTools.add(jMitBalanceTHL);
    }

    /**
     * Returns null until layoutPanels has created the panel, which the constructor does.
     */
    @Override
    protected JPanel getMainPanel() {
        return jPnlMainPanel;
    }

    @Override
    protected JMenuBar getMainMenuBar() {
        return mMenuBar;
    }
}
