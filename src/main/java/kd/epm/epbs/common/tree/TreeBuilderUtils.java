package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class TreeBuilderUtils {
    /** A node's label for a record: its name, its number, or number and name. */
    public static String getShowText(ShowTypeEnum showType, Row row) {
        if (showType == ShowTypeEnum.NUMBER) {
            return row.getString("number");
        }
        if (showType == ShowTypeEnum.NUMNAME) {
            return row.getString("number") + " " + row.getString("name");
        }
        return row.getString("name");
    }

    /**
     * Hangs the nodes of a parent-id map under the builder's root, level by level; each node's children
     * are those the map holds under its id.
     */
    public static void recursionTree(Map<String, List<TreeNode>> map, SimpleDynamicTreeBuilder<?> builder) {
        attach(builder.getRoot(), map);
        // nodes the root does not reach get their children too (a map of branches to merge into a tree)
        for (List<TreeNode> nodes : map.values()) {
            for (TreeNode n : nodes) {
                List<TreeNode> children = map.get(n.getId());
                if (n.getChildren() == null && children != null && !children.isEmpty() && !children.contains(n)) {
                    n.setChildren(new ArrayList<>(children));
                }
            }
        }
    }

    /**
     * Shows the tree kept for the control again, with this node focused (the root when it is not in the
     * tree); the click on it is not heard.
     */
    public static void refreshTree(kd.bos.form.control.TreeView treeView, String focusNodeId) {
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        if (root == null) {
            return;
        }
        TreeNode focus = focusNodeId == null ? null : root.getTreeNode(focusNodeId);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.focusNode(focus == null ? root : focus);
    }

    /** Visits the tree from the root down; a node's children are visited when the visitor gives true for it. */
    public static void iterator(TreeNode node, java.util.function.Predicate<TreeNode> visitor) {
        if (visitor.test(node) && node.getChildren() != null) {
            for (TreeNode c : node.getChildren()) {
                iterator(c, visitor);
            }
        }
    }

    private static void attach(TreeNode node, Map<String, List<TreeNode>> map) {
        List<TreeNode> children = map.get(node.getId());
        if (children == null || children.isEmpty() || children.contains(node)) {
            return;
        }
        node.setChildren(new ArrayList<>(children));
        for (TreeNode c : children) {
            attach(c, map);
        }
    }
}
