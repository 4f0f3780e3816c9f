/*
 * An InputVerifier base class that runs a subclass's validationCriteria when Swing asks whether
 * focus may leave a component. On failure, it turns the component pink and shows a small
 * undecorated popup with the message, and optionally an icon, just below the component. On
 * success, it hides the popup and restores a white background. If the parent window implements
 * ValidationStatus, it is told about each result. The validator also listens for keys on the
 * component and hides the popup as soon as a key is pressed.
 */
package cz.renvelin.pixelman.shared.gui.validation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public abstract class AbstractInputValidator extends InputVerifier implements KeyListener
{
	public static final Color BACKGROUND_COLOR = new Color(243, 255, 159);

	private JDialog mPopup;

	private Object mParent;
	
	protected abstract boolean validationCriteria(JComponent c);
	
	protected JLabel mMessageLabel; 
	
	private Point mPoint;
	private Dimension mDim;
	
	private JLabel mImage = null;
 	
	private Color mColor = BACKGROUND_COLOR;
	
	private AbstractInputValidator(JComponent c, String message)
	{
		this(c, message, null);
	}
	
	/**
	 * Registers for key events on the checked component. The icon is used only if the path points
	 * to an existing file, and otherwise the popup shows only the text.
	 */
	private AbstractInputValidator(JComponent c, String message, String errorImagePath)
	{
		c.addKeyListener(this);
		mMessageLabel = new JLabel(message + " ");
		if((errorImagePath != null) && new File(errorImagePath).exists())
		{
			mImage = new JLabel(new ImageIcon(errorImagePath));
		}
	}
	
	/**
	 * The public constructors all follow the same order: shared setup, then the popup owned by the
	 * parent window, then its contents.
	 */
	public AbstractInputValidator(JDialog parent, JComponent c, String message)
	{
		this(c, message);
		mParent = parent;
		mPopup = new JDialog(parent);
		initComponents();
	}
	
	public AbstractInputValidator(JDialog parent, JComponent c, String message, String errorImagePath)
	{
		this(c, message, errorImagePath);
		mParent = parent;
		mPopup = new JDialog(parent);
		initComponents();
	}
	
	public AbstractInputValidator(JFrame parent, JComponent c, String message)
	{
		this(c, message);
		mParent = parent;
		mPopup = new JDialog(parent);
		initComponents();
	}
	
	public AbstractInputValidator(JFrame parent, JComponent c, String message, String errorImagePath)
	{
		this(c, message, errorImagePath);
		mParent = parent;
		mPopup = new JDialog(parent);
		initComponents();
	}
	
	@Override
	public boolean verify(JComponent c)
	{
		if(!validationCriteria(c))
		{
			if(mParent instanceof ValidationStatus)
				((ValidationStatus)mParent).validateFailed();
			
			c.setBackground(Color.PINK);
			
			// Sizing the popup to zero makes setLocationRelativeTo put its corner at the
			// component's centre. Moving it left by half the width and down by half the height
			// then lands on the component's bottom-left corner. For example, a 200×20 field
			// centred at (500,300) gives (400,310).
			mPopup.setSize(0, 0);
			
			mPopup.setLocationRelativeTo(c);
			mPoint = mPopup.getLocation();
			mDim = c.getSize();
			mPopup.setLocation(mPoint.x - (int) mDim.getWidth() / 2, mPoint.y + (int) mDim.getHeight() / 2);
			
			// pack grows the popup from zero to fit the label, and the icon if there is one.
			mPopup.pack();
			mPopup.setVisible(true);
			return false;
		}
		
		mPopup.setVisible(false);
		c.setBackground(Color.WHITE);
		
		if(mParent instanceof ValidationStatus)
			((ValidationStatus)mParent).validatePassed();
		
		return true;
	}

	protected void setMessage(String message)
	{
		mMessageLabel.setText(message);
	}
	
	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		// Any key press hides the message, so it goes away as the user starts correcting the
		// input.
		mPopup.setVisible(false);
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}
	
	private void initComponents()
	{
      mPopup.getContentPane().setLayout(new FlowLayout());
      mPopup.setUndecorated(true);
      mPopup.getContentPane().setBackground(mColor);
      if(mImage != null)
    	  mPopup.getContentPane().add(mImage);
      mPopup.getContentPane().add(mMessageLabel);
      // A non-focusable window keeps keyboard focus in the checked component while the popup is
      // visible.
      mPopup.setFocusableWindowState(false);
	}
}
