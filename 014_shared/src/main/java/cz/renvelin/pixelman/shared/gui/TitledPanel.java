/*
 * A collapsible panel with a dark title bar that holds a caption and up to three small buttons,
 * with the caller's components placed below. The constructor builds the components, sets the
 * caller's layout on the inner content panel and then calls layoutPanel. layoutPanel rebuilds both
 * the title bar and the outer layout from three visibility flags and from whether a drop-down menu
 * is known. A hide listener is stored in a field so that double-clicking the title can trigger the
 * same action as the hide button.
 */
package cz.renvelin.pixelman.shared.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class TitledPanel extends JPanel
{
	/**
	 * Used as the title bar background and as the pressed background of all three title buttons,
	 * so the buttons blend into the bar.
	 */
	public static final Color BACK_COLOR = new Color(0, 51, 102);
		
    private FlatButton mUndockButton = new FlatButton(4);
    private FlatButton mHideButton = new FlatButton(2);
    private FlatButton mDropMenuButton = new FlatButton(5);
    /**
     * Holds the caller's components. When the panel is collapsed it is only detached from this
     * panel, so its children are kept.
     */
    private JPanel mContentPanel = new JPanel();
    private JPanel mTitlePanel;
    private JLabel mCaption;
    /**
     * Taken from the most recently added content that implements DropMenuInterface. While it is
     * null, layoutPanel neither reserves a column for the drop button nor adds it.
     */
    private JPopupMenu mDropMenu = null;
    
    public TitledPanel(String title, LayoutManager mgr)
    {
    	// initComponents must run first, because layoutPanel uses mCaption and mTitlePanel, which
    	// are created there.
    	initComponents(title);
    	mContentPanel.setLayout(mgr);
    	layoutPanel();
    	// The default hide action toggles the content. It is kept in a field so
    	// DoubleClickListener can fire the same action.
    	mHideButtonListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setContentVisible(!mContentVisible);
			}
		};
		mHideButton.addActionListener(mHideButtonListener);
		mDropMenuButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(mDropMenu != null)
				{
					// Opens the popup just below the button, aligned with its left edge.
					mDropMenu.show(mDropMenuButton, 0, mDropMenuButton.getHeight());
				}
			}
		});
    }
    
    /**
     * The title bar is not rebuilt here, so a drop button for a newly found menu appears only at
     * the next layoutPanel call. Examples are setContentVisible, setHideButtonVisible and
     * setUndockButtonVisible.
     */
    public Component addContent(Component comp)
    {
    	mContentPanel.add(comp);
    	if(comp instanceof DropMenuInterface)
    	{
    		mDropMenu = ((DropMenuInterface)comp).getDropMenu();
    	}
    	return comp;
    }
    
    /**
     * Leaves mDropMenu unchanged, so the drop button stays after the content is removed.
     */
    public void removeContent()
    {
    	mContentPanel.removeAll();
    }
    
    public Component addContent(Component comp, Object constrains)
    {
    	mContentPanel.add(comp, constrains);
    	if(comp instanceof DropMenuInterface)
    	{
    		mDropMenu = ((DropMenuInterface)comp).getDropMenu();
    	}
    	return comp;
    }
    
    public void addUndockButtonActionListener(ActionListener listener)
    {
    	mUndockButton.addActionListener(listener);
    }
    
    /**
     * The listener replaces the double-click target, but the default toggle listener stays
     * attached to the button. A button click therefore runs both listeners, while a double click
     * runs only the new one.
     */
    public void addHideButtonActionListener(ActionListener listener)
    {
    	mHideButton.addActionListener(listener);
    	mHideButtonListener = listener;
    }
    
    public void setHideButtonVisible(boolean visible)
    {
    	mHideButtonVisible = visible;
    	layoutPanel();
    }
    
    public void setUndockButtonVisible(boolean visible)
    {
    	mUndockButtonVisible = visible;
    	layoutPanel();
    }
    
    /**
     * Stores the flag, rebuilds the layout so the content row is added or dropped, and then
     * switches the hide button's symbol.
     */
    public void setContentVisible(boolean visible)
    {
    	mContentVisible = visible;
    	layoutPanel();
    	mHideButton.setSymbol(mContentVisible ? 2 : 1);
    }
    
    public boolean isContentVisible()
    {
    	return mContentVisible;
    }
    
    public void setTitle(String title)
    {
    	mCaption.setText(title);
    }
    
    private boolean mContentVisible = true;
    private boolean mHideButtonVisible = true;
    private boolean mUndockButtonVisible = true;
    
    private DoubleClickListener mDoubleClickListener = new DoubleClickListener();
    /**
     * Only a click count of exactly two fires the stored hide action. It is attached to both the
     * caption and the title bar, so a double click on either one toggles the panel.
     */
    class DoubleClickListener implements MouseListener
    {
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(e.getClickCount() == 2)
				mHideButtonListener.actionPerformed(new ActionEvent(this, 0, ""));
		}
		@Override
		public void mousePressed(MouseEvent e)
		{
		}
		@Override
		public void mouseReleased(MouseEvent e)
		{
		}
		@Override
		public void mouseEntered(MouseEvent e)
		{
		}
		@Override
		public void mouseExited(MouseEvent e)
		{
		}
    }
    
    private void initComponents(String title)
    {
    	TitledBorder titledBorder = new CustomTitledBorder();
    	setBorder(titledBorder);
    	mCaption = new JLabel(title);
        mTitlePanel = new JPanel();
        mTitlePanel.setBackground(BACK_COLOR);
        mCaption.setForeground(Color.WHITE);
        mCaption.addMouseListener(mDoubleClickListener);
        mTitlePanel.addMouseListener(mDoubleClickListener);
     
		mUndockButton.setSymbolColor(Color.WHITE);
		mUndockButton.setPressedBackgroundColor(BACK_COLOR);
		mUndockButton.setToolTipText("Undock");
		mHideButton.setSymbolColor(Color.WHITE);
		mHideButton.setPressedBackgroundColor(BACK_COLOR);
		mHideButton.setToolTipText("Hide/Unhide");
		mDropMenuButton.setSymbolColor(Color.WHITE);
		mDropMenuButton.setPressedBackgroundColor(BACK_COLOR);
		mDropMenuButton.setToolTipText("Settings menu");
    }
    
    /**
     * Rebuilds everything from scratch on each call. Take a known drop menu with both other
     * buttons visible: layoutX becomes "5 [grow, shrink,fill]10[shrink 0] 2[shrink 0] 2[shrink 0]
     * 2", which gives one growing caption column plus three fixed button columns.
     */
    private void layoutPanel()
    {
        removeAll();
        if(mContentVisible)
        	setLayout(new MigLayout("","0[grow, fill]0","0[]0[grow, fill]0"));
        else
        	setLayout(new MigLayout("","0[grow, fill]0","0[]0"));


        String layoutX = "5 [grow, shrink,fill]10";
        if(mDropMenu != null)
        	layoutX += "[shrink 0]" +
	        		" 2";
        if(mHideButtonVisible)
        	layoutX += "[shrink 0]" +
	        		" 2";
        if(mUndockButtonVisible)
        	layoutX += "[shrink 0]" +
	        		" 2";

        mTitlePanel.setLayout(new MigLayout("", layoutX, "2[fill]2"));
        mTitlePanel.removeAll();

        // The caption may shrink down to 15 pixels, while the buttons' columns use shrink 0. This
        // keeps the buttons at full size in a narrow panel.
        mTitlePanel.add(mCaption, "shrink, w 15::");
        if(mHideButtonVisible)
        	mTitlePanel.add(mHideButton);
        if(mDropMenu != null)
	        mTitlePanel.add(mDropMenuButton);
        if(mUndockButtonVisible)
	        mTitlePanel.add(mUndockButton);

        if(mContentVisible)
        {
        	add(mTitlePanel, "wrap");
        	add(mContentPanel);
        }
        else
        {
        	add(mTitlePanel, "");
        }
        // Sizes the panel to its new preferred size right away, and then revalidates so that any
        // parent layout is updated too.
        setSize(getPreferredSize());
        revalidate();
        repaint();
    }
    
    private ActionListener mHideButtonListener = null;
    
    // Titled border with fixed narrow insets
    class CustomTitledBorder extends TitledBorder
    {
        /**
         * These fixed 2-pixel insets replace TitledBorder's own insets. The title is the empty
         * string, so the border draws only a thin frame.
         */
        private Insets customInsets = new Insets(2, 2, 2, 2);

		public CustomTitledBorder()
		{
			super("");
		}
		
        @Override
        public Insets getBorderInsets(Component c)
        {
            return customInsets;
        }
    }
    
    /**
     * Implemented by content that supplies the popup menu shown from the title bar's drop button.
     */
    public interface DropMenuInterface
    {
    	public JPopupMenu getDropMenu();
    }
}
