/*
 * Concrete tree-list pick plugin whose context comes from the form show parameter through
 * TreeListSelectedF7Helper. The context supplies the list's sort order and may name a tree builder
 * class, which is created by reflection. Together with the cached tree root and the focus node,
 * the context also feeds the extra list filter added in setFilter. The right-hand panel container
 * is shown only in multi-select mode. When enableListSelected is set, a node click refreshes the
 * list without clearing its selection.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.ReflectUtils;
import kd.epm.epbs.common.util.StringUtils;

public class CommonTreeListF7Plugin extends AbstractTreeListF7Plugin<TreeListF7Context> {

    /**
     * Read lazily in getDynamicTreeContext and reused afterwards.
     */
    TreeListF7Context _ctx = null;

    @Override
    protected TreeListF7Context getDynamicTreeContext() {
        if (_ctx == null) {
            _ctx = TreeListSelectedF7Helper.getCtx(this.getView().getFormShowParameter());
        }
        return _ctx;
    }

    @Override
    public void initialize() {
        super.initialize();

        BillList _baseList = this.getControl("billlistap");
        TreeListF7Context dynamicTreeContext = getDynamicTreeContext();
        // The sort order is applied only when both the list control and a context exist.
        if (_baseList != null && dynamicTreeContext != null) {
            _baseList.setOrderBy(dynamicTreeContext.getOrderby());
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The show parameter is cast to ListShowParameter; the panel is visible exactly when
        // multi-select is on.
        this.getView().setVisible(((ListShowParameter) this.getView().getFormShowParameter()).isMultiSelect()
                , new String[]{"flexpanelap2"});
    }

    @Override
    protected AbstractTreeBuilder getTreeBuilder(TreeListF7Context context) {
        String treeBuilderClazz = context.getTreeBuilderClazz();
        if (StringUtils.isNotEmpty(treeBuilderClazz)) {
            // The named class is created with the context as its only constructor argument;
            // without a name, the default simple builder is used.
            return (AbstractTreeBuilder) ReflectUtils.newInstance(treeBuilderClazz, new Object[]{context});
        } else {
            return new SimpleDynamicTreeBuilder(context);
        }

    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The node filter is appended to the existing filters, so it narrows the list rather than
        // replacing the base filter.
        e.getQFilters()
                .add(TreeListSelectedF7Helper.genListQFilter(getDynamicTreeContext(),
                        AbstractTreeBuilder.getRootWithCache((TreeView) getView().getControl(TREEVIEWAP)),
                        getFocusNodeId()));
    }

    @Override
    protected void refreshLeftBillIst(BillList billList) {
        // With enableListSelected set, the selection survives a node change, so rows chosen under
        // other nodes stay selected.
        if (this.getView().getFormShowParameter().getCustomParam("enableListSelected") != null) {
            billList.refresh();
        } else {
            super.refreshLeftBillIst(billList);
        }
    }
}
