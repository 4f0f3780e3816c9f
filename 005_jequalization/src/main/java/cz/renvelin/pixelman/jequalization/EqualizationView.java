/*
 * Builds and drives a Swing window for setting up and watching an equalization run. The settings,
 * DAC and acquisition panels collect inputs, and the progress panel shows a two-column table of
 * named statistics with Start and Abort buttons. Each progress setter writes strings into the
 * ordered map mStats and then tells the table model wrapping that map to refresh, so the table
 * mirrors the map. getEqualizationParameters and setEqualizationParamaters copy values between the
 * widgets and an EqViewParams object. Clicks go to observers that callers attach through the
 * register methods, and setGuiState enables or disables inputs from the running flag and the
 * chosen type.
 */
package cz.renvelin.pixelman.jequalization;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.ColorableTableCellRenderer;
import cz.renvelin.pixelman.shared.gui.Colors;
import cz.renvelin.pixelman.shared.gui.LinkedHashMapTableModel;
import cz.renvelin.pixelman.shared.gui.ObservableJButton;
import cz.renvelin.pixelman.shared.gui.ObservableJMenuItem;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.gui.validation.DecimalRangeValidator;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.multidevmgr.DevView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class EqualizationView extends DevView {
    
    /**
     * Preferred pixel widths for the Stat and Value columns, applied in layoutPanels; with
     * AUTO_RESIZE_LAST_COLUMN the Value column then absorbs any resizing.
     */
    private final static int PREF_WIDTH_STAT_COLUMN = 120;
    private final static int PREF_WIDTH_VALUE_COLUMN = 300;
    
    /**
     * Background colours for the progress table, with one row per statistic and two entries per
     * row to match the table's two columns. The 15 rows line up, in order, with the keys
     * clearStats first inserts into mStats, so adding, removing or reordering a statistic means
     * editing both places together.
     */
    private static final Color[][] mTableColors = {
        {Colors.BG_LIGHT_YELLOW, Colors.BG_LIGHT_YELLOW}, //Threshold
        {Colors.BG_LIGHT_YELLOW, Colors.BG_LIGHT_YELLOW}, //Operation
        {Colors.BG_LIGHT_YELLOW, Colors.BG_LIGHT_YELLOW}, //Completed
        {Colors.BG_LIGHT_YELLOW, Colors.BG_LIGHT_YELLOW}, //Elapsed
        {Colors.BG_LIGHT_RED, Colors.BG_LIGHT_RED},       //Equalized pixels
        {Colors.BG_LIGHT_RED, Colors.BG_LIGHT_RED},       //Masked px
        
        {Colors.BG_GREEN, Colors.BG_GREEN},               //Threhold 0
        {Colors.BG_GREEN, Colors.BG_GREEN},               //Spacing
        {Colors.BG_GREEN, Colors.BG_GREEN},               //Pixels to be tested
        
        {Colors.BG_LIGHT_BLUE, Colors.BG_LIGHT_BLUE},     //Mean THL
        {Colors.BG_LIGHT_BLUE, Colors.BG_LIGHT_BLUE},     //Sigma THL
        {Colors.BG_LIGHT_BLUE, Colors.BG_LIGHT_BLUE},     //Mean THH
        {Colors.BG_LIGHT_BLUE, Colors.BG_LIGHT_BLUE},     //Sigma THH
        
        {Colors.BG_LIGHT_RED, Colors.BG_LIGHT_RED},       //ThrehsholdN
        {Colors.BG_LIGHT_RED, Colors.BG_LIGHT_RED}        //DacPixel
    };
    
    /**
     * Each string is both the key in mStats and the text shown in the Stat column, so changing one
     * renames the visible row and must be matched by every put that uses it.
     */
    private final static String THRESHOLD        = "Threshold:";
    private final static String OPERATION        = "Operation:";
    private final static String COMPLETED        = "Completed:";
    private final static String ELAPSED          = "Elapsed:";
    private final static String EQUALIZED        = "Equalized pixels:";
    private final static String MASKED           = "Masked pixels:";
    
    private final static String THR0             = "Threshold 0:";
    private final static String SPACING          = "Spacing:";
    private final static String TOTEST           = "Pixels to be tested:";

    private final static String MEAN_THL         = "Mean THL:";
    private final static String MEAN_THH         = "Mean THH:";
    private final static String SIGMA_THL        = "Sigma THL:";    
    private final static String SIGMA_THH        = "Sigma THH:";
    
    private final static String THHN             = "ThresholdN";
    private final static String DACPIXEL         = "DACPixel";
    
    private ExponentialFormat mExpFormat = new ExponentialFormat(3, 3);
    
    /**
     * Backing data for the progress table. A LinkedHashMap keeps the order of first insertion, and
     * a put on an existing key replaces the value without moving the entry, so the row order set
     * by clearStats survives every later update.
     */
    private LinkedHashMap<String, String> mStats = new LinkedHashMap<String, String>();
    /**
     * Built over mStats in the constructor; it is still null while the constructor's first
     * clearStats runs, which is why some setters test it before firing.
     */
    private LinkedHashMapTableModel mLogTableModel;
    
    /**
     * Last running flag passed to setGuiState, kept so the item listeners can recompute enabled
     * states without changing whether a run is in progress.
     */
    private boolean mRunning = false;
    
    /**
     * Formats the elapsed Date as hours, minutes and seconds; its zone is set to GMT in the
     * constructor.
     */
    private DateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss");  
    private ExponentialFormat mCompleteFormat = new ExponentialFormat(1, 2);
    
    public EqualizationView() {
        mFrame.setIconImage(SharedFuncs.getPixelmanIcon());
        // Fills mStats before the model exists, which fixes the row order that the table and
        // mTableColors rely on; no refresh is fired because mLogTableModel is still null.
        clearStats();
        mLogTableModel = new LinkedHashMapTableModel(mStats);
        mLogTableModel.setColumnNames("Stat", "Value");
        
        // The table is given mLogTableModel during layout, so the model must be created first.
        layoutPanels();
        addHandlers();
        mFrame.pack();
        mFrame.setLocationRelativeTo(null);
        // Starts idle, with Start enabled and Abort disabled. The Type combo defaults to index 0
        // (Noise), so the target, fix-target, acquisition time, threshold level and test pulse
        // controls begin disabled.
        setGuiState(false);
        // With GMT a Date holding a duration prints as that duration: 3,725,000 ms formats as
        // 01:02:05, whereas a local zone would add its offset to the hours.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * Redraws values of threshold finder progress fields
     * @param spacing Current threshold spacing
     * @param thr0 Current THR0
     * @param pixelsToBeTested Remaining pixels to be tested
     * @return 0
     */
    public int setThresholdFinderProgress(final int spacing, final int thr0, 
                final int pixelsToBeTested) {
            // Only the three threshold-finder rows change; the other rows keep their last values,
            // and one fire afterwards refreshes the whole table once.
            mStats.put(SPACING, String.valueOf(spacing));
            mStats.put(THR0, String.valueOf(thr0));
            mStats.put(TOTEST, String.valueOf(pixelsToBeTested));
            mLogTableModel.fireTableDataChanged();
            // Always returns 0, so callers get no status from it.
            return 0;
    }
    
    public void setOperationText(final String statusText) {
        // setEqualizationProgress also overwrites this same row with its own statusText.
        mStats.put(OPERATION, statusText);
        mLogTableModel.fireTableDataChanged();
    }
    /**
     * Refresh data in equalization progress fields
     * @param meanThl Mean THL
     * @param meanThh Mean THH
     * @param sigmaThl Sigma THL
     * @param sigmaThh Sigma THH
     * @param equalizedPixels Number of equalized pixels
     * @param maskedPixels Number of masked pixels
     * @param statusText Additional status text
     * @return 0
     */
    public int setEqualizationProgress(
            final double meanThl,
            final double meanThh,
            final double sigmaThl,
            final double sigmaThh,
            final int equalizedPixels,
            final int maskedPixels,
            final String statusText) {
        // NaN becomes a dash, the same placeholder clearStats uses; every other value, including
        // infinities, goes through mExpFormat.
        mStats.put(MEAN_THL, Double.isNaN(meanThl)  ? "-" : mExpFormat.format(meanThl));
        mStats.put(SIGMA_THL, Double.isNaN(sigmaThl) ? "-" : mExpFormat.format(sigmaThl));
        mStats.put(MEAN_THH, Double.isNaN(meanThh)  ? "-" : mExpFormat.format(meanThh));
        mStats.put(SIGMA_THH, Double.isNaN(sigmaThh) ? "-" : mExpFormat.format(sigmaThh));
        mStats.put(EQUALIZED, String.valueOf(equalizedPixels));
        mStats.put(MASKED, String.valueOf(maskedPixels));
        // Replaces whatever setOperationText last wrote to the Operation row.
        mStats.put(OPERATION, statusText);
        mLogTableModel.fireTableDataChanged();
        // Always returns 0.
        return 0;
    }
    
    /**
     * Refresh values of THN and DACPIXEL fields
     * @param thn THN
     * @param dacPixel DACPIXEL
     */
    public void setThnDacPixel(final int thn, final int dacPixel) {
        // Stored under the THHN key, whose visible label is ThresholdN, in the second-to-last row.
        mStats.put(THHN, String.valueOf(thn));
        mStats.put(DACPIXEL, String.valueOf(dacPixel));
        mLogTableModel.fireTableDataChanged();
    }
    
    /**
     * Sets string representation of Threhsold state
     * @param text String representation of threshold state
     */
    public void setThresholdState(final String text) {
        mStats.put(THRESHOLD, text);
        // The null check lets the value be stored even before the model exists; the row then shows
        // once a model is built over mStats.
        if(mLogTableModel != null) mLogTableModel.fireTableDataChanged();
    }
    
    /**
     * Sets the completed value, in percent
     * @param percent Percent to set
     */
    public void setCompletedVal(final double percent) {
        // The number is shown as given with a percent sign appended, so a fraction such as 0.5
        // would display as half a percent rather than fifty.
        mStats.put(COMPLETED, mCompleteFormat.format(percent) + "%");
        if(mLogTableModel != null) mLogTableModel.fireTableDataChanged(); 
    }
    
    /**
     * Clears equalization progress fields
     */
    public void clearStats() {
        // Puts every key in display order. On the first call this defines the table rows; on later
        // calls it only resets each value to a dash without reordering.
        mStats.put(THRESHOLD,   "-"); 
        mStats.put(OPERATION,   "-");
        mStats.put(COMPLETED,   "-");
        mStats.put(ELAPSED,     "-");
        mStats.put(EQUALIZED,   "-");
        mStats.put(MASKED,      "-");
        mStats.put(THR0,        "-");
        mStats.put(SPACING,     "-");
        mStats.put(TOTEST,      "-");
        mStats.put(MEAN_THL,    "-");
        mStats.put(SIGMA_THL,   "-");
        mStats.put(MEAN_THH,    "-");
        mStats.put(SIGMA_THH,   "-");
        mStats.put(THHN,        "-");
        mStats.put(DACPIXEL,    "-");
        // The model is null during the constructor's call, which happens before it is built.
        if(mLogTableModel != null) mLogTableModel.fireTableDataChanged();
    }
    
    /**
     * Type indices follow strType: 0 Noise, 1 Source, 2 Test pulse. Settings, Start and the
     * general fields simply follow the inverse of the running flag, while the fields below also
     * depend on Type or Recalibrate.
     */
    void setGuiState(final boolean running) {
        // Stored first so later listener calls reuse the same running state.
        mRunning = running;
        jBtnStart.setEnabled(!running);
        jBtnAbort.setEnabled(running);
        jCmbOperationMode.setEnabled(!running);
        jCmbGain.setEnabled(!running);
        jCmbThreshold.setEnabled(!running);
        jCmbType.setEnabled(!running);
        jEdtMaxMaskedPix.setEnabled(!running);
        // The target field and its Fix checkbox apply to the Source and Test pulse types only
        // (index not 0).
        jEdtEqTarget.setEnabled(!running && jCmbType.getSelectedIndex() != 0);
        // Acquisition time and threshold level are editable only for Source (index 1).
        jEdtAcqTime.setEnabled(!running && jCmbType.getSelectedIndex() == 1);
        jEdtThresholdLevel.setEnabled(!running && jCmbType.getSelectedIndex() == 1);
        jChbFixEqTarget.setEnabled(!running && jCmbType.getSelectedIndex() != 0);
        jChbOptimizeLoadedMask.setEnabled(!running);
        jChbRecalibrate.setEnabled(!running);
        // The test pulse parameters button is enabled only for the Test pulse type (index 2).
        jBtnTestPulseParams.setEnabled(!running && jCmbType.getSelectedIndex() == 2);
        // While Recalibrate is ticked, the four DAC fields stay locked even when idle.
        jEdtPreamp.setEnabled(!running && !jChbRecalibrate.isSelected());
        jEdtIkrum.setEnabled(!running && !jChbRecalibrate.isSelected());
        jEdtShaper.setEnabled(!running && !jChbRecalibrate.isSelected());
        jEdtRpz.setEnabled(!running && !jChbRecalibrate.isSelected());
    }
    
    /**
     * Reads every widget into a new EqViewParams. Each text field is parsed with the matching
     * starting value of the fresh object passed as the second argument. Combo boxes contribute
     * their selected index, so the numbers follow the order of strType, strOperation, strGain and
     * strThreshold.
     */
    public EqViewParams getEqualizationParameters() {
        EqViewParams result = new EqViewParams();
        result.acqTime           = mExpFormat.parseDoubleValue(jEdtAcqTime.getText(),       result.acqTime);
        result.eqTarget          = mExpFormat.parseIntValue   (jEdtEqTarget.getText(),      result.eqTarget);
        result.fixEqTarget       = jChbFixEqTarget.isSelected();
        result.gainSelect        = jCmbGain.getSelectedIndex();
        result.maxMasked         = mExpFormat.parseIntValue   (jEdtMaxMaskedPix.getText(),  result.maxMasked);
        result.operationMode     = jCmbOperationMode.getSelectedIndex();
        result.optimizeLoadedMask= jChbOptimizeLoadedMask.isSelected();
        result.thresholdLevel    = mExpFormat.parseIntValue   (jEdtThresholdLevel.getText(),result.thresholdLevel);
        result.thresholdSelect   = jCmbThreshold.getSelectedIndex();
        // 0 Noise, 1 Source, 2 Test pulse, matching the tests in setGuiState.
        result.type              = jCmbType.getSelectedIndex();
        result.recalibrate       = jChbRecalibrate.isSelected();
        result.preamp            = mExpFormat.parseIntValue   (jEdtPreamp.getText(),        result.preamp);
        result.ikrum             = mExpFormat.parseIntValue   (jEdtIkrum.getText(),         result.ikrum);
        result.shaper            = mExpFormat.parseIntValue   (jEdtShaper.getText(),        result.shaper);
        result.rpz               = mExpFormat.parseIntValue   (jEdtRpz.getText(),           result.rpz);
        
        return result;
    }
    
    /**
     * Reverse of getEqualizationParameters. The non-DAC numbers are written through mExpFormat,
     * while the four DAC fields use plain String.valueOf. Each combo index must lie in its list,
     * since JComboBox.setSelectedIndex throws IllegalArgumentException below -1 or past the end.
     */
    public void setEqualizationParamaters(EqViewParams params) {
        jEdtAcqTime.setText(mExpFormat.format(params.acqTime));
        jEdtEqTarget.setText(mExpFormat.format(params.eqTarget));
        jChbFixEqTarget.setSelected(params.fixEqTarget);
        jCmbGain.setSelectedIndex(params.gainSelect);
        jEdtMaxMaskedPix.setText(mExpFormat.format(params.maxMasked));
        jCmbOperationMode.setSelectedIndex(params.operationMode);
        jChbOptimizeLoadedMask.setSelected(params.optimizeLoadedMask);
        jEdtThresholdLevel.setText(mExpFormat.format(params.thresholdLevel));
        jCmbThreshold.setSelectedIndex(params.thresholdSelect);
        // A changed Type fires the item listener, which reruns setGuiState with the stored running
        // flag so the dependent fields follow the new type; setting the same index changes
        // nothing.
        jCmbType.setSelectedIndex(params.type);
        // Likewise a changed Recalibrate state re-evaluates the DAC field locks.
        jChbRecalibrate.setSelected(params.recalibrate);
        jEdtPreamp.setText(String.valueOf(params.preamp));
        jEdtIkrum.setText(String.valueOf(params.ikrum));
        jEdtShaper.setText(String.valueOf(params.shaper));
        jEdtRpz.setText(String.valueOf(params.rpz));
    }
    
    public void setElapsedTime(Date time) {
        // Hours wrap after 24, so a run of 25 hours shows 01:00:00.
        mStats.put(ELAPSED,mDateFormat.format(time));
        mLogTableModel.fireTableDataChanged();
    }
    
    public JFrame getFrame()  {
        return mFrame;
    }
    
    public void registerShowGainDialog(Observer<Object> observer) {
        // Connects the Tools > Gain scan menu item to the given observer.
        jMitGainScan.addObserver(observer);
    }
    
    public void registerStartObserver(Observer<Object> observer) {
        // Start and Abort only notify observers; nothing in this class flips the running state on
        // a click, so whoever handles them has to call setGuiState.
        jBtnStart.addObserver(observer);
    }
    
    public void registerAbortObserver(Observer<Object> observer) {
        jBtnAbort.addObserver(observer);
    }
    
    public void registerTestPulsesObserver(Observer<Object> observer) {
        // This button is enabled only when Type is Test pulse.
        jBtnTestPulseParams.addObserver(observer);
    }


    @Override
    protected JPanel getMainPanel() {
        // Returns the panel layoutPanels built, which is null until the constructor has run
        // layout.
        return jPnlMainPanel;
    }
    
    @Override
    protected JMenuBar getMainMenuBar() {
        // The bar is filled in layoutPanels with the Tools menu and the inherited docking menu.
        return mMenuBar;
    }
    
    /**
     * Both listeners rerun setGuiState with the stored mRunning, so changing Type or Recalibrate
     * re-evaluates dependent fields without altering the running flag. A combo fires both a
     * deselect and a select event, so a Type change runs setGuiState twice with the same outcome.
     */
    private void addHandlers() {
        jCmbType.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setGuiState(mRunning);
            }});
        jChbRecalibrate.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setGuiState(mRunning);
            }});
    }
   
    /* OBJECTS FOR EQUALIZATION WINDOW */   
    String[] strThreshold = {"THL", "THH+THL"};
    /**
     * This order defines the Type indices that setGuiState tests and that
     * getEqualizationParameters reports.
     */
    String[] strType = {"Noise", "Source", "Test pulse"};
    String[] strOperation = {"SPM", "CSM"};
    String[] strPitch = {"Fine pitch", "Spectroscopic"};
    String[] strGain = {"HGM", "LGM"};
    
    /**
     * Each panel is created and assigned inside layoutPanels.
     */
    private JPanel jPnlMainPanel;
    private JPanel jPnlEqSetting;
    private JPanel jPnlAcqParams;
    private JPanel jPnlProgress;
    private JPanel jPnlDacs;
    
    private JLabel jLblThreshold = new JLabel("Equalize:");
    private JComboBox jCmbThreshold = new JComboBox(new DefaultComboBoxModel(strThreshold));
    
    private JLabel jLblType = new JLabel("Type:");
    private JComboBox jCmbType = new JComboBox(new DefaultComboBoxModel(strType));
    
    private JLabel jLblOperationMode = new JLabel("Operation mode:");
    private JComboBox jCmbOperationMode = new JComboBox(new DefaultComboBoxModel(strOperation));
    
    private JLabel jLblGain = new JLabel("Gain selection:");
    private JComboBox jCmbGain = new JComboBox(new DefaultComboBoxModel(strGain));

    private JLabel jLblMaxMaskedPix = new JLabel("Max masked pixels:");
    private JTextField jEdtMaxMaskedPix = new JTextField();
    private JTextField jEdtEqTarget = new JTextField();
    private JTextField jEdtAcqTime = new JTextField();
    private JTextField jEdtThresholdLevel = new JTextField();
    
    private JLabel jLblAcqTime = new JLabel("Acq time:");
    private JLabel jLblEqTarget = new JLabel("Equalization target:");
    private JLabel jLblThresholdLevel = new JLabel("Threshold level:");
    
    private JCheckBox jChbFixEqTarget = new JCheckBox("Fix equalization target");    
    private JCheckBox jChbOptimizeLoadedMask = new JCheckBox("Optimize loaded mask");
    private JCheckBox jChbRecalibrate = new JCheckBox("Recalibrate");
    
    private ObservableJButton jBtnTestPulseParams = new ObservableJButton("Test pulse...");
    private JScrollPane jTblLogScrollPane;
    private JTable jTblLog =  new JTable();
    
    private ObservableJButton jBtnStart = new ObservableJButton("Start");
    private ObservableJButton jBtnAbort = new ObservableJButton("Abort");
    
    private JLabel jLblPreamp = new JLabel("Preamp:");
    private JLabel jLblIkrum = new JLabel("Ikrum:");
    private JLabel jLblShaper = new JLabel("Shaper:");
    private JLabel jLblRpz = new JLabel("RPZ:");
    
    private JTextField jEdtPreamp = new JTextField();
    private JTextField jEdtIkrum = new JTextField();
    private JTextField jEdtShaper = new JTextField();
    private JTextField jEdtRpz = new JTextField();
    
    private JMenuBar mMenuBar = new JMenuBar();
    
    private JMenu jMenToolsMenu = new JMenu("Tools");
    /**
     * Placed in the Tools menu by layoutPanels; clicks reach observers added through
     * registerShowGainDialog.
     */
    private ObservableJMenuItem<Object> jMitGainScan = new ObservableJMenuItem("Gain scan");
        
    /**
     * The main grid has two columns, the first sized to its content and the second growing. The
     * progress panel spans three rows of the second column, so the settings, DAC and acquisition
     * panels stack in the first column.
     */
    private void layoutPanels() {
        mFrame.add(jPnlMainPanel = new JPanel(new MigLayout("",
                "10 [fill] r [grow, fill] 10", 
                "10 [t, grow, fill] r [] r [] 10")));

//      ---------------      
//     |   Left Panel  |  
//      ---------------  
        jPnlMainPanel.add(jPnlEqSetting = 
            new JPanel(new MigLayout("", "r [fill] r [fill] r",
            "r [] r [] 15 [] r [] 15 [] r [] r [] 15 [] r [] r []r")), "");
        jPnlEqSetting.setBorder(new TitledBorder("Equalization Settings"));

        jPnlEqSetting.add(jLblThreshold, "");
        jPnlEqSetting.add(jCmbThreshold, "wrap");
        jPnlEqSetting.add(jLblType, "");
        jPnlEqSetting.add(jCmbType, "wrap");
        jPnlEqSetting.add(jLblOperationMode, "");
        jPnlEqSetting.add(jCmbOperationMode, "wrap");
        jPnlEqSetting.add(jLblGain, "");
        jPnlEqSetting.add(jCmbGain, "wrap");
        jPnlEqSetting.add(jLblMaxMaskedPix, "");

        jPnlEqSetting.add(jEdtMaxMaskedPix, "wrap");
                
        jPnlEqSetting.add(jLblThresholdLevel, "");

        jPnlEqSetting.add(jEdtThresholdLevel, "wrap");
        jPnlEqSetting.add(jLblEqTarget, "");

        jPnlEqSetting.add(jEdtEqTarget, "wrap");
        
        // Range checks are attached as Swing input verifiers, which run when focus tries to leave
        // the field: masked pixels 0 to 65536, equalization target and threshold level 0 to 512.
        jEdtMaxMaskedPix.setInputVerifier(new DecimalRangeValidator(mFrame, jEdtMaxMaskedPix, 0.0, 65536.0));
        jEdtEqTarget.setInputVerifier(new DecimalRangeValidator(mFrame, jEdtEqTarget, 0.0, 512.0));
        jEdtThresholdLevel.setInputVerifier(new DecimalRangeValidator(mFrame, jEdtThresholdLevel, 0.0, 512.0));

        // span 2 lets each checkbox cover both label and field columns, and the empty border
        // aligns it with the labels.
        jPnlEqSetting.add(jChbFixEqTarget, "span 2, wrap");
        jChbFixEqTarget.setBorder(BorderFactory.createEmptyBorder());
        jPnlEqSetting.add(jChbOptimizeLoadedMask, "span 2, wrap");
        jChbOptimizeLoadedMask.setBorder(BorderFactory.createEmptyBorder());
        jPnlEqSetting.add(jChbRecalibrate, "span 2, wrap");
        jChbRecalibrate.setBorder(BorderFactory.createEmptyBorder());
        
//      ---------------      
//     |   Center panel|  
//      ---------------  
        jPnlMainPanel.add(jPnlProgress = new JPanel(new MigLayout("",
                "r [grow, fill] r", "r [grow, fill] r []  r")), "spany 3, wrap");
        jPnlProgress.setBorder(new TitledBorder("Progress"));
        
        // The custom renderer for String cells receives mTableColors, so the row colouring depends
        // on the map order described above.
        jTblLog.setDefaultRenderer(String.class, 
                new ColorableTableCellRenderer(mTableColors));

        jTblLog.setShowGrid(true);
        jTblLog.setShowHorizontalLines(false);
        jTblLog.setShowVerticalLines(false);
        jTblLog.setGridColor(Color.lightGray);
        // This is the model the constructor created before calling layoutPanels.
        jTblLog.setModel(mLogTableModel);
        jTblLog.getColumnModel().getColumn(0).setPreferredWidth(PREF_WIDTH_STAT_COLUMN);
        jTblLog.getColumnModel().getColumn(1).setPreferredWidth(PREF_WIDTH_VALUE_COLUMN);
        jTblLog.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // With zero spacing and grid lines off, the coloured cell backgrounds run together as
        // solid bands.
        jTblLog.setIntercellSpacing(new Dimension(0, 0)); 
        
        jPnlProgress.add(jTblLogScrollPane = new JScrollPane(jTblLog), "wrap");
        // split 2 puts Start and Abort in one cell, and gapafter push keeps the pair at the left
        // edge.
        jPnlProgress.add(jBtnStart, "split 2");
        jPnlProgress.add(jBtnAbort, "gapafter push");
        // Paints the empty area below the last table row white.
        jTblLogScrollPane.getViewport().setBackground(Color.white);

       
//      ---------------      
//     |   Right Panel |  
//      ---------------  
        jPnlMainPanel.add(jPnlDacs = new JPanel(new MigLayout("", 
                "r [] r [grow, fill] r", 
                "r [] r [] r []  r")), " wrap");
        jPnlDacs.setBorder(new TitledBorder("DACs settings"));
        
        jPnlDacs.add(jLblPreamp, "");
        jPnlDacs.add(jEdtPreamp, "wrap");
        
        jPnlDacs.add(jLblIkrum, "");
        jPnlDacs.add(jEdtIkrum, "wrap");
        
        jPnlDacs.add(jLblShaper, "");
        jPnlDacs.add(jEdtShaper, "wrap");
        
        jPnlDacs.add(jLblRpz, "");
        jPnlDacs.add(jEdtRpz, "wrap");
        
        // DAC values are limited to 0 to 255 through the same input verifiers.
        jEdtPreamp.setInputVerifier(new DecimalRangeValidator(mFrame, jEdtPreamp, 0.0, 255.0));
        jEdtIkrum.setInputVerifier(new DecimalRangeValidator(mFrame, jEdtIkrum, 0.0, 255.0));
        jEdtShaper.setInputVerifier(new DecimalRangeValidator(mFrame, jEdtShaper, 0.0, 255.0));
        jEdtRpz.setInputVerifier(new DecimalRangeValidator(mFrame, jEdtRpz, 0.0, 255.0));
        
       
//      ---------------      
//     |   Right Bottom|  
//      ---------------  
        jPnlMainPanel.add(jPnlAcqParams = new JPanel(new MigLayout("",
                "r [] r [grow, fill] r", 
                "r [] r []  r")), "");
        jPnlAcqParams.setBorder(new TitledBorder("Acquisition options"));
        jPnlAcqParams.add(jLblAcqTime, "");
        jPnlAcqParams.add(jEdtAcqTime, "wrap");
        
        // The lower bound is above zero, so an acquisition time of 0 fails the range check; the
        // upper bound is 1E6.
        jEdtAcqTime.setInputVerifier(new DecimalRangeValidator(mFrame, jEdtAcqTime, 1E-9, 1E6));
        
        jPnlAcqParams.add(jBtnTestPulseParams, "");
        
        jMenToolsMenu.add(jMitGainScan);
        mMenuBar.add(jMenToolsMenu);

        // The inherited docking menu follows Tools on the menu bar.
        mMenuBar.add(mDockingMenu);
        mFrame.setJMenuBar(mMenuBar);
    }
}
