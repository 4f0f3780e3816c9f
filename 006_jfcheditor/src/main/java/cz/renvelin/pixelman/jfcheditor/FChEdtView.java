package cz.renvelin.pixelman.jfcheditor;

import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.FilterInstItem;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.singlemgr.SingleView;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Filter chain editor main panel class.
 */
public class FChEdtView extends SingleView {

  // Resource paths
  public static final String LEFT_ARROW_IMAGE = "/resources/aleft.png";
  public static final String RIGHT_ARROW_IMAGE = "/resources/aright.png";

  // Observables
  private Observable<String> mNewFilterChainObservable = new Observable<String>();
  private Observable<Integer> mRemoveFilterChainObservable = new Observable<Integer>();
  private Observable<Long> mAddFilterObservable = new Observable<Long>();
  private Observable<Integer> mDeleteFilterObservable = new Observable<Integer>();
  private Observable<Integer> mFilterChainChangeObservable = new Observable<Integer>();
  private Observable<Long> mPopAdjustObservable = new Observable<Long>();
  private Observable<Integer> mPopAdjustFilterChainInstanceObservable =
          new Observable<Integer>();
  private Observable<Long> mPopCreateInstanceObservable = new Observable<Long>();
  private Observable<Long[]> mPopDeleteInstanceObservable = new Observable<Long[]>();

  private FiltersTreeModel mAvailableFiltersModel = new FiltersTreeModel();

  private long mSelectedNodeID;
  private int mSelectedNodeType;
  private long mSelectedInstanceFilterID;

  public static Image mLeftArrowImg = null;
  public static Image mRightArrowImg = null;

  /**
   * Public constructor.
   */
  public FChEdtView() {
    super();
    // Images must be loaded before layoutPanels, which wraps them in ImageIcon for the arrow
    // buttons.
    loadResourceImages();
    layoutPanels();
    addHandlers();
    // Packing happens after layoutPanels has added the main panel, so the frame is sized to the
    // laid-out content.
    mFrame.pack();
    jTreeAvailableFilters.setModel(mAvailableFiltersModel);
    jTreeAvailableFilters.setCellRenderer(new FiltersTreeRenderer());
    // Each mouse listener is added only after the tree model and layout are in place, so the first
    // events already see the filters model and renderer.
    jTreeAvailableFilters.addMouseListener(new FiltersTreeMouseListener());
    jLstChainFilters.addMouseListener(new FiltersListMouseListener());
    createMenus();
  }

  /**
   * Expand plugin list.
   */
  public void expandPluginsInTree() {
    FiltersTreeModel.AttrTreeNode root =
            (FiltersTreeModel.AttrTreeNode) jTreeAvailableFilters.getModel().getRoot();
    for (int i = 0; i < root.getChildCount(); i++) {
      Object child = jTreeAvailableFilters.getModel().getChild(root, i);
      TreePath path = new TreePath(new Object[]{root, child});
      jTreeAvailableFilters.expandPath(path);
    }
  }

  /**
   * Fills main filter chain combo.
   *
   * @param chains Filter chains list.
   */
  public void setFilterChains(List<String> chains) {
    mFilterChainsModel.removeAllElements();
    for (String chain:chains) {
      mFilterChainsModel.addElement(chain);
    }
  }

  /**
   * Adds item to filter chains; use for new filters.
   *
   * @param filterChainName New filter chain name.
   */
  public void addFilterChain(String filterChainName) {
    jCmbFilterChains.addItem(filterChainName);
  }

  /**
   * Removes filter chain from list combo.
   *
   * @param index List index.
   */
  public void removeFilterChain(int index) {
    jCmbFilterChains.removeItemAt(index);

  }

  /**
   * Sets filter chain content to list.
   *
   * @param filters List of content filters.
   */
  public void setFilters(List<String> filters) {
    mChainFiltersModel.removeAllElements();
    for (String filter:filters) {
      mChainFiltersModel.addElement(filter);
    }
  }

  /**
   * Adds one filter into filter chain list.
   *
   * @param filter Name of filter to add.
   */
  public void addFilter(String filter) {
    mChainFiltersModel.addElement(filter);
  }

  /**
   * Removes filter from filter chain list.
   *
   * @param filterIndex Filter index to remove.
   */
  public void removeFilter(int filterIndex) {
    mChainFiltersModel.removeElementAt(filterIndex);
  }

  /**
   * Add new filter to list of available filters.
   *
   * @param filter Parameters of filter.
   * @param instances Filter instances.
   */
  public void addFilter(ExtFunctionInfo filter, List<FilterInstItem> instances) {
    mAvailableFiltersModel.addFilter(filter, instances);
  }

