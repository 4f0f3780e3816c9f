/*
 * Hosts docked dev views as tabs of a JTabbedPane inside its own JFrame, with mViewTable mapping
 * each tab panel back to its view. Selecting a tab, through the change listener or focusView,
 * routes to tabChanged, which installs the selected view's menu bar on the frame and reports
 * visibility. The previously selected view is told it is invisible, and the selected one receives
 * the frame's visibility. Adding and removing tabs runs on the Swing thread, and removing the last
 * tab disposes the frame.
 */
package cz.renvelin.pixelman.shared.multidevmgr;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Remembers (in mTabbedPane) DevViews which can be docked
 * 
 * 
 */
public class DockView implements DockViewInterface {
	private JFrame mFrame;
	private Observable<DevViewInterface> mTabChangeObservable = new Observable<DevViewInterface>();
	/**
	 * Keyed by each view's panel, which is also the tab component, so the selected component of
	 * mTabbedPane can be looked up to find its view.
	 */
	private LinkedHashMap<JPanel, DevViewInterface> mViewTable = new LinkedHashMap<JPanel, DevViewInterface>();

	private String mDockViewID = null;
	private String mDockViewName = "";
	/**
	 * Becomes true once the first addDevView sizes the frame or setViewBounds applies bounds;
	 * after that, adding views never resizes or recenters the frame.
	 */
	private boolean mBoundsSet = false;
	/**
	 * A start width of 0 means the frame is packed to its content instead of getting a fixed size.
	 */
	private int mStartWidth = 0;
	private int mStartHeight = 0;
	
	// Indicates the previously visible devView
	private DevViewInterface mPreviousDevView = null;
	

	public DockView(String dockViewID, String dockViewName) {
		mFrame = new JFrame();
        SharedFuncs.setFrameIconImage(mFrame);

		mDockViewID = dockViewID;
		mDockViewName = dockViewName;
		
		initComponents();
		addHandlers();
		mFrame.pack();
		mFrame.setLocationRelativeTo(null);
		addOnCloseListener();

	}

	public DockView(String dockViewID, String dockViewName, int startWidth, int startHeight) {
		mFrame = new JFrame();
        SharedFuncs.setFrameIconImage(mFrame);

		mDockViewID = dockViewID;
		mDockViewName = dockViewName;

		initComponents();
		addHandlers();
		
		mStartWidth = startWidth;
		mStartHeight = startHeight;
		mFrame.setSize(startWidth, startHeight);
		mFrame.setLocationRelativeTo(null);
		
		addOnCloseListener();
	}

	public void addDevView(final DevViewInterface view, final String viewTitle) {
		SharedFuncs.runInSwingThread(new Runnable() {
			public void run() {
				mViewTable.put(view.getViewPanel(), view);
				mTabbedPane.addTab(viewTitle, view.getViewPanel());
				view.setViewParentFrame(mFrame);
				
				// Update view
				if (mTabbedPane.getTabCount() == 1) {
					tabChanged();
				} else {
					// Not first view added -> the new tab is not selected, so the view is invisible
					view.notifyVisibleObservers(false);
				}

				if (!mBoundsSet) {
					if (mStartWidth != 0)
						mFrame.setSize(mStartWidth, mStartHeight);
					else
						mFrame.pack();
					mFrame.setLocationRelativeTo(null);
					mBoundsSet = true;
				}
			}
		});
	}

	public void removeDevView(final DevViewInterface view) {
		SharedFuncs.runInSwingThread(new Runnable() {
			public void run() {
				// Delete desired view from mTabbedPane
				Component[] tabs = mTabbedPane.getComponents();
				JPanel viewPanel = view.getViewPanel();

				for (int i = 0; i < tabs.length; i++) {
					if (tabs[i] == viewPanel) {
						// Found
						boolean wasSelected = (mTabbedPane.getSelectedIndex() == i);
						if (wasSelected)
							mPreviousDevView  = null;
						mViewTable.remove(viewPanel);
						// Select a neighbouring tab
						if (wasSelected) {
							// The next tab is preferred, then the previous one. For example,
							// removing selected tab 2 of 3 selects tab 1, and removing the only
							// tab selects nothing.
							if (i + 1 < tabs.length)
								mTabbedPane.setSelectedIndex(i + 1);
							else if (i - 1 >= 0)
								mTabbedPane.setSelectedIndex(i - 1);
						}
						mTabbedPane.removeTabAt(i);
						break;
					}
				}
				// Once no tabs remain, the frame is disposed and its now-empty bounds are no
				// longer shown.
				if (mTabbedPane.getTabCount() == 0) {
					showView(false);
				}
			}
		});
	}

	public String getDockViewID() {
		return mDockViewID;
	}

	public String getDockViewName() {
		return mDockViewName;
	}

