/*
 * Builds a Swing view that sets up a DAC scan and shows its progress. The view holds a check-box
 * list of DACs, from/to/step range fields, output-file options, and a plot with one layer per
 * chip, chosen through toggle buttons. setDacParams and getDacParams copy values between the form
 * and a DacDependParams object. A scan needs the calls onStart, then newDAC per DAC and scanResult
 * per value, then onFinish. onStart disables auto repaint and starts a timer that repaints every
 * 200 ms when scanResult has set mNeedRepaint, and onFinish cancels that timer. Start and Abort
 * presses reach observers registered through registerStartObserver and registerAbortObserver.
 */
package cz.renvelin.pixelman.jthsequalization;

import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.gui.CheckBoxList;
import cz.renvelin.pixelman.shared.gui.ObservableJButton;
import cz.renvelin.pixelman.shared.gui.ObservableJCheckBox;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.gui.validation.DecimalRangeValidator;
import cz.renvelin.pixelman.shared.multidevmgr.DevView;
import cz.renvelin.pixelman.shared.plot2D.Plot2D;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * DAC dependence view.
 */
public class DacDependView extends DevView {
    //Color table for plot curves
    Color COLOR_TABLE[] =
            {
                    new Color(0xc0, 0xc0, 0xc0), new Color(0xff, 0x00, 0x00),
                    new Color(0x80, 0x80, 0x80), new Color(0x00, 0xff, 0x00),
                    new Color(0x00, 0xff, 0xff), new Color(0x00, 0x00, 0xff),
                    new Color(0xff, 0x00, 0xff), new Color(0x00, 0x80, 0x80),
                    new Color(0x00, 0xff, 0xc0), new Color(0x60, 0xa0, 0xff),
                    new Color(0xc0, 0x80, 0xff), new Color(0x80, 0x00, 0x80),
                    new Color(0xff, 0x80, 0x40), new Color(0x80, 0x40, 0x00),
                    new Color(0xff, 0x80, 0x00), new Color(0xc0, 0xc0, 0xc0),
                    new Color(0xff, 0x00, 0x00), new Color(0x80, 0x80, 0x80),
                    new Color(0x00, 0xff, 0x00), new Color(0x00, 0xff, 0xff),
                    new Color(0x00, 0x00, 0xff), new Color(0xff, 0x00, 0xff),
                    new Color(0x00, 0x80, 0x80), new Color(0x00, 0xff, 0xc0),
                    new Color(0x60, 0xa0, 0xff), new Color(0xc0, 0x80, 0xff),
                    new Color(0x80, 0x00, 0x80), new Color(0xff, 0x80, 0x40),
                    new Color(0x80, 0x40, 0x00), new Color(0xff, 0x80, 0x00)
            };

    private int mMpxType;
    /**
     * Number of plot layers that newDAC loops over; set once in the constructor.
     */
    private int mChipCount;
    /**
     * Index of the layer currently shown. It starts at 0 to match the chip 0 button that
     * setChipCount preselects.
     */
    private int mSelChip = 0;
    /**
     * Written by scanResult on the caller's thread and read and cleared by the repaint timer's
     * thread, so several points added between ticks cost one repaint.
     */
    private boolean mNeedRepaint = false;
    /**
     * Created by onStart and cancelled by onFinish. onFinish therefore needs a prior onStart, or
     * it dereferences null.
     */
    private Timer mTimer = null;


    /**
     * Creates new DAC dependence view
     *
     * @param mpxType
     * @param chipCount
     */
    public DacDependView(int mpxType, int chipCount) {
        mMpxType = mpxType;
        mChipCount = chipCount;
        // Must come before layoutPanels, which wraps jPltGraph in a scroll pane. The chip count
        // gives one layer per chip, indexed 0 to chipCount-1 by newDAC and jTblChipsChanged.
        jPltGraph = new Plot2D(chipCount);
        layoutPanels();
        addHandlers();
        // The DAC check boxes take their backgrounds from the same table that newDAC uses for line
        // colours.
        jChlDACs.setBgColors(COLOR_TABLE);
        mFrame.pack();

        // The chip buttons are added after pack, so setChipCount revalidates the progress panel to
        // fit them.
        setChipCount(chipCount);
        // Idle state: Abort is disabled and Start is enabled. Browse and Append become usable only
        // when the output-file box is checked.
        enableGUI(true);
        // Auto repaint stays on while idle; onStart turns it off for the length of a scan.
        jPltGraph.setAutoRepaint(true);
        jPltGraph.setDefLineStyle(3);
    }

