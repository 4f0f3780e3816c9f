/*
 * Read-only Swing TreeModel that shows one frame's details as two groups: a fixed "Basic Info"
 * group of six text rows and a "Frame Attributes" group rebuilt on every load. loadFrameAttribs
 * queries the PixelmanFuncsInterface for name, creator, size, type and reference count, and fills
 * the six rows by fixed index. It then replaces the attribute list with one node per attribute,
 * each having description, type, size and data children. Finally it fires treeStructureChanged
 * from the root to every registered listener. getAttributeData reads each attribute's value into a
 * direct buffer and has SharedFuncsNative turn it into text. A node is a leaf exactly when its
 * subNodes list is null.
 */
package cz.renvelin.pixelman.jframebrowser;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DataTypes;
import cz.renvelin.jplugininterface.structs.ExtFrameAttrib;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FrameAttrTreeModel implements TreeModel
{
    // Constants
    private static final String ROOT = "Root";
    private static final String BASIC_INFO = "Basic Info";
    private static final String FRAME_ATTRIBS = "Frame Attributes";
    private static final String FRAME_ID = "Frame ID";
    private static final String FRAME_NAME = "Frame name";
    private static final String FRAME_CREATOR = "Frame creator name";
    private static final String FRAME_DIMENSION = "Frame dimensions";
    private static final String FRAME_TYPE = "Frame type";
    private static final String REFERENCE = "Reference count";

    /**
     * These indexes must match the order of the addSubNode calls in the constructor; changing one
     * without the other writes values into the wrong row.
     */
    private static final int IDX_FRAME_ID = 0;
    private static final int IDX_FRAME_NAME = 1;
    private static final int IDX_FRAME_CREATOR = 2;
    private static final int IDX_FRAME_DIMENSION = 3;
    private static final int IDX_FRAME_TYPE = 4;
    private static final int IDX_REFERENCE = 5;

    private static final String ATTR_TYPE = "Type";
    private static final String ATTR_SIZE = "Size";
    private static final String ATTR_DATA = "Data";

    // Tree node class
    public class AttrTreeNode
    {
        public static final int ROOT = 0;
        public static final int GROUP = 1;
        public static final int ATTRIBUTE = 2;
        public static final int TEXT = 3;

        public String name;
        public int type;
        public String data;
        /**
         * Created lazily by addSubNode and left null on nodes without children, which isLeaf
         * relies on.
         */
        public List<AttrTreeNode> subNodes;

        public  AttrTreeNode(String name, int type, String data)
        {
            this.name = name;
            this.type = type;
            this.data = data;
        }

        public void addSubNode(String name, int type, String data)
        {
            AttrTreeNode node = new AttrTreeNode(name, type, data);
            if (subNodes == null)
                subNodes = new ArrayList<AttrTreeNode>();
            subNodes.add(node);
        }

        @Override public String toString()
        {
            // This is the text JTree shows by default, e.g. "Frame ID: 5". A null data shows the
            // name alone, and the empty initial data shows "Frame ID: ".
            return name + (data != null ? ": " + data : "");
        }
    }

    // Member variables
    private AttrTreeNode mRootNode;
    private AttrTreeNode mBasicInfoNode;
    private AttrTreeNode mFrameAttrNode;

    private PixelmanFuncsInterface mFuncs;

    private ArrayList<TreeModelListener> mListeners = new ArrayList<TreeModelListener>();

    public FrameAttrTreeModel(PixelmanFuncsInterface pixelmanFuncs)
    {
        mFuncs = pixelmanFuncs;

        mRootNode = new AttrTreeNode(ROOT, AttrTreeNode.ROOT, null);
        mRootNode.subNodes = new ArrayList<AttrTreeNode>(2);

        mBasicInfoNode = new AttrTreeNode(BASIC_INFO, AttrTreeNode.GROUP, null);
        mFrameAttrNode = new AttrTreeNode(FRAME_ATTRIBS, AttrTreeNode.GROUP, null);

        // Rows start with empty data and are updated in place by every load; they are never
        // replaced.
        mBasicInfoNode.addSubNode(FRAME_ID, AttrTreeNode.TEXT, "");
        mBasicInfoNode.addSubNode(FRAME_NAME, AttrTreeNode.TEXT, "");
        mBasicInfoNode.addSubNode(FRAME_CREATOR, AttrTreeNode.TEXT, "");
        mBasicInfoNode.addSubNode(FRAME_DIMENSION, AttrTreeNode.TEXT, "");
        mBasicInfoNode.addSubNode(FRAME_TYPE, AttrTreeNode.TEXT, "");
        mBasicInfoNode.addSubNode(REFERENCE, AttrTreeNode.TEXT, "");

        mRootNode.subNodes.add(mBasicInfoNode);
        mRootNode.subNodes.add(mFrameAttrNode);
    }

    /**
     * Returns true in every case. The return codes of the query calls are ignored, so a call that
     * leaves its array untouched shows the initial "" or 0.
     */
    public boolean loadFrameAttribs(int frameID)
    {
        String[] name = {""};
        String[] creator = {""};
        long[] width = {0};
        long[] height = {0};
        int[] type = {0};
        long[] refCount = {0};

        // Load basic info
        mFuncs.getFrameName(frameID, name);
        mFuncs.getFrameCreatorName(frameID, creator);
        mFuncs.getFrameSize(frameID, width, height);
        mFuncs.getFrameType(frameID, type);
        // refCount is passed to both calls, and the row shows whatever it holds after closeFrame
        // returns.
        mFuncs.openFrame(frameID, refCount);
        mFuncs.closeFrame(frameID, refCount);

        mBasicInfoNode.subNodes.get(IDX_FRAME_ID).data = String.valueOf(frameID);
        mBasicInfoNode.subNodes.get(IDX_FRAME_NAME).data = name[0];
        mBasicInfoNode.subNodes.get(IDX_FRAME_CREATOR).data = creator[0];
        mBasicInfoNode.subNodes.get(IDX_FRAME_DIMENSION).data = width[0] + " x " + height[0];
        mBasicInfoNode.subNodes.get(IDX_FRAME_TYPE).data = DataTypes.dataTypeToString(type[0]);
        mBasicInfoNode.subNodes.get(IDX_REFERENCE).data = String.valueOf(refCount[0]);

        // Load attributes
        List<ExtFrameAttrib> attrs = mFuncs.getFrameAttribsList(frameID);

        // A fresh list drops the previous frame's attributes, while the Basic Info nodes are
        // reused.
        mFrameAttrNode.subNodes = new ArrayList<AttrTreeNode>();

        for (ExtFrameAttrib attr : attrs)
        {
            // Null when the value cannot be read or converted. The attribute then shows only its
            // name, and its Data child shows just "Data".
            String data = getAttributeData(frameID, attr.name, attr.type);
            AttrTreeNode attribNode = new AttrTreeNode(attr.name, AttrTreeNode.ATTRIBUTE, data);
            // Null data makes this row render as the bare description text.
            attribNode.addSubNode(attr.desc, AttrTreeNode.TEXT, null);
            attribNode.addSubNode(ATTR_TYPE, AttrTreeNode.TEXT, DataTypes.dataTypeToString(attr.type));
            attribNode.addSubNode(ATTR_SIZE, AttrTreeNode.TEXT, String.valueOf(attr.size));
            attribNode.addSubNode(ATTR_DATA, AttrTreeNode.TEXT, data);

            mFrameAttrNode.subNodes.add(attribNode);
        }

        // A path containing only the root tells listeners the whole tree below it may have
        // changed.
        TreeModelEvent event = new TreeModelEvent(mRootNode, new AttrTreeNode[] {mRootNode});
        for(TreeModelListener listener : mListeners)
        {
            listener.treeStructureChanged(event);
        }

        return true;
    }

    @Override
    public Object getRoot() {
        return mRootNode;
    }

    @Override
    public Object getChild(Object parent, int index)
    {
        // A null argument throws here; a parent that is not an AttrTreeNode fails the cast with
        // ClassCastException.
        if (parent == null)
            throw new NullPointerException("Parent nor child cannot be null");

        AttrTreeNode node = (AttrTreeNode)parent;

        // An out-of-range index or a childless node returns null rather than throwing.
        if (node.subNodes == null || index < 0 || index >= node.subNodes.size())
            return null;

        return node.subNodes.get(index);
    }

    @Override
    public int getChildCount(Object parent)
    {
        if (parent == null)
            throw new NullPointerException("Parent nor child cannot be null");

        AttrTreeNode node = (AttrTreeNode)parent;

        return node.subNodes != null ? node.subNodes.size() : 0;
    }

    @Override
    public boolean isLeaf(Object node)
    {
        // Any object that is not an AttrTreeNode is reported as a non-leaf.
        if (node instanceof AttrTreeNode)
            return ((AttrTreeNode) node).subNodes == null;
        else
            return false;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Editing is not supported
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        if (child == null || parent == null)
            throw new NullPointerException("Parent nor child cannot be null");

        AttrTreeNode node = (AttrTreeNode)parent;
        // indexOf uses equals, which AttrTreeNode does not override, so the child must be the same
        // instance; otherwise the result is -1.
        if (node.subNodes != null)
            return node.subNodes.indexOf(child);
        else
            return -1;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        // Duplicates are not filtered, so a listener added twice receives each event twice; remove
        // drops only the first occurrence.
        mListeners.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        mListeners.remove(l);
    }

    /**
     * Tries a 512-byte buffer first, and when the result is -4 retries once with the size the call
     * reported. On success the element count is the byte size divided by the size of the declared
     * dataType, e.g. 40 bytes of an 8-byte type gives 5 values. Any other nonzero result, or a
     * failed conversion, returns null. The type array receives the callee's type, but conversion
     * uses the dataType from the attribute list.
     */
    private String getAttributeData(int frameID, String frameAttribute, int dataType)
    {
        long[] size = new long[1];
        int[] type = new int[1];

        // size is in/out: on input it is the buffer capacity, on output the byte count or the
        // required size.
        type[0] = 0;
        size[0] = 512;
        ByteBuffer buff = ByteBuffer.allocateDirect(512);
        // Native order makes multi-byte values be read in the platform's byte order during
        // conversion.
        buff.order(ByteOrder.nativeOrder());

        int res = mFuncs.getFrameAttrib(frameID, frameAttribute, buff, size, type);

        // -4: buffer too small, size now holds the required size
        if (res == -4)
        {
            buff = ByteBuffer.allocateDirect((int)size[0]);
            buff.order(ByteOrder.nativeOrder());
            // The second result replaces the first, so a repeated failure falls through to return
            // null.
            res = mFuncs.getFrameAttrib(frameID, frameAttribute, buff, size, type);
        }

        if (res == 0)
        {
            String[] output = new String[1];

            int dataTypeSize = SharedFuncs.getDataTypeSize(dataType);
            if(SharedFuncsNative.getStringFromData(dataType, buff, (int)size[0] / dataTypeSize, output, false) == 0)
                return output[0];
        }

        return null;
    }
}
