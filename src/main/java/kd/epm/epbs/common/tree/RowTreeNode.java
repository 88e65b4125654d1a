package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A record (a row, or its field values) placed in a tree by its id and parent id.
 */
public class RowTreeNode<T> {
    private final long id;
    private final long pid;
    private final T row;
    private final List<RowTreeNode<T>> children = new ArrayList<>();

    public RowTreeNode(long id, long pid, T row) {
        this.id = id;
        this.pid = pid;
        this.row = row;
    }

    public long getId() {
        return id;
    }

    public long getPid() {
        return pid;
    }

    public T getRow() {
        return row;
    }

    /** The record's field values, for a node made of them. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) row;
    }

    public void addChild(RowTreeNode<T> child) {
        children.add(child);
    }

    public List<RowTreeNode<T>> getChildren() {
        return children;
    }
}
