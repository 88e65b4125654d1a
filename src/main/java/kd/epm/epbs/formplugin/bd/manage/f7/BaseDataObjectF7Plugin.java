/*
 * Drives a selection dialog for base data objects, made of a left catalog tree, a filterable list
 * in the middle and a right-hand panel of chosen items. The selection lives in the page cache as a
 * map from id string to SelectedBaseData, read through getSelectedIdsFromCache and written through
 * cacheSelectBaseData. List clicks, select-all, clear and right-panel removals each rewrite that
 * map, and all but removal then redraw the right panel from it. The list filter is rebuilt from
 * the focused tree node, the two checkboxes and the list search box, both when the list asks for
 * filters and on an explicit refresh. The confirm button, or a double click in single-select mode,
 * hands the cached map back through returnSelectedData.
 */
package kd.epm.epbs.formplugin.bd.manage.f7;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListCache;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ManageTreeHelper;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.bd.manage.f7.face.IBaseDataF7Parameter;
import kd.epm.epbs.formplugin.bd.manage.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.member.f7.F7CommonUtils;

/**
 * @Description 基础数据F7列表插件
 */
public class BaseDataObjectF7Plugin extends AbstractBaseListPlugin implements RowClickEventListener, IMetaDataEntity,
        LeftTreeSearch, IBaseDataF7Parameter, ISelectedF7Cache, F7SelectedListRemoveListener, SelectRowsEventListener, SearchEnterListener {
    private static final String BILLLISTAP = "billlistap";
    public static final String TREESEARCH = "treesearch";
    public static final String LEFTTREE = "lefttree";
    public static final String BTN_SURE = "btn_sure";
    /**
     * Page-cache key for the id of the tree node last clicked; getCurrentNodeId prefers it over
     * the tree's own focus state.
     */
    public static final String FOCUSNODEID = "focusnodeid";
    public static final String HEADNODEID = "headnodeid";
    /**
     * Set by initialize on each request; getF7Parameter falls back to the page cache when it is
     * still null.
     */
    private BaseDataF7Parameter f7Parameter = null;

    /**
     * Reloads from the page cache only when the field is null, throwing a business exception if
     * nothing is cached there; check() runs only on that reload path, not on a value already set
     * by initialize.
     */
    public BaseDataF7Parameter getF7Parameter() {
        if (this.f7Parameter == null) {
            this.f7Parameter = this.getF7FromCache(getPageCache());
            if (this.f7Parameter == null) {
                throw new KDBizException(ResManager.loadKDString("初始化参数异常,请退出页面后重试", "MemberListF7_1", "epm-epbs-formplugin", new Object[0]));
            }
            this.f7Parameter.check();
        }
        return this.f7Parameter;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Loaded in initialize so that later handlers in the same request can read the field
        // without another cache lookup.
        this.f7Parameter = this.loadF7Parameter(this.getView(), this.getPageCache());
        BillList billList = this.getView().getControl(BILLLISTAP);
        if(billList != null) {
            // Builds the same filter as refreshBillList, so reloads and paging started by the list
            // itself keep the node, checkbox and search conditions.
            billList.addSetFilterListener(evt -> {
                Boolean cbchildren = (Boolean)this.getModel().getValue("cbchildren");
                Boolean cbshowdisable = (Boolean)this.getModel().getValue("cbshowdisable");
                QFilter qFilter = ManageHelper.getQFilter(this.getCurrentNodeId(), cbchildren, cbshowdisable);
                QFilter searchFilter = this.getSearchFilter();
                if (searchFilter != null) {
                    // The search condition is ANDed onto the node filter, so rows must match both.
                    qFilter.and(searchFilter);
                }
                evt.getQFilters().add(qFilter);
            });
            billList.addListRowClickListener(this);
            billList.addListRowDoubleClickListener(this);
        }
        // The caption shows the F7 type name and stays unchanged when there is no parameter or no
        // type.
        Label caption = this.getControl("caption");
        if (caption != null && this.f7Parameter != null) {
            BaseDataF7TypeEnum type = this.f7Parameter.getType();
            if (type != null) {
                caption.setText(type.getName());
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search treeSearch = this.getControl(TREESEARCH);
        if (treeSearch != null) {
            // This box searches the tree nodes, whereas the "searchlist" box below filters the
            // list rows through search().
            treeSearch.addEnterListener(evt ->{
                this.searchap(evt);
            });
        }
        Search search = this.getControl("searchlist");
        if(search != null){
            search.addEnterListener(this);
        }
        this.addClickListeners(BTN_SURE);
        this.addClickListeners("searchbefore", "searchnext");
        TreeView tree = this.getView().getControl(LEFTTREE);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                //更新选择的节点
                BaseDataObjectF7Plugin.this.getPageCache().put(FOCUSNODEID, evt.getNodeId().toString());
                BaseDataObjectF7Plugin.this.refreshBillList();

            }
        });
        BillList billList = this.getControl(BILLLISTAP);
        if (billList != null) {
            // Select-all and clear-selection each replace the cached selection as a whole instead
            // of going through rowClick.
            billList.addListRowSelectAllListeners(event -> ListRowSelectAllEvent(event));
            billList.addClearSelectionListener(event -> ListRowClearAllEvent(event));
        }

        F7SelectedList selectedList = this.getControl("rightselect");
        if(selectedList != null){
            selectedList.addF7SelectedListRemoveListener(this);
            // One listener serves both single removal and remove-all; f7Select_remove_click tells
            // them apart by a null event parameter.
            selectedList.addF7SelectedListRemoveAllListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The catalog root is added before the tree is built, and the tree is built before
        // initData, whose checkbox values feed the list filter together with the focused node.
        ManageTreeHelper.addCatalogRoot();
        this.initTree(null);
        this.initData();
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        this.rowClick(evt);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // The default double-click handling is cancelled; treating the event as a click makes sure
        // the double-clicked row is in the cached selection before anything is returned.
        evt.setCancel(true);
        this.rowClick(evt);
        // 是否单选
        BaseDataF7Parameter f7Param = this.getF7Parameter();
        // In multi-select mode a double click only selects, and the user must press the confirm
        // button.
        if(f7Param.isMultiSelect()){
            return;
        }
        Map<String, SelectedBaseData> selected = this.getSelectedIdsFromCache(getPageCache());
        // 是否必选
        if(selected.isEmpty() && f7Param.isMustSelected()){
            return;
        }
        this.returnSelectedData(this.getView(), f7Param, selected, getDataParams());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        switch (evt.getProperty().getName()) {
            case "cbshowdisable":
            case "cbchildren":
                // Either checkbox changes the filter, so the list is reloaded at once.
                this.refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_SURE:
                BaseDataF7Parameter f7Param = this.getF7Parameter();
                this.returnSelectedData(this.getView(), f7Param, this.getSelectedIdsFromCache(getPageCache()),
                        this.getDataParams());
                break;
            case "searchbefore":
            case "searchnext":
                TreeView treeView = this.getView().getControl(LEFTTREE);
                TreeNode root = ManageTreeHelper.getCacheLefTreeRoot(this);
                // Passes true for "searchnext" to step forward through the tree matches and false
                // for "searchbefore" to step back.
                this.leftSearchNext(treeView, root, "searchnext".equals(key));
                break;
            default:
                break;
        }
    }

    public String getCurrentNodeId() {
        String currentNodeId = this.getPageCache().get(FOCUSNODEID);
        // Before any node has been clicked the cache key is blank, so the tree's own focus node is
        // used.
        if (StringUtils.isBlank(currentNodeId)) {
            TreeView treeView = this.getControl(LEFTTREE);
            currentNodeId = treeView.getTreeState().getFocusNodeId();
        }
        return currentNodeId;
    }

    private void searchap(SearchEnterEvent evt) {
        // The text is trimmed and lower-cased before matching, so " Cash " and "cash" search
        // alike.
        String text = evt.getText().trim().toLowerCase();
        TreeNode root = ManageTreeHelper.getCacheLefTreeRoot(this);
        TreeView treeView = this.getView().getControl(LEFTTREE);
        this.leftSearch(treeView, root, text);
    }

    public void initTree(String newId) {
        ManageTreeHelper dataSetobj = new ManageTreeHelper();
        dataSetobj.setCache_focusnodeid(FOCUSNODEID);
        dataSetobj.setCache_headnodeid(HEADNODEID);
        dataSetobj.setTreeViewctrlName(LEFTTREE);
        // afterCreateNewData passes null as newId; the helper uses the cache keys and tree control
        // name set above.
        dataSetobj.initTree(newId, this, false);
    }

    public void refreshBillList() {
        String nodeId = this.getCurrentNodeId();
        Boolean cbchildren = (Boolean) this.getModel().getValue("cbchildren");
        Boolean cbshowdisable = (Boolean) this.getModel().getValue("cbshowdisable");
        // Same filter composition as the set-filter listener in initialize, applied here directly
        // and followed by a reload.
        QFilter qFilter = ManageHelper.getQFilter(nodeId, cbchildren, cbshowdisable);
        QFilter searchFilter = getSearchFilter();
        if(searchFilter!=null){
            qFilter.and(searchFilter);
        }
        BillList billList = this.getView().getControl(BILLLISTAP);

        billList.setFilter(qFilter);
        if (billList != null) {
            billList.refreshData();
        }
    }

    /**
     *     初始化数据
     */
    protected void initData() {
        // Applies the caller's options: single or multi selection on the list, the two checkbox
        // defaults, and any preselected ids.
        BaseDataF7Parameter f7Param = getF7Parameter();

        BillList list = this.getControl(BILLLISTAP);
        if(list != null) {
            list.setMulti(f7Param.isMultiSelect());
        }

        // 子项，是否显示禁用
        this.getModel().setValue("cbchildren", f7Param.isIncludeChildren());
        this.getModel().setValue("cbshowdisable", f7Param.isShowDisable());


        Set<Long> selectIds = f7Param.getSelectIds();
        if(CollectionUtils.isNotEmpty(selectIds)){
            // 获取默认选择值
            LinkedHashMap<String, SelectedBaseData> selectedMap = new LinkedHashMap<>(selectIds.size());
            this.setSelectedData(selectIds, selectedMap);
            // 选择值缓存
            this.cacheSelectBaseData(this.getPageCache(), selectedMap);
            // 选择值更新右侧
            this.updateSelected();
        }
    }

    /**
     * Loads id, name and number for all ids in one cached query, then walks selectIds in its own
     * iteration order; ids with no record are skipped, and each hit is stored under its id as a
     * string, so id 1001 becomes key "1001".
     */
    private void setSelectedData(Set<Long> selectIds, LinkedHashMap<String, SelectedBaseData> selectedMap) {
        List<DynamicObject>selValues = new ArrayList<>(selectIds.size());
        QFilter[] filters = {new QFilter("id", "in", selectIds)};
        Map<Object, DynamicObject> baseDatas = BusinessDataServiceHelper.loadFromCache(
                "epbs_basedataobject",
                "id,name,number", filters, null);
        for(Long selectId : selectIds){
            // The result map is keyed by the record id, so it is looked up with the Long from
            // selectIds.
            DynamicObject selValue = baseDatas.get(selectId);
            if(selValue == null){
                continue;
            }
            selValues.add(selValue);
        }

        if(CollectionUtils.isNotEmpty(selValues)){
            // Each record becomes a SelectedBaseData carrying only id, name and number.
            for(DynamicObject dataObject : selValues){
                SelectedBaseData selectedBaseData = new SelectedBaseData();
                selectedBaseData.setId(dataObject.getLong("id"));
                selectedBaseData.setName(dataObject.getString("name"));
                selectedBaseData.setNumber(dataObject.getString("number"));
                selectedMap.put(dataObject.getString("id"), selectedBaseData);
            }
        }
    }

    /**
     *     刷新右侧面板选择数据
     */

    protected void updateSelected() {
        // Each item's value is the id as a string and its text is name followed by the number in
        // brackets, for example a record named Cash with number 1001 shows as "Cash(1001)".
        F7SelectedList selectedF7 = this.getControl("rightselect");
        Map<String, SelectedBaseData> selectedBaseDatas = this.getSelectedIdsFromCache(getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedBaseDatas.size());
        for(SelectedBaseData baseData : selectedBaseDatas.values()){
            valueTextItems.add(new ValueTextItem(String.valueOf(baseData.getId()), baseData.getName() + "(" + baseData.getNumber() + ")"));
        }
        selectedF7.addItems(valueTextItems);
    }

    /**
     * Caches the map built from all rows the list reports as selected, then redraws the right
     * panel from it.
     */
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
        BillList billList = (BillList)event.getSource();
        Map<String, SelectedBaseData> selectedMap = this.getSelectRows(billList.getSelectedRows());
        // 缓存选择值
        this.cacheSelectBaseData(this.getPageCache(), selectedMap);
        // 刷新右侧
        this.updateSelected();
    }

    /**
     * Returns an immutable empty map when rows is null or empty; otherwise collects the primary
     * keys, which must be Long or the cast throws, so duplicate keys collapse, and loads their
     * names and numbers.
     */
    protected Map<String, SelectedBaseData> getSelectRows(ListSelectedRowCollection rows) {
        if (rows != null && !rows.isEmpty()) {
            LinkedHashMap<String, SelectedBaseData> selectedMap = new LinkedHashMap<>(rows.size());
            Set<Long> selectIds = Sets.newHashSetWithExpectedSize(rows.size());
            for(ListSelectedRow row : rows){
                Long pk = (Long)row.getPrimaryKeyValue();
                selectIds.add(pk);
            }
            this.setSelectedData(selectIds, selectedMap);
            return selectedMap;
        }
        return Collections.emptyMap();
    }

    public void ListRowClearAllEvent(EventObject event) {
        // 缓存选择值
        this.cacheSelectBaseData(this.getPageCache(), null);
        // 刷新右侧
        this.updateSelected();
    }

    /**
     * Makes the cached selection equal to the rows selected in the event while keeping the order
     * of entries already present, then redraws the right panel.
     */
    protected void rowClick(ListRowClickEvent evt) {

        BaseDataF7Parameter f7Param = getF7Parameter();

        // Locks on the plugin so the read, change and write of the cached map are not interleaved
        // by another call on this instance.
        synchronized (this) {
            Map<String, SelectedBaseData> selectedIds = this.getSelectedIdsFromCache(this.getPageCache());
            // 是否单选
            if(!f7Param.isMultiSelect()){
                // In single-select mode earlier picks are dropped, so only rows from this event
                // remain.
                selectedIds.clear();
            }
            if(evt.getSource() instanceof BillList){
                BillList billList = (BillList) evt.getSource();
                if(billList != null){
                    Set<String> removeIds = new HashSet<>(selectedIds.size());
                    Map<String, SelectedBaseData> rowSelectedIds = this.getSelectRows(evt.getListSelectedRowCollection());
                    // Drops cached ids missing from the event's rows; for example, cached {1, 2}
                    // with selected rows {2, 3} removes 1 and then adds 3, giving {2, 3}.
                    for(Map.Entry<String, SelectedBaseData> entry : selectedIds.entrySet()){
                        if(!rowSelectedIds.containsKey(entry.getKey())){
                            removeIds.add(entry.getKey());
                        }
                    }
                    for(String removeId : removeIds){
                        // Ids are collected first and removed afterwards, since removing inside
                        // the entry loop would break the iteration.
                        selectedIds.remove(removeId);
                    }
                    selectedIds.putAll(rowSelectedIds);
                }
            }
            // 缓存选择值
            this.cacheSelectBaseData(this.getPageCache(), selectedIds);
        }
        // 刷新右侧
        this.updateSelected();
    }

    /**
     * 获取扩展预置数据
     */
    protected Map<String, Object> getDataParams() {
        return Maps.newHashMap();
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        this.f7Select_remove_click(evt);
    }

    protected void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
        // A null parameter means remove-all; otherwise the parameter is the id string of the
        // single item to drop.
        Object param = evt.getParam();
        if(param == null){
            // 清空选择值
            this.cacheSelectBaseData(this.getPageCache(), null);
            // 清除选中行状态
            this.removeSelectRowState(null, null);
        }else{
            String removeId = param.toString();
            Map<String, SelectedBaseData> selectedIds;
            synchronized (this) {
                selectedIds = this.getSelectedIdsFromCache(getPageCache());
                // The id is removed from the cached map under the same lock that rowClick uses,
                // and the result is written back before the list state is adjusted.
                selectedIds.remove(removeId);
                // 缓存选择值
                this.cacheSelectBaseData(this.getPageCache(), selectedIds);
            }
            // 清除选中行状态
            this.removeSelectRowState(removeId, selectedIds.keySet());
        }
    }

    protected void removeSelectRowState(String rowId, Set<String> selectIds) {
        BillList list = this.getControl(BILLLISTAP);
        // A null row id clears every selected row in the list; otherwise restoreSelection is
        // called for that row and the list cache is saved into the page cache.
        if(rowId == null){
            list.clearSelection();
        }else{
            list.restoreSelection(rowId);
            new ListCache(getPageCache()).savePageCache();
        }
    }

    /**
     * Returns null when there is no search control, the search text is empty, or the helper builds
     * no filter, and callers then leave the node filter as it is.
     */
    protected QFilter getSearchFilter(){
        Search search = this.getControl("searchlist");
        if(search != null){
            String searchText = search.getSearchKey();
            if(StringUtils.isNotEmpty(searchText)){
                QFilter searchFilter = F7CommonUtils.getSearchFilter(searchText);
                if(searchFilter != null){
                    return searchFilter;
                }
            }
        }
        return null;
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Enter in the list search box reloads the list, whose filter picks up the new search text
        // through getSearchFilter.
        this.refreshBillList();
    }
}
