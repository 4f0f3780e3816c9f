package cz.renvelin.pixelman.shared.multidevmgr;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.ObservableJMenuItem;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * Implementation of DevViewInterface.
 * Creates JFrame for the view and initializes respective menu items.
 * 
 */
public abstract class DevView implements DevViewInterface {
	
	public static final String DOCK_TO_TEXT = "Dock to";
	public static final String DOCK_TEXT = "Dock";
	public static final String UNDOCK_TEXT = "Undock";
	
	protected JFrame mFrame;

	protected String mDockViewID = null;

	// Observables
	protected Observable<String> mDockViewIDChangeObservable = new Observable<String>();
	protected Observable<Object> mCloseViewObservable = new Observable<Object>();
	
	protected JFrame mParentFrame = null;
	
	// If true, showView(true) is called after undocking
	private boolean mShouldShow = false;

	// Docking menu
	protected JMenu mDockingMenu = new JMenu("Docking");	// Use JMenu so as it can be attached to dev view menu bar
	
	protected Observable<String> mDockingObservable = new Observable<String>(); // Destination dock ID
	protected Observable<Boolean> mVisibleObservable = new Observable<Boolean>();

	/* Last state in which the mVisibleObservers were notified.
	 * 1 = notified of "visible" state, 0 = notified of "invisible" state, -1 = not notified yet
	 */
	protected int mLastVisibleState = -1;

	protected int mViewStyle = 0;
	protected boolean mViewInitialized = false;

	protected Rectangle mViewBounds;


	/**
	 * The frame is created once and reused across dock/undock cycles; DISPOSE_ON_CLOSE keeps it
	 * reusable, since showing it again after dispose works.
	 */
	public DevView() {
        mFrame = new JFrame();
        mFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addOnCloseListener();
        SharedFuncs.setFrameIconImage(mFrame);
    }

	/**
	 * Set dock view to which the view would be docked to.
	 * Use "" to undock.
	 */
	public void setDockViewID(final String newDockViewID) {
		SharedFuncs.runInSwingThread(new Runnable() {
			public void run() {
				if (!(isDocked(mDockViewID)) && isDocked(newDockViewID)) {
					// UNDOCKED -> DOCKED
					// Save bounds to settings
					if (mViewBounds == null)
						mFrame.pack();
					// Bounds are captured before the panel leaves the frame, so a later undock can
					// restore the same size and position.
					mViewBounds = getViewBounds();

					// Remove from mFrame
					if (getMainPanel() != null)
						mFrame.remove(getMainPanel());
					// The menu bar is detached here because the dock view takes it over through
					// getViewMenuBar().
					mFrame.setJMenuBar(null);

					// The ID is set before observers are notified, so they read the new value
					// through getDockViewID().
					mDockViewID = newDockViewID;
					mDockViewIDChangeObservable.notifyObservers(mDockViewID);

				} else if (isDocked(mDockViewID) && !isDocked(newDockViewID)) {
					// DOCKED -> UNDOCKED
					mShouldShow = false;
					// Member must be set before notifying observers
					mDockViewID = newDockViewID;
					mDockViewIDChangeObservable.notifyObservers(mDockViewID);

					// Add panels to JFrame
					if (getMainPanel() != null)
						mFrame.getContentPane().add(getMainPanel());

					// The panel is re-added before packing or setting bounds; packing an empty
					// frame would give it no size.
					if (getMainMenuBar() != null)
						mFrame.setJMenuBar(getMainMenuBar());

					// Pack --  need to be done after adding components to frame
					if (mViewBounds == null) {
						// Bounds not yet set -> pack and set
						mViewBounds = getViewBounds();
						// In this branch mViewBounds is read before pack, so it holds the frame's
						// bounds before packing, not after.
						mFrame.pack();
					} else {
						// Bounds already set
						mFrame.setBounds(mViewBounds);
					}

					// mShouldShow was cleared at the start of this branch, so this only fires if
					// an observer asked to show the view during the notify above.
					if (mShouldShow)
						showView(true);

				} else {
					// We stay either docked or undocked.
					// If dock view wasn't changed (perhaps it was only enabled/disabled)
					// we don't have to do anything
					// otherwise the view has remained undocked,
					// only mDockViewID can change
					mDockViewID = newDockViewID;
					// Menu items need refreshing even here, because moving from one dock to
					// another changes which item matches the current ID.
					setEnabledStateDockingMenuItems();
				}
			}
		});
	}

