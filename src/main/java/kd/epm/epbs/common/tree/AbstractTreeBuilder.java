package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    /** The root of the tree built. */
    public abstract TreeNode getRoot();

    /** The data of the focused node of the tree last built into this control; null when none is focused. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getFocusNodeData(TreeView treeView) {
        TreeNode root = getRootWithCache(treeView);
        TreeNode node = root == null ? null : root.getTreeNode(treeView.getTreeState().getFocusNodeId());
        return node == null || !(node.getData() instanceof Map) ? null : (Map<String, Object>) node.getData();
    }

    /** Every node under this one, parents before their children. */
    public static List<TreeNode> getAllChildNodes(TreeNode node) {
        List<TreeNode> nodes = new ArrayList<>();
        if (node != null && node.getChildren() != null) {
            for (TreeNode c : node.getChildren()) {
                nodes.add(c);
                nodes.addAll(getAllChildNodes(c));
            }
        }
        return nodes;
    }

    /** The ids of the nodes under this one (with its own id first when withSelf). */
    public static java.util.Collection<String> getAllChildNodeIds(TreeNode node, boolean withSelf) {
        List<String> ids = new ArrayList<>();
        if (withSelf) {
            ids.add(node.getId());
        }
        getAllChildNodes(node).forEach(n -> ids.add(n.getId()));
        return ids;
    }

    /** The nodes above this one, from its parent up to the root. */
    public static List<TreeNode> getAllParentNodes(TreeNode root, TreeNode node) {
        List<TreeNode> parents = new ArrayList<>();
        TreeNode parent = root.getTreeNode(node.getParentid());
        while (parent != null && parent != node) {
            parents.add(parent);
            node = parent;
            parent = root.getTreeNode(node.getParentid());
        }
        return parents;
    }

    /** The root of the tree last built into this control, or null. */
    public static TreeNode getRootWithCache(TreeView treeView) {
        String serial = treeView.getView().getPageCache().get(ROOT_CACHE + treeView.getKey());
        return serial == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(serial);
    }

    public static void cacheNode(TreeView treeView, TreeNode root) {
        treeView.getView().getPageCache().put(ROOT_CACHE + treeView.getKey(), SerializationUtils.serializeToBase64(root));
    }
}
