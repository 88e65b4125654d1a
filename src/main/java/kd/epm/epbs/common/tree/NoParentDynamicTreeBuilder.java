package kd.epm.epbs.common.tree;

import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;

/**
 * A flat tree: every record of the entity hangs directly under the root "0".
 */
public class NoParentDynamicTreeBuilder<C extends DynamicTreeContext> extends SimpleDynamicTreeBuilder<C> {
    public NoParentDynamicTreeBuilder(C cxt) {
        super(cxt);
    }

    @Override
    protected TreeNode newTreeNode(Row row) {
        TreeNode node = new TreeNode(getRoot().getId(), row.getString("id"), TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row));
        node.setData(formatTreeNodeDataFieldValue(row));
        return node;
    }
}
