package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A record placed in a tree by its id and parent id, with its field values.
 */
public class RowTreeNode {
    private final long id;
    private final long pid;
    private final Map<String, Object> data;
    private final List<RowTreeNode> children = new ArrayList<>();

    public RowTreeNode(long id, long pid, Map<String, Object> data) {
        this.id = id;
        this.pid = pid;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public long getPid() {
        return pid;
    }

    public void addChild(RowTreeNode child) {
        children.add(child);
    }

    public List<RowTreeNode> getChildren() {
        return children;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