	/**
	 * Rebuilds the docking menu from scratch. A null list leaves the menu empty, with not even the
	 * Undock item.
	 */
	public void setDockViews(final List<DockViewInterface> dockViews) {
		SharedFuncs.runInSwingThread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				mDockingMenu.removeAll();

				if (dockViews == null)
					return;

				// Update docking menu
				Observer<String> dockingObserver = new Observer<String>() {
					public void update(Observable<String> o, String arg) {
						mDockingObservable.notifyObservers(arg);
					}
				};

				// Add main dock view item
				ObservableJMenuItem<String> menItem = new ObservableJMenuItem<String>(UNDOCK_TEXT);
				// The empty argument means undock, matching the isDocked() rule that "" is not a
				// dock view.
				menItem.setArgument("");
				menItem.addObserver(dockingObserver);	// Listen to the menu item
				mDockingMenu.add(menItem);

				// Add other dock view items
				for (DockViewInterface dockView : dockViews) {
					String name = dockView.getDockViewName();
					// A dock view with an empty name is treated as the main dock and gets the
					// plain "Dock" label.
					menItem = new ObservableJMenuItem<String>(name.equals("") ? DOCK_TEXT : DOCK_TO_TEXT + " " + name);
					menItem.setArgument(dockView.getDockViewID());
					menItem.addObserver(dockingObserver);	// Listen to the menu item
					// The main dock item goes at index 1, right after Undock, whatever its place
					// in the list.
					if (name.equals(""))
						mDockingMenu.insert(menItem, 1);
					else
						mDockingMenu.add(menItem);
				}
			}
		});
	}

	public String getDockViewID() {
		return mDockViewID;
	}

	public boolean isDocked() {
		return isDocked(mDockViewID);
	}

	/**
	 * @return Menu bar of the view, used by DockView.setViewMenuBar().
	 */
	
	public JMenuBar getViewMenuBar() {
		return getMainMenuBar();
	}

	public JPanel getViewPanel() {
		return getMainPanel();
	}

	public void setViewBounds(Rectangle bounds) {
		if (bounds == null) {
			// A null bounds value centres the frame on screen instead of restoring a size.
			mFrame.setLocationRelativeTo(null);
		} else {
			// A non-resizable frame keeps its own size and only takes the position.
			if (mFrame.isResizable())
				mFrame.setBounds(bounds);
			else
				mFrame.setLocation(bounds.x, bounds.y);
		}
	}

	public Rectangle getViewBounds() {
		return mFrame.getBounds();
	}

	public void showView(boolean visible) {
		// A docked view is shown through its dock view, so a request to show it here is ignored.
		if (isDocked() && visible)
			; // Docked and set visible should not happen
		else if (mFrame.isVisible() && visible)
			mFrame.toFront();
		else if (visible) {
			// With no content yet, the show request is remembered and replayed after undocking
			// adds the panel.
			if (mFrame.getContentPane().getComponentCount() == 0 && visible) {
				// Content not yet available
				mShouldShow = true;
				return;
			}
			mFrame.setVisible(true);
			notifyVisibleObservers(true);
		} else {
			// While docked, the dock view reports visibility, so none is reported here.
			if (!isDocked())
				notifyVisibleObservers(false);
			// Disposing the frame while it is docked is safe to do, because the panel already
			// lives in the dock view.
			mFrame.dispose(); // Also sets visible false
		}
	}

	public String getViewTitle() {
		return mFrame.getTitle();
	}

	public void setViewTitle(String title) {
		mFrame.setTitle(title);
	}

	public void setViewParentFrame(JFrame parent) {
		// With no parent given, the view's own frame becomes its parent.
		if (parent == null)
			mParentFrame = mFrame;
		else
			mParentFrame = parent;
	}

	public void setViewStyle(int viewStyle) {
		mViewStyle = viewStyle;
	}

	public void registerDockViewIDChangeObserver(Observer<String> o) {
		mDockViewIDChangeObservable.addObserver(o);
	}

	public void registerViewCloseObserver(Observer<Object> o) {
		mCloseViewObservable.addObserver(o);
	}

	public void registerDockMenuObserver(Observer<String> o) {
		mDockingObservable.addObserver(o);
	}

	public void registerVisibleChangeObserver(Observer<Boolean> o) {
		mVisibleObservable.addObserver(o);
	}

	public void notifyVisibleObservers(boolean visible) {
		// Do not notify observers that the view is currently in state they know.
		if ((visible && mLastVisibleState == 1)
			|| (!visible && mLastVisibleState == 0))
			return;
		// Repeated calls with the same state are dropped, so observers see only real changes.
		mLastVisibleState = visible ? 1 : 0;
		mVisibleObservable.notifyObservers(visible);
	}

	public void notifyCloseObservers() {
		mCloseViewObservable.notifyObservers();
	}

	/**
	 * @return Main panel corresponding to the dev view
	 * Is placed within dev view if the view is not docked
	 * Is placed within dock view if the view is docked.
	 */
	protected abstract JPanel getMainPanel();

	/**
	 * @return Menu bar corresponding to the dev view
	 * Is attached to dev view if the view is not docked
	 * Is attached to dock view if the view is docked.
	 */
	protected abstract JMenuBar getMainMenuBar();

	/**
	 * @return true if dockViewID names a dock view (neither null nor "").
	 */
	private boolean isDocked(String dockViewID) {
		return dockViewID != null &&!dockViewID.equals("");
	}

	/**
	 * Enable every menu item except for the one having argument=mDockViewID
	 */
	@SuppressWarnings("unchecked")
	private void setEnabledStateDockingMenuItems() {
		// Every component in the menu is cast to an item; this relies on setDockViews adding only
		// ObservableJMenuItem entries.
		Component[] items = mDockingMenu.getComponents();
		for (int i = 0; i < items.length; i++) {
			ObservableJMenuItem<String> item = (ObservableJMenuItem<String>)items[i];
			// An item is disabled when its argument matches the current dock ID, so you cannot
			// pick the place the view is already in.
			item.setEnabled(!item.getArgument().equals(mDockViewID));
		}
	}

	private void addOnCloseListener() {
		mFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing by the window button counts as going invisible and as closing the view.
				notifyVisibleObservers(false);
				mCloseViewObservable.notifyObservers();
			}
		});
	}

}
