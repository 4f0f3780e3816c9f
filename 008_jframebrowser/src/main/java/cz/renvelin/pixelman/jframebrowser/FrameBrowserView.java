/*
 * Builds the Swing window of a frame browser: a tabbed source area with a tree of loaded frames
 * and a file-system tree, a picture preview with a sub-frame combo, and a tree of frame
 * attributes. The view keeps no frame data of its own. Tree models, device lists, ranges and
 * progress are pushed in through setters, and user actions leave as typed Observable notifications
 * to observers added through the register methods. Right-click popups copy the current selection
 * into shared fields (frame ids or files), and the popup item handlers later send those fields on.
 * The constructor configures and lays out the components, packs the frame, then attaches listeners
 * and menus.
 */
package cz.renvelin.pixelman.jframebrowser;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.dialogs.ProgressDialog;
import cz.renvelin.pixelman.shared.gui.Colors;
import cz.renvelin.pixelman.shared.gui.FileJTree;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.ObservableJChbMenuItem;
import cz.renvelin.pixelman.shared.gui.ObservableJMenuItem;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.preview.JMpxPicture;
import cz.renvelin.pixelman.shared.preview.JMpxPictureObserverInterface;
import cz.renvelin.pixelman.shared.preview.JMpxPicturesPanel;
import cz.renvelin.pixelman.shared.preview.JMpxPicturesPanelInterface;
import cz.renvelin.pixelman.shared.singlemgr.SingleView;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/** Main View Class */
public class FrameBrowserView extends SingleView {
	//Constants
	public static final int CURRENT_RANGE = 0;
	/**
	 * Together with CURRENT_RANGE these are the preview range modes. Each value is both what
	 * preview popup observers receive and what mRangeType stores, and each maps to one radio item
	 * in the picture popup.
	 */
	public static final int AUTO_RANGE = 1;
	public static final int SAVED_RANGE = 2;
	public static final int SET_RANGE = 3;
	
	/**
	 * Kinds of work that showProgressDialog can show; any other value keeps the dialog's generic
	 * title and text.
	 */
	public static final int LOADING_FRAMES = 0;
	public static final int EXPORT_FRAMES = 1;
	public static final int CONVERT_FRAMES = 2;
	
	//Private fields
	private Observable<Integer> mFramesTreeSelectObservable =
		new Observable<Integer>(); //frame id
	/**
	 * Carries the absolute path of a plain file picked in the files tree; directories are never
	 * sent.
	 */
	private Observable<String> mFilesTreeSelectObservable = new Observable<String>(); // file path
	/**
	 * Carries the combo's selected index, which is the sub-frame number because the entries are
	 * 0..count-1.
	 */
	private Observable<Integer> mMultiFrameSelectObservable = new Observable<Integer>(); // subframe
	
	/**
	 * Absolute path of the directory chosen in the Load Directory chooser.
	 */
	private Observable<String> mLoadDirectoryObservable = new Observable<String>(); // file path
	/**
	 * The array of files chosen in the multi-select Load Frames chooser.
	 */
	private Observable<File[]> mLoadFramesObservable = new Observable<File[]>();
	
	/**
	 * The five frame popup actions all send the same list, mSelectedFrameIDs, as it was built when
	 * the frames popup opened.
	 */
	private Observable<List<Integer>> mDeleteFrameObservable = new Observable<List<Integer>>(); // list of frame ids
	private Observable<List<Integer>> mHoldFrameObservable = new Observable<List<Integer>>(); // list of frame ids
	private Observable<List<Integer>> mReleaseFrameObservable = new Observable<List<Integer>>(); // list of frame ids
	private Observable<List<Integer>> mSaveFrameObservable = new Observable<List<Integer>>(); // list of frame ids
	private Observable<List<Integer>> mExportFrameObservable = new Observable<List<Integer>>(); // list of frame ids
	/**
	 * File popup actions send mSelectedFiles, as it was collected when the files popup opened.
	 */
	private Observable<File[]> mAddFrameObservable = new Observable<File[]>();
	private Observable<File[]> mConvertFrameObservable = new Observable<File[]>();
	
	/**
	 * Receives one of the four range constants when a range item in the picture popup is chosen.
	 */
	private Observable<Integer> mFramePreviewPopupObservable = new Observable<Integer>();
	
	/**
	 * Double-click notifications are sent with no argument.
	 */
	private Observable<Object> mFramesDoubleClickObservable = new Observable<Object>();
	private Observable<Object> mFilesDoubleClickObservable = new Observable<Object>();
	
	/**
	 * Single receivers rather than observer lists: registering again replaces the previous one.
	 * Device submenu items call them with the device name and mSelectedFiles.
	 */
	private AddToDeviceObserver mAddToDummyObserver;
	private AddToDeviceObserver mAddToFileDeviceObserver;
	
	/**
	 * Non-null only between showProgressDialog and closeProgressDialog; progress updates are
	 * dropped while it is null.
	 */
	private ProgressDialog mProgressDialog; // Progress dialog for import/export
	/**
	 * Created on first use by showRangeDialog and reused for later calls.
	 */
	private RangeDialog mRangeDialog; // Range dialog
	
	/**
	 * Written each time the frames popup opens and left unchanged until the next popup.
	 */
	private LinkedList<Integer> mSelectedFrameIDs; // Selected frame ids for popup menu
	private File[] mSelectedFiles;
	
	/**
	 * Start values for the range dialog. They are overwritten when the dialog is confirmed or a
	 * setter is called.
	 */
	private double mMinRange = 0.0;
	private double mMaxRange = 1.0;
	
