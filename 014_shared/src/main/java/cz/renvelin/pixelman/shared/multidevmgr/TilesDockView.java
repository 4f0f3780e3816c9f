/*
 * Shows each docked device view as a titled tile in one frame, arranging the tiles in a
 * near-square grid that is rebuilt whenever a view is added or removed. Add and remove run on the
 * Swing thread and keep three maps in step: panel to view, which sizes the grid and gives
 * notification order; title to panel, which gives tile order; and view to its undock observable.
 * Each tile's undock button notifies that observable when clicked. Frame visibility changes are
 * passed on to every docked view, and removing the last view disposes the frame.
 */
package cz.renvelin.pixelman.shared.multidevmgr;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.gui.TitledPanel;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Tiles dock view implementation.
 * 
 */
public class TilesDockView implements DockViewInterface
{
        // The view's frame.
        protected JFrame mFrame;

        // Maps view panels to view objects in this dock view.
        private LinkedHashMap<JPanel, DevViewInterface> mViewTable =
                new LinkedHashMap<JPanel, DevViewInterface>();

        // Maps view objects to observables notified when the view is undocked.
        private HashMap<DevViewInterface, Observable> mObservableTable =
                new HashMap<DevViewInterface, Observable>();

        // Maps titles to view panels which are known to the dock view.
        private TreeMap<String, JPanel> mViewTitles =
                new TreeMap<String, JPanel>();

        // Dock view's id and name.
        private String mDockViewID;
        /**
         * Returned by getDockViewName; setViewTitle changes only the frame title, not this field.
         */
        private String mDockViewName = "";

        // Whether the view bounds have been set.
        private boolean mBoundsSet = false;

        // The dock view's main panel.
        private JPanel mMainPanel = new JPanel();

        /**
         * Creates a new instance of the dock view.
         * 
         * @param dockViewID Dock view's unique id.
         * @param dockViewName Dock view's name.
         */
        public TilesDockView(String dockViewID, String dockViewName)
        {
                mFrame = new JFrame();
                SharedFuncs.setFrameIconImage(mFrame);
                mDockViewID = dockViewID;
                mDockViewName = dockViewName;
                mFrame.setTitle(dockViewName);
                initComponents();
                mFrame.setSize(300, 300);
                mFrame.pack();
        }

