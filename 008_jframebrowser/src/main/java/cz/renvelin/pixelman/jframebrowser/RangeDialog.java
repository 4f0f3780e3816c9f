/*
 * Modal dialog for editing a min/max level pair. showDialog fills both fields through one
 * ExponentialFormat and blocks until OK, Cancel, Enter or closing hides the dialog. It then parses
 * both fields back into the one-element arrays and returns true only when OK or Enter ended it.
 * Each field carries a DecimalRangeValidator bounded to plus or minus 1e12.
 */
package cz.renvelin.pixelman.jframebrowser;

import cz.renvelin.pixelman.shared.dialogs.JEscDialog;
import cz.renvelin.pixelman.shared.gui.validation.DecimalRangeValidator;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class RangeDialog {
    public static final String DIALOG_TITLE = "Frame Range";
    /**
     * Bounds handed to both field validators in layoutPanels.
     */
    private static final double MIN_RANGE = -1.0e12;
    private static final double MAX_RANGE = 1.0e12;

    private JEscDialog mDialog;
    private boolean mResult;
    /**
     * Used for both formatting and parsing, so the shown text round-trips through the same format.
     */
    private ExponentialFormat mExpFormat = new ExponentialFormat(3, 3);

    public RangeDialog(JFrame owner) {
        mDialog = new JEscDialog(owner, DIALOG_TITLE);
        mDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        mDialog.setResizable(false);
        layoutPanels();
        addHandlers();
        mDialog.pack();
        mDialog.setLocationRelativeTo(null); // center this dialog on the screen
        mDialog.setModal(true);
    }

    /**
     * The arrays need at least one element and are overwritten even after Cancel, so callers must
     * check the return value. Text that fails to parse comes back as 0.
     */
    public boolean showDialog(double[] rangeMin, double[] rangeMax)
    {
        mResult = false; // if the dialog is canceled, it will not return true

        jEdtMinLevel.setText(mExpFormat.format(rangeMin[0]));
        jEdtMaxLevel.setText(mExpFormat.format(rangeMax[0]));

        // Blocks here because the constructor made the dialog modal.
        mDialog.setVisible(true);

        rangeMin[0] = mExpFormat.parseDoubleValue(jEdtMinLevel.getText(), 0); // don't care about error
        rangeMax[0] = mExpFormat.parseDoubleValue(jEdtMaxLevel.getText(), 0);

        return mResult;
    }

    private void addHandlers()
    {
        jBtnOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onBtnOkClicked();
            }
        });

        jBtnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                mResult = false; // if the dialog is canceled, it will not return true
                mDialog.setVisible(false);
            }
        });

        // Shared by both fields, so pressing Enter in either accepts the dialog exactly as OK
        // does.
        KeyListener listener = new KeyListener()
        {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    onBtnOkClicked();
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        };

        jEdtMinLevel.addKeyListener(listener); // handlers for Enter button
        jEdtMaxLevel.addKeyListener(listener);
    }

    /**
     * Hiding the dialog lets showDialog continue past setVisible(true) and return true.
     */
    private void onBtnOkClicked() {
        mResult = true;
        mDialog.setVisible(false);
    }

    // --------------------------
	// GUI stuff
	// --------------------------

    private JLabel jLblMinLevel = new JLabel("Min Level:");
    private JLabel jLblMaxLevel = new JLabel("Max Level:");
    private JTextField jEdtMinLevel = new JTextField();
    private JTextField jEdtMaxLevel = new JTextField();
    private JButton jBtnOK = new JButton("OK");
    private JButton jBtnCancel = new JButton("Cancel");

    private void layoutPanels()
    {
        // Three columns: label, a growing field, and a button column, so OK sits beside the min
        // field and Cancel beside the max field.
        mDialog.setLayout(new MigLayout("", " 10 [] r [fill, grow] [] 10", "10 [] r [] 10"));

        mDialog.add(jLblMinLevel, "");
        // "w 150::" sets only a 150-pixel minimum width.
        mDialog.add(jEdtMinLevel, "w 150::");
        mDialog.add(jBtnOK, "wrap");

        mDialog.add(jLblMaxLevel, "");
        mDialog.add(jEdtMaxLevel, "w 150::");
        mDialog.add(jBtnCancel, "");

        // The validators check entered text against the ±1e12 range and are given the dialog as
        // well as the field.
        jEdtMinLevel.setInputVerifier(new DecimalRangeValidator(mDialog, jEdtMinLevel, MIN_RANGE, MAX_RANGE));
        jEdtMaxLevel.setInputVerifier(new DecimalRangeValidator(mDialog, jEdtMaxLevel, MIN_RANGE, MAX_RANGE));
    }
}