	/**
	 * Last range type that was taken; used to restore the radio selection when the Set Range
	 * dialog is cancelled.
	 */
	private int mRangeType = CURRENT_RANGE;
	
	/**
	 * Shared filter instances that setHideDsc swaps on the files tree.
	 */
	private NoHiddenFileFilter mNoHiddenFiles = new NoHiddenFileFilter();
	private NoHiddenNoDscFileFilter mNoHiddenNoDscFiles = new NoHiddenNoDscFileFilter();
	
	/** Default constructor. */
	public FrameBrowserView() {
		// mFrame comes from SingleView and is used by every step below.
		super();
		
		initComponents();
		layoutPanels();
		
		// Packing after layout sizes the frame to the preferred sizes of the laid-out panels.
		mFrame.pack();
		
		// Listeners are attached only after all components exist. createMenus then places the
		// items that addMenuHandlers has already wired.
		addHandlers();
		addMenuHandlers();
		createMenus();
	}
	
	/**
	 * Installs the model in the attribute tree and keeps its first two groups expanded. A listener
	 * added to the model calls expandFrameAttribs on every structure change, and the call at the
	 * end handles the current content. Calling this again with the same model adds a second
	 * listener.
	 */
	public void setFrameAttribTreeModel(javax.swing.tree.TreeModel model) {
		jTreeFrameAttribs.setModel(model);
		
		// Add listener to auto expand paths for frame attribs
		model.addTreeModelListener(new TreeModelListener() {
			@Override public void treeNodesChanged(TreeModelEvent e) {}
			@Override public void treeNodesInserted(TreeModelEvent e) {}
			@Override public void treeNodesRemoved(TreeModelEvent e) {}
			@Override public void treeStructureChanged(TreeModelEvent e) {
				expandFrameAttribs();
			}
		});
		
		expandFrameAttribs();
	}
	
	/**
	 * The root is hidden, so expanding it makes its children the top rows of the frames tree.
	 */
	public void setFramesTreeModel(javax.swing.tree.TreeModel model) {
		jTreeFrames.setModel(model);
		
		Object root = jTreeFrames.getModel().getRoot();
		
		TreePath path = new TreePath(new Object[]{root});
		jTreeFrames.expandPath(path);
	}
	
	/**
	 * Resizes the sub-frame combo to hold the entries 0..count-1 and selects the given index.
	 * Nothing happens while the Frames tab (index 0) is showing. For example, with 3 entries and
	 * count 5 it appends "3" and "4"; with 5 entries and count 2 it removes indices 4, 3 and 2,
	 * working back from the end so that indices do not shift.
	 */
	public void updateMultiFrameCombo(int selected, int count) {
		if (jTpSource.getSelectedIndex() == 0) return;
		// Model edits and setSelectedIndex fire the combo's item listener, which notifies this
		// observable. It is paused for the length of the update and resumed on both exit paths.
		mMultiFrameSelectObservable.pauseNotifications(true);
		int oldCount = mMultiFrameModel.getSize();
		
		// A single-frame file resets the list to the one entry "0"; the selected argument is not
		// applied in this case.
		if (count == 1) {
			mMultiFrameModel.removeAllElements();
			mMultiFrameModel.addElement("0");
			
			// Resumed here as well, because this path returns early.
			mMultiFrameSelectObservable.pauseNotifications(false);
			return;
		}
		// Add elements
		if (oldCount < count) {
			for (int i = oldCount; i < count; i++) {
				mMultiFrameModel.addElement(String.valueOf(i));
			}
		}
		// Delete elements
		else if (oldCount > count) {
			for (int i = oldCount - 1; i >= count; i--) {
				mMultiFrameModel.removeElementAt(i);
			}
		}
		
		// JComboBox rejects an index outside -1..count-1 with an exception, so selected must fit
		// the entries just built.
		jCmbMultiFrame.setSelectedIndex(selected);
		
		mMultiFrameSelectObservable.pauseNotifications(false);
	}
	
	public void setFramesAutoUpdate(boolean autoUpdate) {
		jMitFramesAutoUpdate.setSelected(autoUpdate);
	}
	
	public void setAttribsAutoUpdate(boolean autoUpdate) {
		jMitAttrAutoUpdate.setSelected(autoUpdate);
	}
	
	/**
	 * Updates the check mark and swaps the filter on the files tree. Hidden files are filtered out
	 * in both modes; .dsc files are filtered only when hide is true.
	 */
	public void setHideDsc(boolean hide) {
		jMitHideDSC.setSelected(hide);
		jTreeFiles.setFileFilter(hide ? mNoHiddenNoDscFiles : mNoHiddenFiles);
	}
	
	public void setHoldNewFrames(boolean hold) {
		jMitHoldNew.setSelected(hold);
	}
	
	/**
	 * Creates a new dialog on each call, owned by the main frame, with max as its progress
	 * maximum, and replaces the reference to any earlier dialog. A type other than the three
	 * constants keeps "Progress" and "Please wait ...".
	 */
	public void showProgressDialog(int type, int max) {
		String title = "Progress";
		String text = "Please wait ...";
		
		switch (type) {
			case LOADING_FRAMES: title = "Loading frames";
			text = "Loading frames..."; break;
			
			case EXPORT_FRAMES: title = "Exporting images";
			text = "Exporting images..."; break;
			
			case CONVERT_FRAMES: title = "Converting frames";
			text = "Converting frames..."; break;
		}
		mProgressDialog = new ProgressDialog(mFrame, title, max);
		mProgressDialog.setStatusText(text);
		
		mProgressDialog.showDialog(500);
	}
	
