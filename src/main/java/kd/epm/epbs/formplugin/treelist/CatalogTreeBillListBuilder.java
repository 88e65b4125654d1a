/*
 * Builds a permission-trimmed catalog tree in which each row becomes a PermTreeNode. Its shown
 * text follows the context's show type, and its long text is the number plus the name. When the
 * context carries a catalog id set, the finished tree is then trimmed in three steps. Nodes
 * outside the set are marked without permission, and childless nodes without permission are pruned
 * from the bottom up. Finally the root moves down through any chain of single-child nodes that
 * lack permission.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.PermTreeNode;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

public class CatalogTreeBillListBuilder extends SimpleDynamicTreeBuilder<CatalogTreeBillListContext> {

    public static final String NO_PERM_STATUS = "0";

    public CatalogTreeBillListBuilder(CatalogTreeBillListContext cxt) {
        this._cxt = cxt;
    }

    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        return super.queryTreeNode();
    }


    /**
     * 返回一个新的节点 - 每个子类可根据自己的情况选择自己的TreeNode;
     */
    protected TreeNode newTreeNode(Row row) {
        PermTreeNode treeNode = new PermTreeNode(row.getString("parent"),
                row.getString("id"),
                TreeBuilderUtils.getShowText(((DynamicTreeContext) _cxt).getShowTypeEnum(), row));
        // Long text joins number and name with one space; for example, number 01 and name Sales
        // give "01 Sales".
        treeNode.setLongText(row.getString("number") + " " + row.getString("name"));
        treeNode.setData(formatTreeNodeDataFieldValue(row));
        return treeNode;
    }

    @Override
    protected void createTreeNodeAfter() {
        CatalogTreeBillListContext ctx = (CatalogTreeBillListContext) _cxt;
        Collection<Long> catalogs = ctx.getCatalogs();
        // Without a catalog set, the built tree is left exactly as created.
        if (catalogs != null) {
            iterateStatus((PermTreeNode) root, catalogs);
            iterateRestRoot((PermTreeNode) root);
        }
    }

    private void iterateRestRoot(PermTreeNode node) {
        // Example: a root A without permission whose only child is B gives the new root B with an
        // empty parent id. The walk repeats from B and stops at the first node that has permission
        // or has zero or several children.
        if (node.getChildren() != null
                && node.getChildren().size() == 1
                && !node.isHasperm()) {
            root = node.getChildren().get(0);
            root.setParentid("");
            iterateRestRoot((PermTreeNode) root);
        }
    }

    /**
     * 递归迭代节点的权限控制
     *
     * @param node     节点
     * @param catalogs 下级所有有权限的节点
     */
    private void iterateStatus(PermTreeNode node, Collection<Long> catalogs) {
        // A node found in the permitted set keeps its whole subtree untouched, because the
        // recursion stops here.
        if (catalogs.contains(IDUtils.toLong(node.getId()))) {
            return;
        }
        // Every node outside the set is marked without permission, even when permitted descendants
        // keep it in the tree as a path to them.
        node.setHasperm(false);
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            List<TreeNode> reNodes = new ArrayList<>(2);
            for (TreeNode child : node.getChildren()) {
                iterateStatus((PermTreeNode) child, catalogs);
                // A child is removed only when, after its own recursion, it has no children left
                // and no permission. A branch that still leads to a permitted node therefore
                // stays.
                if (CollectionUtils.isEmpty(child.getChildren()))
                    if (!((PermTreeNode) child).isHasperm()) {
                        reNodes.add(child);
                    }
            }
            // Removal happens after the loop so that the child list is not modified while it is
            // being iterated.
            node.getChildren().removeAll(reNodes);
        }
    }
}
