/*
 * Keeps the available-filter tree in four levels: a root, one node per plugin name, one node per
 * filter function and one node per filter instance. Two maps find plugin nodes by name and filter
 * nodes by function ID, so filters and instances can be added or removed later without searching
 * the tree. Instance changes fire insertion and removal events so attached tree views update.
 * clear empties both maps and the root together, then reloads.
 */
package cz.renvelin.pixelman.jfcheditor;

import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.FilterInstItem;

import java.util.HashMap;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class FiltersTreeModel extends DefaultTreeModel {

  /**
   * Node type codes stored in AttrTreeNode.type; addFilter chooses between FILTERS and FILTERA
   * from one flag bit.
   */
  public static final int ROOT = 0;
  public static final int PLUGIN = 1;
  public static final int FILTERS = 2;
  public static final int FILTERA = 3;
  public static final int INSTANCE = 4;
  private static final String ROOT_NAME = "Filters";
  private AttrTreeNode mRootNode = new AttrTreeNode(ROOT_NAME, ROOT, 0L);
  private HashMap<String, AttrTreeNode> mPluginNodes = new HashMap<String, AttrTreeNode>();
  /**
   * Keyed by function ID; adding a second filter with the same ID replaces the map entry, so later
   * instance calls reach the newer node.
   */
  private HashMap<Long, AttrTreeNode> mFiltersNodes = new HashMap<Long, AttrTreeNode>();

  public FiltersTreeModel() {
    super(null);
    setRoot(mRootNode);
  }

  public void clear() {
    mFiltersNodes.clear();
    mPluginNodes.clear();
    mRootNode.removeAllChildren();
    reload();
  }

  public void addFilter(ExtFunctionInfo info, List<FilterInstItem> instances) {
    AttrTreeNode node = getPluginNode(info.pluginName);
    // Bit value 2 of flags picks the kind: flags 0 or 1 give "[S] " and FILTERS, while flags 2 or
    // 3 give "[A] " and FILTERA.
    boolean filterS = (info.flags & 2) == 0;
    String filterInfo = (filterS ? "[S] " : "[A] ") + info.functionName + " - " + info.description;
    node = node.add(filterInfo, filterS ? FILTERS : FILTERA, info.funcID);
    mFiltersNodes.put(info.funcID, node);
    for (FilterInstItem item : instances) {
      addFilterInstance(node, item.itemID, item.name);
    }
  }

  /**
   * An instance for a filter ID that was never added is ignored without error.
   */
  public void addFilterInstance(long filterID, long instID, String instName) {
    AttrTreeNode node = mFiltersNodes.get(filterID);
    if (node == null) {
      return;
    }
    addFilterInstance(node, instID, instName);
  }

  public void removeFilterInstance(long filterID, long instID) {
    AttrTreeNode node = mFiltersNodes.get(filterID);
    if (node == null) {
      return;
    }
    // Only the first child with a matching ID is removed, and the removal event carries the index
    // it had before removal.
    for (int i = 0; i < node.getChildCount(); i++) {
      AttrTreeNode child = (AttrTreeNode) node.getChildAt(i);
      if (child.id == instID) {
        node.remove(i);
        nodesWereRemoved(node, new int[]{i}, new Object[]{child});
        return;
      }
    }
  }

  /**
   * Appends as the last child, so after the add the inserted index is childCount - 1.
   */
  private void addFilterInstance(AttrTreeNode node, long instID, String instName) {
    node.add(new AttrTreeNode(instName, INSTANCE, instID));
    nodesWereInserted(node, new int[]{node.getChildCount() - 1});
  }

  private AttrTreeNode getPluginNode(String pluginName) {
    AttrTreeNode node = mPluginNodes.get(pluginName);
    if (node == null) {
      // The name is wrapped in HTML bold, which the tree label shows because toString returns
      // name.
      node = new AttrTreeNode("<html><b>" + pluginName + "</b></html>", PLUGIN, 0L);
      mPluginNodes.put(pluginName, node);
      mRootNode.add(node);
    }
    return node;
  }

  public class AttrTreeNode extends DefaultMutableTreeNode {

    public String name;
    public int type;
    public long id;

    public AttrTreeNode(String name, int type, long id) {
      super(null, true);
      this.name = name;
      this.type = type;
      this.id = id;
    }

    public AttrTreeNode add(String name, int type, long id) {
      AttrTreeNode node = new AttrTreeNode(name, type, id);
      add(node);
      return node;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