	/**
	 * Does nothing when no dialog is open, so repeated calls are harmless.
	 */
	public void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.closeDialog();
			mProgressDialog = null;
		}
	}
	
	public void setProgressDialogProgress(int progress) {
		if (mProgressDialog != null) mProgressDialog.setProgress(progress);
	}
	
	/**
	 * Checks the matching radio item. Because the four items share a ButtonGroup, the others are
	 * cleared. An unknown type changes no item but is still stored.
	 */
	public void setFramePreviewRangeType(int type) {
		switch (type) {
			case CURRENT_RANGE: jMitPopCurrentRange.setSelected(true); break;
			case AUTO_RANGE: jMitPopAutoRange.setSelected(true); break;
			case SAVED_RANGE: jMitPopSavedRange.setSelected(true); break;
			case SET_RANGE: jMitPopSetRange.setSelected(true); break;
		}
		
		// Stored without notifying preview popup observers, unlike a click on one of the items.
		mRangeType = type;
	}
	
	public JMpxPicturesPanelInterface getPicturesPanel() {
		return jPnlPicture;
	}
	
	public double getMinRange() {
		return mMinRange;
	}
	
	public double getMaxRange() {
		return mMaxRange;
	}
	
	public void setMinRange(double minRange) {
		mMinRange = minRange;
	}
	
	public void setMaxRange(double maxRange) {
		mMaxRange = maxRange;
	}
	
	public JFrame getFrame() {
		return mFrame;
	}
	
	/**
	 * Delegates to the preview panel for the picture of one sub-frame.
	 */
	public JMpxPicture getPicture(int subFrame) {
		return jPnlPicture.getPicture(subFrame);
	}
	
	/**
	 * Rebuilds the dummy-device submenu from scratch, and an empty set leaves it disabled. Each
	 * item captures its own device name. When clicked, it passes that name, with the files
	 * collected by the last files popup, to the single dummy-device observer.
	 */
	public void setDummyDeviceList(Set<String> list) {
		jMenPopAddToDummy.removeAll(); // Clear old items
		jMenPopAddToDummy.setEnabled(list.size() > 0); // Disable if no device in the list
		
		for (final String device : list) {
			JMenuItem item = new JMenuItem(device);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					mAddToDummyObserver.addToDevice(device, mSelectedFiles);
				}
			});
			jMenPopAddToDummy.add(item);
		}
	}
	
	/**
	 * Same rebuild as setDummyDeviceList, but the items report to the file-device observer.
	 */
	public void setFileDeviceList(Set<String> list) {
		jMenPopAddToFileDevice.removeAll(); // Clear old items
		jMenPopAddToFileDevice.setEnabled(list.size() > 0); // Disable if no device in the list
		
		for (final String device : list) {
			JMenuItem item = new JMenuItem(device);
			
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					mAddToFileDeviceObserver.addToDevice(device, mSelectedFiles);
				}
			});
			
			jMenPopAddToFileDevice.add(item);
		}
	}
	
	/**
	 * Observers here receive frame ids picked in the frames tree, and also on a switch back to the
	 * Frames tab.
	 */
	public void registerFramesSelectedTreeObserver(Observer<Integer> o) {
		mFramesTreeSelectObservable.addObserver(o);
	}
	
	public void registerFilesSelectedTreeObserver(Observer<String> o) {
		mFilesTreeSelectObservable.addObserver(o);
	}
	
	public void registerMultiFrameObserver(Observer<Integer> o) {
		mMultiFrameSelectObservable.addObserver(o);
	}
	
	public void registerLoadFramesObserver(Observer<File[]> o) {
		mLoadFramesObservable.addObserver(o);
	}
	
	public void registerLoadDirectoryObserver(Observer<String> o) {
		mLoadDirectoryObservable.addObserver(o);
	}
	
	/**
	 * The check-box and menu-item sources are the observable menu items themselves, so these
	 * observers attach directly to the items.
	 */
	public void registerHideDSCObserver(Observer<Boolean> o) {
		jMitHideDSC.addObserver(o);
	}
	
	public void registerHoldAllObserver(Observer<Object> o) {
		jMitHoldAll.addObserver(o);
	}
	
	public void registerReleaseAllObserver(Observer<Object> o) {
		jMitReleaseAll.addObserver(o);
	}
	
	public void registerHoldNewObserver(Observer<Boolean> o) {
		jMitHoldNew.addObserver(o);
	}
	
	public void registerFramesAutoUpdateObserver(Observer<Boolean> o) {
		jMitFramesAutoUpdate.addObserver(o);
	}
	
	public void registerAttrAutoUpdateObserver(Observer<Boolean> o) {
		jMitAttrAutoUpdate.addObserver(o);
	}
	
	public void registerPopDeleteObserver(Observer<List<Integer>> o) {
		mDeleteFrameObservable.addObserver(o);
	}
	
	public void registerPopHoldObserver(Observer<List<Integer>> o) {
		mHoldFrameObservable.addObserver(o);
	}
	
	public void registerPopReleaseObserver(Observer<List<Integer>> o) {
		mReleaseFrameObservable.addObserver(o);
	}
	
	public void registerPopSaveObserver(Observer<List<Integer>> o) {
		mSaveFrameObservable.addObserver(o);
	}
	
	public void registerPopExportObserver(Observer<List<Integer>> o) {
		mExportFrameObservable.addObserver(o);
	}
	
	public void registerPopAddObserver(Observer<File[]> o) {
		mAddFrameObservable.addObserver(o);
	}
	
	public void registerPopConvertObserver(Observer<File[]> o) {
		mConvertFrameObservable.addObserver(o);
	}
	
	/**
	 * Replaces, rather than adds to, the one observer used by the dummy-device submenu items.
	 */
	public void registerPopAddToDummyObserver(AddToDeviceObserver o) {
		mAddToDummyObserver = o;
	}
	
	public void registerPopAddToFileDeviceObserver(AddToDeviceObserver o) {
		mAddToFileDeviceObserver = o;
	}
	
	public void registerPicturePopup(Observer<Integer> o) {
		mFramePreviewPopupObservable.addObserver(o);
	}
	
	public void registerFramesDoubleClickObserver(Observer<Object> o) {
		mFramesDoubleClickObservable.addObserver(o);
	}
	
	public void registerFilesDoubleClickObserver(Observer<Object> o) {
		mFilesDoubleClickObservable.addObserver(o);
	}
	
	/* ************ PRIVATE METHODS ************** */
	
	/** Method that expands the first two "attribute groups" of frame attributes
	 * JTree */
	private void expandFrameAttribs() {
		// Only children 0 and 1 of the root are expanded, through paths built from the model
		// because the root itself is hidden; deeper levels and later groups stay as they are.
		Object root = jTreeFrameAttribs.getModel().getRoot();
		
		Object child1 = jTreeFrameAttribs.getModel().getChild(root, 0);
		Object child2 = jTreeFrameAttribs.getModel().getChild(root, 1);
		
		TreePath firstPath = new TreePath(new Object[]{root, child1});
		TreePath secondPath = new TreePath(new Object[]{root, child2});
		
		jTreeFrameAttribs.expandPath(firstPath);
		jTreeFrameAttribs.expandPath(secondPath);
	}
	
	/** This method is called when selected tab of "jTpSource" changes */
	private void onTpSourceChanged() {
		// Tab index 0 is Frames and 1 is Browse files, following the add order in layoutPanels.
		jCmbMultiFrame.setEnabled(jTpSource.getSelectedIndex() == 1); // Enable Multi-Frame combo only when files tab is selected
		// A tab switch re-sends the current selection of the newly shown source, so observers can
		// point the preview at it. With no frame selected, nothing is sent.
		if (jTpSource.getSelectedIndex() == 0) {
			// "Frames" tab is selected - notify that frames table was updated
			FramesTreeModel.FrameTreeNode node =
				(FramesTreeModel.FrameTreeNode)jTreeFrames.getLastSelectedPathComponent();
			
			if (node == null) return;
			
			int id = node.getFrameID();
			mFramesTreeSelectObservable.notifyObservers(id);
		}
		else {
			// Files tab is selected - notify that multi-frame combo was changed:
			mMultiFrameSelectObservable.notifyObservers(jCmbMultiFrame.getSelectedIndex());
		}
	}
	
	/** This method is called when menu "Load Directory..." is triggered.
	 * It shows a directory selection dialog and notifies the load directory observers. */
	private void onLoadDirectory() {
		// A new chooser is created on each call and limited to directories; on cancel nothing is
		// sent.
		JFileChooser dialog = new JFileChooser();
		
		dialog.setDialogType(JFileChooser.OPEN_DIALOG);
		dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		if(dialog.showOpenDialog(mFrame) == JFileChooser.APPROVE_OPTION) {
			mLoadDirectoryObservable.notifyObservers(dialog.getSelectedFile().getAbsolutePath());
		}
	}
	
	/** This method is called when menu "Load Frames..." is triggered.
	 * It shows a file selection dialog and notifies the load frames observers. */
	private void onLoadFrames() {
		// Multi-selection lets several frame files be loaded in one step.
		JFileChooser dialog = new JFileChooser();
		
		dialog.setDialogType(JFileChooser.OPEN_DIALOG);
		dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		dialog.setMultiSelectionEnabled(true);
		
		// Show and process result:
		if (dialog.showOpenDialog(mFrame) == JFileChooser.APPROVE_OPTION) {
			mLoadFramesObservable.notifyObservers(dialog.getSelectedFiles());
		}
	}
	
	/** Method to add event listeners -------------------------------------- */
	private void addHandlers() {
		//Frames tree selected
		jTreeFrames.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				FramesTreeModel.FrameTreeNode node =
					(FramesTreeModel.FrameTreeNode)jTreeFrames.getLastSelectedPathComponent();
				
				// Empty selections and nodes with frame id -1 are not announced.
				if (node == null || node.getFrameID() == -1) return;
				
				mFramesTreeSelectObservable.notifyObservers(node.getFrameID());
			}
		});
		
		//Files tree selected
		jTreeFiles.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				FileJTree.FileTreeNode node =
					(FileJTree.FileTreeNode)jTreeFiles.getLastSelectedPathComponent();
				
				// Directories only expand in the tree; only a plain file's absolute path is sent.
				if (node == null || node.getFile().isDirectory()) return;
				
				mFilesTreeSelectObservable.notifyObservers(node.getFile().getAbsolutePath());
			}
		});
		
		//Multi-frame combo
		jCmbMultiFrame.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A change of choice fires both a deselect and a select event, so observers may
				// receive the same index twice.
				mMultiFrameSelectObservable.notifyObservers(jCmbMultiFrame.getSelectedIndex());
			}
		});
		
		//View Disk menu item
		jMitViewDisk.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Changing the tab fires the tab pane's change listener, which runs
				// onTpSourceChanged.
				jTpSource.setSelectedIndex(1);
			}
		});
		
		//View Frames menu item
		jMitViewFrames.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				jTpSource.setSelectedIndex(0);
			}
		});
		
		//JTabbedPane state changed
		jTpSource.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// This is the single place where tab changes reach the observers.
				onTpSourceChanged();
			}
		});
		
		//Load directory observer:
		jMitLoadDirectory.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onLoadDirectory();
			}
		});
		
		//Load file observer:
		jMitLoadFrames.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onLoadFrames();
			}
		});
		
		//Frames tree mouse listener (right-button click):
		jTreeFrames.addMouseListener(new FramesTreeMouseListener());
		
		//Files tree mouse listener
		jTreeFiles.addMouseListener(new FilesTreeMouseListener());
	}
	
	// Method to add menu handlers
	private void addMenuHandlers() {
		// Menu actions switch tabs; the change listener on jTpSource then handles the
		// notification.
		jMitViewDisk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jTpSource.setSelectedIndex(1);
			}
		});
		
		jMitViewFrames.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jTpSource.setSelectedIndex(0);
			}
		});
		
		// Handlers for popup menu items
		jMitPopDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The list was fixed when the popup opened, so the action applies to that snapshot
				// even if the tree selection has changed since.
				mDeleteFrameObservable.notifyObservers(mSelectedFrameIDs);
			}
		});
		
		jMitPopHold.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mHoldFrameObservable.notifyObservers(mSelectedFrameIDs);
			}
		});
		
		jMitPopRelease.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mReleaseFrameObservable.notifyObservers(mSelectedFrameIDs);
			}
		});
		
		jMitPopSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mSaveFrameObservable.notifyObservers(mSelectedFrameIDs);
			}
		});
		
		jMitPopExport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mExportFrameObservable.notifyObservers(mSelectedFrameIDs);
			}
		});
		
		 // Handlers for files
		jMitPopAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Sends the files collected when the files popup opened; convert below sends the
				// same array.
				mAddFrameObservable.notifyObservers(mSelectedFiles);
			}
		});
		
		jMitPopConvert.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mConvertFrameObservable.notifyObservers(mSelectedFiles);
			}
		});
		
		// Preview range menu:
		jMitPopCurrentRange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Observers are told first. The type is then stored as the one to fall back to if
				// Set Range is later cancelled.
				mFramePreviewPopupObservable.notifyObservers(CURRENT_RANGE);
				mRangeType = CURRENT_RANGE;
			}
		});
		
		jMitPopAutoRange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mFramePreviewPopupObservable.notifyObservers(AUTO_RANGE);
				mRangeType = AUTO_RANGE;
			}
		});
		
		jMitPopSavedRange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mFramePreviewPopupObservable.notifyObservers(SAVED_RANGE);
				mRangeType = SAVED_RANGE;
			}
		});
		
		jMitPopSetRange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// When the dialog is confirmed, SET_RANGE is announced and stored. When it is
				// cancelled, the radio selection goes back to the last stored range type, undoing
				// the check that the click on this item caused.
				if (showRangeDialog()) {
					mFramePreviewPopupObservable.notifyObservers(SET_RANGE);
					mRangeType = SET_RANGE;
					jMitPopSetRange.setSelected(true);
				}
				else {
					// Puts the check back on the item of the last stored type.
					setFramePreviewRangeType(mRangeType);
				}
			}
		});
	}
	
	/** Method to get all ids from list of FrameTreeNodes.
	 * A leaf node contributes its own frame id, other nodes
	 * contribute the ids of all their descendant leaves. */
	private LinkedList<Integer> getIDs(FramesTreeModel.FrameTreeNode[] rootNodes) {
		// Example: selecting a leaf with id 7 and a node whose children are leaf 3 and a node with
		// leaves 4 and 5 gives [7, 3, 4, 5]. Order follows the selection array, then child order.
		// If a node and one of its descendants are both selected, both contribute, so an id can
		// appear twice.
		LinkedList<Integer> result = new LinkedList<Integer>(); // List to insert IDs
		
		for (FramesTreeModel.FrameTreeNode rootNode : rootNodes) {
			if (rootNode.isLeaf()) result.add(rootNode.getFrameID()); // Just add this
			else {
				Enumeration<?> e = rootNode.children();
				while (e.hasMoreElements()) {
					FramesTreeModel.FrameTreeNode node = (FramesTreeModel.FrameTreeNode) e.nextElement();
					
					// Recursion on a one-element array reuses the same leaf-collecting rule at
					// every depth.
					if (!node.isLeaf()) result.addAll(getIDs(new FramesTreeModel.FrameTreeNode[]{node})); // = Multi-frame -> get its children
					else result.add(node.getFrameID()); // = Single subframe -> just add its id
				}
			}
		}
		
		return result;
	}
	
	private boolean showRangeDialog() {
		// One-element arrays work as in/out parameters. The dialog starts from the current range
		// and writes the edited values back, and the fields change only when it is confirmed.
		if (mRangeDialog == null) mRangeDialog = new RangeDialog(mFrame);
		
		double minRange[] = new double[] {mMinRange};
		double maxRange[] = new double[] {mMaxRange};
		
		if (mRangeDialog.showDialog(minRange, maxRange)) {
			mMinRange = minRange[0];
			mMaxRange = maxRange[0];
			return true;
		}
		else {
			return false;
		}
	}
	
	/* ************ MOUSELISTENER definition ************* */
	
	class FilesTreeMouseListener extends MouseAdapter {
		boolean wasPopup = false; // Prevents the click after a popup from being handled as a normal click
		
		@Override
		public void mouseReleased(MouseEvent e) {
			mousePressed(e);
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			// Both press and release check for the popup trigger, so the menu appears on
			// platforms that report it on either event.
			if (!e.isPopupTrigger()) return;
			
			// Set before the menu is built, so the following mouseClicked is skipped even if
			// building fails.
			wasPopup = true;
			
			// Any exception while reading the selection is dropped: the menu is not shown and
			// mSelectedFiles keeps its previous value.
			try {
				//If more than one items are not selected already, select item under mouse:
				if (jTreeFiles.getSelectionCount() < 2) {
					int row = jTreeFiles.getRowForLocation(e.getX(), e.getY());
					
					jTreeFiles.setSelectionInterval(row, row);
				}
				
				TreePath[] paths = jTreeFiles.getSelectionPaths();
				File[] nodes = new File[paths.length];
				
				for (int i = 0; i < paths.length; i++) {
					nodes[i] = ((FileJTree.FileTreeNode)paths[i].getLastPathComponent()).getFile();
				}
				
				// Kept for the Add and Convert handlers and for the device submenu items, which
				// read it when clicked.
				mSelectedFiles = nodes;
				
				jPopFilesMenu.show(jTreeFiles, e.getX(), e.getY());
			}
			catch (Exception ex) {}
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			// A click that completes a popup gesture is ignored once, and wasPopup is cleared so
			// the next click counts.
			if (wasPopup) {
				wasPopup = false;
				
				return;
			}
			
			// getClickCount is 2 on the second click of a double-click.
			if (e.getClickCount() == 2) {
				mFilesDoubleClickObservable.notifyObservers();
			}
		}
	}
	
	class FramesTreeMouseListener extends MouseAdapter {
		boolean wasPopup = false; // Prevents the click after a popup from being handled as a normal click
		
		@Override
		public void mouseReleased(MouseEvent e) {
			mousePressed(e);
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			// Same trigger check as the files listener: press and release both arrive here through
			// mouseReleased.
			if (!e.isPopupTrigger()) return;
			
			wasPopup = true;
			
			try {
				//If more than one items are not selected already, select item under mouse:
				if (jTreeFrames.getSelectionCount() < 2) {
					int row = jTreeFrames.getRowForLocation(e.getX(), e.getY());
					
					jTreeFrames.setSelectionInterval(row, row);
				}
				
				TreePath[] paths = jTreeFrames.getSelectionPaths();
				FramesTreeModel.FrameTreeNode[] nodes = new FramesTreeModel.FrameTreeNode[paths.length];
				
				for (int i = 0; i < paths.length; i++) {
					nodes[i] = (FramesTreeModel.FrameTreeNode)paths[i].getLastPathComponent();
				}
				
				// Selected nodes are resolved to leaf frame ids now, so group selections act on
				// every frame inside them.
				mSelectedFrameIDs = getIDs(nodes);
				
				jPopFramesMenu.show(jTreeFrames, e.getX(), e.getY());
			}
			catch (Exception ex) {}
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			if (wasPopup) {
				wasPopup = false;
				
				return;
			}
			
			if (e.getClickCount() == 2) {
				// Sent with no payload.
				mFramesDoubleClickObservable.notifyObservers();
			}
		}
	}
	
	/* ************* END of MOUSELISTENER definition ************* */
	
	/* ************* TREE RENDERERs ****************** */
	
	/** Cell renderer for frame attributes.
	 * Will show red text for editable attribs
	 * and bold font for attribute groups */
	private class FrameAttrRenderer extends JLabel implements TreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
			// The JLabel itself is returned, so a value that is not an AttrTreeNode keeps the text
			// of the previous cell drawn. The isSelected and hasFocus flags are not used.
			if (value instanceof FrameAttrTreeModel.AttrTreeNode) {
				FrameAttrTreeModel.AttrTreeNode node = (FrameAttrTreeModel.AttrTreeNode)value;
				
				// Type 2 with data shows "name: data" with the data in red, type 1 is shown bold,
				// and anything else uses toString.
				if (node.type == 2 && node.data != null) {
					setText("<html>" + node.name + ": <font color=red>" + node.data + "</font></html>");
				}
				else if (node.type == 1) {
					setText("<html><b>" + node.toString() + "</b></html>");
				}
				else {
					setText(node.toString());
				}
			}
			
			return this;
		}
	}
	
	/** Cell renderer for JTree. Will show red text for opened frames */
	private class FramesRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
			// The superclass sets the text, icon and normal or selected colors first, so the red
			// set below lasts only for this cell.
			super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);
			
			// Opened frames turn dark red unless the cell has focus, where the default colors
			// stay.
			if (value instanceof FramesTreeModel.FrameTreeNode && !hasFocus) {
				FramesTreeModel.FrameTreeNode node = (FramesTreeModel.FrameTreeNode)value;
				
				if (node.isOpened()) this.setForeground(Colors.DARK_RED);
			}
			
			return this;
		}
	}
	
	/* ************** Picture observer ********** */
	private class PictureObserver implements JMpxPictureObserverInterface {
		@Override
		public void coordinatesChanged(JMpxPicture sender, Point coords) {}
		@Override
		public void rectanglesChanged(JMpxPicture sender, List<Rectangle> rects) {}
		@Override
		public void zoomChanged(JMpxPicture sender, Rectangle rect) {}
		
		@Override
		public void popupMenuActivated(JMpxPicture jpnlSender, List<Rectangle> rects, int x, int y) {
			// The menu is placed at the pointer's current position in the picture, not at the
			// given x and y.
			jPopPicture.show(jpnlSender, jpnlSender.getMousePosition().x, jpnlSender.getMousePosition().y);
		}
		
		@Override
		public String getToolTip(final JMpxPicture sender, final Point coords) {
			return null; // No tooltips
		}
	}
	
	/* ************ END of PRIVATE METHODS ************ */
	
	private static class NoHiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			// Hidden entries are removed from the file tree in both modes.
			return !pathname.isHidden();
		}
	}
	
	private static class NoHiddenNoDscFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			// The suffix check is case-sensitive, so only names ending in lowercase ".dsc" are
			// hidden.
			return !pathname.isHidden() && !pathname.getName().endsWith(".dsc");
		}
	}
	
	/* ************ GUI components ********** */
	private DefaultComboBoxModel mMultiFrameModel = new DefaultComboBoxModel<String>(new String[]{"0"});
	
	private JPanel jPnlMainPanel;
	private JTree jTreeFrames = new JTree();
	private FileJTree jTreeFiles = new FileJTree();
	private JLabel jLblMultiFrame = new JLabel("Frame (Multi-frame files):");
	/**
	 * Starts disabled and is enabled only while the Browse files tab is selected.
	 */
	private JComboBox jCmbMultiFrame = new JComboBox(mMultiFrameModel);
	private JPanel jPnlFrameInfo;
	private JLabel jLblFrameAttribs = new JLabel("Frame attributes:");
	private JTree jTreeFrameAttribs = new JTree();
	/**
	 * Its selected index decides which source the preview follows: 0 for frames, 1 for files.
	 */
	private JTabbedPane jTpSource = new JTabbedPane(JTabbedPane.TOP);
	private JMpxPicturesPanel jPnlPicture = new JMpxPicturesPanel(false, false);
	private JScrollPane jScpFrames;
	private JScrollPane jScpFiles;
	
	private JMenuBar mMenuBar = new JMenuBar();
	private JMenu jMenFile = new JMenu("File");
	private ObservableJMenuItem<Object> jMitLoadFrames = new ObservableJMenuItem<Object>("Load Frames...");
	private ObservableJMenuItem<Object> jMitLoadDirectory = new ObservableJMenuItem<Object>("Load Directory...");
	private JMenu jMenOptions = new JMenu("Options");
	private ObservableJMenuItem<Object> jMitViewFrames = new ObservableJMenuItem<Object>("View Frames");
	private ObservableJMenuItem<Object> jMitViewDisk = new ObservableJMenuItem<Object>("View Disk");
	/**
	 * Observable menu items notify their own observers, which the register methods hand straight
	 * to them.
	 */
	private ObservableJChbMenuItem jMitHideDSC = new ObservableJChbMenuItem("Hide *.dsc");
	private JMenu jMenFrames = new JMenu("Frames");
	private ObservableJMenuItem<Object> jMitHoldAll = new ObservableJMenuItem<Object>("Hold all");
	private ObservableJMenuItem<Object> jMitReleaseAll = new ObservableJMenuItem<Object>("Release all");
	private ObservableJChbMenuItem jMitHoldNew = new ObservableJChbMenuItem("Hold new");
	private ObservableJChbMenuItem jMitFramesAutoUpdate = new ObservableJChbMenuItem("Auto Update Preview");
	private JMenu jMenAttributes = new JMenu("Attributes");
	private ObservableJChbMenuItem jMitAttrAutoUpdate = new ObservableJChbMenuItem("Auto Update");
	
	private JPopupMenu jPopFramesMenu = new JPopupMenu();
	private JMenuItem jMitPopDelete = new JMenuItem("Delete");
	private JMenuItem jMitPopHold = new JMenuItem("Hold");
	private JMenuItem jMitPopRelease = new JMenuItem("Release");
	private JMenuItem jMitPopSave = new JMenuItem("Save");
	private JMenuItem jMitPopExport = new JMenuItem("Export image");
	private JPopupMenu jPopFilesMenu = new JPopupMenu();
	private JMenuItem jMitPopAdd = new JMenuItem("Add");
	private JMenuItem jMitPopConvert = new JMenuItem("Convert");
	private JMenu jMenPopAddToDummy = new JMenu("Set to dummy device");
	private JMenu jMenPopAddToFileDevice = new JMenu("Set to file device");
	
	private JPopupMenu jPopPicture = new JPopupMenu();
	/**
	 * The four range items share one ButtonGroup in createMenus, so they behave as radio choices.
	 */
	private JCheckBoxMenuItem jMitPopCurrentRange = new JCheckBoxMenuItem("Use Range of Current Frame");
	private JCheckBoxMenuItem jMitPopAutoRange = new JCheckBoxMenuItem("Use Auto Range");
	private JCheckBoxMenuItem jMitPopSavedRange = new JCheckBoxMenuItem("Use Saved Range");
	private JCheckBoxMenuItem jMitPopSetRange = new JCheckBoxMenuItem("Set Range...");
	
	/** Method to init components */
	private void initComponents() {
		// The attribute and frame trees hide their roots; code expands those roots so that their
		// children appear as top rows.
		jTreeFrameAttribs.setRootVisible(false);
		jTreeFrameAttribs.setCellRenderer(new FrameAttrRenderer());
		jTreeFrameAttribs.setShowsRootHandles(true);

		jTreeFrames.setRootVisible(false);
		jTreeFrames.setCellRenderer(new FramesRenderer());
		jTreeFrames.setShowsRootHandles(true);

		jTreeFiles.setShowsRootHandles(true);

		jScpFrames = new JScrollPane(jTreeFrames);
		jScpFiles = new JScrollPane(jTreeFiles);

		// Scroll pane borders are removed only on Windows.
		if (SharedFuncs.isWindows()) {
			jScpFrames.setBorder(null);
			jScpFiles.setBorder(null);
		}

		// Of this observer's callbacks, only the popup callback does anything: it opens the range
		// menu.
		jPnlPicture.setPicturesObserver(new PictureObserver());

		// onTpSourceChanged toggles this on every tab change.
		jCmbMultiFrame.setEnabled(false);
	}

	/** Method to layout panels. */
	private void layoutPanels() {
		// The add order fixes the indices used elsewhere: 0 is Frames, 1 is Browse files.
		jTpSource.add("Frames", jScpFrames);
		jTpSource.add("Browse files", jScpFiles);

		// One growing cell with 10-pixel gaps on every side holds the split panes.
		mFrame.add(jPnlMainPanel = new JPanel(new MigLayout("", "10 [grow, fill] 10", "10 [t, grow, fill] 10")));

			JPanel jPnlBottom = new JPanel(new MigLayout("", "0[grow, fill]0", "0[fill]r[grow,fill]0"));
				jPnlBottom.add(jLblMultiFrame, "split 2");
				jPnlBottom.add(jCmbMultiFrame, "wrap");
				// The preview has a minimum and preferred size of 200 by 200 and grows with the
				// lower part.
				jPnlBottom.add(jPnlPicture, "h 200:200:, w 200:200:");

			jPnlFrameInfo = new JPanel(new MigLayout("", " 0 [fill, grow] 0", " 0 [fill] 0 [fill, grow] 0"));
				jPnlFrameInfo.add(jLblFrameAttribs, "wrap");
				// The attribute tree prefers 300 by 300 inside its own scroll pane.
				jPnlFrameInfo.add(new JScrollPane(jTreeFrameAttribs), "h :300:, w :300:");

			// Vertical split: source tabs above, combo and preview below.
			JSplitPane splitPaneLeft = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jTpSource, jPnlBottom);
			splitPaneLeft.setResizeWeight(1); // Extra space goes to the upper (source) part
			splitPaneLeft.setUI(new FrameBrowserView.NoBorderSplitPaneUI());
			splitPaneLeft.setBorder(null);

			// Horizontal split: sources and preview on the left, frame attributes on the right.
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, splitPaneLeft, jPnlFrameInfo);
			splitPane.setUI(new FrameBrowserView.NoBorderSplitPaneUI());
			splitPane.setBorder(null);

		jPnlMainPanel.add(splitPane);
	}

	/** Method to create program menus. */
	private void createMenus() {
		// Items are placed here, but their listeners were attached earlier in addHandlers and
		// addMenuHandlers.
		jMenFile.add(jMitLoadFrames);
		jMenFile.add(jMitLoadDirectory);

		jMenOptions.add(jMitViewFrames);
		jMenOptions.add(jMitViewDisk);
		jMenOptions.addSeparator();
		jMenOptions.add(jMitHideDSC);

		jMenFrames.add(jMitHoldAll);
		jMenFrames.add(jMitReleaseAll);
		jMenFrames.addSeparator();
		jMenFrames.add(jMitHoldNew);
		jMenFrames.add(jMitFramesAutoUpdate);

		jMenAttributes.add(jMitAttrAutoUpdate);

		mMenuBar.add(jMenFile);
		mMenuBar.add(jMenOptions);
		mMenuBar.add(jMenFrames);
		mMenuBar.add(jMenAttributes);

		// The menu bar is set after pack in the constructor.
		mFrame.setJMenuBar(mMenuBar);

		//Popup menu:
		jPopFramesMenu.add(jMitPopDelete);
		jPopFramesMenu.add(jMitPopHold);
		jPopFramesMenu.add(jMitPopRelease);
		jPopFramesMenu.addSeparator();
		jPopFramesMenu.add(jMitPopSave);
		jPopFramesMenu.add(jMitPopExport);

		jPopFilesMenu.add(jMitPopAdd);
		jPopFilesMenu.add(jMitPopConvert);
		jPopFilesMenu.addSeparator();
		jPopFilesMenu.add(jMenPopAddToDummy);
		jPopFilesMenu.add(jMenPopAddToFileDevice);

		jPopPicture.add(jMitPopCurrentRange);
		jPopPicture.add(jMitPopAutoRange);
		jPopPicture.add(jMitPopSavedRange);
		jPopPicture.add(jMitPopSetRange);

		// The group makes the four range items exclusive. setFramePreviewRangeType and the Set
		// Range cancel path rely on it to clear the other items.
		ButtonGroup btnGroup = new ButtonGroup();
		btnGroup.add(jMitPopCurrentRange);
		btnGroup.add(jMitPopAutoRange);
		btnGroup.add(jMitPopSavedRange);
		btnGroup.add(jMitPopSetRange);
	}
	
	// Split pane UI without borders; the divider border is suppressed too
	class NoBorderSplitPaneUI extends BasicSplitPaneUI {
		public NoBorderSplitPaneUI() {}
		
		/**
		 * Overriding setBorder with an empty body discards every border the look and feel tries to
		 * put on the divider.
		 */
		public BasicSplitPaneDivider createDefaultDivider() {
			return new BasicSplitPaneDivider(this) {
				public void setBorder(Border b) {}
			};
		}
	}

}
