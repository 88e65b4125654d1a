/*
 * Drives the hierarchy selector, whose "lefttree" is built by the tree builder that the selector
 * parameter supplies. The parameter is held in a field and re-saved to the page cache after every
 * change, so later requests see the new value. The view, show-disabled, show-type and search
 * handlers rebuild the tree. Most rebuilds pass in the ids of the selected members, which share
 * the page cache with the selected-list panel. Switching views can also clear that selection and
 * stores the new view id in the parent page's cache. Node clicks cache the clicked member, step
 * loads expand single nodes, and checks keep a running count in the page cache.
 */
package kd.epm.epbs.formplugin.member.f7;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.constant.F7Constant;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.base.AbstractTreeF7;
import kd.epm.epbs.formplugin.member.f7.face.IMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.member.f7.face.ITreeCache;

import org.jetbrains.annotations.NotNull;

/**
 * 层次选择器
 */
public class MemberTreeF7Base extends AbstractTreeF7 implements IMemberF7Parameter, ITreeCache, ISelectedF7Cache{
    /**
     * Suffix appended to the parameter's view sign to form the key under which the chosen view id
     * is stored in the parent page cache.
     */
    public static final String VIEWID = "viewId";

    private AbstractMemberF7Parameter f7Parameter = null;


    /**
     * Lazily reads the parameter from the page cache when the field is null and returns whatever
     * that lookup gives.
     */
    protected AbstractMemberF7Parameter getF7Parameter(){
        if(this.f7Parameter == null){
            this.f7Parameter = getF7FromCache(getPageCache());
            if(this.f7Parameter == null){

            }
        }
        return this.f7Parameter;
    }

    @Override
    public void initialize() {
        super.initialize();
        f7Parameter = loadF7Parameter(getView(), getPageCache());
    }

    /**********************************************************************基础数据******************************************/

    /**
     * 基础
     */
    @Override
    protected void init_base() {
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        // Copies the parameter's show-disabled flag into the "cbshowdisable" checkbox.
        getModel().setValue("cbshowdisable", _f7Param.isShowDisable());
    }

    /**
     * 初始化视图列表
     */
    @Override
    protected void init_view() {
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        // The view field is set only when the parameter carries a non-null view id per IDUtils.
        if (IDUtils.isNotNull(_f7Param.getViewId())) {
            getModel().setValue("view", _f7Param.getViewId());
        }
    }

    /**
     * 左侧树
     * @param f7Param
     *          参数
     */
    @Override
    protected void init_leftTree(AbstractMemberF7Parameter f7Param) {

        // A null argument falls back to the current parameter.
        if(f7Param == null) {
            f7Param = getF7Parameter();
        }

        Map<String, SelectedMember> selectedIdsFromCache = getSelectedIdsFromCache(getPageCache());
        // The cached selected ids are passed so the rebuilt tree reflects the current selection.
        f7Param.getTreeBuilder(f7Param).buildTree(this.getControl("lefttree"), getPageCache(), selectedIdsFromCache.keySet());
    }

    /**
     * 初始化界面
     */
    @Override
    protected void initUI() {
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        // Both visibility and editability of the view control come from the parameter.
        this.getView().setVisible(_f7Param.isShowView(), F7Constant.F7_VIEW_SHOW);
        this.getView().setEnable(_f7Param.isEnableView(), F7Constant.F7_VIEW_SHOW);
    }

    /*********************************** 左树 ********************************************************************/

    /**
     * 过滤，暂不加
     * @param evt
     */
    @Override
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {

    }
    /**
     * 改变新的业务模型以视图
     * @param evt
     *          事件
     */
    @Override
    protected void propertyChanged_dimension(PropertyChangedArgs evt) {
    }

    /**
     * 视图切换
     * @param evt
     *          事件
     */
    @Override
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        // An empty change set is ignored.
        if (evt.getChangeSet() == null || evt.getChangeSet().length == 0) return;

