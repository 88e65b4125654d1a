/*
 * Drives a member picker with a member tree, a custom-property tree and an entry grid that lists
 * the chosen rows. initialize wires the search box, tree and tab listeners. initUI and
 * init_leftTree set the scope combo and show type, then build the property tree with the selection
 * held in the page cache already checked. Checking or clicking a node goes through selectedNode,
 * which loads a SelectedMember, sets its scope, adds a grid row and writes the updated map back to
 * the page cache; unchecking removes the matching rows and cache entry. The property search steps
 * forward or backward through matching property values by (property number, value number) and
 * keeps its position in the page cache.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class MemberTreeRangeF7Base extends MemberTreeF7Base implements TabSelectListener, LeftTreeSearch {

    @Override
    public void initialize() {
        super.initialize();

        // The search control may be missing from the form, so the Enter listener is only added
        // when it exists.
        Search search = getControl("propertysearch");
        if (search != null) {
            search.addEnterListener(this);
        }
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        //关闭树的省略号
        TreeView treeView = getControl("lefttree");
        if (treeView != null) {
            Map<String, Object> cusp = treeView.getCustomProperties();
            // Editing the custom-property map has no effect on the client by itself; the map is
            // pushed back through updateControlMetadata.
            cusp.put("cpn", Boolean.FALSE);
            getView().updateControlMetadata("lefttree", cusp);

            // Multi-select is only ever switched off here; when the parameter allows it, the tree
            // keeps the setting from its own metadata.
            if (!f7Param.isMultiSelect()) {
                treeView.setMulti(f7Param.isMultiSelect());
            }
        }


        // Both flags must hold; initUI hides and disables the property tree and tab under the
        // opposite condition, so the two checks stay in step.
        if (f7Param.isShowCustomProperty() && f7Param.canShowCustomProperty()) {
            TreeView pTree = getControl("treeproperty");
            if (pTree != null) {
                Map<String, Object> cusp = pTree.getCustomProperties();
                //关闭树的省略号功能
                cusp.put("cpn", Boolean.FALSE);
                getView().updateControlMetadata("treeproperty", cusp);
                if (!f7Param.isMultiSelect()) {
                    // The expand/collapse listener is registered only in single-select mode; the
                    // check and query listeners below are registered in both modes.
                    pTree.setMulti(f7Param.isMultiSelect());
                    //展开收缩节点的监听
                    BaseTreeBuilder.registerNodeListener(pTree, this);
                }
                //树多选的监听
                BaseTreeBuilder.registerNodeCheckListener(pTree, this);
                //搜索事件的监听
                BaseTreeBuilder.registerQueryListener(pTree, this);
            }
        }

        // The cast assumes the form has a Tab control keyed tabap; tabSelected then toggles the
        // member-only filters whenever the tab changes.
        Tab tabCtrl = (Tab) getView().getControl("tabap");
        tabCtrl.addTabSelectListener(this);
    }

    @Override
    protected void initUI() {
        super.initUI();
        //初始化界面的属性树
        AbstractMemberF7Parameter f7Param = getF7Parameter();

        if (!f7Param.isShowCustomProperty() || !f7Param.canShowCustomProperty()) {
            getView().setEnable(Boolean.FALSE, "treeproperty", "tabproperty");
            getView().setVisible(Boolean.FALSE, "treeproperty", "tabproperty");
        }
        // A show type on the parameter wins and is pushed into the form; when it is blank, the
        // form's current value is copied back into the parameter so both agree.
        if (StringUtils.isNotEmpty(f7Param.getShowType())) {
            getModel().setValue("showtype", f7Param.getShowType());
        } else {
            f7Param.setShowType(String.valueOf(getModel().getValue("showtype")));
        }

        ComboEdit mApCombo = getControl("showscope");
        // The combo items are loaded before setDefaultValue writes a value, so the value is set
        // against the parameter's own range list.
        mApCombo.setComboItems(f7Param.getRangeItems());
        setDefaultValue(f7Param,"showscope");
        // A locked range keeps the default scope fixed; fillBillList also disables each row's
        // scope cell under the same flag.
        if (f7Param.isLockRangeSelect()) {
            getView().setEnable(Boolean.FALSE, "showscope");
        }
    }

    /**
     *初始化时从参数获取默认显示范围值。
     * @param f7Param
     * @param controlKey 对应字段下拉控件key
     */
    protected void setDefaultValue(AbstractMemberF7Parameter f7Param,String controlKey) {
        // Without a default from the parameter the scope falls back to "10", the same value
        // getShowRange assumes and SelectedMember starts with.
        if (f7Param.getDefRangeValue() != null) {
            getModel().setValue(controlKey, f7Param.getDefRangeValue());
        } else {
            getModel().setValue(controlKey, "10");
        }
    }

    @Override
    protected void initData() {
        super.initData();
    }


    @Override
    protected void init_base() {
        super.init_base();
        //成员树打开时  初始化特定字段的值。    自定义属性树不需要
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        // The show-disabled checkbox is seeded from the parameter; it applies to the member tree
        // only, which is why tabSelected hides it on other tabs.
        getModel().setValue("cbshowdisable", f7Param.isShowDisable());
    }

    @Override
    protected void init_leftTree(AbstractMemberF7Parameter f7Param) {
        // A null argument is allowed and replaced by the current parameter before the super call.
        if (f7Param == null) {
            f7Param = getF7Parameter();
        }
        super.init_leftTree(f7Param);
        // The selection is read after the member tree is built; its keys are the node ids that the
        // property tree pre-checks.
        Map<String, SelectedMember> selectedIds = getSelectedIdsFromCache(getPageCache());

        //按缓存中选取的数据构建属性树
        if (f7Param.isShowCustomProperty() && f7Param.canShowCustomProperty()) {
            f7Param.getCustomPropertyTreeBuilder(f7Param)
                    .buildTree(getControl("treeproperty"), getPageCache(), selectedIds.keySet());
        }
    }


    /**
     * 界面控件值更改事件
     *
     * @param evt
     */
    @Override
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        super.propertyChanged_view(evt);
        AbstractMemberF7Parameter f7Parameter = getF7Parameter();
        //切换视图时清除已选范围
        if (f7Parameter.isClearSelectWhenChangeView()) {
            F7CommonUtils f7CommonUtils = F7CommonUtils.get();
            f7CommonUtils.clearMemberRange(getView(),getModel(),getPageCache());
        }
    }

    /**
     * 清空已选数据及缓存
     */
    @Override
    protected void clearSelected() {
        super.clearSelected();
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        // The parameter's initial selection is replaced by an empty map and written back to the
        // page cache, so later reads of the parameter do not restore the cleared rows.
        f7Param.setSelectIds(Collections.EMPTY_MAP);
        cacheF7Parameter(getPageCache(),f7Param);
    }

    /**
     * 成员树或属性树选中事件
     * @param evt
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        super.treeNodeCheck(evt);
        boolean checked = evt.getChecked();
        String nodeId = (String) evt.getNodeId();
        // Check events without a node id are ignored.
        if (nodeId == null)
            return;
        //通过树的点击监听事件，将我们需要的树控件添加到添加选中成员的方法中去  成员树（lefttree）、属性树（treeproperty）
        if (evt.getSource() instanceof TreeView) {
            //判断哪一个树控件来的
            String dataTypeKey = F7CommonUtils.get().getDataType((TreeView) evt.getSource());
            // The cached map is read, changed and written back inside this lock, so one check
            // event's update to the map is finished before another begins.
            synchronized (this) {
                //获取已经选取的数据
                LinkedHashMap<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(getPageCache());
                if (checked) {
                    AbstractMemberF7Parameter f7Param = getF7Parameter();
                    // A check is accepted in multi-select mode, or in single-select mode only
                    // while nothing is chosen yet. For example, in single-select with one row
                    // already chosen, checking a second node shows the tip and returns with the
                    // selection unchanged.
                    if (f7Param.isMultiSelect() || selectedMembers.isEmpty()) {
                        //如果没有选取过，则进行选择数据
                        if (!selectedMembers.containsKey(nodeId)) {
                            TreeView cTreeView = (TreeView) evt.getSource();
                            //获取当前所有被选中的节点
                            List<Map<String, Object>> checkedNodes = cTreeView.getTreeState().getCheckedNodes();
                            Map<String, Object> cNode = null;
                            for (Map<String, Object> cs : checkedNodes) {
                                if (nodeId.equals(cs.get("id"))) {
                                    cNode = cs;
                                    break;
                                }
                            }
                            //选择节点
                            if (cNode != null) {
                                selectedNode(cNode, selectedMembers, dataTypeKey);
                            }
                        }
                    } else {
                        //提示  不允许多选
                        getView().showTipNotification(ResManager.loadKDString("不允许多选，请确认。",
                                "MemberTreeRangeF7Base_1",
                                "epm-epbs-formplugin", new Object[0]), 500);
                        return;
                    }
                } else {
                    //取消选中
                    unSelectedNode(nodeId, selectedMembers);
                }

            }
        }
    }

    /**
     * 节点点击事件
     * 只要点击节点，且为单选  即选中节点
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        // Only single-select mode reacts to a click; in multi-select mode selection happens
        // through the checkbox events alone.
        if (!f7Param.isMultiSelect()) {
            String nodeId = (String) evt.getNodeId();
            if (StringUtils.isNotEmpty(nodeId)) {
                // 1：成员 2:：属性树
                String dataTypeKey = F7CommonUtils.get().getDataType((TreeView) evt.getSource());
                synchronized (this) {
                    //获取已经选取的数据
                    LinkedHashMap<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(getPageCache());
                    //清空内存中选择节点
                    selectedMembers.clear();
                    // A minimal node map is built in the same shape as a checked node;
                    // getSelectedMember reads only its id.
                    Map<String, Object> cNode = new HashMap(2);
                    cNode.put("id", nodeId);
                    cNode.put("parentid", evt.getParentNodeId());
                    selectedNode(cNode, selectedMembers, dataTypeKey);
                }
            }
        }
    }

    /**
     * 选中节点单据
     *
     * @param node            选择节点,map:存储节点信息
     * @param selectedMembers 已选择的数据
     */
    private void selectedNode(@NotNull Map<String, Object> node,
                              @NotNull LinkedHashMap<String, SelectedMember> selectedMembers,
                              @NotNull String type) {
        //生成单据行
        SelectedMember selectedMember = getSelectedMember(node, type);
        // loadMember returns null when the record is not found, and then neither the grid nor the
        // cache changes.
        if (selectedMember != null) {
            // 填充特殊字段
            fillSpecialField(type, selectedMember);
            // 填充单据
            fillBillList(selectedMember);
            // 新数据缓存
            putSelectedMemberNew(selectedMembers, selectedMember);
            //选中数据 缓存至页面
            cacheSelectMemberNew(getPageCache(), selectedMembers);
        }
    }

    /**
     * 填充特殊字段
     * 根据属性树 统一成关联关系范围
     *
     * @param type           1：成员 2：自定义属性值
     * @param selectedMember 行数据
     */
    protected void fillSpecialField(@NotNull String type, SelectedMember selectedMember) {
        //本期的属性-关联关系范围。默认为10 选择属性时直接记录到属性
        if ("2".equals(type)) {
            // Property-value rows always get scope 10, whatever the combo shows; fillBillList also
            // makes their scope cell read-only.
            selectedMember.setScope(10);
        } else {
            // Member rows take the scope currently chosen in the showscope combo.
            int scope = getShowRange();
            selectedMember.setScope(scope);
        }
    }

    protected SelectedMember getSelectedMember(Map<String, Object> node, String type) {
        SelectedMember selectedMember = instanceSelectedMember();
        // The node id is turned into a Long for the lookup; the result can be null when no record
        // matches.
        return selectedMember.loadMember(IDUtils.toLong(node.get("id")),
                type, getF7Parameter());
    }

    @NotNull
    protected SelectedMember instanceSelectedMember() {
        return new SelectedMember();
    }

    private int getShowRange() {
        // The combo holds strings; for example "170" becomes 170, a null value keeps 10, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        int scope = 10;
        String sScope = (String) getModel().getValue("showscope");
        if (sScope != null) {
            scope = Integer.parseInt(sScope);
        }
        return scope;
    }


    /**
     * 填充单据
     *
     * @param selectedMember
     */
    protected void fillBillList(@NotNull SelectedMember selectedMember) {
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        // 如果是单选，则清除
        if (!f7Param.isMultiSelect()) {
            //清除之前的  选取
            getModel().deleteEntryData("entryentity");
        }
        //新增一行
        int rowIndex = getModel().createNewEntryRow("entryentity");
        // The row index is kept on the member so the grid row can be found from the cached entry.
        selectedMember.setRowIndex(rowIndex);

        getModel().setValue("memberid", selectedMember.getId(), rowIndex);
        getModel().setValue("name", selectedMember.getName(), rowIndex);
        getModel().setValue("number", selectedMember.getNumber(), rowIndex);
        // The scope is written as text, the same form the showscope combo uses.
        getModel().setValue("scope", String.valueOf(selectedMember.getScope()), rowIndex);
        getModel().setValue("type", selectedMember.getType(), rowIndex);
        //属性值行或锁定范围时  关联关系范围不可编辑
        if ("2".equals(selectedMember.getType()) || getF7Parameter().isLockRangeSelect()) {
            getView().setEnable(Boolean.FALSE, rowIndex, "scope");
        }
        int scope = selectedMember.getScope();
        //仅范围为170或180时  层级可编辑
        getView().setEnable(scope == 170 || scope == 180, rowIndex, "level");

    }

    /**
     * 取消选中单据
     *
     * @param nodeId
     * @param selectedMembers
     */
    protected void unSelectedNode(@NotNull Object nodeId,
                                  @NotNull LinkedHashMap<String, SelectedMember> selectedMembers) {
        // Matching rows are collected first and deleted after the scan, so the indexes stay valid
        // while the loop runs.
        Set<Integer> rowIndex = Sets.newHashSetWithExpectedSize(selectedMembers.size());
        DynamicObjectCollection selMembers = getModel().getEntryEntity("entryentity");
        int count = selMembers.size();
        for (int i = 0; i < count; i++) {
            DynamicObject selMember = selMembers.get(i);
            // Rows are matched with Objects.equals, so nodeId and getSelectPk must produce the
            // same type for a match; the cache key is removed in string form.
            if (Objects.equals(nodeId, getSelectPk(selMember))) {
                rowIndex.add(i);
                selectedMembers.remove(IDUtils.toString(nodeId));
            }
        }

        if (!rowIndex.isEmpty()) {
            int[] rowIndexArray = rowIndex.stream().mapToInt(i -> i).toArray();
            // All matching rows are removed in one call; the array order follows the HashSet and
            // is not sorted.
            getModel().deleteEntryRows("entryentity", rowIndexArray);
        }

        // Only forms that define a parent field take part; if the removed node is the current
        // parent, the parent is cleared.
        IDataEntityProperty property = getModel().getProperty("parent");
        if (property != null) {
            DynamicObject parent = (DynamicObject) getModel().getValue("parent");
            //移除父级
            if (parent != null && parent.getLong("id") == IDUtils.toLong(nodeId)) {
                getModel().setValue("parent", null);
            }
        }

        //更新页面缓存，用于在树上显示对应的节点 checkbox选中。
        cacheSelectMemberNew(getPageCache(), selectedMembers);

    }

    @Override
    protected void treeStepLoad(@NotNull TreeView treeView, @NotNull String nodeId) throws Exception {
        // The member tree is handled by the super call; only the property tree is loaded here.
        super.treeStepLoad(treeView, nodeId);
        //只单独处理 属性的树控件。成员的已经在父类实现
        if ("treeproperty".equals(treeView.getKey())) {
            //获取已选节点id
            Map<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(getPageCache());
            //属性树
            AbstractMemberF7Parameter f7Param = getF7Parameter();
            //调用树控件加载时 。勾选已有选中节点的方法。复用属性树
            f7Param.getCustomPropertyTreeBuilder(f7Param).stepLoadTree(treeView, Collections.singletonList(nodeId),
                    "CACHE_TREE_PROPERTY_NODE_DATA", null,
                    selectedMembers.keySet(), getPageCache());
        }
    }

    @Override
    protected void showTree(@NotNull AbstractMemberF7Parameter f7Param) {
        // Both trees are rebuilt with the same selected ids; unlike init_leftTree, the property
        // tree is built here without checking the show flags.
        Set<String> selectedMemberIds = getSelectedIdsFromCache(getPageCache()).keySet();
        f7Param.getTreeBuilder(f7Param).buildTree(getControl("lefttree"), getPageCache(), selectedMemberIds);

        f7Param.getCustomPropertyTreeBuilder(f7Param)
                .buildTree(getControl("treeproperty"), getPageCache(), selectedMemberIds);
    }

    @Override
    protected void searchProperty(Search search, String searchText) {
        // Pressing Enter always searches downward from the cached position.
        searchProperty(searchText, true);
    }

    @Override
    protected void click_PropertySearchDown(EventObject evt) {
        Search search = getControl("propertysearch");
        // Up and down clicks with an empty search box do nothing.
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            searchProperty(search.getSearchKey(), true);
        }
    }

    @Override
    protected void click_PropertySearchUp(EventObject evt) {
        Search search = getControl("propertysearch");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            searchProperty(search.getSearchKey(), false);
        }
    }

    /**
     * hasDown picks the direction, and the cached current value is the cursor; with no cursor, the
     * search starts from the first match in that direction.
     */
    private void searchProperty(String searchText, boolean hasDown) {
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        // 缓存中当前定位的属性值
        Map<String, Object> currPropertyValue = this.getSearchPropertyByCache(this.getPageCache());
        // 属性范围
        List<Object> propertyIds = queryProperty(f7Param);
        DynamicObject propValue = queryPropertyValue(propertyIds, currPropertyValue, searchText, hasDown);
        // Wrap-around: if nothing lies past the cursor, the search runs again without it. For
        // example, going down from the last match returns the first match again.
        if (propValue == null && currPropertyValue != null) {
            // 不存在上一条或者下一条，查找整个
            propValue = queryPropertyValue(propertyIds, null, searchText, hasDown);
        }
        if (propValue != null) {
            // The property id and value id form the path expanded in the tree, and the value id is
            // the node that gets focus.
            String propertyId = propValue.getString("property.id");
            String propValueId = propValue.getString("id");
            // The cursor moves before the tree is loaded, so the next up/down search continues
            // from this value even if the load below fails.
            cacheSearchPropertyTree(this.getPageCache(), propValue);
            TreeView propView = getControl("treeproperty");
            if (propView != null) {
                Map<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(getPageCache());
                try {
                    f7Param.getCustomPropertyTreeBuilder(f7Param).stepLoadTree(propView,
                            Arrays.asList(propertyId, propValueId),
                            "CACHE_TREE_PROPERTY_NODE_DATA",
                            propValueId, selectedMembers.keySet(), this.getPageCache());
                } catch (Exception e) {
                    // A failed tree load is only logged; the user sees no tip.
                    log.error("stepLoadTree-error", e);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项",
                    "MemberTreeRangeF7Base_2",
                    "epm-epbs-formplugin", new Object[0]), 1000);
            // Clearing the cursor makes the next search start over from the beginning.
            clearSearchPropertyCache(this.getPageCache());
        }
    }

    private List<Object> queryProperty(AbstractMemberF7Parameter f7Param) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", f7Param.getModelId());
        builder.add("dimension", "=", f7Param.getDimensionId());
        // At most 1000 property keys for the parameter's model and dimension are returned, ordered
        // by number; properties beyond that limit are not searched.
        return QueryServiceHelper.queryPrimaryKeys(f7Param.getCustomPropertyForm(),
                builder.toArray(), "number", 1000);
    }

    private DynamicObject queryPropertyValue(List<Object> propertyIds,
                                             Map<String, Object> currPropertyValue, String searchText, boolean hasDown) {
        // With no properties in range there is nothing to match, and the caller shows the "not
        // found" tip.
        if (propertyIds == null || propertyIds.isEmpty()) {
            return null;
        }

        QFBuilder builder = new QFBuilder();
        builder.add("property", "in", propertyIds);
        if (currPropertyValue != null) {
            String propertyNumber = (String) currPropertyValue.get("property.number");
            String propValNumber = (String) currPropertyValue.get("number");

            // The (property number, value number) pair must come after (down) or before (up) the
            // cached cursor's pair.
            if (hasDown) {
                // 向下
                builder.add(new QFilter("property.number", ">", propertyNumber)
                        .or(new QFilter("property.number", "=", propertyNumber).and("number", ">", propValNumber)));
            } else {
                // 向上
                builder.add(new QFilter("property.number", "<", propertyNumber)
                        .or(new QFilter("property.number", "=", propertyNumber).and("number", "<", propValNumber)));
            }
        }
        // The text is wrapped in % on both sides, so it matches anywhere in either the number or
        // the name.
        builder.add(new QFilter("number", "like", "%" + searchText + "%")
                .or("name", "like", "%" + searchText + "%"));
        // The sort order follows the direction and only one row is fetched, so the result is the
        // nearest match next to the cursor.
        String order = hasDown ? "property.number,number" : "property.number desc,number desc";
        DynamicObjectCollection values = QueryServiceHelper.query(getF7Parameter().getCustomPropertyValueForm(),
                "id,number,name,property.id,property.number",
                builder.toArray(), order, 1);
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The show-disabled checkbox and the scope combo are shown and enabled only on the member
        // tab; any other tab hides and disables them.
        boolean isMember = "tabmember".equals(tabSelectEvent.getTabKey());
        this.getView().setVisible(isMember, "cbshowdisable", "showscope");
        this.getView().setEnable(isMember, "cbshowdisable", "showscope");
    }

}
