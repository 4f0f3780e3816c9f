/*
 * A validator that fails when the text of a JTextField or JTextPane is longer than a set maximum.
 * On failure it fills in the limit in the message before the base class shows the popup.
 */
package cz.renvelin.pixelman.shared.gui.validation;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class TextLenValidator extends AbstractInputValidator
{
	
	private int mMaxChars;
	/**
	 * Passed to the base class with %d unformatted. This is harmless, because validationCriteria
	 * rewrites the label before each popup is shown.
	 */
	public static final String TEXT_TO_LONG = "Maximal number of characters is limited to %d.";
	
	public TextLenValidator(JDialog parent, JComponent component, int maxChars)
	{
		super(parent, component, TEXT_TO_LONG);
		mMaxChars = maxChars;
	}
	
	public TextLenValidator(JDialog parent, JComponent component, int maxChars, String errorImagePath)
	{
		super(parent, component, TEXT_TO_LONG, errorImagePath);
		mMaxChars = maxChars;
	}
	
	public TextLenValidator(JFrame parent, JComponent component, int maxChars)
	{
		super(parent, component, TEXT_TO_LONG);
		mMaxChars = maxChars;
	}
	
	public TextLenValidator(JFrame parent, JComponent component, int maxChars, String errorImagePath)
	{
		super(parent, component, TEXT_TO_LONG, errorImagePath);
		mMaxChars = maxChars;
	}
	
	@Override
	protected boolean validationCriteria(JComponent c)
	{
		String text = null;
		
		if(c instanceof JTextField)
		{
			text = ((JTextField)c).getText();
		}
		if(c instanceof JTextPane)
		{
			text = ((JTextPane)c).getText();
		}
		
		// Components that are neither a JTextField nor a JTextPane give null text and always fail.
		// For example, with mMaxChars of 10, an 11-character text fails and the label reads
		// "...limited to 10.", while exactly 10 characters passes.
		if(text != null)
		{
			if(text.length() > mMaxChars)
			{
				mMessageLabel.setText(String.format(TEXT_TO_LONG, mMaxChars));
				return false;
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Takes effect at the next verification, since the message is formatted again on every
	 * failure.
	 */
	public void setMaxCharacters(int maxChars)
	{
		mMaxChars = maxChars;
	}
}
