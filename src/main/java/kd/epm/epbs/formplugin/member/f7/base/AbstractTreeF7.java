/*
 * Base form plugin for a tree-style member picker, wiring the optional "treesearch" search box,
 * the "treeup"/"treedown" buttons, the "view" base-data field and the "lefttree" tree to this
 * plugin in initialize. Each platform event is then routed by control or property key to an
 * abstract or overridable hook that a subclass fills in. Lifecycle order matters: beforeBindData
 * calls initUI, and afterCreateNewData calls initData, which runs init_base, init_view and
 * init_leftTree in that fixed order. Unmatched keys fall through without any action, and the
 * check-box helper turns a missing value into false.
 */
package kd.epm.epbs.formplugin.member.f7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.formplugin.member.f7.face.ISearchTreeCache;

/**
 * One object serves as the listener for the F7 field, tree click, lazy child query, node check and
 * search events, so every callback below runs on this same plugin instance.
 */
public abstract class AbstractTreeF7 extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener, TreeNodeQueryListener, TreeNodeCheckListener, SearchEnterListener, ISearchTreeCache {

    public static final Log log = LogFactory.getLog(AbstractTreeF7.class);

    @Override
    public void initialize() {
        super.initialize();
        // 注册搜索事件
        Search search = this.getControl("treesearch");
        // The form may not contain a search box; the listener is registered only when the control
        // exists, which avoids a null dereference on layouts without it.
        if (search != null) {
            search.addEnterListener(this);
        }
        // 树搜索按钮上下切换
        this.addClickListeners("treeup", "treedown");
        // 视图控制添加监听
        BasedataEdit _f7View = this.getView().getControl("view");
        // Only forms with a "view" field get the before-select hook, so beforeF7Select is never
        // called on forms that lack it.
        if (_f7View != null) {
            _f7View.addBeforeF7SelectListener(this);
        }
        // 树
        TreeView treeView = this.getControl("lefttree");
        // Both tree listeners go through the shared tree builder, and only when a "lefttree"
        // control exists; without this, lazy loading and check events would never reach this
        // plugin.
        if (treeView != null) {
            // 注册树事件
            BaseTreeBuilder.registerNodeListener(treeView, this);
            // 注册树节点选中事件
            BaseTreeBuilder.registerNodeCheckListener(treeView, this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The super call runs first; initUI then prepares the page before the model is bound to
        // the controls.
        super.beforeBindData(e);
        // 初始化页面UI
        initUI();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // initData runs only when a new data model is created, after the platform's own defaults
        // are in place.
        super.afterCreateNewData(e);
        //初始化数据
        initData();
    }

    /**
     * 初始化页面UI
     */
    protected abstract void initUI();

    /**
     * 初始化数据
     */
    protected void initData() {
        // 初始化属性
        init_base();
        // 初始化视图
        init_view();
        // 初始化树
        init_leftTree(null);
    }

    /**
     * 初始化属性
     */
    protected abstract void init_base();

    /**
     * 初始化视图
     */
    protected abstract void init_view();

    /**
     * 初始化树
     */
    protected abstract void init_leftTree(AbstractMemberF7Parameter f7Param);

    /**
     * f7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 切换视图
        if ("view".equals(evt.getProperty().getName())) {
            // Only the "view" field is routed; a before-select event from any other base-data
            // field is ignored here.
            beforeF7Select_view(evt);
        }
    }

    /**
     * 视图下拉框挑选前
     */
    protected abstract void beforeF7Select_view(BeforeF7SelectEvent evt);

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // The super handler runs first, then dispatch is by property name; a property without a
        // case, such as a name not listed here, triggers nothing.
        super.propertyChanged(evt);
        switch (evt.getProperty().getName()) {
            case "view":
                propertyChanged_view(evt);
                break;
            case "showtype":
                propertyChanged_comboShowType(evt);
                break;
            case "cbshowdisable":
                propertyChanged_showDisable(evt);
                break;
            case "dimension":
                // This is the last case, so leaving out a break cannot fall into another branch.
                propertyChanged_dimension(evt);
        }
    }

    protected abstract void propertyChanged_dimension(PropertyChangedArgs evt);

    /**
     * 属性改变 视图
     */
    protected abstract void propertyChanged_view(PropertyChangedArgs evt);

    /**
     * 属性改变 包含子成员
     */
    protected abstract void propertyChanged_includeChildren(PropertyChangedArgs evt);

    /**
     * 属性改变 显示禁用数据
     */
    protected abstract void propertyChanged_showDisable(PropertyChangedArgs evt);

    /**
     * 属性改变 显示方式
     */
    protected abstract void propertyChanged_comboShowType(PropertyChangedArgs evt);

    /**
     * 按钮事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control to read its key, and the key picks the hook; a
        // clicked control whose key has no case does nothing beyond the super call.
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "treeup":
                click_TreeSearchUp(evt);
                break;
            case "treedown":
                click_TreeSearchDown(evt);
                break;
            case "propertyup":
                click_PropertySearchUp(evt);
                break;
            case "propretydown":
                click_PropertySearchDown(evt);
                break;
        }
    }

    protected abstract void click_TreeSearchUp(EventObject evt);

    protected abstract void click_TreeSearchDown(EventObject evt);

    @Override
    public void destory() {
        super.destory();
    }

    /**
     * 树点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
    }

    /**
     * 树节点获取子节点事件
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Children are loaded on demand: each expansion request for a tree node is handed to the
        // subclass's step-by-step loader.
        treeNode_stepLoad(evt);
    }

    /**
     * 树节点获取下级节点事件
     */
    protected abstract void treeNode_stepLoad(TreeNodeEvent evt);

    /**
     * 是否显示禁用数据
     */
    protected boolean isShowDisableData() {
        // Reads the "cbshowdisable" check box, so an unset box counts as hiding disabled data.
        return getCheckBoxValue("cbshowdisable");
    }

    private boolean getCheckBoxValue(String controlKey) {
        Object _includeChildren = this.getModel().getValue(controlKey);
        // Any value that is not a Boolean, including null when the field is unset, gives false
        // rather than an exception.
        if (_includeChildren instanceof Boolean) {
            return ((Boolean) _includeChildren).booleanValue();
        }
        return false;
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
    }

    /**
     * 树/属性 搜索
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search _search = (Search) evt.getSource();
        String _text = evt.getText();
        // A search event without a source is dropped before the key lookup is attempted.
        if (_search == null) {
            return;
        }
        if ("treesearch".equals(_search.getKey())) {
            // The text is trimmed before dispatch, so "  abc " searches for "abc"; the default
            // searchTree and searchProperty do nothing until overridden.
            searchTree(_search, _text.trim());
        } else if ("propertysearch".equals(_search.getKey())) {
            searchProperty(_search, _text.trim());
        }
    }

    /**
     * 树搜索
     */
    protected void searchTree(Search search, String searchText) {
    }

    /**
     * 属性搜索
     */
    protected void searchProperty(Search search, String searchText) {
    }

    /**
     * 属性搜索 向上
     */
    protected void click_PropertySearchUp(EventObject evt) {
    }

    /**
     * 属性搜索 向下
     */
    protected void click_PropertySearchDown(EventObject evt) {
    }
}
