/*
 * Base for F7 pickers made of a tree, a paged entry grid and a selected-items list on the right. A
 * tree node click empties the grid and lets the subclass fill it through initEntryData for that
 * node. Row clicks reconcile the grid's selected rows with an id-to-VO LinkedHashMap kept in the
 * page cache through ICommonSelectedF7Cache, then redraw the right-hand list. Removing entries
 * from the right-hand list updates the same cache. OK returns the cached values to the parent and
 * closes the form. In onGetControl the entry grid is replaced by an F7EntryGridControl that
 * reports row clicks and selections back to this plugin.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.F7SelectedList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.treelist.F7SelectVO;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class AbstractRightEntryF7Plugin<T extends F7SelectVO> extends AbstractBaseFormPlugin implements RowClickEventListener, TreeNodeClickListener, SelectRowsEventListener, ICommonSelectedF7Cache<LinkedHashMap<String,T>> {

    protected static final String TREEVIEWAP = "treeviewap";
    protected static final String ENTRYENTITY = "entryentity";
    protected static final String RIGHTSELECT = "rightselect";
    /**
     * Built up by addQfilter and exposed to subclasses through getQfilter.
     */
    private QFilter qfilter;

    /**
     * 根据查询条件
     * @param qfilter
     */
    public void addQfilter(QFilter qfilter) {
        // The first filter passed is stored as is; later ones are joined to the stored filter with
        // and.
        if(this.qfilter==null){
            this.qfilter=qfilter;
        }else{
            this.qfilter.and(qfilter);
        }
    }

    protected QFilter getQfilter() {
        return qfilter;
    }

    protected abstract String getOrderBy();
    protected abstract String getEntryName();
    protected abstract String getGroupField();
    protected String getFields(){
        return "id,number,name";
    }

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btnok");

        TreeView tv = getView().getControl(TREEVIEWAP);
        tv.addTreeNodeClickListener(this);

        // Registering the grid as a custom control is paired with onGetControl, which swaps in
        // F7EntryGridControl for this key.
        this.getView().addCustomControls(new String[]{ENTRYENTITY});

        F7SelectedList f7SelectedList = getControl(RIGHTSELECT);
        // The removed item's parameter is used as the map key, so it must match the ids written by
        // IDUtils.toString in entryRowClick.
        f7SelectedList.addF7SelectedListRemoveListener(f7SelectedListRemoveEvent -> clearSelection(f7SelectedListRemoveEvent.getParam().toString()));
        f7SelectedList.addF7SelectedListRemoveAllListener(f7SelectedListRemoveEvent ->clearAllSelection());

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        F7EntryGridControl entryGrid = getView().getControl(ENTRYENTITY);
        entryGrid.setSelectRow();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if(ENTRYENTITY.equals(key)){
            F7EntryGridControl entryGrid = new F7EntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setModel(this.getModel());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            // Items are copied from the original grid so the columns defined on the form carry
            // over to the replacement control.
            entryGrid.setSplitPage(true);
            entryGrid.addRowClickListener(this);
            entryGrid.addSelectRowsListener(this);
            Control oldGrid = e.getControl();
            if(oldGrid instanceof EntryGrid){
                entryGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
            }
            e.setControl(entryGrid);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //防止弹出提示框
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // Rows are deleted only when there are any, before the subclass loads rows for the new
        // node.
        if(!entryEntity.isEmpty()){
            getModel().deleteEntryData(ENTRYENTITY);
        }

        initEntryData(nodeId);
        getView().updateView(ENTRYENTITY);
        // The refill is marked as unchanged so it does not count as a user edit, and the grid is
        // sent back to its first page.
        this.getModel().setDataChanged(false);
        F7EntryGridControl entryGrid = getView().getControl(ENTRYENTITY);
        entryGrid.setPageIndex(1);
    }

    protected abstract void initEntryData(String nodeId);


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            Map<String,T> selectedIdsFromCache = getSelectedIdsFromCache();
            // With the default isMustSelect of true, an empty selection keeps the form open with a
            // tip. Otherwise an empty map leads to an empty list being returned, since
            // getSelectedIdsFromCache never yields null.
            if(isMustSelect() && MapUtils.isEmpty(selectedIdsFromCache)){
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "AbstractListF7Plugin_1", "epm-epbs-formplugin"));
                return;
            }
            // values() follows LinkedHashMap insertion order, meaning the order in which items
            // were first selected.
            List<T> returnData = getReturnData(selectedIdsFromCache.values());
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    protected abstract boolean isMultiSelect();

    protected boolean isMustSelect(){
        return true;
    }

    /**
     * Copies the selections into a new list; subclasses can override this to reshape what the
     * parent receives.
     */
    public List<T> getReturnData(Collection<T> selects){
        return new ArrayList(selects);
    }
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        LinkedHashMap<String,T> selectedIds = getSelectedIdsFromCache();
        EntryGrid entryGrid = getView().getControl(ENTRYENTITY);
        int[] selectRows= entryGrid.getSelectRows();
        // Single-select starts from an empty map, so only the current grid selection survives.
        // Multi-select keeps entries picked under other nodes. For example, with A cached from
        // another node and grid rows B (row 0) and C (row 1), selecting row 1 gives {A, C} in
        // multi-select but only {C} in single-select.
        if(!isMultiSelect()){
            selectedIds = new LinkedHashMap<>(16);
        }
        Set<Integer> selectSet = Arrays.stream(selectRows).boxed().collect(Collectors.toSet());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        for(int i=0;i<entryEntity.size();i++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
            String id = IDUtils.toString(dynamicObject.get("id"));
            // Unselected rows are removed. Selected rows are added only if absent, so an existing
            // VO keeps its place in the order.
            if (!selectSet.contains(i)) {
                selectedIds.remove(id);
            } else if(!selectedIds.containsKey(id)){
                selectedIds.put(id,newF7SelectVO(dynamicObject));
            }
        }
        cacheSelect(selectedIds);
        updateSelected();
    }
    protected T newF7SelectVO(DynamicObject dy){
        // Builds the base VO from id, number and name; a subclass whose T carries more data can
        // override this.
        F7SelectVO f7SelectVO = new F7SelectVO(dy.getLong("id"), dy.getString("number"), dy.getString("name"));
        return (T)f7SelectVO;
    }
    private void clearSelection(String key) {
        LinkedHashMap<String,T> selectedIds = getSelectedIdsFromCache();
        selectedIds.remove(key);
        cacheSelect(selectedIds);
        updateSelected();
        F7EntryGridControl entryGrid = getView().getControl(ENTRYENTITY);
        entryGrid.setSelectRow();
    }

    public void clearAllSelection() {
        // After clearing, updateSelected reads through getSelectedIdsFromCache, which turns a null
        // cache into an empty map.
        cacheSelect(null);
        updateSelected();
        EntryGrid entryGrid = getView().getControl(ENTRYENTITY);
        entryGrid.clearEntryState();
    }

    protected void updateSelected() {
        F7SelectedList selectedF7 = getControl(RIGHTSELECT);
        Map<String,T> selectedMembers = getSelectedIdsFromCache();
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());
        for (F7SelectVO data : selectedMembers.values()) {
            valueTextItems.add(new ValueTextItem(String.valueOf(data.getDataId()), data.getName()));
        }
        selectedF7.addItems(valueTextItems);
    }

    public void cacheSelect(LinkedHashMap<String,T> selectDatas){
        cacheSelectMember(this.getPageCache(),selectDatas);
    }
    protected LinkedHashMap<String,T> getSelectedIdsFromCache(){
        LinkedHashMap<String, T> selectedIdsFromCache = (LinkedHashMap<String, T>)getSelectedIdsFromCache(this.getPageCache());
        // A map created here is not in the cache until it is passed to cacheSelect, as
        // clearSelection and entryRowClick do after changing it.
        if(selectedIdsFromCache==null){
            selectedIdsFromCache= new LinkedHashMap<>(16);
        }
        return selectedIdsFromCache;
    }


}