    /**
     * Set names of DACs to check boxes
     *
     * @param dacs
     */
    public void setDACNames(String[] dacs) {
        jChlDACs.addCheckBoxes(dacs);
    }

    /**
     * Set parameters to GUI
     *
     * @param params
     */
    public void setDacParams(DacDependParams params) {
        jEdtFrom.setText(String.valueOf(params.from));
        jEdtTo.setText(String.valueOf(params.to));
        jEdtStep.setText(String.valueOf(params.step));
        // String.valueOf turns a null path into the text "null" instead of an empty field.
        jEdtFilePath.setText(String.valueOf(params.filePath));
        jChbAppendRange.setSelected(params.append);
        jChbHoldLines.setSelected(params.holdLines);
        jChbOutputFile.setSelected(params.fileOutput);
        jChbSetDefault.setSelected(params.setDefaults);
        params.setCheckBoxList(jChlDACs);

        // Re-run so that Browse and Append follow the output-file state that was just loaded.
        enableGUI(true);
    }

    /**
     * Get parameters from GUI
     *
     * @return Class DacDependParams with parameters from GUI
     */
    public DacDependParams getDacParams() {
        DacDependParams params = new DacDependParams();

        // Integer.valueOf throws NumberFormatException for text that is not a plain integer, such
        // as an empty field, so the range fields must hold integers here.
        params.from = Integer.valueOf(jEdtFrom.getText());
        params.to = Integer.valueOf(jEdtTo.getText());
        params.step = Integer.valueOf(jEdtStep.getText());
        params.filePath = jEdtFilePath.getText();
        params.append = jChbAppendRange.isSelected();
        params.holdLines = jChbHoldLines.isSelected();
        params.fileOutput = jChbOutputFile.isSelected();
        params.setDefaults = jChbSetDefault.isSelected();
        params.getFromCheckBoxList(jChlDACs);

        return params;
    }


    /**
     * Get frame
     *
     * @return frame object
     */
    public JFrame getFrame() {
        return mFrame;
    }

    /**
     * Start a new plot line for the given DAC in every chip layer
     *
     * @param dacIndex
     * @param dacName
     */
    public void newDAC(int dacIndex, String dacName) {
        // Adds one empty line to every chip layer so that all layers keep equal line counts, which
        // scanResult relies on.
        for (int k = 0; k < mChipCount; k++) {
            jPltGraph.addEmptyLine(k);
            int lineIdx = jPltGraph.getLineCount(k) - 1;
            // The colour follows the line's position in its layer, wrapping at 30 entries. The
            // third line (index 2) gets COLOR_TABLE[2], and index 30 wraps to 30 % 30 = 0. The
            // table's second 15 entries repeat the first 15.
            jPltGraph.setlineColor(COLOR_TABLE[lineIdx % COLOR_TABLE.length], lineIdx, k);
        }
        jLblCurrentDAC.setText(dacName);

    }

    /**
     * Add a scanned value of each chip to the current line
     *
     * @param dacIndex
     * @param dacValue
     * @param analogValues
     */
    public void scanResult(int dacIndex, int dacValue, double[] analogValues) {
        jLblCurrentValue.setText(String.valueOf(dacValue));
        // Takes the last line of layer 0 as the current line for every layer, which holds because
        // newDAC grows all layers together. Each element of analogValues goes to the layer with
        // the same index.
        int lineIdx = jPltGraph.getLineCount(0) - 1; //index of recording line
        for (int k = 0; k < analogValues.length; k++)
            jPltGraph.addPoint(dacValue, analogValues[k], lineIdx, k, false);
        // Only marks the plot as dirty; the timer started in onStart does the repaint.
        mNeedRepaint = true;
    }

