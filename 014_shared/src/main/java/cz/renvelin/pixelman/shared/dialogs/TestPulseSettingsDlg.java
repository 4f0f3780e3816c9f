/*
 * Edits a test pulse settings object for one device in a modal Swing dialog. The constructors get
 * the device info, either directly or by device ID through the Pixelman functions, then build the
 * layout and attach the button handlers. showDialog copies the settings into the fields and blocks
 * while the dialog is open. It then returns the same object: OK writes the edited values back into
 * it first, and Cancel leaves it as it was. The device's limits set the label texts and the
 * allowed input ranges, and the period is shown in microseconds.
 */
package cz.renvelin.pixelman.shared.dialogs;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.validation.DecimalRangeValidator;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class TestPulseSettingsDlg {

    protected JEscDialog mDialog;

    public static final String DIALOG_TITLE = "Test pulse settings";
    /**
     * Set by showDialog and changed in place by OK, so the caller receives the same instance
     * whether OK or Cancel closed the dialog.
     */
    private TestPulsesSettings mTpSettings;
    /**
     * Declared before the text fields so it is already initialized when their field initializers
     * pass it to JFormattedTextField.
     */
    private ExponentialFormat mExpFormat = new ExponentialFormat();
    private DevInfo mDeviceInfo;



    /**
     * mDeviceInfo must be assigned before initComponents, which reads the device type and maxima
     * from it; pack follows so the layout is sized after every component is added.
     */
    public TestPulseSettingsDlg(JFrame owner, DevInfo deviceInfo) {
        mDialog = new JEscDialog(owner, DIALOG_TITLE);
        mDeviceInfo = deviceInfo;
        mDialog.setModal(true);
        mDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        mDialog.setResizable(false);
        initComponents();
        mDialog.pack();
        mDialog.setLocationRelativeTo(null);
        addHandlers();
    }

        
    public TestPulseSettingsDlg(JFrame owner, int devID) {
        mDialog = new JEscDialog(owner, DIALOG_TITLE);

        PixelmanFuncsInterface funcs = SharedFuncs.getPixelmanFuncs();
        mDeviceInfo = new DevInfo();
        // initComponents below reads this DevInfo, so it must be filled before that call.
        funcs.mpxCtrlGetDevInfo(devID, mDeviceInfo);

        mDialog.setModal(true);
        mDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        mDialog.setResizable(false);
        initComponents();
        mDialog.pack();
        mDialog.setLocationRelativeTo(null);
        addHandlers();
    }
        

    // Show the dialog
    public TestPulsesSettings showDialog(TestPulsesSettings tpSettings){
        // The fields are filled before setVisible, because setVisible on a modal dialog blocks
        // until a button handler disposes it.
        mTpSettings = tpSettings;
        setTpSettingsToUi();
        mDialog.setVisible(true);
        return mTpSettings;
    }


    // Obtain user entered test pulse settings
    private void getTpSettingsFromUi() {
        // jEdtHeight1 is read even when it was never added to the panel; it still holds the text
        // that setTpSettingsToUi wrote, so height[1] keeps that value.
        mTpSettings.height[0] = (mExpFormat.parseDoubleValue(jEdtHeight0.getText(), 0.1));
        mTpSettings.height[1] = (mExpFormat.parseDoubleValue(jEdtHeight1.getText(), 0.1));
        // The user types microseconds and the settings hold the value divided by 1E6, e.g. 250
        // becomes 2.5E-4.
        mTpSettings.period = (mExpFormat.parseDoubleValue(jEdtPeriod.getText(), 1e-06)) / 1E6;
        mTpSettings.count  = (mExpFormat.parseIntValue(jEdtPulseCount.getText(), 1));
        mTpSettings.spacing  = (mExpFormat.parseIntValue(jEdtSpacing.getText(), 1));
        // Index 1 is "User specified" in strManualTpBits, so true means user-specified test bits;
        // reordering that array inverts this flag.
        mTpSettings.manualTpBits = (jCmbManualTpBits.getSelectedIndex() == 1);
    }
    
    // Set TP values to UI
    private void setTpSettingsToUi() {
        jEdtHeight0.setText(mExpFormat.format(mTpSettings.height[0]));
        jEdtHeight1.setText(mExpFormat.format(mTpSettings.height[1]));
        // The inverse of the conversion in getTpSettingsFromUi, e.g. a stored 2.5E-4 is shown as
        // 250.
        jEdtPeriod.setText(mExpFormat.format(mTpSettings.period*1E6));
        jEdtPulseCount.setText(mExpFormat.format(mTpSettings.count));
        jEdtSpacing.setText(mExpFormat.format(mTpSettings.spacing));
        jCmbManualTpBits.setSelectedIndex(mTpSettings.manualTpBits ? 1 : 0);
    }

    private void addHandlers() {
        jBtnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                getTpSettingsFromUi();
                // Disposing ends the modal wait, so showDialog returns right after the values are
                // written back.
                mDialog.dispose();
            }
        });

        jBtnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mDialog.dispose();
            }
        });
    }

    /**
     * The index order is relied on by getTpSettingsFromUi and setTpSettingsToUi.
     */
    private static final String[] strManualTpBits = {"Automatic", "User specified"};

    /**
     * Template texts whose placeholders initComponents fills with device maxima: %s takes an
     * already formatted number and %d an int.
     */
    private static final String MPX2_HEIGHT0_LABEL = "Pulse height (0 - %s) [V]: ";
    private static final String MPX3_HEIGHT0_LABEL = "Charge Test pulse A (0 - %s) [ke]: ";
    private static final String PERIOD_LABEL =      "Pulse period (0 - %s) [us]:";
    private static final String COUNT_LABEL =       "Number of pulses (0 - %d):";
    private static final String HEIGHT1_LABEL =    "Charge Test pulse B (0 - %s) [ke]:"; 

    private JPanel jPnlMainPanel;
    private JPanel jPnlSettings;
    /**
     * These starting texts still contain unfilled placeholders; initComponents replaces them for
     * every label that is shown.
     */
    private JLabel jLblHeight0 = new JLabel(MPX2_HEIGHT0_LABEL);
    private JFormattedTextField jEdtHeight0 = new JFormattedTextField(mExpFormat);
    private JLabel jLblHeight1 = new JLabel(HEIGHT1_LABEL);
    private JFormattedTextField jEdtHeight1 = new JFormattedTextField(mExpFormat);
    private JLabel jLblPeriod =      new JLabel(PERIOD_LABEL);
    private JFormattedTextField jEdtPeriod = new JFormattedTextField(mExpFormat);
    private JLabel jLblPulseCount = new JLabel(COUNT_LABEL);
    private JFormattedTextField jEdtPulseCount = new JFormattedTextField(mExpFormat);
    private JLabel jLblSpacing =      new JLabel("Spacing:");
    private JFormattedTextField jEdtSpacing = new JFormattedTextField(mExpFormat);
    private JLabel jLblTestBits = new JLabel("Test bits:");
    private JComboBox jCmbManualTpBits = new JComboBox(new DefaultComboBoxModel(strManualTpBits));
    private JPanel jPnlButtons;
    private JButton jBtnOK = new JButton("OK");
    private JButton jBtnCancel = new JButton("Cancel");

    /**
     * Both constructors call this once, after mDeviceInfo is set, and the components are added to
     * mDialog.
     */
    public void initComponents() {
        mDialog.add(jPnlMainPanel = new JPanel(new MigLayout("", "10 [grow, fill] r [grow, fill] 10", "10 [t] 10")));
            jPnlMainPanel.add(jPnlSettings = new JPanel(new MigLayout("", "r [] r [grow, fill, 100::]  r", 
                    "r [] r [] r [] r [] r [] r")), "");
                jPnlSettings.add(jLblHeight0, "");
                // The "sg x 1" size group gives every input field in the settings panel the same
                // width.
                jPnlSettings.add(jEdtHeight0, "wrap, sg x 1");

                  ExponentialFormat exfrmt = new ExponentialFormat();

                  if((mDeviceInfo.mpxType == 4) || (mDeviceInfo.mpxType == 5)){  // device types with two charge test pulses
                      jLblHeight0.setText(String.format(MPX3_HEIGHT0_LABEL, exfrmt.format(mDeviceInfo.maxPulseHeight)));

                    // Second pulse
                    jPnlSettings.add(jLblHeight1, "");
                    jPnlSettings.add(jEdtHeight1, "wrap, sg x 1");
                    // Both charge pulse labels show the same upper bound, maxPulseHeight.
                    jLblHeight1.setText(String.format(HEIGHT1_LABEL, exfrmt.format(mDeviceInfo.maxPulseHeight)));
                  } else {  // all other device types: single pulse height in volts
                     jLblHeight0.setText(String.format(MPX2_HEIGHT0_LABEL, exfrmt.format(mDeviceInfo.maxPulseHeight)));
                  }                  

                // The cast supplies an int, which the %d in COUNT_LABEL requires.
                jLblPulseCount.setText(String.format(COUNT_LABEL, (int) mDeviceInfo.maxPulseCount));
                // The maximum is scaled to microseconds so the label matches what the user types
                // in the period field.
                jLblPeriod.setText(String.format(PERIOD_LABEL, exfrmt.format(mDeviceInfo.maxPulsePeriod*1E6)));

                jPnlSettings.add(jLblPeriod, "");
                jPnlSettings.add(jEdtPeriod, "wrap, sg x 1");
                jPnlSettings.add(jLblPulseCount, "");
                jPnlSettings.add(jEdtPulseCount, "wrap, sg x 1");
                jPnlSettings.add(jLblSpacing, "");
                jPnlSettings.add(jEdtSpacing, "wrap, sg x 1");
                jPnlSettings.add(jLblTestBits, "");
                jPnlSettings.add(jCmbManualTpBits, "wrap, sg x 1");
                
            jPnlMainPanel.add(jPnlButtons = new JPanel(new MigLayout("", "r [] r", " r [] r []")), "");
                // Both buttons share size group "x 6", so they get equal sizes.
                jPnlButtons.add(jBtnOK, "wrap, sg x 6");
                jPnlButtons.add(jBtnCancel, "sg x 6, wrap");

                // Set range for entering values
                jEdtHeight0.setInputVerifier(new DecimalRangeValidator(mDialog, 
                        jEdtHeight0, 0.0, mDeviceInfo.maxPulseHeight));
                // This verifier is installed even when the second height field is not part of the
                // layout.
                jEdtHeight1.setInputVerifier(new DecimalRangeValidator(mDialog, 
                        jEdtHeight1, 0.0, mDeviceInfo.maxPulseHeight));
                jEdtPulseCount.setInputVerifier(new DecimalRangeValidator(mDialog, 
                        jEdtPulseCount, 0.0, mDeviceInfo.maxPulseCount));
                // The upper bound is in microseconds, like the field text; spacing and the test
                // bits combo get no range check.
                jEdtPeriod.setInputVerifier(new DecimalRangeValidator(mDialog, 
                        jEdtPeriod, 0.0, mDeviceInfo.maxPulsePeriod*1E6));        
    }
}