        @Override
        public void addDevView(final DevViewInterface view, String viewTitle)
        {
                // Add the view in the Swing thread.
                SharedFuncs.runInSwingThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Docking sets style 1 here, and removeDevView sets style 0 again.
                                view.setViewStyle(1);
                                mViewTable.put(view.getViewPanel(), view);
                                // The key is the title the view reports itself, and the TreeMap
                                // keeps tiles in sorted title order.
                                mViewTitles.put(view.getViewTitle(), view.getViewPanel());
                                view.setViewParentFrame(mFrame);
                                // Both maps must be filled first, since layoutPanels takes the
                                // grid size from one and the tile order from the other.
                                layoutPanels();
                                // Only the first placement packs and centers the frame; once
                                // bounds are set here or by setViewBounds, later additions keep
                                // its size and position.
                                if (!mBoundsSet)
                                {
                                        mFrame.pack();
                                        mFrame.setLocationRelativeTo(null);
                                        mBoundsSet = true;
                                }
                                // showView notifies only on a visibility change, so a view joining
                                // a frame already on screen is told at once.
                                if (isViewVisible())
                                        view.notifyVisibleObservers(true);
                        }
                });
        }

        @Override
        public void removeDevView(final DevViewInterface view)
        {
                SharedFuncs.runInSwingThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                view.setViewStyle(0);
                                mObservableTable.remove(view);
                                mViewTitles.remove(view.getViewTitle());
                                mViewTable.remove(view.getViewPanel());
                                layoutPanels();
                                // Removing the last view hides the frame; with the table empty, no
                                // view receives the notification.
                                if (mViewTable.size() == 0)
                                        showView(false);
                        }
                });
        }

        @Override
        public String getDockViewID()
        {
                return mDockViewID;
        }

        @Override
        public String getDockViewName()
        {
                return mDockViewName;
        }

        @Override
        public void setViewMenuBar(JMenuBar menuBar)
        {
        }

        @Override
        public void setViewBounds(Rectangle bounds)
        {
                // A null rectangle only recenters and leaves mBoundsSet false, so the next
                // addDevView still packs the frame.
                if (bounds == null)
                        mFrame.setLocationRelativeTo(null);
                else
                {
                        // A fixed-size frame keeps its size and takes only the position.
                        if (mFrame.isResizable())
                                mFrame.setBounds(bounds);
                        else
                                mFrame.setLocation(bounds.x, bounds.y);
                        mBoundsSet = true;
                }
        }

        @Override
        public Rectangle getViewBounds()
        {
                // Null only while no bounds were ever set and no view is docked.
                if (mBoundsSet || !mViewTable.isEmpty())
                        return mFrame.getBounds();
                return null;
        }

        @Override
        public void showView(boolean visible)
        {
                // Showing a frame that is already visible only raises it and sends nothing; hiding
                // disposes it, after which isViewVisible reads false, so each view is told false.
                if (mFrame.isVisible() && visible)
                        mFrame.toFront();
                else if (visible)
                {
                        mFrame.setVisible(true);
                        notifyViewVisibleObservers();
                }
                else
                {
                        mFrame.dispose();
                        notifyViewVisibleObservers();
                }
        }

        @Override
        public void focusView(DevViewInterface view)
        {
                // The argument is ignored, because every tile lives in this one frame.
                mFrame.toFront();
        }

        @Override
        public boolean isViewVisible()
        {
                return mFrame.isVisible();
        }

        @Override
        public boolean isDevViewVisible(DevViewInterface devView)
        {
                return isViewVisible();
        }

        @Override
        public void setViewTitle(String title)
        {
                mFrame.setTitle(title);
        }

        @Override
        public void packView()
        {
                mFrame.pack();
        }

        @Override
        public void registerUndockObserver(DevViewInterface devView, Observer<String> o)
        {
                // Each call makes a fresh Observable, so registering again for the same view
                // replaces the earlier observer.
                Observable<String> observable = new Observable<String>();
                observable.addObserver(o);
                mObservableTable.put(devView, observable);
        }

        @Override
        @SuppressWarnings("rawtypes")
        public void registerSelectedViewChangedObserver(Observer o)
        {
        }

        /**
         * Notifies all views in this dock view that the dock view visibility
         * changed.
         */
        private void notifyViewVisibleObservers()
        {
                // The state is read from the frame, so this must run after the frame's visibility
                // has changed.
                for (DevViewInterface view : mViewTable.values())
                        view.notifyVisibleObservers(isViewVisible());
        }

        /**
         * Initializes the dock view's components.
         */
        private void initComponents()
        {
                mFrame.add(mMainPanel);
        }

        /**
         * Layouts the view panels based on the current number of views in
         * mViewTable.
         */
        private void layoutPanels()
        {
                // Old tiles are removed first so that panels are not added twice; with no views,
                // the panel stays empty and the method returns without revalidating.
                mMainPanel.removeAll();

                int size = mViewTable.size();
                if (size == 0)
                        return;

                // Columns round the square root up and rows round it to nearest, which always
                // gives at least size cells: 5 views gives sqrt 2.236, so 3 columns and 2 rows; 2
                // views gives 2 by 1; 9 gives 3 by 3.
                double sqrt = Math.sqrt(size);
                int cols = (int)Math.ceil(sqrt);
                int rows = (int)Math.round(sqrt);
                int col = 0;
                int row = 0;
                String layoutX = "";
                String layoutY = "";

                // For 3 columns this builds "r [fill, grow] r [fill, grow] r [fill, grow] r", an r
                // gap at each edge and between the filling columns.
                for (int i = 0; i < cols; i++)
                        layoutX += "r [fill, grow] ";
                layoutX += "r";

                for (int i = 0; i < rows; i++)
                        layoutY += "r [fill, grow] ";
                layoutY += "r";

                mMainPanel.setLayout(new MigLayout("", layoutX, layoutY));

                for (String title : mViewTitles.keySet())
                {
                        final JPanel panel = mViewTitles.get(title);
                        TitledPanel viewPanel = new TitledPanel(mViewTable.get(panel).getViewTitle(),
                                new MigLayout("", "0[fill, grow]0", "0[fill, grow]0"));
                        viewPanel.setHideButtonVisible(false);
                        // The observable is looked up at click time, so an observer registered
                        // after layout still works; a view without one does nothing.
                        viewPanel.addUndockButtonActionListener(new ActionListener()
                        {
                                @Override
                                public void actionPerformed(ActionEvent e)
                                {
                                        Observable observable =
                                                mObservableTable.get(mViewTable.get(panel));
                                        if (observable != null)
                                                observable.notifyObservers();
                                }
                        });
                        viewPanel.addContent(panel);

                        // A row wraps after its last column, except on the last row. With 5 views
                        // and 3 columns, the third tile wraps, and the fourth and fifth fill row
                        // two.
                        col++;
                        if (col >= cols && row < rows - 1)
                        {
                                col = 0;
                                row++;
                                // The size groups sgx 1 and sgy 2 give all tiles equal width and
                                // equal height.
                                mMainPanel.add(viewPanel, "wrap, sgx 1, sgy 2");
                        }
                        else
                                mMainPanel.add(viewPanel, "sgx 1, sgy 2");
                }
                mMainPanel.revalidate();
        }
}