	/**
	 * Used to set the dock view menu bar from currently visible dev view
	 */
	public void setViewMenuBar(JMenuBar menuBar) {
		mFrame.setJMenuBar(menuBar);
	}

	/**
	 * Observers receive the newly selected DevViewInterface
	 */
	public void registerSelectedViewChangedObserver(Observer<DevViewInterface> o) {
		mTabChangeObservable.addObserver(o);
	}

	public void registerUndockObserver(DevViewInterface devView, Observer o) {
	}

	public void setViewBounds(Rectangle bounds) {
		if (bounds == null) {
			mFrame.setLocationRelativeTo(null);
		} else {
			if (mFrame.isResizable())
				mFrame.setBounds(bounds);
			else
				mFrame.setLocation(bounds.x, bounds.y);
			mBoundsSet = true;
		}
	}

	public Rectangle getViewBounds() {
		// Returns null while no bounds have been set and no view is hosted, because the frame's
		// bounds then come only from the constructor.
		return (mBoundsSet || !mViewTable.isEmpty()) ? mFrame.getBounds() : null;
	}

	public void showView(boolean visible) {
		if (mFrame.isVisible() && visible)
			mFrame.toFront();
		else if (visible) {
			mFrame.setVisible(true);
			notifyViewVisibleObservers();
		} else {
			// Disposing first means the selected view is notified with isViewVisible() false.
			mFrame.dispose(); // Also sets visible false
			notifyViewVisibleObservers();
		}
	}

	public void focusView(DevViewInterface view) {
		Component[] tabs = mTabbedPane.getComponents();
		JPanel viewPanel = view.getViewPanel();

		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == viewPanel) {
				// Found
				mTabbedPane.setSelectedIndex(i);
				// Called explicitly because selecting an index that is already selected fires no
				// change event; otherwise the listener also calls it, and DevView drops repeated
				// notifications.
				tabChanged();
				break;
			}
		}
	}

	public boolean isViewVisible() {
		return mFrame.isVisible();
	}

	public boolean isDevViewVisible(DevViewInterface devView) {
		JPanel viewPanel = devView.getViewPanel();
		// A docked view counts as visible only while its tab is selected and the frame is shown.
		return (mTabbedPane.getSelectedComponent() == viewPanel && isViewVisible());
	}

	public void setViewTitle(String title) {
		mFrame.setTitle(title);
	}


	public void packView() {
		mFrame.pack();
	}

	/////////////////////////////////////////////////////////////////////

	/**
	 * Triggered when a new tab is selected.
	 * Updates main menu bar and notifies the views' visibility observers
	 */
	private void tabChanged() {
		SharedFuncs.runInSwingThread(new Runnable() {
			public void run() {
				try {
					// With no tab selected, the lookup yields null and the exception from
					// getViewMenuBar is swallowed, so the menu bar and observers stay unchanged.
					DevViewInterface view = mViewTable.get((JPanel)mTabbedPane.getSelectedComponent());
					setViewMenuBar(view.getViewMenuBar());
					notifyViewVisibleObservers();
				} catch (Exception ex) {
					// ignored
				}
			}
		});
	}
	
	private void notifyViewVisibleObservers() {
		// Notify observers that the view is now visible
		DevViewInterface view = mViewTable.get((JPanel)mTabbedPane.getSelectedComponent());
		
		// Only a real switch to another view reports the old one as invisible; reselecting the
		// same view sends nothing for it.
		if (mPreviousDevView != null && mPreviousDevView != view) {
			// Previous switched to invisible (conditionally, as it can be an invisible -> invisible change)
			mPreviousDevView.notifyVisibleObservers(false);
		}
		mPreviousDevView = view;
		// The view is null when no tab is selected or the panel is no longer in mViewTable.
		if (view != null) {
			// Notify visibility of the current view
			view.notifyVisibleObservers(isViewVisible());
		}
	}
	
	private void notifyViewClosedObservers() {
		DevViewInterface view = mViewTable.get((JPanel)mTabbedPane.getSelectedComponent());
		if (view != null) {
			view.notifyCloseObservers();
		}
	}

	private void addHandlers() {
		mTabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				try {
					DevViewInterface view = mViewTable.get((JPanel)mTabbedPane.getSelectedComponent()); 
					mTabChangeObservable.notifyObservers(view);
				} catch (Exception ex) {
					// ignored
				}
				tabChanged();
			}
		});
	}
	
	private void addOnCloseListener() {
		mFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The frame is hidden before notifying, so the selected view receives false from
				// isViewVisible().
				mFrame.setVisible(false);
				notifyViewVisibleObservers();
				notifyViewClosedObservers();
			}
		});
	}

	// Elements
	private JTabbedPane mTabbedPane = new JTabbedPane();


	private void initComponents() {
        mFrame.getContentPane().add(mTabbedPane);
	}


}