    /**
     * Called when DAC scan is started
     */
    public void onStart() {
        // Auto repaint is switched off for the scan; repaints come from the timer below.
        jPltGraph.setAutoRepaint(false);
        // Without Hold lines, every layer is cleared, so line indices and colours restart at 0 for
        // the new scan.
        if (!jChbHoldLines.isSelected())
            jPltGraph.clearAllLayers();
        jPltGraph.setRangeY(0, 2.5);
        //start repaint timer
        mTimer = new Timer("DacDependRepaintTimer", true);
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The flag is cleared before repaint, so a point added during the repaint sets it
                // again for the next tick. run executes on the timer's thread.
                if (mNeedRepaint) {
                    mNeedRepaint = false;
                    jPltGraph.repaint();
                }
            }
        }, new Date(), 200);
        // Locks the configuration controls and enables Abort for the running scan.
        enableGUI(false);
    }

    /**
     * Called when DAC scan is finished
     */
    public void onFinish() {
        // Stops the periodic repaints; a later onStart creates a fresh timer.
        mTimer.cancel();
        enableGUI(true);
        jPltGraph.setAutoRepaint(true);
    }

    /**
     * Set buttons and controls availability
     *
     * @param e Availability of controls
     */
    private void enableGUI(boolean e) {
        // Abort is always the inverse of the other controls: usable only while a scan runs.
        jBtnAbort.setEnabled(!e);
        jBtnStart.setEnabled(e);
        // Browse and Append range also need the output-file box checked, so unchecking it disables
        // them even when idle.
        jBtnBrowse.setEnabled(e && jChbOutputFile.isSelected());
        jBtnChekAll.setEnabled(e);
        jBtnClearAll.setEnabled(e);
        jChbAppendRange.setEnabled(e && jChbOutputFile.isSelected());
        jChbOutputFile.setEnabled(e);
        jChbSetDefault.setEnabled(e);
        jChlDACs.setEnabled(e);
    }

    /**
     * Rebuilds the chip toolbar with one toggle button per chip. A new ButtonGroup keeps old
     * buttons out of the exclusive selection.
     */
    private void setChipCount(int chipCount) {
        jTlbChips.removeAll();
        mBtnGroup = new ButtonGroup();
        for (int i = 0; i < chipCount; i++) {
            JToggleButton button = new JToggleButton("Chip " + String.valueOf(i));
            // Preselects chip 0 to agree with the initial mSelChip.
            if (i == 0)
                button.setSelected(true);
            // The action command carries the chip index as text, and the listener parses it back
            // from the group's selected button.
            button.setActionCommand(String.valueOf(i));
            button.setMargin(new Insets(2, 4, 2, 4));
            button.setFocusPainted(false);
            jTlbChips.add(button);
            mBtnGroup.add(button);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Action command holds the chip index
                    jTblChipsChanged(Integer.valueOf(mBtnGroup.getSelection().getActionCommand()));
                }
            });
        }
        // The toolbar sits inside the progress panel, so the panel is revalidated after its
        // contents change.
        jPnlProgress.revalidate();
    }

    /**
     * Check all
     *
     * @param evt Event data
     */
    public void jBtnChekAllClicked(java.awt.event.ActionEvent evt) {
        for (int i = 0; i < jChlDACs.getCheckboxesCount(); i++)
            jChlDACs.setChecboxSelected(i, true);
    }

    /**
     * Clear all
     *
     * @param evt Event data
     */
    public void jBtnClearAllClicked(java.awt.event.ActionEvent evt) {
        for (int i = 0; i < jChlDACs.getCheckboxesCount(); i++)
            jChlDACs.setChecboxSelected(i, false);
    }


    /**
     * Chip selection changed
     *
     * @param index Index of chip
     */
    public void jTblChipsChanged(int index) {
        // Hides the old layer before showing the new one. If the same chip is chosen again, it is
        // hidden and then shown, so it stays visible.
        jPltGraph.setLayerVisible(false, mSelChip);
        mSelChip = index;
        jPltGraph.setLayerVisible(true, mSelChip);
    }


    /**
     * Output file checkbox clicked
     *
     * @param evt Event info
     */
    public void jChbOutputFileClicked(java.awt.event.ActionEvent evt) {
        // Only re-applies enableGUI's rules for Browse and Append. It passes true because the
        // checkbox can be clicked only while controls are enabled.
        enableGUI(true);
    }


    /**
     * Browse for output file
     *
     * @param evt Event data
     */
    public void jBtnBrowseClicked(java.awt.event.ActionEvent evt) {
        //save to file dialog
        String fileName = OpenSaveFileDialog.showDialog(false, mFrame, "Save to file", OpenSaveFileDialog.MPX_ASCII_FILTER);
        // A null result leaves the current path unchanged.
        if (fileName != null)
            jEdtFilePath.setText(fileName);
    }


    /**
     * Only Check all, Clear all, Output file and Browse are wired here. Start and Abort reach the
     * caller through registered observers.
     */
    private void addHandlers() {
        jBtnChekAll.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        jBtnChekAllClicked(evt);
                    }
                }
        );
        jBtnClearAll.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        jBtnClearAllClicked(evt);
                    }
                }
        );
        jChbOutputFile.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        jChbOutputFileClicked(evt);
                    }
                }
        );
        jBtnBrowse.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        jBtnBrowseClicked(evt);
                    }
                }
        );
    }

    protected JPanel getMainPanel() {
        return jPnlMainPanel;
    }

    protected JMenuBar getMainMenuBar() {
        return mMenuBar;
    }


    public void registerStartObserver(Observer<Object> o) {
        // Passes the observer to the Start button; the caller reacts to presses there.
        jBtnStart.addObserver(o);
    }

    public void registerAbortObserver(Observer<Object> o) {
        // Passes the observer to the Abort button, as with Start.
        jBtnAbort.addObserver(o);
    }

    //Controls
    private JPanel jPnlMainPanel;
    private JPanel jPnlDACs;
    private CheckBoxList jChlDACs = new CheckBoxList();
    private ObservableJCheckBox jChbSetDefault = new ObservableJCheckBox("Set DACs defaults");
    private ObservableJButton jBtnChekAll = new ObservableJButton("Check all");
    private ObservableJButton jBtnClearAll = new ObservableJButton("Clear all");
    private JPanel jPnlProgress;
    private Plot2D jPltGraph;
    private ObservableJCheckBox jChbHoldLines = new ObservableJCheckBox("Hold lines in plot");
    private JPanel jPnlStats;
    private JLabel jLblCurrentDACLabel = new JLabel("Current DAC:");
    private JLabel jLblCurrentDAC = new JLabel("NA");
    private JLabel jLblCurrentValueLabel = new JLabel("Current value:");
    private JLabel jLblCurrentValue = new JLabel("NA");
    private JPanel jPnlControl;
    private ObservableJButton jBtnStart = new ObservableJButton("Start");
    private ObservableJButton jBtnAbort = new ObservableJButton("Abort");
    private JPanel jPnlRanges;
    private JLabel jLblFrom = new JLabel("From:");
    private JFormattedTextField jEdtFrom = new JFormattedTextField();
    private JLabel jLblTo = new JLabel("To:");
    private JFormattedTextField jEdtTo = new JFormattedTextField();
    private JLabel jLblStep = new JLabel("Step:");
    private JFormattedTextField jEdtStep = new JFormattedTextField();
    private JPanel jPnlOutput;
    private ObservableJCheckBox jChbOutputFile = new ObservableJCheckBox("Output file:");
    private ObservableJCheckBox jChbAppendRange = new ObservableJCheckBox("Append range");
    private JTextField jEdtFilePath = new JTextField();
    private ObservableJButton jBtnBrowse = new ObservableJButton("...");
    /**
     * Holds the per-chip toggle buttons; setChipCount empties it and refills it.
     */
    private JToolBar jTlbChips = new JToolBar(JToolBar.HORIZONTAL);
    /**
     * Replaced by setChipCount on each rebuild, so listeners read the selection from the current
     * group.
     */
    private ButtonGroup mBtnGroup = new ButtonGroup();
    /**
     * Receives the docking menu at the end of layoutPanels.
     */
    private JMenuBar mMenuBar = new JMenuBar();

    /**
     * Layout panels
     */
    private void layoutPanels() {
        // Two columns: the DACs panel sits at the top left, and the ranges and output panels go
        // below it. The progress panel fills the right column across all three rows.
        mFrame.add(jPnlMainPanel = new JPanel(new MigLayout("",
                "10 [fill] r [grow, fill] 10",
                "10 [grow, fill] [] [] 10")));

        // DACs panel
        jPnlMainPanel.add(jPnlDACs = new JPanel(new MigLayout("",
                        "r [fill, grow] r",
                        "r [grow, fill] r []  r")),
                "");
        jPnlDACs.setBorder(new TitledBorder("DACs"));
        // The DAC list scrolls and keeps a minimum height of 320.
        jPnlDACs.add(new JScrollPane(jChlDACs), "grow, wrap, h 320::");
        // The defaults checkbox and the two buttons share one cell; split 3 counts these three
        // components.
        jPnlDACs.add(jChbSetDefault, "split 3");
        jChbSetDefault.setBorder(BorderFactory.createEmptyBorder());
        jPnlDACs.add(jBtnChekAll, "w ::85");
        jPnlDACs.add(jBtnClearAll, "w ::75");

        //progress panel
        jPnlMainPanel.add(jPnlProgress = new JPanel(new MigLayout("",
                        "r [grow, fill] r",
                        "r [grow, fill] r [] r [b] r")),
                "grow,wrap,spany 3, w 300:600:");
        jPnlProgress.setBorder(new TitledBorder("Progress"));
        jPnlProgress.add(new JScrollPane(jPltGraph), "wrap");
        jPnlProgress.add(jTlbChips, "wrap");
        jPnlProgress.add(jChbHoldLines, "wrap");
        jChbHoldLines.setBorder(BorderFactory.createEmptyBorder());

        //Stats panel
        jPnlProgress.add(jPnlStats = new JPanel(new MigLayout("",
                        "r [grow, fill] r",
                        "r [grow, fill] r [] r [grow, fill] r")),
                "grow, split 2");
        jPnlStats.add(jLblCurrentDACLabel, "sgx 1");
        jPnlStats.add(jLblCurrentDAC, "wrap");
        jPnlStats.add(jLblCurrentValueLabel, "sgx 1");
        jPnlStats.add(jLblCurrentValue, "wrap");

        jPnlProgress.add(jPnlControl = new JPanel(new MigLayout("",
                        "r [] r [] r",
                        "r [b] r")),
                "");
        jPnlControl.add(jBtnStart, "");
        jPnlControl.add(jBtnAbort, "");

        //DACs range panel
        jPnlMainPanel.add(jPnlRanges = new JPanel(new MigLayout("",
                        "r [] r [fill] r [] r [fill] r [] r [fill] r",
                        "r [] r")),
                "wrap");
        jPnlRanges.setBorder(new TitledBorder("DACs range"));
        jPnlRanges.add(jLblFrom, "");
        // sgx2 puts the three range fields in one size group so they get equal widths, with a
        // preferred width of 65.
        jPnlRanges.add(jEdtFrom, "sgx2, w :65:");
        jPnlRanges.add(jLblTo, "");
        jPnlRanges.add(jEdtTo, "sgx2, w :65:");
        jPnlRanges.add(jLblStep, "");
        jPnlRanges.add(jEdtStep, "sgx2, w :65:");

        //output panel
        jPnlMainPanel.add(jPnlOutput = new JPanel(new MigLayout("",
                        "r [] r [fill,grow] r [] r",
                        "r [] r []r")),
                "wrap");
        jPnlOutput.setBorder(new TitledBorder("Output"));
        jPnlOutput.add(jChbOutputFile, "");
        jChbOutputFile.setBorder(BorderFactory.createEmptyBorder());
        jPnlOutput.add(jChbAppendRange, "wrap");
        jChbAppendRange.setBorder(BorderFactory.createEmptyBorder());
        jPnlOutput.add(jEdtFilePath, "span 2, grow");
        jPnlOutput.add(jBtnBrowse, "");

        // From and To are checked against 0 to 1024, and Step against 0 to 200.
        jEdtFrom.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtFrom, 0.0, 1024.0));
        jEdtTo.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtTo, 0.0, 1024.0));
        jEdtStep.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtStep, 0.0, 200.0));

        mMenuBar.add(mDockingMenu);
    }

}
