/*
 * Drives a list-based pick form with a right-hand panel of chosen rows. The selection is kept as a
 * serialized list of ListSelectedRow in the page cache through ICommonSelectedF7Cache. It is
 * written with cacheSelectMember, and the row, select-all and clear-all handlers then call
 * updateSelected to redraw the panel. initData seeds the selection from the rows passed in the
 * show parameter plus the context's selected records, loading their id, name and number from the
 * list's entity. The OK button, or a double click in single-select mode, returns the cached rows
 * to the parent and closes the form.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.formplugin.member.f7.base.AbstractSelectedF7;

/**
 * //通用单选/多选界面
 */
public class CommonSelectedF7Plugin extends AbstractSelectedF7 implements ICommonSelectedF7Cache<List<ListSelectedRow>> {
    /**
     * Context read lazily from the form show parameter and kept for the plugin's lifetime; it may
     * be null.
     */
    private TreeListF7Context _ctx;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Sets the enableListSelected flag that CommonTreeListF7Plugin checks to keep the list
        // selection when a tree node is clicked.
        e.getFormShowParameter().setCustomParam("enableListSelected", 1);
    }

    protected TreeListF7Context getCtx() {
        if (_ctx == null) {
            // Only a non-null context is kept, so a null result is looked up again on the next
            // call.
            _ctx = TreeListSelectedF7Helper.getCtx(this.getView().getFormShowParameter());
        }
        return _ctx;
    }

    public BillList getBillList() {
        return this.getControl("billlistap");
    }


    @Override
    protected void initData() {

        // A set is used so that an id given both by the show parameter and by the context is
        // queried only once.
        Set<Object> selectedIds = new HashSet<>(16);

        List<ListSelectedRow> list = new ArrayList<>(10);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter instanceof ListShowParameter) {
            ListSelectedRowCollection listSelectedRowCollection = ((ListShowParameter) formShowParameter).getListSelectedRowCollection();
            selectedIds.addAll(listSelectedRowCollection.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toSet()));
        }

        TreeListF7Context ctx = getCtx();
        if (ctx != null) {
            Collection<Object> selectRecords = getCtx().getSelectRecords();
            if (CollectionUtils.isNotEmpty(selectRecords)) {
                selectedIds.addAll(selectRecords);
            }
        }

        if (!selectedIds.isEmpty()) {
            // Ids are looked up in the list's entity to get the current name and number; ids
            // missing from the entity drop out of the selection.
            QFilter[] filters = {new QFilter("id", QCP.in, selectedIds)};
            DynamicObjectCollection dys = QueryServiceHelper.query(this.getBillList().getBillFormId(), "id,name,number", filters);
            buildSelectedMember(dys, (id, number, name) -> {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(id);
                listSelectedRow.setNumber(number);
                listSelectedRow.setName(name);
                list.add(listSelectedRow);
            });
        }

        // With no ids the list is empty, so cacheSelectMember removes the cache entry instead of
        // storing it.
        this.cacheSelectMember(this.getPageCache(), list);
        this.updateSelected();
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        rowClick(evt);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        rowClick(evt);
        // In single-select mode, the row just cached by rowClick is returned to the parent and the
        // form closes.
        if (!this.getBillList().isMulti()) {  //单选时直接返回

            List<ListSelectedRow> selected = this.getSelectedIdsFromCache(this.getPageCache());
            if (CollectionUtils.isNotEmpty(selected) || !this.getBillList().isMulti()) {
                returnSelectedData(selected);
            }
        }
    }

    protected void returnSelectedData(List<ListSelectedRow> selectData) {
        // An empty selection is refused only in multi-select mode; in single-select mode, null or
        // an empty list is passed to the parent.
        if (this.getBillList().isMulti() && (selectData == null || selectData.isEmpty())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "CommonSelectedF7Plugin_1", "epm-epbs-formplugin"));
            return;
        }

        this.getView().returnDataToParent(selectData);
        this.getView().close();
    }

    @Override
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
        super.ListRowSelectAllEvent(event);

        BillList billList = (BillList) event.getSource();
        // The cache is replaced by the list's selected rows, not merged with rows chosen earlier.
        this.cacheSelectMember(this.getPageCache(), billList.getSelectedRows());
        this.updateSelected();
    }

    @Override
    public void ListRowClearAllEvent(EventObject event) {
        super.ListRowClearAllEvent(event);

        // Passing null removes the cache entry, so the panel is redrawn from an empty list.
        this.cacheSelectMember(this.getPageCache(), null);
        this.updateSelected();
    }

    protected void rowClick(ListRowClickEvent evt) {
        // The read, copy and write of the cached list happen under the plugin's lock, while
        // updateSelected runs outside it.
        synchronized (this) {
            List<ListSelectedRow> selectedIds = this.getSelectedIdsFromCacheWithDefault(getPageCache(), () -> Collections.emptyList());
            // The list is copied because the default is an immutable empty list and it is edited
            // below.
            selectedIds = new ArrayList<>(selectedIds);
            if (!this.getBillList().isMulti()) {  //单选只有一个id
                selectedIds.clear();
            }
            if (evt.getSource() instanceof BillList) {
                BillList billList = (BillList) evt.getSource();
                if (billList != null) {
                    List<ListSelectedRow> _selectedIds = evt.getListSelectedRowCollection();
                    // When the event comes from a BillList, the event's row collection replaces
                    // the cached rows, so the cache always mirrors the list's selection.
                    selectedIds = _selectedIds;
                }
            }
            this.cacheSelectMember(this.getPageCache(), selectedIds);
        }
        this.updateSelected();
    }

    /**
     * 列表行选择数据发生变化时触发该事件
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        super.selectRowsChange(evt);
        synchronized (this) {

            List<ListSelectedRow> selectedIds = new ArrayList<>(this.getSelectedIdsFromCacheWithDefault(getPageCache(), () -> Collections.emptyList()));
            // In single-select mode the cached rows are emptied; in multi-select mode the cache is
            // written back unchanged.
            if (!this.getBillList().isMulti()) {  //单选只有一个id
                selectedIds.clear();
            }

            this.cacheSelectMember(this.getPageCache(), selectedIds);
        }
        this.updateSelected();
    }

    /**
     * 右侧表格删除
     *
     * @param evt
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        super.RemoveClick(evt);
        f7Select_remove_click(evt);
    }

    /**
     * 右侧表格删除
     *
     * @param evt
     */
    protected void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
        Object _param = evt.getParam();
        // A null parameter clears everything: both the cache entry and the list's selection.
        if (_param == null) {
            cacheSelectMember(this.getPageCache(), null);
            removeSelectRowState(null);
        } else {
            String removeId = _param.toString();
            synchronized (this) {
                List<ListSelectedRow> selectedIds = new ArrayList<>(this.getSelectedIdsFromCacheWithDefault(getPageCache(), () -> Collections.emptyList()));
                // Ids are compared as strings because the parameter is text while primary keys may
                // be Long; for example, removeId "100" matches the key 100L.
                selectedIds.removeIf(member -> removeId.equals(member.getPrimaryKeyValue() + ""));
                cacheSelectMember(this.getPageCache(), selectedIds);
            }
            removeSelectRowState(removeId);
        }
    }

    protected void removeSelectRowState(String rowId) {
        BillList list = this.getControl("billlistap");
        if (rowId == null) {
            list.clearSelection();
        } else {
            list.restoreSelection(rowId);
            // The list's state is saved back to the page cache after the row's selection state
            // changes.
            new ListCache(getPageCache()).savePageCache();
        }
    }

    protected void updateSelected() {

        F7SelectedList selectedF7 = (F7SelectedList) this.getControl("rightselect");
        List<ListSelectedRow> selectedMembers = this.getSelectedIdsFromCacheWithDefault(this.getPageCache(), () -> Collections.emptyList());
        List<ValueTextItem> valueTextItems = new ArrayList<>(10);
        for (ListSelectedRow member : selectedMembers) {
            // Each panel item uses the key as its value and "name(number)" as its text; for
            // example, name A with number 01 gives A(01).
            valueTextItems.add(new ValueTextItem(member.getPrimaryKeyValue() + "", member.getName() + "(" + member.getNumber() + ")"));
        }
        selectedF7.addItems(valueTextItems);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {  //确认

            List<ListSelectedRow> selectedIdsFromCache = this.getSelectedIdsFromCache(this.getPageCache());
            // Pressing OK with nothing cached shows a tip and keeps the form open, in both
            // single-select and multi-select mode.
            if (CollectionUtils.isEmpty(selectedIdsFromCache)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "CommonSelectedF7Plugin_2", "epm-epbs-formplugin"));
                return;
            }
            this.getView().returnDataToParent(selectedIdsFromCache);
            this.getView().close();
        }
    }
}
