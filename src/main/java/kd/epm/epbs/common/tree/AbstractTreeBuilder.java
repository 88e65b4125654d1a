package kd.epm.epbs.common.tree;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * Builds a tree into a tree control and keeps its root in the page cache, so later requests find the
 * nodes; then clicks the node that should have the focus.
 */
public abstract class AbstractTreeBuilder<C extends DynamicTreeContext> {
    private static final String ROOT_CACHE = "tree_root_";

    public abstract AbstractTreeBuilder<C> buildTree(TreeView treeView);

    /** Clicks the focused node of the tree just built. */
    public abstract void nodeClick();

    /** The root of the tree last built into this control, or null. */
    public static TreeNode getRootWithCache(TreeView treeView) {
        String serial = treeView.getView().getPageCache().get(ROOT_CACHE + treeView.getKey());
        return serial == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(serial);
    }

    public static void cacheNode(TreeView treeView, TreeNode root) {
        treeView.getView().getPageCache().put(ROOT_CACHE + treeView.getKey(), SerializationUtils.serializeToBase64(root));
    }
}
