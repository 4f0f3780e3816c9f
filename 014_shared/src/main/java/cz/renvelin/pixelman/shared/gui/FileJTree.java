/*
 * A lazily loaded file-system tree. The hidden root holds one node per file-system root, and each
 * FileTreeNode registers itself as a will-expand listener on the tree. When a node is expanded, it
 * shows a "Loading" placeholder child and starts a SwingWorker. The worker lists the directory
 * through the current filter off the event thread, then swaps the placeholder for the real
 * children. Collapsing puts the placeholder back and unregisters the listeners of the dropped
 * subtree, so each expansion lists the directory afresh. The renderer shows the system display
 * name for roots, the plain file name otherwise, and cached system icons.
 */
package cz.renvelin.pixelman.shared.gui;

import java.awt.Component;
import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;

import org.jdesktop.swingworker.SwingWorker;

public class FileJTree extends JTree {

    /**
     * Passed to File.listFiles each time a directory is loaded, so a new filter only affects
     * directories expanded afterwards; null lists every entry.
     */
    private FileFilter mCurFileFilter = null;

    public FileJTree() {
        super();

        // Make the tree's root node invisible because it appears as an
        // un-selectabled, un-expandable node above the children, giving
        // the mistaken impression that it's part of the tree.
        setRootVisible(false);
        setCellRenderer(new FileTreeCellRenderer());
        // The root receives this tree so that every drive node it creates can register for
        // expansion events.
        setModel(new DefaultTreeModel(new RootTreeNode(this)));
    }

    public void setFileFilter(FileFilter filter) {
        mCurFileFilter = filter;
    }

    /** Tree node representing the user's file system */
    public class RootTreeNode extends DefaultMutableTreeNode {

        public RootTreeNode(JTree tree) {
            super();
            // Each root is flagged as a file-system root, so the renderer shows its system display
            // name instead of File.getName.
            File[] roots = File.listRoots();
            for (final File file : roots) {
                add(new FileTreeNode(file, tree, true));
            }
        }
    }

    public class FileTreeNode extends DefaultMutableTreeNode implements TreeWillExpandListener {

        private JTree mTree;
        private boolean mIsFileSystemRoot;
        /**
         * Becomes true after the first collapse. treeWillCollapse has already installed the
         * placeholder by then, so treeWillExpand skips setLoading on later expansions.
         */
        private boolean mWasColapsed = false;

        public FileTreeNode(File file, JTree tree, boolean isFileSystemRoot) {
            super(file);
            mTree = tree;
            // Register for expand and contract events
            tree.addTreeWillExpandListener(this);
            // Set flag for system roots
            this.mIsFileSystemRoot = isFileSystemRoot;
            this.setAllowsChildren(true);
        }

        @Override
        public void treeWillCollapse(TreeExpansionEvent tee) throws ExpandVetoException {
            // Every node listens on the whole tree and so hears every expansion; this check limits
            // the work to events whose path ends at this node.
            if (equals(tee.getPath().getLastPathComponent())) {
                if (this.getAllowsChildren()) {
                    // Replacing the children with the placeholder discards the loaded subtree, and
                    // removes its listeners through setChildren, so a re-expansion rebuilds it
                    // from disk.
                    setChildren(createLoadingNode());
                }
                mWasColapsed = true;
            }
        }

        private void setLoading() {
            setChildren(createLoadingNode());
            TreeModel model = mTree.getModel();
            if (model instanceof DefaultTreeModel) {
                DefaultTreeModel dtm = (DefaultTreeModel) model;
                // The indices cover every current child; with the single placeholder this is {0}.
                int[] indxs = new int[this.getChildCount()];
                for (int i = 0; i < indxs.length; i++) {
                    indxs[i] = i;
                }
                dtm.nodesWereInserted(this, indxs);
            }
        }

        @Override
        public void treeWillExpand(TreeExpansionEvent tee) throws ExpandVetoException {
            if (equals(tee.getPath().getLastPathComponent())) {
                if (!mWasColapsed) {
                    setLoading();
                }
                // A new worker runs on every expansion, including re-expansions, so the listing
                // always reflects the directory at expand time.
                SwingWorker<FileTreeNode[], ?> sw = createSwingWorker(mTree);
                sw.execute();
            }
        }

