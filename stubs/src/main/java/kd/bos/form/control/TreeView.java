/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * A tree control: the nodes the page put in it, the focused node and the checked nodes; user clicks,
 * checks and expansions reach its listeners.
 */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private String focusId;
    private final List<String> checked = new ArrayList<>();
    private final TreeState state = new TreeState();
    private final Map<String, Object> customProperties = new HashMap<>();
    private boolean multi = true;
    private boolean rootVisible = true;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    /** Focus and checked nodes as the browser reports them. */
    public class TreeState {
        public String getFocusNodeId() {
            return focusId;
        }

        public Map<String, Object> getFocusNode() {
            return focusId == null ? null : nodeMap(focusId);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            checked.forEach(id -> list.add(nodeMap(id)));
            return list;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        /** The nodes the user chose: the checked ones. */
        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checked);
        }
    }

    private Map<String, Object> nodeMap(String id) {
        Map<String, Object> m = new HashMap<>();
        TreeNode n = find(id);
        m.put("id", id);
        m.put("parentid", n == null ? null : n.getParentid());
        m.put("text", n == null ? null : n.getText());
        return m;
    }

    public TreeState getTreeState() {
        return state;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        if (!clickListeners.contains(l)) {
            clickListeners.add(l);
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) {
        if (!queryListeners.contains(l)) {
            queryListeners.add(l);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) {
        if (!checkListeners.contains(l)) {
            checkListeners.add(l);
        }
    }

    /** Puts a node (with its children) at the top of the tree. */
    public void addNode(TreeNode node) {
        roots.add(node);
        host.Client.record(view, "tree " + key + ":" + outline(node, "  "));
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    /** Puts children under a node already shown. */
    public void addChildren(TreeNode parent, List<TreeNode> children) {
        TreeNode p = find(parent.getId());
        if (p != null && p != parent) {
            p.setChildren(new ArrayList<>(children));
        }
        host.Client.record(view, "tree " + key + " under " + parent.getId() + ": " + children);
    }

    /**
     * This stub only empties its own node and checked lists and records nothing, while the
     * platform's tree also clears the nodes shown in the browser.
     */
    public void deleteAllNodes() {
        roots.clear();
        checked.clear();
    }

    public void focusNode(TreeNode node) {
        focusId = node == null ? null : node.getId();
        host.Client.record(view, "tree " + key + " focus " + (node == null ? null : node.getId() + " " + node.getText()));
    }

    /**
     * This stub does nothing here and records nothing, while the platform's tree expands the node
     * in the browser.
     */
    public void expand(String nodeId) {
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(n -> {
            if (n != null && !checked.contains(n.getId())) {
                checked.add(n.getId());
            }
        });
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    /** Unchecks these nodes only, leaving their children as they are. */
    public void unCheckNodesWithoutChild(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    /** Takes a node out of the tree shown. */
    public void deleteNode(String nodeId) {
        roots.removeIf(r -> nodeId.equals(r.getId()));
        roots.forEach(r -> r.deleteChildNode(nodeId));
        checked.remove(nodeId);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeNode find(String id) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /** A click on a node, by the user or by the page: it gets the focus and the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        focusId = nodeId;
        TreeNode n = find(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, parentId != null ? parentId : n == null ? null : n.getParentid(), nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(e));
    }

    /** The user checks or unchecks a node. */
    public void check(String nodeId, boolean on) {
        if (on && !checked.contains(nodeId)) {
            if (!multi) {
                checked.clear();
            }
            checked.add(nodeId);
        } else if (!on) {
            checked.remove(nodeId);
        }
        TreeNode n = find(nodeId);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, n == null ? null : n.getParentid(), nodeId, on);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(e));
    }

    /** The user expands a node whose children are not loaded yet. */
    public void queryChildren(String nodeId) {
        TreeNode n = find(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, n == null ? null : n.getParentid(), nodeId);
        new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(e));
    }

    private static String outline(TreeNode n, String indent) {
        StringBuilder sb = new StringBuilder("\n").append(indent).append(n.getId()).append(' ').append(n.getText());
        if (n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                sb.append(outline(c, indent + "  "));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        roots.forEach(r -> sb.append(outline(r, "  ")));
        return sb + "\n  focus " + focusId + ", checked " + checked;
    }
}
