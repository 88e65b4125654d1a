/*
 * Sets the event order shared by member list selectors and leaves their content to subclasses.
 * initialize wires the tree, the search box and the buttons. afterCreateNewData runs initData,
 * copies the parameter's view into a view field when the form has one, then builds the tree.
 * beforeBindData calls initUI and then showUI. Expanding a tree node loads its children through
 * the parameter's tree builder, and OK and cancel go to click_submit and click_cancel.
 */
package kd.epm.epbs.formplugin.member.f7.base;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;

/**
 * Base of the member list selectors: a member tree on the left (lefttree, loaded a level at a time),
 * the member list (billlistap, or viewmembers for a view), a search box (searchlist), the
 * "include children" box (cbchildren) and the OK (btnok) and cancel (btncancel) buttons.
 */
public abstract class AbstractListF7 extends AbstractListPlugin implements TreeNodeClickListener, TreeNodeQueryListener, SearchEnterListener {

    /**
     * afterCreateNewData and queryTreeNodeChildren both ask for this, and its tree builder fills
     * the left tree.
     */
    protected abstract AbstractMemberF7Parameter getF7Parameter();

    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = getControl("lefttree");
        // The tree and the search box are optional, and a form without them simply gets no
        // listener.
        if (tree != null) {
            BaseTreeBuilder.registerNodeListener(tree, this);
        }
        Search search = getControl("searchlist");
        if (search != null) {
            search.addEnterListener(this);
        }
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Subclass data is set up first, before the view is written and the tree is built.
        initData();
        AbstractMemberF7Parameter param = getF7Parameter();
        // the view of the parameter is the one the picked members are returned in
        if (IDUtils.isNotNull(param.getViewId()) && getModel().getDataEntityType().getProperty("view") != null) {
            getModel().setValue("view", param.getViewId());
        }
        TreeView tree = getControl("lefttree");
        if (tree != null) {
            // Only the first build happens here, with the page cache handed to the builder, and
            // deeper levels come later through queryTreeNodeChildren.
            param.getTreeBuilder(param).buildTree(tree, getPageCache());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // On every bind, initUI runs before showUI.
        initUI(e);
        showUI();
    }

    protected abstract void initData();

    protected abstract void initUI(EventObject e);

    protected abstract void showUI();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("cbchildren".equals(e.getProperty().getName())) {
            // Only the include-children box is routed to a hook, and other fields stop at the base
            // class.
            propertyChanged_children(e);
        }
    }

    /** The "include children" box changed. */
    protected void propertyChanged_children(PropertyChangedArgs evt) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            click_submit(evt);
        } else if ("btncancel".equals(key)) {
            click_cancel(evt);
        }
    }

    protected abstract void click_submit(EventObject evt);

    protected abstract void click_cancel(EventObject evt);

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    /** A member of the tree is expanded: its children are loaded. */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        AbstractMemberF7Parameter param = getF7Parameter();
        try {
            // Only the expanded node's id is passed, together with the key
            // CACHE_F7_TREE_MEMBER_NODE_DATA and the page cache.
            param.getTreeBuilder(param).stepLoadTree((TreeView) evt.getSource(), Collections.singletonList((String) evt.getNodeId()),
                    "CACHE_F7_TREE_MEMBER_NODE_DATA", null, null, getPageCache());
        } catch (Exception e) {
            // A failed load is reported as an error notice rather than thrown out of the request.
            getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }

    protected void refreshList() {
        BillList list = getControl("billlistap");
        // A form without billlistap is left alone.
        if (list != null) {
            list.refresh();
        }
    }

    protected void refreshViewList() {
        BillList list = getControl("viewmembers");
        // A form without viewmembers is left alone.
        if (list != null) {
            list.refresh();
        }
    }

    protected boolean isIncludeChildren() {
        // Boolean.TRUE.equals treats a null or unset box as unchecked.
        return Boolean.TRUE.equals(getModel().getValue("cbchildren"));
    }
}
