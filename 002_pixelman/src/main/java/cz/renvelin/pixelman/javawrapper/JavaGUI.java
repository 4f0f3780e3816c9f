package cz.renvelin.pixelman.javawrapper;

import cz.renvelin.pixelman.jmpxloader.LogDialog;
import cz.renvelin.pixelman.jmpxloader.ManagedItemDialog;
import cz.renvelin.pixelman.shared.dialogs.JEscDialog;
import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.gui.ExtFileFilter;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

// Java native gui methods class. All methods must be static. 
public class JavaGUI{	
	/**
	 * The exact length an authorization code must have before the license dialog accepts it.
	 */
	private static final int LIC_LENGTH = 36;
	/**
	 * Starts empty, so the link label shows only "?installcode=..." until setLicenseLink is
	 * called.
	 */
	private static String mLicenseLink = "";
	/**
	 * Sets the license web link
	 * @param licenseLink The link to the license website, "?installcode=..." is appended to it
	 */
	public static void setLicenseLink(String licenseLink){
		mLicenseLink = licenseLink;
	}
	
	/**
	 * Display message in the Pixelman's splash window console
	 * @param message Text to be added as a new line to the console
	 */
	public static void splashMessage(String message)
	{
		JavaWrapper.splashMessageFunction(message);	
	}
	
	/**
	 * Display string in splash window's label
	 * @param licenseName Text to be displayed
	 */
	public static void splashLicense(String licenseName)
	{
		JavaWrapper.splashLicenseFunction(licenseName);
	}	
		
	/**
	 * Display message box with information
	 * @param message Text to be displayed in the message box
	 * @param title Title of the message box
	 * @param messageType Kind of the message icon (JOptionPane message type)
	 */
	public static void messageBox(String message, String title, int messageType)
	{
		JOptionPane.showMessageDialog(null, message, title, messageType);
	}

	/**
	 * Display message box with question and options
	 * @param message Text to be displayed in the message box
	 * @param title Title of the question 
	 * @param optionType Kind of the options (JOptionPane option type)
	 * @param messageType Kind of the message icon (JOptionPane message type)
	 * @return Index of the option
	 */
	public static int confirmMessageBox(String message, String title, int optionType, int messageType)
	{
		return JOptionPane.showConfirmDialog(null, message, title, optionType, messageType);
	}
	
	/**
	 * Display license authorization dialog
	 * @param installCode Installation code, will be shown in the dialog window to allow user provide it to the licensing server administrator
	 * @param message Dialog message displayed at the top of the dialog
	 * @return String array containing: [0] - license name, 
	 * [1] - authorization code; both are empty strings if dialog was canceled
	 */
	public static String[] showLicenseDlg(String installCode, String message)
	{			
		LicenseDialog dlg = new LicenseDialog();
		return dlg.showDialog(installCode, message);
	}
	
	/**
	 * Display the item manager dialog, allows the user to select custom data providers
	 * @param show Not used 
	 */
	public static void showManagedItemsDlg(boolean show)
	{
		ManagedItemDialog dialog = new ManagedItemDialog();
		dialog.showDialog();		
	}	
	
	/**
	 * Displays the open file dialog
	 * @param title Title of the dialog window
	 * @param ext Type of the files, optionally prefixed by a description, e.g. "Data Files|dat,txt"
	 * @return Full path to the selected file or empty string if canceled
	 */
	public static String showOpenFileDialog(String title, String ext)
	{
		// "Data Files|dat,txt" splits into a description and "dat,txt". Text with no "|" becomes
		// one element and gets the generic "Files" description. Any text after a second "|" is
		// ignored.
		String[] extInfo = ext.split("\\|");
		FileFilter filter;
		if(extInfo.length > 1)
		{
			filter = new ExtFileFilter(extInfo[0], extInfo[1]);
		}
		else
		{
			filter = new ExtFileFilter("Files", ext);
		}

		String fileName = OpenSaveFileDialog.showDialogNative(true, null, title, filter);

		// A null result from the native dialog is turned into an empty string, so callers test for
		// "" and never for null.
		return (fileName != null) ? fileName : "";				
	}
	
	/**
	 * Displays the save file dialog
	 * @param title Title of the dialog window
	 * @param ext Type of the files, optionally prefixed by a description, e.g. "Data Files|dat,txt"
	 * @return Full path to the selected file or empty string if canceled
	 */
	public static String showSaveFileDialog(String title, String ext)
	{
		String[] extInfo = ext.split("\\|");
		FileFilter filter;
		if(extInfo.length > 1)
		{
			 filter = new ExtFileFilter(extInfo[0], extInfo[1]);
		}
		else
		{
			filter = new ExtFileFilter("Files", ext);
		}

		String fileName = OpenSaveFileDialog.showDialogNative(false, null, title, filter);

		return (fileName != null) ? fileName : "";	
	}
	
