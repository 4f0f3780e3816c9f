/*
 * DefaultTreeModel holding frames as leaves under folder nodes created on demand from path
 * segments. A HashMap from frame ID to leaf lets removal and opened-flag updates skip any tree
 * search. addFrame walks or builds the folder chain and inserts the leaf through insertNodeInto so
 * listeners are notified. removeFrame climbs past folders that would be left empty and detaches
 * the highest of them in one call. Every node carries a UserData with name, frame ID (-1 for
 * folders and the root) and opened flag.
 */
package cz.renvelin.pixelman.jframebrowser;

import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 *  Tree model of frames, grouped by their '|'-separated paths.
 */
public class FramesTreeModel extends DefaultTreeModel {
	// =============== Member ==============
   private HashMap<Integer, FrameTreeNode> mFramesMap = new HashMap<Integer, FrameTreeNode>();

    // =============== Constructor ==============
    public FramesTreeModel() {
		// The protected root field is assigned directly after super(null); no event is fired for
		// it.
		super(null);

        root = new FrameTreeNode("Frames", -1, false);
	}

    // =============== Public methods ==============
    public void addFrame(int frameID, String path, String name, boolean opened) {
        FrameTreeNode node = addFrameWithPath(path, frameID, name, opened);
        // put replaces an existing mapping, so adding an ID twice leaves two leaves in the tree
        // while the map points only to the newer one.
        mFramesMap.put(frameID, node);
    }

    public boolean removeFrame(int frameID) {
        FrameTreeNode node = mFramesMap.get(frameID);
        mFramesMap.remove(frameID);

        if (node == null)
            return false;

        FrameTreeNode curNode = (FrameTreeNode)node.getParent();

        // delete parents that would be left empty
		while ( curNode != null && curNode != root && curNode.getChildCount() == 1)
		{
            node = curNode;
			curNode = (FrameTreeNode)curNode.getParent();
		}

		removeNodeFromParent(node);

        // node is non-null here, so a frame found in the map always yields true.
        return node != null;
    }

    public boolean setOpened(int frameID, boolean opened) {
        FrameTreeNode node = mFramesMap.get(frameID);

        if (node != null)
            node.setOpened(opened);

        return node != null;
    }

    // =============== Private methods ==============
    private FrameTreeNode addFrameWithPath(String path, int frameID, String name, boolean opened)
    {
        // The bar is escaped because split takes a regex. "A||B" gives "A", "", "B", and an empty
        // path gives one empty segment, which places the leaf under a folder with an empty name.
        String[] elements = path.split("\\|");
        FrameTreeNode mCurNode = (FrameTreeNode)root;

        for(int i = 0; i < elements.length; i++)
        {
            // The first child with that name matches, whether it is a folder or a frame leaf.
            FrameTreeNode node = getChildWithName(mCurNode, elements[i]);

            if (node == null)
            {
                node = new FrameTreeNode(elements[i], -1, false);

                // Appending through insertNodeInto, instead of adding the child directly, fires
                // nodesWereInserted to listeners.
                insertNodeInto(node, mCurNode, mCurNode.getChildCount());
            }

            mCurNode = node;
        }

        // Add leaf with frameID
        FrameTreeNode result = new FrameTreeNode(name, frameID, opened);
        insertNodeInto(result, mCurNode, mCurNode.getChildCount());
        return result;
    }

    private FrameTreeNode getChildWithName(TreeNode parent, String name)
    {
        Enumeration e = parent.children();
        while(e.hasMoreElements())
        {
            FrameTreeNode node = (FrameTreeNode)e.nextElement();

            if (node.getName().equals(name))
                return node;
        }

        return null;
    }

    private class UserData
    {
        String name;
        int frameID;
        boolean opened;

        public UserData(String name, int frameID, boolean opened)
        {
            this.name = name;
            this.frameID = frameID;
            this.opened = opened;
        }

        /**
         * Equality and hashCode depend only on the name, ignoring frame ID and opened flag.
         */
        public boolean equals(Object aThat) {
            if ( aThat instanceof UserData ) {
                return this.name.equals( ((UserData)aThat).name );
            }
            return false;
        }

        public int hashCode() {
            return (this.name != null ? this.name.hashCode() : 0);
        }

        public String toString() {
            return name;
        }
    }

    public class FrameTreeNode extends DefaultMutableTreeNode
    {
        public FrameTreeNode(String name, int frameID, boolean opened)
        {
            // Every FrameTreeNode's userObject is a UserData, which the getters below cast to; its
            // toString supplies the displayed name.
            super(new UserData(name, frameID, opened));
        }

        public String getName() {
            return ((UserData)userObject).name;
        }

        public int getFrameID() {
            return ((UserData)userObject).frameID;
        }

        public boolean isOpened() {
            return ((UserData)userObject).opened;
        }

        public void setOpened(boolean isOpened) {
            ((UserData)userObject).opened = isOpened;
            // nodeChanged tells listeners to redraw this node after the flag changes.
            nodeChanged(this);
        }
    }
}
