/*
 * Provides a modal settings dialog with a checklist of DAC names, a sense count spinner, and
 * buttons to accept, cancel, check or uncheck all, and mark the settings as default. showDialog
 * loads the list and spinner and blocks while the dialog is shown. It returns whether OK closed
 * it, after which the caller reads getActiveDacs, getSenseCount and getSaveDefault. The dialog is
 * built once in the constructor and reused for every showing.
 */
package cz.renvelin.pixelman.jdacpanel;

import cz.renvelin.pixelman.shared.dialogs.JEscDialog;
import cz.renvelin.pixelman.shared.gui.CheckBoxList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class DacSettingsDialog {

    public DacSettingsDialog() {

        mDialog = new JEscDialog();

        layoutPanels();
        mDialog.setTitle("DacPanel Settings");

        // Add handlers
        addHandlers();

        mDialog.pack();
        mDialog.setLocationRelativeTo(null);
        // Being modal is what makes setVisible in showDialog block until the dialog is disposed.
        mDialog.setModal(true);
    }

    /**
     * Checkbox i is built from dacs.get(i), so checkbox positions follow list order and the bits
     * of getActiveDacs line up with DAC indices. Each box starts checked when its DAC is marked
     * visible.
     */
    public void setDacsList(List<DacInfo> dacs) {
        jChlDacs.removeAllCheckBoxes();

        for (int i = 0; i < dacs.size(); ++i) {
            jChlDacs.addCheckbox(dacs.get(i).dacName);

            jChlDacs.setChecboxSelected(i, dacs.get(i).visible);
        }

        // Needed after dynamic update of Jcheckboxes
        jPnlMainPanel.revalidate();
        jPnlMainPanel.repaint();
    }

    /**
     * Blocks until the dialog closes, because it is modal. Returns true only if OK was pressed;
     * getSaveDefault tells whether "Save as default" was pressed in this showing.
     */
    public boolean showDialog(List<DacInfo> dacs, int senseCount) {
        // Both flags are reset at each showing so results from an earlier showing do not carry
        // over; closing without OK leaves mResult false.
        mResult = mSaveDefault = false;
        setDacsList(dacs);

        mSpinModel.setValue(senseCount);

        mDialog.setVisible(true);

        return mResult;
    }

    /**
     * Reads the spinner model, which keeps the edited value after the dialog closes.
     */
    public int getSenseCount() {
        return mSpinModel.getNumber().intValue();
    }

    public boolean getSaveDefault() {
        return mSaveDefault;
    }

    /**
     * Vraci bitove pole, s informaci, ktere DACy jsou aktivni. 1-aktivni.
     *
     * @return
     */
    public long getActiveDacs() {

        long activeDacs = 0;

        for (int i = 0; i < jChlDacs.getCheckboxesCount(); ++i) {
            if (jChlDacs.isCheckBoxSelected(i)) {
                // With boxes 0 and 2 checked, the loop ORs in 1 and then 4, giving 5.
                activeDacs |= (1 << i);
            }
        }
        return activeDacs;
    }

    // ############ PRIVATE AND PROTECTED METHODS #################################################

    private JEscDialog mDialog;
    private boolean mResult = false;
    /**
     * Starts at 1, with a range of 1 to 1000000 and a step of 1.
     */
    private SpinnerNumberModel mSpinModel = new SpinnerNumberModel(1, 1, 1000000, 1);

    private boolean mSaveDefault = false;

    /**
     * OK and Cancel dispose the dialog and so end the wait in showDialog. Check All, Uncheck All
     * and Save as default leave it open; Save as default only sets the flag that getSaveDefault
     * reports.
     */
    public void addHandlers() {

        jBtnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mResult = true;
                mDialog.dispose();
            }
        });

        jBtnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mResult = false;
                mDialog.dispose();
            }
        });

        jBtnCheckAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                for (int i = 0; i < jChlDacs.getCheckboxesCount(); ++i) {
                    jChlDacs.setChecboxSelected(i, true);
                }
            }
        });

        jBtnUncheckAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                for (int i = 0; i < jChlDacs.getCheckboxesCount(); ++i) {
                    jChlDacs.setChecboxSelected(i, false);
                }
            }
        });

        jBtnSaveDefault.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mSaveDefault = true;
            }
        });

    }

    private JPanel jPnlMainPanel;
    private JScrollPane jScpDacs;
    private CheckBoxList jChlDacs = new CheckBoxList();
    private JPanel jPnlButtons;
    private JPanel jPnlAddOptions;
    private JLabel jLblSenseCount = new JLabel("Sense count:");
    private JSpinner jSpnSenseCount = new JSpinner(mSpinModel);
    private JPanel jPnlButtonsOC;
    private JButton jBtnOK = new JButton("OK");
    private JButton jBtnCancel = new JButton("Cancel");
    private JPanel jPnlButtonsCheck;
    private JButton jBtnCheckAll = new JButton("Check All");
    private JButton jBtnUncheckAll = new JButton("Uncheck All");
    private JButton jBtnSaveDefault = new JButton("Save as default");

    private void layoutPanels() {

        // Two columns: the DAC list grows, while the button column keeps its preferred width; the
        // options panel spans both below.
        mDialog.add(
                jPnlMainPanel = new JPanel(new MigLayout("", "10 [grow, fill] r []  10",
                        " 10 [grow, fill] r [] 10 ")));

        // The list is at least 250 high and at most 150 wide.
        jPnlMainPanel.add(jScpDacs = new JScrollPane(jChlDacs), "h 250::, w ::150");
        jPnlMainPanel.add(jPnlButtons = new JPanel(new MigLayout("", "r [grow, fill] r",
                "r [] r [grow, fill] r [] r")), "wrap");

        jPnlMainPanel.add(jPnlAddOptions = new JPanel(new MigLayout("", "r [fill] r [right]  r",
                "r [] r")), "span 2");
        jPnlAddOptions.setBorder(new TitledBorder("Additional options"));
        jPnlAddOptions.add(jLblSenseCount, "");
        jPnlAddOptions.add(jSpnSenseCount, "wrap");

        jPnlButtons.add(jPnlButtonsOC = new JPanel(new MigLayout("align right",
                "r [grow, fill] r", "0 [] r []0")), "wrap");
        jPnlButtonsOC.add(jBtnOK, "wrap, sgx 1");
        jPnlButtonsOC.add(jBtnCancel, "sgx 1");

        // "cell 0 2" places the check buttons in the third row, below the growing middle row, so
        // they sit at the bottom of the button column.
        jPnlButtons.add(jPnlButtonsCheck = new JPanel(new MigLayout("", "r [fill] r", "0 [] r []0")),
                "cell 0 2");
        jPnlButtonsCheck.add(jBtnCheckAll, "wrap,sgx 1");
        jPnlButtonsCheck.add(jBtnUncheckAll, "wrap,sgx 1");
        jPnlButtonsCheck.add(jBtnSaveDefault, "wrap,sgx 1");

    }
}