        /**
         * Removes all current children, then inserts the given ones in array order through the
         * model so the tree view is notified. Nothing happens unless the model is a
         * DefaultTreeModel. A null array leaves the node empty.
         */
        protected void setChildren(MutableTreeNode[] children) {
            TreeModel model = mTree.getModel();
            if (model instanceof DefaultTreeModel) {
                DefaultTreeModel dtm = (DefaultTreeModel) model;
                int childrenCount = getChildCount();
                if (childrenCount > 0) {
                    for (int i = 0; i < childrenCount; i++) {
                        // Always index 0, because each removal shifts the rest down; the count is
                        // captured first. With 3 children, index 0 is removed three times.
                        MutableTreeNode child = (MutableTreeNode) getChildAt(0);
                        // Detach before removal so the removed node and all its descendants stop
                        // reacting to expansion events of the tree.
                        unregisterListeners(child);
                        dtm.removeNodeFromParent(child);
                    }
                }
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        dtm.insertNodeInto(children[i], this, i);
                    }
                }
            }

        }

        private void unregisterListeners(MutableTreeNode node) {
            if (node instanceof DefaultMutableTreeNode) {
                // The breadth-first enumeration starts with the node itself, so the node and every
                // descendant is covered.
                Enumeration<?> e = ((DefaultMutableTreeNode) node).breadthFirstEnumeration();
                while (e.hasMoreElements()) {
                    Object n = e.nextElement();
                    if (n instanceof TreeWillExpandListener) {
                        mTree.removeTreeWillExpandListener((TreeWillExpandListener) n);
                    }
                }
            }
        }

        /**
         * doInBackground runs loadChildren on a worker thread. done runs on the event dispatch
         * thread, where it installs the result into the model.
         */
        protected SwingWorker<FileTreeNode[], ?> createSwingWorker(final javax.swing.JTree tree) {
            SwingWorker<FileTreeNode[], ?> sw = new SwingWorker<FileTreeNode[], Object>() {
                @Override
                protected void done() {
                    try {
                        MutableTreeNode[] nodes = get();
                        if (nodes != null) {
                            // loadChildren returns null for an empty listing, so a non-null result
                            // always has at least one entry. A null result leaves the flag
                            // unchanged and still clears the placeholder below.
                            setAllowsChildren((nodes.length > 0));
                        }
                        setChildren(nodes);
                    } catch (InterruptedException ex) {
                        // On interruption or a listing failure, the trace is printed and the
                        // placeholder stays as the node's only child.
                        ex.printStackTrace();
                    } catch (ExecutionException ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                protected FileTreeNode[] doInBackground() throws Exception {
                    return loadChildren(tree);
                }
            };
            return sw;
        }

        @Override
        public boolean isLeaf() {
            // Any directory counts as a non-leaf even when empty, so it gets an expand handle;
            // ordinary files are leaves.
            if (userObject == null) {
                return true;
            }
            File file = (File) userObject;
            return !file.isDirectory();
        }

        public FileTreeNode[] loadChildren(javax.swing.JTree tree) {
            // Returns null for a non-File user object, for a path that listFiles cannot read or
            // that is not a directory, and for an empty listing. Children are never flagged as
            // file-system roots.
            if (userObject == null || !(userObject instanceof File)) {
                return null;
            }
            File file = (File) userObject;
            File[] files = file.listFiles(mCurFileFilter);

            if (files == null || files.length == 0) {
                return null;
            }
            FileTreeNode[] children = new FileTreeNode[files.length];
            for (int i = 0; i < files.length; i++) {
                children[i] = new FileTreeNode(files[i], tree,false);
            }
            return children;
        }

        protected MutableTreeNode[] createLoadingNode() {
            // The placeholder allows no children and is not a FileTreeNode, so it never expands
            // and is drawn by the default renderer.
            return new MutableTreeNode[]{new DefaultMutableTreeNode("Loading Please Wait ...", false)};
        }

        public File getFile() {
            return (File) userObject;
        }

        public boolean isFileSystemRoot() {
            return mIsFileSystemRoot;
        }
    }

    private static class FileTreeCellRenderer extends DefaultTreeCellRenderer {

        protected static FileSystemView mFileSysView = FileSystemView.getFileSystemView();
        /**
         * Icons are keyed by the displayed name, so entries with the same name reuse the icon
         * fetched first.
         */
        private Map<String, Icon> mIconCache = new HashMap<>();
        private Map<File, String> mRootNameCache = new HashMap<>();

        @Override
        public Component getTreeCellRendererComponent(javax.swing.JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Determine elements for display
            if (!(value instanceof FileTreeNode)) {
                return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            }
            FileTreeNode ftn = (FileTreeNode) value;
            File file = ftn.getFile();
            String filename = "";
            if (file != null) {
                if (ftn.isFileSystemRoot()) {
                    // Display name of a file system root, cached
                    filename = mRootNameCache.get(file);
                    // A root's display name is looked up once and reused on every later repaint.
                    if (filename == null) {
                        filename = mFileSysView.getSystemDisplayName(file);
                        mRootNameCache.put(file, filename);
                    }
                } else {
                    filename = file.getName();
                }
            }
            JLabel result = (JLabel) super.getTreeCellRendererComponent(tree, filename, sel, expanded, leaf, row, hasFocus);
            if (file != null) {
                Icon icon = mIconCache.get(filename);
                if (icon == null) {
                    // If the icon lookup throws, nothing is cached, so it is tried again on the
                    // next paint, and the default renderer's icon is kept.
                    try {
                        icon = mFileSysView.getSystemIcon(file);
                        mIconCache.put(filename, icon);
                    } catch (Exception ex) {
                    }
                }
                if (icon != null) {
                    result.setIcon(icon);
                }
            }
            return result;
        }
    }
}
