/*
 * Shared left-tree logic for data role forms. Implementers supply the tree control and filters,
 * and may override how the tree is shown or hidden, while the default methods build a dynamic tree
 * over epbs_dataperm_tree and drive tab visibility. initLeftTree reads the current focus node and
 * calls createTree to rebuild the tree around that focus. It then shows or hides tabs from what
 * the builder found and returns the root.
 */
package kd.epm.epbs.formplugin.permission.data;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.DataRoleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 数据角色左侧树公共方法
 *
 */
public interface DataRoleLeftTreeListener extends TreeNodeClickListener {

    /**
     * 获取树对应的实体
     *
     * @return String
     */
    default String getEntity() {
        return "epbs_dataperm_tree";
    }

    /**
     * 初始化左侧树
     *
     * @return TreeNode
     */
    default TreeNode initLeftTree() {

        // The previous focus node is read from the tree state so that the rebuilt tree can be
        // focused on it again.
        String focusNodeId = getTreeView().getTreeState().getFocusNodeId();

        DataRoleDynamicTreeBuilder treeBuilder = createTree(focusNodeId);
        TreeNode root = treeBuilder.getRoot();
        // 根据树构建结果设置各页签可见性
        getTreeView().getView().setVisible(treeBuilder.hasModelAdmin(), "modeltab");
        getTreeView().getView().setVisible(treeBuilder.isHasEpdm(), "epdmtab");
        getTreeView().getView().setVisible(treeBuilder.isHasEpml(), "epmltab");
        // A root with id "1" hides the tree whatever its children are; any other root shows the
        // tree only when it has child nodes.
        if ("1".equals(root.getId())) {

            showTreeView(false);
        } else {
            showTreeView(CollectionUtils.isNotEmpty(root.getChildren()));
        }

        treeBuilder.nodeClick();
        return treeBuilder.getRoot();
    }

    /**
     * 生成树并选中节点
     *
     * @param focusNodeId 选中节点
     * @return 树
     */
    default DataRoleDynamicTreeBuilder createTree(String focusNodeId) {

        DynamicTreeContext context = new DynamicTreeContext(getEntity());
        // Rows map model to the node id and the record id to treeid, so tree nodes are keyed by
        // model.
        context.setSelectFields("model as id,id as treeid,parent,entitynumber,type");
        context.setOrderby(orderBy());
        context.setFocusTreeId(focusNodeId);
        context.setqFilters(filters());
        context.setClickFirstChild(true);
        // 不需要界面上显示虚拟根节点
        context.addTreeBooleanProp(false, TreePropEnum.TREEVIEW_RootVisible);
        DataRoleDynamicTreeBuilder<DynamicTreeContext> treeBuilder = new DataRoleDynamicTreeBuilder<>(context);
        treeBuilder.buildTree(getTreeView()).nodeClick();
        return treeBuilder;
    }

    /**
     * 控制左侧树显隐性
     *
     * @param showTree 是否显示树
     */
    default void showTreeView(boolean showTree) {
    }

    /**
     * 排序
     *
     * @return String
     */
    default String orderBy() {
        return "dseq,createtime";
    }

    /**
     * 获取树控件
     *
     * @return 树
     */
    TreeView getTreeView();

    /**
     * 获取虚拟根节点
     *
     * @return 根节点
     */
    String getRootId();

    /**
     * 获取树过滤条件
     *
     * @return QFilter[]
     */
    QFilter[] filters();
}
