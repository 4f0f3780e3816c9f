package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.pixelman.shared.SharedFuncs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class LicenseWindow extends JDialog
{
	public static final String LICENSE_FILE = "/resources/license.txt";

	private JTextPane jTxtLicense;

	private JButton jBtnOK = new JButton("I agree");
	private JButton jBtnCancel = new JButton("I disagree");

	private boolean mAgree = false;

	public LicenseWindow()
	{
		setTitle("License");

		// Use this class's loader as the context ClassLoader
		Thread.currentThread().setContextClassLoader(LicenseWindow.class.getClassLoader());
		// ---------------------------------------------------------------------
		// Layout
		jTxtLicense = new JTextPane();
		jTxtLicense.setContentType("text/html");

		JPanel panel = new JPanel(new MigLayout("", "0[fill, grow, center]0", "0[fill, grow]5[nogrid]5"));
		panel.add(new JScrollPane(jTxtLicense), "wrap, w 600::, h 450::");

		panel.add(jBtnOK, "split 2, gapbefore push");
		panel.add(jBtnCancel, "gapafter push");

		add(panel);
		// ---------------------------------------------------------------------

		pack();
		setLocationRelativeTo(null);

		BufferedReader reader = new BufferedReader(new InputStreamReader(SharedFuncs.class
				.getResourceAsStream(LICENSE_FILE)));

		String line = "";
		try
		{
			// Reads lines while the reader reports ready data and appends a newline to each;
			// because the pane renders HTML, the file's markup rather than these newlines sets the
			// layout.
			while(reader.ready())
			{
				line += reader.readLine() + "\n";
			}

			reader.close();

			// On an IOException the pane stays empty.
			jTxtLicense.setText(line);

		}catch (IOException ex) {}

		jBtnOK.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// mAgree is set before hiding, because hiding ends the modal wait in
				// getLicenseAgreement, which then reads it.
				mAgree = true;
				setVisible(false);
			}
		});

		jBtnCancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});

	}

	public boolean getLicenseAgreement()
	{
		// The dialog is modal, so setVisible blocks until a button or the window's close box hides
		// it; closing it that way leaves mAgree unchanged.
		setModal(true);
		setVisible(true);

		return mAgree;
	}
}
