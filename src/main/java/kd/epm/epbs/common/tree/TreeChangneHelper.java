package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * Changes of a tree kept in the page cache (AbstractTreeBuilder.cacheNode): delete the focused node, move
 * it among its siblings, merge a branch in. Checks run before a change (any false stops it), steps after it
 * (the last node one gives is focused), and after the tree is shown again (refreshTree) the refresh steps
 * get the focused node.
 */
public class TreeChangneHelper {
    protected final TreeView treeView;
    protected final TreeNode root;
    private final List<BiFunction<TreeNode, TreeNode, Boolean>> beforeOps = new ArrayList<>();
    private final List<BiFunction<TreeNode, TreeNode, TreeNode>> afterOps = new ArrayList<>();
    private final List<Consumer<TreeNode>> afterRefreshOps = new ArrayList<>();

    public TreeChangneHelper(TreeView treeView) {
        this.treeView = treeView;
        this.root = AbstractTreeBuilder.getRootWithCache(treeView);
    }

    /** A check before a delete, given the node and its parent. */
    public TreeChangneHelper addBeforeOp(BiFunction<TreeNode, TreeNode, Boolean> op) {
        beforeOps.add(op);
        return this;
    }

    /** A step after a delete, given the node and its parent; a node it gives is focused next. */
    public TreeChangneHelper addAftereOp(BiFunction<TreeNode, TreeNode, TreeNode> op) {
        afterOps.add(op);
        return this;
    }

    /** A step after the tree is shown again, given the focused node. */
    public TreeChangneHelper addAfterRefreshOp(Consumer<TreeNode> op) {
        afterRefreshOps.add(op);
        return this;
    }

    private TreeNode focusNode() {
        String id = treeView.getTreeState().getFocusNodeId();
        return root == null || id == null ? null : root.getTreeNode(id);
    }

    /** Deletes the focused node with its branch; its parent (or the node an after step gives) is focused. */
    public void delete() {
        TreeNode node = focusNode();
        TreeNode parent = node == null ? null : root.getTreeNode(node.getParentid());
        if (parent == null) {
            return;
        }
        for (BiFunction<TreeNode, TreeNode, Boolean> op : beforeOps) {
            if (!Boolean.TRUE.equals(op.apply(node, parent))) {
                return;
            }
        }
        parent.getChildren().removeIf(c -> c.getId().equals(node.getId()));
        if (parent.getChildren().isEmpty()) {
            parent.setChildren(null);
        }
        TreeNode select = parent;
        for (BiFunction<TreeNode, TreeNode, TreeNode> op : afterOps) {
            TreeNode next = op.apply(node, parent);
            if (next != null) {
                select = next;
            }
        }
        refresh(select);
    }

    /** Moves the focused node one place up or down among its siblings (not past the first or last). */
    public void move(boolean up) {
        TreeNode node = focusNode();
        TreeNode parent = node == null ? null : root.getTreeNode(node.getParentid());
        if (parent == null || parent.getChildren() == null) {
            return;
        }
        List<TreeNode> siblings = parent.getChildren();
        int i = indexOf(siblings, node.getId());
        int j = up ? i - 1 : i + 1;
        if (i < 0 || j < 0 || j >= siblings.size()) {
            return;
        }
        TreeNode other = siblings.get(j);
        siblings.set(j, siblings.get(i));
        siblings.set(i, other);
        refresh(siblings.get(j));
    }

    /**
     * Merges the branches under src into the tree: under the node of src's id (or target, when given), a
     * node already there is merged in turn, any other is added with its branch and handed to onInsert (with
     * the node it went under). The first node added is focused; nothing added leaves the tree as it was.
     */
    public void mergeNode(TreeNode src, TreeNode target, BiConsumer<TreeNode, TreeNode> onInsert) {
        TreeNode into = target != null ? target : root.getTreeNode(src.getId());
        if (into == null) {
            return;
        }
        List<TreeNode> added = new ArrayList<>();
        merge(src, into, onInsert, added);
        if (!added.isEmpty()) {
            refresh(added.get(0));
        }
    }

    private void merge(TreeNode src, TreeNode into, BiConsumer<TreeNode, TreeNode> onInsert, List<TreeNode> added) {
        if (src.getChildren() == null) {
            return;
        }
        for (TreeNode child : src.getChildren()) {
            TreeNode there = into.getChildren() == null ? null : into.getChildren().get(Math.max(0, indexOf(into.getChildren(), child.getId())));
            if (there != null && there.getId().equals(child.getId())) {
                merge(child, there, onInsert, added);
            } else {
                child.setParentid(into.getId());
                into.addChild(child);
                added.add(child);
                onInsert.accept(child, into);
                AbstractTreeBuilder.getAllChildNodes(child).forEach(n -> onInsert.accept(n, root.getTreeNode(n.getParentid())));
            }
        }
    }

    private static int indexOf(List<TreeNode> nodes, String id) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private void refresh(TreeNode select) {
        refreshTree(select);
        afterRefreshOps.forEach(op -> op.accept(select));
    }

    /** Keeps the changed tree and shows it again with the node focused. */
    protected void refreshTree(TreeNode selectNode) {
        AbstractTreeBuilder.cacheNode(treeView, root);
        TreeBuilderUtils.refreshTree(treeView, selectNode.getId());
    }
}
