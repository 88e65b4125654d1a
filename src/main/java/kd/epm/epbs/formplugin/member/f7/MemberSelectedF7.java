/*
 * Keeps the list of currently selected members in the page cache, keyed by the member id as a
 * string in insertion order, and mirrors it into the "rightselect" F7SelectedList. initData seeds
 * that cache from the selector parameter's preset selection. Row click, double click, select-all,
 * clear-all, row-change and remove events then rewrite the cache, and each one ends by calling
 * updateSelected, so the right-hand card always shows the cached state. Every handler reads the
 * selector parameter through getF7Parameter. That method takes the value stored by initialize, or
 * else the one in the page cache.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListCache;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.formplugin.member.f7.base.AbstractSelectedF7;
import kd.epm.epbs.formplugin.member.f7.face.IMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;

/**
 * 已选1：选择器底下的左右两列的已选内容
 */
public class MemberSelectedF7 extends AbstractSelectedF7 implements IMemberF7Parameter, ISelectedF7Cache {

    /**
     * Selector parameter for this request; filled by initialize or lazily by getF7Parameter,
     * shared by all handlers.
     */
    private AbstractMemberF7Parameter f7Parameter = null;


    /**
     * Returns the field if set, otherwise reads the parameter from the page cache; if that is also
     * null it throws KDBizException, so callers never receive null.
     */
    protected AbstractMemberF7Parameter getF7Parameter() {
        if(this.f7Parameter == null){
            this.f7Parameter = getF7FromCache(getPageCache());
            if(this.f7Parameter == null){
                throw new KDBizException(ResManager.loadKDString("初始化参数异常，请退出页面后重试。", "MemberSelectedF7_1", "epm-epbs-formplugin"));
            }
        }
        return this.f7Parameter;
    }


    @Override
    public void initialize() {
        super.initialize();
        // Storing the loaded parameter here lets later handlers in the same request skip the
        // page-cache lookup in getF7Parameter.
        f7Parameter = loadF7Parameter(this.getView(), this.getPageCache());
    }

    /************************************ 数据初始化 ******************************************************************/
    @Override
    protected void initData() {
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        List<SelectedData> selectedMembers = _f7Param.getSelectedMembers();
        if(CollectionUtils.isNotEmpty(selectedMembers)){
            //选择数据存储的键值为member内部id，以便查找
            Map<String, SelectedMember> selectedIds = new LinkedHashMap<>(selectedMembers.size());
            for (SelectedMember selectedMember : getSelectedMember().loadMember(selectedMembers, _f7Param)) {
                selectedIds.put(String.valueOf(selectedMember.getId()), selectedMember);
            }
            // Only runs when the preset selection is non-empty, so an empty preset leaves the
            // cache and the card untouched.
            cacheSelectMemberNew(getPageCache(), selectedIds);
            updateSelected();
        }
    }

