/*
 * Shows a form of gain scan settings, runs the native gain scan for one device on a background
 * thread, and displays its progress and results. Start copies the form into mGainParams, locks the
 * buttons and launches GainScanThread. The thread calls NativeFunctions.gainScan and hands the
 * result code and three-value array to onScanFinished, which posts the GUI reset and result
 * display to the EDT. Progress reports enter through setGainScanProgress, which also carries an
 * abort request back to its caller as a return of 1. mAborting is the state shared between the EDT
 * handlers and the scanning thread.
 */
package cz.renvelin.pixelman.jequalization.gainscan;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.jequalization.NativeFunctions;
import cz.renvelin.pixelman.shared.dialogs.JEscDialog;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class GainDialog {

    /**
     * Labels for progress state codes, indexed by state number; for example, state 3 shows
     * "Finding optimal DACs...", and any state of 8 or more shows Unknown.
     */
    private static final String[] GAIN_STATES = {
        "Scan Started",
        "Digital test",
        "Pixel configuration",
        "Finding optimal DACs...",
        "Test pulse...",
        "Test pulse finished",
        "Threshold finished",
        "Scan finished"
    };
    private JEscDialog mDialog;
    /**
     * The same formatter prints every number in the dialog and parses every numeric field, so
     * display and input use one notation.
     */
    private ExponentialFormat mExpFormat = new ExponentialFormat(3, 3);
    private PixelmanFuncsInterface mFuncs;
    /**
     * Starts with the GainScanParams defaults, which the constructor puts into the form; after
     * each Start it holds the values the scan thread reads.
     */
    private GainScanParams mGainParams = new GainScanParams();
    private int mDeviceID;
    /**
     * Set by Abort on the EDT, and cleared by Start and again when the scan finishes; while it is
     * set, progress reports are answered with 1 and no longer update the labels.
     */
    private boolean mAborting = false;

    /**
     * Field initialisers run before this body wherever they are declared, so the GUI components
     * already exist when layoutPanels adds them. pack comes after layout and filling so the dialog
     * is sized to its content, and setGuiState(false) leaves only Start enabled.
     */
    public GainDialog(PixelmanFuncsInterface pixelmanFuncs, int deviceID) {
        mDialog = new JEscDialog();
        mFuncs = pixelmanFuncs;
        mDeviceID = deviceID;
        layoutPanels();
        addHandlers();
        setParamsToGui();
        mDialog.pack();
        mDialog.setLocationRelativeTo(null);
        setGuiState(false);
        mDialog.setResizable(false);
        mDialog.setTitle("Gain scan");
    }

    public void showDialog() {
        mDialog.setVisible(true);
    }

    /**
     * May be called from the scan thread, so label changes are posted to the EDT rather than made
     * directly. Returns 1 without updating while an abort is pending and 0 otherwise, and the
     * caller receives that value as the progress answer.
     */
    public int setGainScanProgress(int state, int threshold, int pixelsDone) {
        if (mAborting) {
            return 1;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                jLblCurTreshold.setText(mExpFormat.format(threshold));
                jLblCurPixel.setText(mExpFormat.format(pixelsDone));
                jLblCurState.setText(state < GAIN_STATES.length ? GAIN_STATES[state] : "Unknown");
            }
        });
        return 0;
    }

    /**
     * Start is disabled before anything else, so a second scan cannot be launched from the buttons
     * while one runs. The form is read before the thread starts, so the thread sees a complete
     * snapshot in mGainParams.
     */
    private void startScan() {
        mAborting = false;
        setGuiState(true);

        getParamsFromGui();

        Thread thread = new Thread(new GainScanThread());
        thread.start();
    }

    /**
     * Only raises the flag and shows Aborting. The running scan learns of it through the next
     * setGainScanProgress return value, and the buttons stay locked until onScanFinished resets
     * them.
     */
    private void abortScan() {
        mAborting = true;
        jLblCurState.setText("Aborting...");
    }

    /**
     * Called on the scan thread; GUI updates are posted to the EDT. The native call is expected to
     * fill results with exactly three values: gain, noise and sigma.
     */
    private void onScanFinished(int resultCode, double[] results) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Reset gui state
                setGuiState(false);

                mAborting = false;

                // Any nonzero code resets all three result labels to "-" and leaves the results
                // array unread.
                if (resultCode != 0) {
                    jLblResultGain.setText("-");
                    jLblResultNoise.setText("-");
                    jLblResultSigma.setText("-");
                    return;
                }

                jLblResultGain.setText(mExpFormat.format(results[0]));
                jLblResultNoise.setText(mExpFormat.format(results[1]));
                jLblResultSigma.setText(mExpFormat.format(results[2]));
            }
        });
    }

    private void getParamsFromGui() {
        // Index 1 of the combo model is THH, so thh is true only when THH is selected.
        mGainParams.thh = jCmbTreshold.getSelectedIndex() == 1;
        // Values are taken as typed and no range or order check is made here; for example, From
        // 200 and To 0 reach the native call as entered.
        mGainParams.testpulseCount = mExpFormat.parseIntValue(jEdtTPCount.getText(), 0);
        mGainParams.qIn = mExpFormat.parseIntValue(jEdtQin.getText(), 0);
        mGainParams.dacFrom = mExpFormat.parseIntValue(jEdtDacFrom.getText(), 0);
        mGainParams.dacTo = mExpFormat.parseIntValue(jEdtDacTo.getText(), 0);
        mGainParams.dacStep = mExpFormat.parseIntValue(jEdtDacStep.getText(), 0);
        mGainParams.lowGain = jChbLowGain.isSelected();
    }

    private void setParamsToGui() {
        jCmbTreshold.setSelectedIndex(mGainParams.thh ? 1 : 0);
        jEdtTPCount.setText(mExpFormat.format(mGainParams.testpulseCount));
        jEdtQin.setText(mExpFormat.format(mGainParams.qIn));
        jEdtDacFrom.setText(mExpFormat.format(mGainParams.dacFrom));
        jEdtDacTo.setText(mExpFormat.format(mGainParams.dacTo));
        jEdtDacStep.setText(mExpFormat.format(mGainParams.dacStep));
        jChbLowGain.setSelected(mGainParams.lowGain);
    }

    /**
     * Only toggles the two buttons, so the settings fields stay editable during a scan; leaving
     * running mode also resets the state label to "-".
     */
    private void setGuiState(boolean running) {
        if (running) {
            jBtnStart.setEnabled(false);
            jBtnAbort.setEnabled(true);

        } else {
            jBtnStart.setEnabled(true);
            jBtnAbort.setEnabled(false);
            jLblCurState.setText("-");
        }
    }

    /**
     * Runnable for passing native methods outside of EDT.
     */
    private class GainScanThread implements Runnable {

        public void run() {
            // Start the gain scan
            double[] results = new double[3];
            // This blocking native call runs here rather than on the EDT, so the dialog keeps
            // repainting and Abort stays clickable during the scan.
            int resultCode = NativeFunctions.gainScan(mDeviceID,
                    mGainParams.thh,
                    mGainParams.testpulseCount, mGainParams.qIn,
                    mGainParams.lowGain,
                    mGainParams.dacFrom, mGainParams.dacTo, mGainParams.dacStep, results);

            onScanFinished(resultCode, results);
        }
    }

    /**
     * Both handlers run on the EDT, so startScan and abortScan can change Swing components
     * directly.
     */
    private void addHandlers() {
        jBtnStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startScan();
            }
        });

        jBtnAbort.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                abortScan();
            }
        });

    }
    // GUI COMPONENTS
    String[] strDefs = {"THL", "THH"};
    /**
     * The model order fixes the index mapping that getParamsFromGui and setParamsToGui rely on: 0
     * is THL and 1 is THH.
     */
    private DefaultComboBoxModel defModel = new DefaultComboBoxModel(strDefs);
    private JPanel jPnlMainPanel;
    private JPanel jPnlSettings;
    private JPanel jPnlProgress;
    private JPanel jPnlResults;
    // Settings
    private JLabel jLblTreshold = new JLabel("Threshold:");
    private JComboBox jCmbTreshold = new JComboBox(defModel);
    private JLabel jLblTPCount = new JLabel("Number of test pulses:");
    private JTextField jEdtTPCount = new JTextField("");
    private JLabel jLblQin = new JLabel("Qin (e-):");
    private JTextField jEdtQin = new JTextField("");
    private JCheckBox jChbLowGain = new JCheckBox("Low Gain");
    private JLabel jLblDacFrom = new JLabel("From:");
    private JTextField jEdtDacFrom = new JTextField("");
    private JLabel jLblDacTo = new JLabel("To:");
    private JTextField jEdtDacTo = new JTextField("");
    private JLabel jLblDacStep = new JLabel("Step:");
    private JTextField jEdtDacStep = new JTextField("");
    // Buttons
    private JButton jBtnStart = new JButton("Start");
    private JButton jBtnAbort = new JButton("Abort");
    // Progress
    private JLabel jLblCurStateLabel = new JLabel("State:");
    private JLabel jLblCurState = new JLabel("-");
    private JLabel jLblCurTresholdLabel = new JLabel("Treshold:");
    private JLabel jLblCurTreshold = new JLabel("-");
    private JLabel jLblCurPixelLabel = new JLabel("Pixel:");
    private JLabel jLblCurPixel = new JLabel("-");
    private JLabel jLblProgressLabel = new JLabel("Progress:");
    private JLabel jLblProgress = new JLabel("-");
    // Results
    private JLabel jLblResultGainLabel = new JLabel("Gain:");
    private JLabel jLblResultGain = new JLabel("-");
    private JLabel jLblResultNoiseLabel = new JLabel("Noise:");
    private JLabel jLblResultNoise = new JLabel("-");
    private JLabel jLblResultSigmaLabel = new JLabel("Sigma:");
    private JLabel jLblResultSigma = new JLabel("-");

    /**
     * Prepares and adds individual panels (settings, progress, etc.) to main panel.
     */
    private void layoutPanels() {
        // The main panel has two columns. Settings spans both rows of the first column, progress
        // and results stack in the second, and the Start and Abort buttons share one split cell
        // below.
        mDialog.add(jPnlMainPanel = new JPanel(new MigLayout(
                "",
                "10 [fill] [grow, fill] 10",
                " 10 [grow, fill] r [] 10 ")));

        jPnlMainPanel.add(jPnlSettings = new JPanel(new MigLayout(
                "",
                "r [] r [grow, fill]  r",
                "r [] r [] r [] r [] r [] r [] r [] r")), "spany 2");
        jPnlSettings.setBorder(new TitledBorder("Settings"));

        jPnlSettings.add(jLblTreshold, "");
        jPnlSettings.add(jCmbTreshold, " wrap");
        jPnlSettings.add(jLblTPCount, "");
        jPnlSettings.add(jEdtTPCount, "wrap");
        jPnlSettings.add(jLblQin, "");
        jPnlSettings.add(jEdtQin, "wrap");
        // skip 1 leaves the label column empty, so the checkbox sits in the same column as the
        // text fields.
        jPnlSettings.add(jChbLowGain, "skip 1, wrap");
        jChbLowGain.setBorder(BorderFactory.createEmptyBorder());
        jPnlSettings.add(jLblDacFrom, "");
        jPnlSettings.add(jEdtDacFrom, "wrap");
        jPnlSettings.add(jLblDacTo, "");
        jPnlSettings.add(jEdtDacTo, "wrap");
        jPnlSettings.add(jLblDacStep, "");
        jPnlSettings.add(jEdtDacStep, "wrap");

        jPnlMainPanel.add(jPnlProgress = new JPanel(new MigLayout(
                "",
                "r [fill] 10 [grow, fill]  r",
                "r [] r [] r [] r [] r [] r")), "wrap, w 280::");
        jPnlProgress.setBorder(new TitledBorder("Progress"));

        jPnlProgress.add(jLblCurStateLabel, "");
        jPnlProgress.add(jLblCurState, "wrap");
        jPnlProgress.add(jLblCurTresholdLabel, "");
        jPnlProgress.add(jLblCurTreshold, "wrap");
        jPnlProgress.add(jLblCurPixelLabel, "");
        jPnlProgress.add(jLblCurPixel, "wrap");
        jPnlProgress.add(jLblProgressLabel, "");
        jPnlProgress.add(jLblProgress, "wrap");

        jPnlMainPanel.add(jPnlResults = new JPanel(new MigLayout(
                "",
                "r [fill] 10 [grow, fill]  r",
                "r [] r [] r [] r")), "wrap");
        jPnlResults.setBorder(new TitledBorder("Results"));

        jPnlResults.add(jLblResultGainLabel, "");
        jPnlResults.add(jLblResultGain, "wrap");
        jPnlResults.add(jLblResultNoiseLabel, "");
        jPnlResults.add(jLblResultNoise, "wrap");
        jPnlResults.add(jLblResultSigmaLabel, "");
        jPnlResults.add(jLblResultSigma, "");

        jPnlMainPanel.add(jBtnStart, "split 2");
        jPnlMainPanel.add(jBtnAbort, "");

    }
}
