/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A node of a tree control: id, parent id, text, data and children. */
public class TreeNode implements Serializable {
    private String parentid;
    private String id;
    private String text;
    private String longText;
    private Object data;
    private boolean disabled;
    private boolean isOpened;
    private List<TreeNode> children;
    private String type;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** What kind of record the node stands for, as the builder marks it. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** Whether the node shows its children open. */
    public void setExpend(boolean expend) {
        this.isOpened = expend;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /** The children; null while the node has none. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    /** This node or a descendant with this id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode t = c.getTreeNode(nodeId);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** This node or a descendant down to the given depth with this id, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null || depth < 0) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode t = c.getTreeNode(nodeId, depth - 1);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Visits the node and its descendants down to the given depth, parents before children. */
    public void iterate(int depth, Consumer<TreeNode> visit) {
        if (depth <= 0) {
            return;
        }
        visit.accept(this);
        if (children != null) {
            children.forEach(c -> c.iterate(depth - 1, visit));
        }
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }

    private String icon;
    private String color;

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    /** Takes the node of this id (with its children) out from under this node. */
    public void deleteChildNode(String nodeId) {
        if (children != null && !children.removeIf(c -> nodeId.equals(c.getId()))) {
            children.forEach(c -> c.deleteChildNode(nodeId));
        }
    }
}