  /**
   * Add a filter instance to the list of filters.
   *
   * @param filterID Original filter identifier.
   * @param instID Instance identifier.
   * @param instName Instance name.
   */
  public void addFilterInstance(long filterID, long instID, String instName) {
    mAvailableFiltersModel.addFilterInstance(filterID, instID, instName);
  }

  /**
   * Removes a filter instance from filter set.
   *
   * @param filterID Original filter identifier.
   * @param instID Instance identifier.
   */
  public void removeFilterInstance(long filterID, long instID) {
    mAvailableFiltersModel.removeFilterInstance(filterID, instID);
  }

  public void addAvailableFilterInstance(long filterID, FilterInstItem instance) {
    mAvailableFiltersModel.addFilterInstance(filterID, instance.itemID, instance.name);
  }

  public void removeAvailableFilterInstance(long filterID, long instanceID) {
    mAvailableFiltersModel.removeFilterInstance(filterID, instanceID);
  }

  /**
   * Ask for instance filter name.
   *
   * @return Instance name if given, null if the dialog was cancelled.
   */
  public String getFilterInstanceName() {
    String newName = JOptionPane.showInputDialog(mFrame, "Enter new instance name", "New instance");
    return newName;
  }

  /**
   * Shows error dialog with given message and title.
   *
   * @param message Dialog message.
   * @param title Dialog title.
   */
  public void showErrorBox(String message, String title) {
    JOptionPane.showMessageDialog(mFrame, message, title, JOptionPane.ERROR_MESSAGE);

  }

  /**
   * Gives main frame.
   *
   * @return Editor main frame.
   */
  public JFrame getFrame() {
    return mFrame;
  }

  /**
   * Registers observer of new filter chain creation.
   *
   * @param observer Receives the filter chain name.
   */
  public void registerNewFilterChainObserver(Observer<String> observer) {
    mNewFilterChainObservable.addObserver(observer);
  }

  /**
   * Registers observer of filter chain removal.
   *
   * @param observer Receives the filter chain index.
   */
  public void registerRemoveFilterChainObserver(Observer<Integer> observer) {
    mRemoveFilterChainObservable.addObserver(observer);
  }

  /**
   * Registers observer of adding a filter to the chain.
   *
   * @param observer Receives the filter ID.
   */
  public void registerAddFilterObserver(Observer<Long> observer) {
    mAddFilterObservable.addObserver(observer);
  }

  /**
   * Registers observer of deleting a filter from the chain.
   *
   * @param observer Receives the filter index.
   */
  public void registerDeleteFilterObserver(Observer<Integer> observer) {
    mDeleteFilterObservable.addObserver(observer);
  }

  /**
   * Registers observer of changes of the selected filter chain.
   *
   * @param observer Receives the filter chain index.
   */
  public void registerSelectedFilterChainChangedObserver(Observer<Integer> observer) {
    mFilterChainChangeObservable.addObserver(observer);
  }

  /**
   * Registers observer of adjusting an available filter or instance.
   *
   * @param observer Receives the filter ID.
   */
  public void registerPopAdjustObserver(Observer<Long> observer) {
    mPopAdjustObservable.addObserver(observer);
  }

  /**
   * Registers observer of adjusting a filter instance in the chain.
   *
   * @param observer Receives the instance index in filter chain.
   */
  public void registerPopAdjustFilterChainInstanceObserver(Observer<Integer> observer) {
    mPopAdjustFilterChainInstanceObservable.addObserver(observer);
  }

  /**
   * Registers observer of new filter instance creation.
   *
   * @param observer Receives the filter ID.
   */
  public void registerPopCreateInstanceObserver(Observer<Long> observer) {
    mPopCreateInstanceObservable.addObserver(observer);
  }

  /**
   * Registers observer of filter instance deletion.
   *
   * @param observer Receives the filter and instance IDs.
   */
  public void registerPopDeleteInstanceObserver(Observer<Long[]> observer) {
    mPopDeleteInstanceObservable.addObserver(observer);
  }

  /*
   *   Inner code
   */
  private void loadResourceImages() {
    try {
      // The images are static and loaded once, so they are shared by all views; a failed read
      // leaves them null.
      if (mLeftArrowImg == null) {
        mLeftArrowImg = ImageIO.read(getClass().getResourceAsStream(LEFT_ARROW_IMAGE));
      }
      if (mRightArrowImg == null) {
        mRightArrowImg = ImageIO.read(getClass().getResourceAsStream(RIGHT_ARROW_IMAGE));
      }
    } catch (IOException ex) {
    }
  }

  private void jCmbFilterChainsChanged(ItemEvent ie) {
    mFilterChainChangeObservable.notifyObservers(jCmbFilterChains.getSelectedIndex());
  }

