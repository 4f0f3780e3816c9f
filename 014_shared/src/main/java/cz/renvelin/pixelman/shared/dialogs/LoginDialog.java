/*
 * Shows a modal Swing login form that prefills account and user from credentials saved through the
 * Pixelman functions interface, and returns the session id the server hands back.
 * loginAndGetSession builds the dialog and calls showLoginDlg, which blocks in setVisible(true)
 * until the dialog is hidden. Each Login click runs onBtnLogin on a new thread, which calls
 * serverConnect and stores the id in mSessionID; Cancel stores 0. When saved credentials are
 * reused unchanged, a placeholder sits in the password field and an empty password is sent
 * instead.
 */
package cz.renvelin.pixelman.shared.dialogs;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 *
 * Login dialog for Pixelman server
 *
 */
public class LoginDialog {

    /** key icon */
    public static final String KEY_IMG = "/resources/key.png";

    /**
     * Title passed to JEscDialog when the dialog is created.
     */
    public static final String DIALOG_TITLE = "Login";

    /**
     * Marker put in the password field when both saved names are non-empty; onBtnLogin compares
     * the field against it to tell whether the user left the password untouched.
     */
    public static final String DEFAULT_PASSWORD = "#!@#$|||:;+_{}";
    
    /** main dialog */
    protected JEscDialog mDialog;
    /** reference to Pixelman functions interface */
    private PixelmanFuncsInterface mFuncs;
    /**
     * Value returned by showLoginDlg, 0 meaning no session; only a successful connect sets it
     * non-zero, and closing the window leaves it as it was.
     */
    private int mSessionID = 0;
    /**
     * Saved names read in showLoginDlg and compared in onBtnLogin to detect edits.
     */
    private String mSavedAccount = "";
    private String mSavedUser = "";

    /**
     * Create new login dialog
     */
    public LoginDialog(JFrame owner) {
        // create dialog
        mDialog = new JEscDialog(owner, DIALOG_TITLE);
        // Modality makes setVisible(true) in showLoginDlg block, so it can return mSessionID after
        // the dialog hides.
        mDialog.setModal(true);
        mDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        mDialog.setResizable(false);

        // Components must be added before pack so pack sizes the dialog to them.
        layoutDialog();

        mDialog.pack();
        mDialog.setLocationRelativeTo(null);
        // Keeps the packed height but forces the width to 350.
        mDialog.setSize(350, mDialog.getHeight());

        addHandlers();
    }

    /**
     * Perform login and return session id
     *
     * @return session ID if user logged in, 0 otherwise
     */
    public static int loginAndGetSession(PixelmanFuncsInterface funcs) {
        // The dialog has no owner frame.
        LoginDialog dialog = new LoginDialog(null);
        return dialog.showLoginDlg(funcs);
    }

    /**
     * Show login dialog
     * @param funcs Pixelman functions interface
     * @return session ID if user logged in, 0 otherwise
     */
    private int showLoginDlg(PixelmanFuncsInterface funcs) {
        mFuncs = funcs;
        // One-element arrays act as out-parameters filled by getSavedServerCredentials.
        String[] account = new String[1];
        String[] user = new String[1];
        mFuncs.getSavedServerCredentials(account, user);
        mSavedAccount = account[0];
        mSavedUser = user[0];
        jEdtAccount.setText(mSavedAccount);
        jEdtUser.setText(mSavedUser);
        // The placeholder is shown only if both names are non-empty; account "a" with user ""
        // leaves the password field empty.
        if (!mSavedAccount.equals("") && !(mSavedUser.equals(""))) {
            jEdtPassword.setText(DEFAULT_PASSWORD);
        }
        // Blocks here until Login succeeds, Cancel is pressed or the window is closed.
        mDialog.setVisible(true);
        return mSessionID;
    }

    /**
     * Hiding the dialog unblocks showLoginDlg, which then returns 0.
     */
    private void onBtnCancel() {
        mSessionID = 0;
        mDialog.setVisible(false);
    }