        ChangeData changeData = evt.getChangeSet()[0];
        // Clearing the view is reverted: the old value is written back directly to the data entity
        // and the control refreshed, so a view, once chosen, cannot be emptied.
        if(changeData.getNewValue() == null && changeData.getOldValue() != null) {
            getModel().getDataEntity().set("view", changeData.getOldValue());
            this.getView().updateView("view");
            return;
        }
        AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
        if (evt.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            DynamicObject _view = (DynamicObject) evt.getChangeSet()[0].getNewValue();
            // Work is done only when no view id was stored or the chosen view's id differs, so
            // re-selecting the same view does nothing.
            if (IDUtils.isNull(_f7Param.getViewId()) || !_f7Param.getViewId().equals(_view.getLong("id"))) {
                _f7Param.setViewId(_view.getLong("id"));
                // The parameter is re-cached right away so later requests see the new view id.
                this.cacheF7Parameter(this.getPageCache(), _f7Param);

                this.cacheParentView(_f7Param, _f7Param.getViewId());
                // Selection is cleared when the parameter asks for it on view change, or when
                // function type is 0 and selection is not required; clearing before init_leftTree
                // means the tree is built with an empty selected set.
                if (_f7Param.isClearSelectWhenChangeView() || (_f7Param.getFunctionType() == 0 && !_f7Param.isMustSelected())){
                    clearSelected();
                }
                init_leftTree(_f7Param);
            }
        }
    }
    /**
     * 缓存父页面
     */
    protected void cacheParentView(AbstractMemberF7Parameter f7Param, Long viewId) {

        // Nothing is stored without a parameter or a non-null view id.
        if(f7Param == null || IDUtils.isNull(viewId)) return;

        if (StringUtils.isNotEmpty(f7Param.getViewSign())) {
            IPageCache parentCache = getParentCache();
            // Key is view sign plus "viewId", for example sign "s1" and view 88 store "88" under
            // "s1viewId"; saveChanges commits it to the parent cache.
            parentCache.put(f7Param.getViewSign() + VIEWID, IDUtils.toString(viewId));
            parentCache.saveChanges();
        }
    }

    /**
     * 获取父页面缓存对象
     * @return
     */
    protected IPageCache getParentCache() {
        // Needs a parent view; the page-cache service is taken from it.
        return getView().getParentView().getService(IPageCache.class);
    }

    /**
     * 清理已选
     */
    protected void clearSelected() {
        // Empties the cached selection, then removes all items from "rightselect" when that
        // control exists.
        this.cacheSelectMemberNew(this.getPageCache(), null);
        F7SelectedList selectedList = (F7SelectedList) this.getControl("rightselect");
        if(selectedList != null){
            selectedList.removeAllItems();
        }
    }

    /**
     * 选「包含下级」
     * @param evt
     *          事件
     */
    @Override
    protected void propertyChanged_includeChildren(PropertyChangedArgs evt){
        // Replays a click on the focused tree node so the include-children setting is applied to
        // it.
        sendTreeNodeClick();
    }

    /**
     * 显示禁用成员
     * @param evt
     *          事件
     */
    @Override
    protected void propertyChanged_showDisable(PropertyChangedArgs evt) {
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();
        // Reads the checkbox as a Boolean, stores it on the parameter and re-caches the parameter
        // before rebuilding the tree with the selected ids.
        Boolean showDisable = (Boolean) getModel().getValue("cbshowdisable");
        f7Param.setShowDisable(showDisable);
        this.cacheF7Parameter(this.getPageCache(), f7Param);
        // 更新树
        Map<String, SelectedMember> selectedIdsFromCache = this.getSelectedIdsFromCache(getPageCache());
        f7Param.getTreeBuilder(f7Param).buildTree(this.getControl("lefttree"), getPageCache(), selectedIdsFromCache.keySet());
    }

    /**
     * 下拉选框切换
     * @param evt
     *          事件
     */
    @Override
    protected void propertyChanged_comboShowType(PropertyChangedArgs evt) {
        ChangeData[] changeData = evt.getChangeSet();
        if (changeData == null || changeData.length == 0) return;

        AbstractMemberF7Parameter f7Param = this.getF7Parameter();
        f7Param.setShowType((String) changeData[0].getNewValue());
        // The parameter is cached in finally, so the new show type is kept even if building the
        // tree throws.
        try {
            showTree(f7Param);
        } finally {
            this.cacheF7Parameter(getPageCache(), f7Param);
        }
    }

    /**
     * 显示树
     * @param f7Param
     *          选择器参数
     */
    protected void showTree(@NotNull AbstractMemberF7Parameter f7Param) {
        TreeView view = this.getControl("lefttree");
        // This rebuild uses the builder overload without selected ids.
        f7Param.getTreeBuilder(f7Param).buildTree(view, getPageCache());
    }

    @Override
    protected void click_TreeSearchUp(EventObject evt) {

    }

    @Override
    protected void click_TreeSearchDown(EventObject evt) {

    }

    /**
     * 发送节点点击事件
     */
    protected void sendTreeNodeClick(){
        TreeView treeView = this.getControl("lefttree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // Without a focused node there is nothing to replay.
        if(focusNodeId == null)
            return;
        treeView.treeNodeClick(null, focusNodeId);
    }

    /*********************************** 树 *****************************************************************************/

    /**
     * 节点点击事件
     * @param evt
     *          事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        String nodeId = (String) evt.getNodeId();
        if (StringUtils.isNotEmpty(nodeId)) {
            // The member may be null when no record is found; it is cached as is.
            F7Member curr = getTreeNodeClickMember(nodeId);
            cacheSearchTree(getPageCache(), curr);
        }
    }
    /**
     * 获取nodeId
     * @param nodeId
     *          id
     * @return 非混合模式下节点就是NodeID，混合模式下节点是Id和Number组成
     */
    protected String getNodeId(String nodeId){
        // Returns its input unchanged; this is the id handed to the record lookup.
        return nodeId;
    }

    /**
     * 获取点击树节点的成员
     * @param nodeId
     *          nodeId
     * @return F7成员
     */
    protected F7Member getTreeNodeClickMember(String nodeId) {
        F7Member curr = null;
        // Looks up the record by the node id converted to Long in the parameter's entity, reading
        // id, name, number and longnumber.
        DynamicObject _do = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(getNodeId(nodeId)),
                getF7Parameter().getEntityNumber(), "id, name, number, longnumber");// 优先从缓存获取
        if (_do != null) {
            curr = new F7Member(_do.getLong("id"), _do.getString("name"), _do.getString("number"));
            curr.setLongNumber(_do.getString("longnumber"));
        }
        return curr;
    }

    /**
     * 节点步加载
     * @param evt
     *          事件
     */
    @Override
    protected void treeNode_stepLoad(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        String nodeId = (String) evt.getNodeId();

        // Errors from step loading are shown as an error notification rather than propagated; a
        // null node id is skipped.
        try {
            if (nodeId != null) {
                treeStepLoad(treeView, nodeId);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 节点步加载
     * @param treeView
     *          树
     * @param nodeId
     *          节点Id
     */
    protected void treeStepLoad(@NotNull TreeView treeView, @NotNull String nodeId) throws Exception {
        // Only "lefttree" is step-loaded, one node at a time, using the
        // "CACHE_F7_TREE_MEMBER_NODE_DATA" cache key.
        if ("lefttree".equals(treeView.getKey())) {
            AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
            _f7Param.getTreeBuilder(_f7Param).stepLoadTree(treeView, Collections.singletonList(nodeId), "CACHE_F7_TREE_MEMBER_NODE_DATA", null, null, this.getPageCache());
        }
    }


    /**
     * 勾选
     * @param evt
     *          事件
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        super.treeNodeCheck(evt);
        String cacheSelected = this.getPageCache().get("CACHE_TREE_SELECTED");
        // The counter starts at 0 when absent and changes by one per event: check, check, uncheck
        // gives 1, 2, 1; an uncheck first gives -1, and a non-numeric cached value throws
        // NumberFormatException.
        int selected = StringUtils.isNotEmpty(cacheSelected) ? Integer.parseInt(cacheSelected) : 0;
        selected = evt.getChecked() ? selected + 1 :selected -1;
        this.getPageCache().put("CACHE_TREE_SELECTED", String.valueOf(selected));
    }

    /**
     * 查询树
     * @param search
     *          search
     * @param searchText
     *          查询内容
     */
    @Override
    protected void searchTree(Search search, String searchText) {
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        Map<String, SelectedMember> selectedIdsFromCache = getSelectedIdsFromCache(getPageCache());
        BaseTreeBuilder treeBuilder = f7Param.getTreeBuilder(f7Param);
        // The search text is set only for this build and reset to null afterwards, so later builds
        // that use this builder object are unfiltered.
        treeBuilder.setSearchText(searchText);
        treeBuilder.buildTree(this.getControl("lefttree"), getPageCache(), selectedIdsFromCache.keySet());
        treeBuilder.setSearchText(null);
    }
}
