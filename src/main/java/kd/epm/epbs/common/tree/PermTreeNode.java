package kd.epm.epbs.common.tree;

import kd.bos.entity.tree.TreeNode;

/**
 * A tree node that knows whether the user has permission on it.
 */
public class PermTreeNode extends TreeNode {
    private boolean hasperm = true;

    public PermTreeNode(String parentId, String id, String text) {
        super(parentId, id, text);
    }

    public boolean isHasperm() {
        return hasperm;
    }

    public void setHasperm(boolean hasperm) {
        this.hasperm = hasperm;
    }
}