  private void jBtnNewChainClicked(ActionEvent evt) {
    String filterChainName =
            JOptionPane.showInputDialog(mFrame, "Enter name of new filter chain");
    if (filterChainName == null) {
      return;
    }

    mNewFilterChainObservable.notifyObservers(filterChainName);
  }

  private void jBtnRemoveChainClicked(ActionEvent evt) {
    mRemoveFilterChainObservable.notifyObservers(jCmbFilterChains.getSelectedIndex());
  }

  private void jBtnAddFilterClicked(ActionEvent evt) {
    // -1 marks no usable selection; it is set after an instance is deleted so the removed node's
    // ID is not sent again.
    if (mSelectedNodeID != -1L) {
      mAddFilterObservable.notifyObservers(mSelectedNodeID);
    }
  }

  private void jBtnDeleteFilterClicked(ActionEvent evt) {
    if (jLstChainFilters.getSelectedIndex() != -1) {
      mDeleteFilterObservable.notifyObservers(jLstChainFilters.getSelectedIndex());
    }
  }

  private void addHandlers() {
    jCmbFilterChains.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent ie) {
        jCmbFilterChainsChanged(ie);
      }
    });
    jBtnNewChain.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        jBtnNewChainClicked(evt);
      }
    });
    jBtnRemoveChain.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        jBtnRemoveChainClicked(evt);
      }
    });
    jBtnAddFilter.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        jBtnAddFilterClicked(evt);
      }
    });
    jBtnDeleteFilter.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        jBtnDeleteFilterClicked(evt);
      }
    });
    jMitAdjust.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        mPopAdjustObservable.notifyObservers(mSelectedNodeID);
      }
    });
    jMitCreateInstance.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        mPopCreateInstanceObservable.notifyObservers(mSelectedNodeID);
      }
    });
    jMitDeleteInstance.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // The array holds the parent filter ID first and the instance ID second, for example
        // {filterID, instID}.
        mPopDeleteInstanceObservable.
                notifyObservers(new Long[]{mSelectedInstanceFilterID, mSelectedNodeID});
        // The deleted instance's ID is cleared so later button or menu actions do not act on a
        // node that no longer exists.
        mSelectedNodeID = -1L;
        // Re-announcing the current chain index lets observers reload the chain contents after the
        // instance removal.
        mFilterChainChangeObservable.notifyObservers(jCmbFilterChains.getSelectedIndex());

      }
    });
    jMitAddToChain.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        mAddFilterObservable.notifyObservers(mSelectedNodeID);
      }
    });

  }

  /**
   * Plugin grouping nodes get no menu. Only FILTERA nodes can create instances, only instances can
   * be deleted, and both can be adjusted.
   */
  private void showPopup(int x, int y, int type, long id) {
    if (type == FiltersTreeModel.PLUGIN) {
      return;
    }
    jMitCreateInstance.setEnabled(type == FiltersTreeModel.FILTERA);
    jMitDeleteInstance.setEnabled(type == FiltersTreeModel.INSTANCE);
    jMitAdjust.setEnabled(type == FiltersTreeModel.FILTERA
            || type == FiltersTreeModel.INSTANCE);

    jPopFilter.show(jTreeAvailableFilters, x, y);
  }

  /**
   * Besides returning the selected node, this caches its ID and type in fields that the menu and
   * button handlers read later.
   */
  private FiltersTreeModel.AttrTreeNode getSelectedNode() {
    TreePath path = jTreeAvailableFilters.getSelectionPath();
    if (path == null) {
      return null;
    }
    FiltersTreeModel.AttrTreeNode node =
            (FiltersTreeModel.AttrTreeNode) path.getLastPathComponent();

    if (node == null) {
      return null;
    }
    mSelectedNodeID = node.id;
    mSelectedNodeType = node.type;

    // For an instance the parent filter ID is cached as well, since deletion needs both IDs.
    if (node.type == FiltersTreeModel.INSTANCE) {
      mSelectedInstanceFilterID = ((FiltersTreeModel.AttrTreeNode) node.getParent()).id;
    }

    return node;
  }

  class FiltersTreeMouseListener extends MouseAdapter {

    boolean wasPopup = false;

    @Override
    public void mousePressed(MouseEvent e) {
      // The selection is read at press time; the popup branch reads it again after selecting the
      // clicked row, so the cached IDs come from that row.
      FiltersTreeModel.AttrTreeNode node = getSelectedNode();

      // Popup triggers differ by platform, on press for some and on release for others, so both
      // events come through here.
      if (e.isPopupTrigger()) {
        wasPopup = true;
        try {
          // The row under the cursor is selected so the menu applies to the clicked node; a click
          // outside any row gives -1.
          int row = jTreeAvailableFilters.getRowForLocation(e.getX(), e.getY());
          jTreeAvailableFilters.setSelectionInterval(row, row);
          node = getSelectedNode();
          if (node == null) {
            return;
          }
          showPopup(e.getX(), e.getY(), node.type, node.id);
        } catch (Exception ex) {
        }
      }

    }

    /**
     * Release reuses the press handling so a popup trigger on release is also caught.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
      mousePressed(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      // The click that opened a popup is used up here, so it is not also treated as a double
      // click.
      if (wasPopup) {
        wasPopup = false;
        return;
      }
      // Only instance nodes open the adjust action on double click, and they use the IDs cached
      // when the node was selected.
      if (e.getClickCount() == 2 && mSelectedNodeType == FiltersTreeModel.INSTANCE) {
        mPopAdjustObservable.notifyObservers(mSelectedNodeID);
      }
    }
  }

  class FiltersListMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // With no selected row, -1 is passed on to observers.
      if (e.getClickCount() == 2) {
        mPopAdjustFilterChainInstanceObservable.
                notifyObservers(jLstChainFilters.getSelectedIndex());
      }
    }
  }

  /*
   *   GUI elements
   */
  private DefaultComboBoxModel mFilterChainsModel =
          new DefaultComboBoxModel();
  private DefaultListModel mChainFiltersModel =
          new DefaultListModel();
  /*
   *   GUI components
   */
  private JPanel jPnlMainPanel;
  private JLabel jLblFilterChain = new JLabel("Filter Chains:");
  private JComboBox jCmbFilterChains = new JComboBox(mFilterChainsModel);
  private JButton jBtnNewChain = new JButton("New");
  private JButton jBtnRemoveChain = new JButton("Remove");
  private JLabel jLblContainedFilters = new JLabel("Contained Filters:");
  private JLabel jLblAvailableFilters = new JLabel("Available Filters:");
  private JList jLstChainFilters = new JList(mChainFiltersModel);
  private JPanel jPnlMiddle;
  private JButton jBtnAddFilter = new JButton("<");
  private JButton jBtnDeleteFilter = new JButton(">");
  private JTree jTreeAvailableFilters = new JTree();
  private JPopupMenu jPopFilter = new JPopupMenu();
  private JMenuItem jMitAdjust = new JMenuItem("Adjust...");
  private JMenuItem jMitCreateInstance = new JMenuItem("Create instance");
  private JMenuItem jMitDeleteInstance = new JMenuItem("Delete instance");
  private JMenuItem jMitAddToChain = new JMenuItem("Add to Filter Chain");

  private void layoutPanels() {
    // The "<" and ">" text is removed so the buttons show only the arrow icons.
    jBtnDeleteFilter.setText("");
    jBtnDeleteFilter.setIcon(new ImageIcon(mRightArrowImg));
    jBtnAddFilter.setText("");
    jBtnAddFilter.setIcon(new ImageIcon(mLeftArrowImg));

    // The column spec gives the chain list, the narrow arrow column and the tree; the last row
    // grows to fill the height.
    mFrame.add(jPnlMainPanel = new JPanel(
      new MigLayout("", "10 [fill] r [] r [fill, grow] 10",
                    "10 [nogrid] 10 [] r [fill, grow] 10")));

    jPnlMainPanel.add(jLblFilterChain,"grow 0");
    jPnlMainPanel.add(jCmbFilterChains,"w :220:220");
    jPnlMainPanel.add(jBtnNewChain,"grow 0");
    jPnlMainPanel.add(jBtnRemoveChain,"grow 0, gapafter push, wrap");

    jPnlMainPanel.add(jLblContainedFilters,"w 200::");
    // skip 1 leaves the middle arrow column empty in the label row.
    jPnlMainPanel.add(jLblAvailableFilters,"skip 1,wrap");

    jPnlMainPanel.add(new JScrollPane(jLstChainFilters),"");

    jPnlMainPanel.add(jPnlMiddle = new JPanel(new MigLayout("", "0[]0 ", "r [] r [] r")));

    jPnlMiddle.add(jBtnAddFilter,"w 30::30, h 30::, wrap");
    jPnlMiddle.add(jBtnDeleteFilter,"w 30::30, h 30::");
    jPnlMainPanel.add(new JScrollPane(jTreeAvailableFilters)," w :400:");
    // Single selection matches the handlers, which read only one selection path.
    jTreeAvailableFilters.getSelectionModel().
      setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

  }

  private void createMenus() {
    jPopFilter.add(jMitAdjust);
    jPopFilter.add(jMitCreateInstance);
    jPopFilter.add(jMitDeleteInstance);
    jPopFilter.addSeparator();
    jPopFilter.add(jMitAddToChain);
  }

  private class FiltersTreeRenderer extends DefaultTreeCellRenderer {

    public FiltersTreeRenderer() {
      super();
      setOpenIcon(null);
      setClosedIcon(null);
      setLeafIcon(null);
    }


  }
}