    /**********************************  行选事件 ************************************************************************/
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        rowClick(evt);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // rowClick runs first so the double-clicked row is already in the cache before it is read
        // back for returning.
        rowClick(evt);
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();
        if (!f7Param.isMultiSelect()) { // 如果是单选，双击事件进行数据退回
            Map<String, SelectedMember> selected = getSelectedIdsFromCache(getPageCache());
            // In single-select mode with a required selection and nothing chosen, the double click
            // is ignored and the page stays open.
            if (selected.isEmpty() && f7Param.isMustSelected()) {
                // 必需要选择,且没有选择，不可退回
            } else {
                // The current value of "view_id" is cast to Long and stored on the parameter
                // before returning, so the caller receives the view the selection came from.
                f7Param.setViewId((Long) getModel().getValue("view_id")); // 设置当前视图ID
                returnSelectedDataNew(this.getView(), f7Param, selected, this.getDataParams());
            }
        }
    }

    /**
     * 获取所有的参数
     * @return 所有的参数
     */
    protected Map<String, Object> getDataParams(){
        // Hook whose map is passed with the selection to returnSelectedDataNew on a single-select
        // double click; here it is an empty mutable HashMap.
        return Maps.newHashMap();
    }

    @Override
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
        super.ListRowSelectAllEvent(event);
        BillList billList = (BillList)event.getSource();
        // The cache is replaced by only the list's currently selected rows, with no merge; cached
        // members of other types are therefore dropped, unlike in rowClick.
        Map<String, SelectedMember> selectedIds = getSelectRows(billList.getSelectedRows());
        cacheSelectMemberNew(getPageCache(), selectedIds);
        updateSelected();
    }

    @Override
    public void ListRowClearAllEvent(EventObject event) {
        super.ListRowClearAllEvent(event);
        // Passing null empties the cached selection before the card is redrawn.
        cacheSelectMemberNew(getPageCache(), null);
        updateSelected();
    }

    /**
     * 列表行选事件
     *
     * @param evt
     */
    protected void rowClick(final ListRowClickEvent evt) {
        // Reconciles the cache with the list's selection under a lock on this plugin instance, so
        // the read-modify-write of the cached map is not interleaved. Only entries of type "1",
        // which come from list rows, are removed when absent from the event's selection; other
        // types survive. Example: cache {10:"1", 20:"1", 30:other}, event rows {20, 40} gives {20,
        // 30, 40}, with 20 and 40 reloaded.
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        synchronized (this) {
            Map<String, SelectedMember> selectedIds = getSelectedIdsFromCache(getPageCache());
            // Single-select mode starts from an empty map, so only the rows in this event remain.
            if (!_f7Param.isMultiSelect()) {
                selectedIds.clear();
            }
            // If the source is not a BillList, only the single-select clearing above is written
            // back.
            if (evt.getSource() instanceof BillList) {
                BillList billList = (BillList) evt.getSource();
                if (billList != null) {
                    //先删除列表中不存在的数据
                    Set<String> removeIds = new HashSet<>(selectedIds.size());
                    Map<String, SelectedMember> _selectedIds = getSelectRows(evt.getListSelectedRowCollection());
                    for (Map.Entry<String, SelectedMember> entry : selectedIds.entrySet()) {
                        if ("1".equals(entry.getValue().getType())) { //之删除列表中数据
                            if (!_selectedIds.containsKey(entry.getKey())) {
                                removeIds.add(entry.getKey());
                            }
                        }
                    }
                    for (String removeId : removeIds) {
                        selectedIds.remove(removeId);
                    }

                    // 再添加选中的数据
                    selectedIds.putAll(_selectedIds);
                }
            }
            cacheSelectMemberNew(getPageCache(), selectedIds);
        }
        updateSelected();
    }

    /**
     * 根据选择行key获取相应的选择数据
     *
     * @param rows
     * @return
     */
    protected Map<String, SelectedMember> getSelectRows(ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            // The returned empty map is immutable; callers only read it or pass it on.
            return Collections.emptyMap();
        }
        Map<String, SelectedMember> selectedIds = Maps.newLinkedHashMapWithExpectedSize(rows.size());
        for (ListSelectedRow row : rows) {
            // The primary key is cast to Long, so list rows with any other key type fail here;
            // each member is loaded with type "1" to mark it as coming from the list.
            Long pk = (Long) row.getPrimaryKeyValue();
            SelectedMember selectedMember = getSelectedMember().loadMember(pk, "1", getF7Parameter());
            selectedIds.put(String.valueOf(pk), selectedMember);
        }
        return selectedIds;
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        super.selectRowsChange(evt);
        AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
        synchronized (this) {
            // Besides the base handling, the only change is clearing the selection in
            // single-select mode; in multi-select the cache is written back unchanged.
            Map<String, SelectedMember> selectedIds = getSelectedIdsFromCache(getPageCache());
            if (!_f7Param.isMultiSelect()) {
                selectedIds.clear();
            }
            cacheSelectMemberNew(getPageCache(), selectedIds);
        }
        updateSelected();
    }

    /********************************** 添加和移出 **********************************************************************/

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        super.RemoveClick(evt);
        f7Select_remove_click(evt);
    }

    /**
     * 移出数据
     * @param evt
     *          事件
     *          如果evt.getParam() = null,表示全部移出
     */
    protected void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
        Object _param = evt.getParam();
        // A null parameter means remove all: the cache is emptied and the list selection cleared.
        if (_param == null) {
            cacheSelectMemberNew(getPageCache(), null);
            removeSelectRowState(null, null);
        } else {
            // The event parameter's string form must match the cache key, which is the member id
            // string.
            String removeId = _param.toString();
            Map<String, SelectedMember> selectedIds;
            synchronized (this) {
                selectedIds = getSelectedIdsFromCache(getPageCache());
                selectedIds.remove(removeId);
                cacheSelectMemberNew(getPageCache(), selectedIds);
            }
            // The lock is released before the list control is touched; the key set passed is the
            // already reduced selection.
            removeSelectRowState(removeId, selectedIds.keySet());
        }
    }

    /**
     * 移出行选状态
     *
     * @param rowId
     * @param selectIds
     */
    protected void removeSelectRowState(String rowId, Set<String> selectIds) {
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        final BillList list;

        // The list control is chosen by mode: "viewmembers" when the parameter is in view mode,
        // otherwise "billlistap".
        if (f7Param.isView()) {
            list = this.getControl("viewmembers");
        } else {
            list = this.getControl("billlistap");
        }

        if (rowId == null) {
            list.clearSelection();
        } else {
            // For a single id, restoreSelection is called for that row and the list state is
            // written back through ListCache.savePageCache.
            list.restoreSelection(rowId);
            new ListCache(this.getPageCache()).savePageCache();
        }

    }

    /**
     * 更新已选卡片
     */
    protected void updateSelected() {
        F7SelectedList selectedF7 = this.getControl("rightselect");
        Map<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());
        for (SelectedMember member : selectedMembers.values()) {
            // Each item uses the id as value and "name(number)" as text, for example id 1001, name
            // Sales, number S01 gives "Sales(S01)", in cached order.
            valueTextItems.add(new ValueTextItem(String.valueOf(member.getId()), member.getName() + "(" + member.getNumber() + ")"));
        }
        selectedF7.addItems(valueTextItems);
    }

}
