/*
 * Wraps a frame that is disposed, not hidden, when closed, and turns window events into two
 * observer channels: visibility changes and close requests. A window-button close sends visibility
 * false and then the close notification. showView(false) sends visibility false and then disposes
 * the frame. notifyVisibleObservers keeps the last state sent and drops a repeat of that same
 * state, so observers see only real changes.
 */
package cz.renvelin.pixelman.shared.singlemgr;

import cz.renvelin.pixelman.shared.dialogs.JFrameWithIcon;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public abstract class SingleView implements SingleViewInterface {
	protected JFrameWithIcon mFrame;
	protected Observable<Object> mCloseViewObservable = new Observable<Object>();
	protected JFrame mParentFrame = null;
	protected Observable<Boolean> mVisibleObservable = new Observable<Boolean>();
	/**
	 * -1 means nothing sent yet, so the first true or false always reaches observers; afterwards 1
	 * or 0 mirrors the last value sent.
	 */
	protected int mLastVisibleState = -1;
	protected int mViewStyle = 0;
	protected Rectangle mViewBounds;
	
	public SingleView() {
		mFrame = new JFrameWithIcon();
		mFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addOnCloseListener();
	}
	
	@Override
	public void setViewBounds(Rectangle bounds) {
		// With no saved bounds the window is centred on screen; a fixed-size frame takes only the
		// saved position and keeps its own size.
		if (bounds == null)
			mFrame.setLocationRelativeTo(null);
		else if (mFrame.isResizable()) {
			mFrame.setBounds(bounds);
		}
		else
			mFrame.setLocation(bounds.x, bounds.y);	
	}

	@Override
	public Rectangle getViewBounds() {
		return mFrame.getBounds();
	}

	@Override
	public void showView(boolean visible) {
		// An already visible frame is only raised, so no second visible notification is sent.
		if(mFrame.isVisible() && visible) {
			mFrame.toFront();
		}
		else if (visible) {
			mFrame.setVisible(true);
			notifyVisibleObservers(true);
		}
		else {
			notifyVisibleObservers(false);
			mFrame.dispose();
		}
	}

	@Override
	public String getViewTitle() {
		return mFrame.getTitle();
	}

	@Override
	public void setViewTitle(String title) {
		mFrame.setTitle(title);
	}

	@Override
	public void setViewParentFrame(JFrame parent) {
		// A null parent makes the frame its own parent.
		if (parent == null)
			mParentFrame = mFrame;
		else
			mParentFrame = parent;
	}
	
	
	@Override
	public void setViewStyle(int viewStyle) {
		mViewStyle = viewStyle;
	}

	@Override
	public void registerViewCloseObserver(Observer<Object> o) {
		mCloseViewObservable.addObserver(o);
	}

	@Override
	public void registerVisibleChangeObserver(Observer<Boolean> o) {
		mVisibleObservable.addObserver(o);
	}
	
	@Override
	public void notifyVisibleObservers(boolean value) {
		if ((value && mLastVisibleState == 1) || (!value && mLastVisibleState == 0))
			return;
		mLastVisibleState = value ? 1 : 0;
		mVisibleObservable.notifyObservers(value);
	}
	
    private void addOnCloseListener() {
    	mFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
            	// Visibility false goes out before the close observers run, so they find the view
            	// already marked hidden.
            	notifyVisibleObservers(false);
            	mCloseViewObservable.notifyObservers();
            }
        });
    }

}