	/**
	 * Display the input dialog
	 * @param message Message box text
	 * @param title Title of the message box
	 * @param defaultValue Not used
	 * @return String entered by user or empty string if canceled
	 */
	public static String showInputDialog(String message, String title, String defaultValue)
	{
		// The default value is never passed to the dialog, so the input field always starts empty.
		// A cancel is reported as "".
		String result = JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
		return  (result != null) ? result : "";
	}
	
	/**
	 * Progress dialog is not supported here
	 * @return Always 0
	 */
	public static int showProgressDialog(String title, String progressText, double min, double max, double progress, long flags)
	{
		return 0;	
	}
	
	/**
	 * Option dialog is not supported here
	 * @return Always 0
	 */
	public static long showOptionDialog(String title, String message, String options, long flags)
	{
		return 0;
	}
	
	/** One log window: its table keeps what it has taken from the host's log queue. */
	private static LogDialog mLogDialog;

	public static void showLogDlg()
	{
		if (mLogDialog == null)
			mLogDialog = new LogDialog();
		mLogDialog.showLog();
	}


	/**
	 * Modal license prompt. Each instance must be shown only once, because showDialog adds its
	 * components and listeners again every time it runs.
	 */
	static class LicenseDialog extends JEscDialog
	{
		private JTextField jEdtAuthCode = new JTextField();
		private JTextField jEdtUserName = new JTextField();
	
		private JButton jBtnOK = new JButton("OK");
		private JButton jBtnCancel = new JButton("Cancel");
	
		private boolean mResult = false;
	
		private String mInstallCode;

		public LicenseDialog()	
		{
			super((JDialog)null, "Pixelman license", true);
		}
	
		public JLabel createLinkLabel() 
		{
			// mInstallCode is added unencoded. If it holds characters that are not legal in a URI,
			// the URI constructor in the click handler throws and the browser does not open.
			String installCode = "?installcode="+mInstallCode;
		    JLabel link = new JLabel("<html><a href=\"" + mLicenseLink + installCode + "\">" + mLicenseLink + "</a></html>", JLabel.CENTER);
		    link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		    link.addMouseListener(new MouseAdapter() {
		      public void mouseClicked(MouseEvent e) {
		        // Opens the default browser on any click. If the desktop is unsupported, or the
		        // URI or browse call fails, the click does nothing.
		        if (e.getClickCount() > 0 && Desktop.isDesktopSupported()) {
		          Desktop desktop = Desktop.getDesktop();
		          try {
		            URI uri = new URI(mLicenseLink+installCode);
		            desktop.browse(uri);
		          } catch (Exception ex) {
		          }
		        }
		      }
		    });
		    return link;
		}	
	
		private void layoutPanel(String message, String installCode)
		{
			//--------------------------------------------
			setLayout(new MigLayout("", "[fill, grow, center]", "[] [] [] 20 []r[] 10 []r[] 10 []r[] []"));
			add(new JLabel(message), "wrap");
			add(new JLabel("The license can be acquired using following link:"), "wrap");
			add(createLinkLabel(), "center, wrap");
			add(new JLabel("Your Pixelman installation code:"), "wrap");
			// An editable text field lets the user select and copy the installation code; edits to
			// it are never read back.
			add(new JTextField(installCode), "wrap");
			add(new JLabel("Enter license name:"), "wrap");
			add(jEdtUserName, "wrap");
			add(new JLabel("Enter authorization code:"), "wrap");			
			add(jEdtAuthCode, "wrap");

			JPanel btnPanel = new JPanel(new MigLayout("", "push [][]push", "0[]0"));
			btnPanel.add(jBtnOK, "sgx 1");
			btnPanel.add(jBtnCancel, "sgx 1");
			add(btnPanel, "");
			//--------------------------------------------
		
			pack();	
			
			setLocationRelativeTo(null);				
		}
	
		public String[] showDialog(String installCode, String message)
		{
			mInstallCode = installCode;
			layoutPanel(message, installCode);
		
			jBtnOK.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only the length of the code is checked here; an empty license name is
					// accepted.
					if (jEdtAuthCode.getText().length() != LIC_LENGTH) {
							JOptionPane.showMessageDialog(null,
							    "Authorization code must be " + LIC_LENGTH + " characters long.", "Error",
							    JOptionPane.ERROR_MESSAGE);
							return;
				    }				
					
					setVisible(false);
					// This runs after setVisible(false) has already released the modal wait. That
					// wait only returns once this handler finishes, so showDialog still sees the
					// updated mResult.
					mResult = true;
				}
			});
		
			jBtnCancel.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					mResult = false;
				}
			});
		
			setModal(true);
			// Blocks until OK or Cancel hides the dialog. Closing the window leaves mResult false,
			// so the result is two empty strings.
			setVisible(true);

			if (mResult) 
				return new String[] { jEdtUserName.getText(), jEdtAuthCode.getText() };
			else
				return new String[] { "", "" };
		}
	}	
}