    /**
     * Handle login button visual layout and create new session
     */
    private void onBtnLogin() {
        // Runs on a worker thread; the buttons are disabled while connecting, and the finally
        // block re-enables them on every return path.
        try {
            jBtnCancel.setEnabled(false);
            jBtnLogin.setEnabled(false);
            jLblInfo.setForeground(Color.BLACK);
            jLblInfo.setText("Logging in...");
            String password = new String(jEdtPassword.getPassword());
            // placeholder password means the saved credentials are used
            if (mSavedAccount.equals(jEdtAccount.getText()) && mSavedUser.equals(jEdtUser.getText()) && password.equals(DEFAULT_PASSWORD)) {
                password = "";
            }
            int[] sessionID = new int[1];
            int rc = mFuncs.serverConnect(jEdtAccount.getText(), jEdtUser.getText(), password, sessionID);
            // -406 is reported as bad credentials and any other non-zero code as a communication
            // error; both keep the dialog open for another try.
            if (rc == -406) {
                jLblInfo.setText("Invalid credentials !");
                jLblInfo.setForeground(Color.RED);
                return;
            }
            if (rc != 0) {
                jLblInfo.setText("Communication error.");
                jLblInfo.setForeground(Color.RED);
                return;
            }
            mSessionID = sessionID[0];
            // A failed save only shows an error box; the session obtained above is still kept.
            if (jChbSavePassword.isSelected()) {
                rc = mFuncs.saveServerCredentials(jEdtAccount.getText(), jEdtUser.getText(), password);
                if (rc != 0) {
                    JOptionPane.showMessageDialog(mDialog, "Credentials could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            jLblInfo.setForeground(Color.BLACK);
            jLblInfo.setText("  ");
            // Hiding here lets showLoginDlg return the new session id.
            mDialog.setVisible(false);
        } finally {
            jBtnCancel.setEnabled(true);
            jBtnLogin.setEnabled(true);
        }
    }
    private JTextField jEdtAccount = new JTextField("");
    private JTextField jEdtUser = new JTextField("");
    private JPasswordField jEdtPassword = new JPasswordField("");
    private JCheckBox jChbSavePassword = new JCheckBox("Save as default");
    private JLabel jLblInfo = new JLabel("  ");
    private JButton jBtnLogin = new JButton("Login");
    private JButton jBtnCancel = new JButton("Cancel");
    /**
     * Assigned inside layoutDialog.
     */
    private javax.swing.JPanel jPnlMainPanel;

    /**
     * Layout main dialog panel
     */
    private void layoutDialog() {

        // The icon sits in its own panel; any failure while loading it is swallowed, leaving the
        // panel empty.
        JPanel iconPanel = new JPanel();
        try {
            URL myurl = getClass().getResource(KEY_IMG);
            Toolkit tk = mDialog.getToolkit();
            Image img = tk.getImage(myurl);
            ImageIcon icon = new ImageIcon(img);

            iconPanel.add(new JLabel(icon));

        } catch (Exception ex) {
        }

        //layout the dialog using MigLayout
        mDialog.add(jPnlMainPanel = new JPanel(new MigLayout("",
                "10 [] 10 [] [grow, fill] 10",
                "10 [] [] [] [] [] 10 [nogrid] 10")));
        // Column one holds the icon across the first four rows, column two the labels, and column
        // three the growing fields.
        jPnlMainPanel.add(iconPanel, "spany 4");
        jPnlMainPanel.add(new JLabel("Account:"), "");
        jPnlMainPanel.add(jEdtAccount, "wrap");
        jPnlMainPanel.add(new JLabel("User:"), "");
        jPnlMainPanel.add(jEdtUser, "wrap");
        jPnlMainPanel.add(new JLabel("Password:"), "");
        jPnlMainPanel.add(jEdtPassword, "wrap");
        // Skipping two cells places the checkbox and status label under the text fields.
        jPnlMainPanel.add(jChbSavePassword, "skip 2, wrap");
        jPnlMainPanel.add(jLblInfo, "skip 2, wrap");
        // The push gap moves both buttons to the right end of the last row.
        jPnlMainPanel.add(jBtnLogin, "gapbefore push");
        jPnlMainPanel.add(jBtnCancel, "");
    }

    private void addHandlers() {
        // add cancel button handler
        jBtnCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                onBtnCancel();
            }
        });

        // add login button handler
        jBtnLogin.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // A new thread keeps the event thread free to paint "Logging in..." while
                // serverConnect blocks.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        onBtnLogin();
                    }
                }).start();
            }
        });
    }
}
