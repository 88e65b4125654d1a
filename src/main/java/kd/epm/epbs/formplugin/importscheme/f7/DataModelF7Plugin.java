/*
 * Implements an F7 picker that lists data-model tables and returns the ones the user chooses,
 * either one or many. Each time the bill list loads, the filter listener keeps rows whose type is
 * "DataModel.Table" and adds the current search filter. It also keeps only numbers that begin with
 * a cube number of an emr_bizmodel record in the configured business domain. The chosen items live
 * in the page cache as a map from id string to SelectedBaseData; row clicks, select-all, clear and
 * removals all rewrite that map and then redraw the "rightselect" list. The confirm button, or a
 * double click in single-select mode, returns the cached map through returnSelectedData.
 */
package kd.epm.epbs.formplugin.importscheme.f7;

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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListCache;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.importscheme.f7.DataModelF7Parameter;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.importscheme.face.IDataModelF7Parameter;
import kd.epm.epbs.formplugin.importscheme.face.IDmSelectedF7Cache;
import kd.epm.epbs.formplugin.member.f7.F7CommonUtils;

public class DataModelF7Plugin extends AbstractBaseListPlugin implements RowClickEventListener, IMetaDataEntity, IDataModelF7Parameter, IDmSelectedF7Cache, F7SelectedListRemoveListener, SelectRowsEventListener, SearchEnterListener {
	private static final String BILLLISTAP = "billlistap";
	public static final String BTN_SURE = "btn_sure";
	private DataModelF7Parameter f7Parameter = null;

	/**
	 * Fills the field lazily from the page cache when it is null, throws KDBizException if nothing
	 * is cached, and runs check() only on that reload path.
	 */
	public DataModelF7Parameter getF7Parameter() {
		if (f7Parameter == null) {
			f7Parameter = getF7FromCache(this.getPageCache());
			if (f7Parameter == null) {
				throw new KDBizException(
						ResManager.loadKDString("初始化参数异常,请退出页面后重试", "MemberListF7_1", "epm-epbs-formplugin", new Object[0]));
			}
			f7Parameter.check();
		}
		return f7Parameter;
	}

	@Override
	public void initialize() {
		super.initialize();
		// The field is filled here before the filter lambda is registered, because the lambda
		// reads this.f7Parameter directly instead of calling getF7Parameter.
		f7Parameter = this.loadF7Parameter(this.getView(), this.getPageCache());
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		if (billList!=null) {
			billList.addSetFilterListener((evt) -> {
				QFilter searchFilter = getSearchFilter();
				if (searchFilter!=null) {
                    evt.getQFilters().add(searchFilter);
				}
				long domainId = this.f7Parameter.getDatamodelId();
				evt.getQFilters().add(new QFilter("type", "=", "DataModel.Table"));
				if(domainId!=0) {
					//过滤模型
					List<String> collect = QueryServiceHelper.query("emr_bizmodel", "cubenumber", (new QFilter("businessdomainid", "=", domainId)).toArray()).stream().map(c-> c.getString("cubenumber")).collect(Collectors.toList());
					QFilter filter = null;
					if(collect!=null && collect.size()>0) {

						for (int i = 0; i < collect.size(); i++) {
							String number = collect.get(i);
							if(StringUtils.isBlank(number)) {
								continue;
							}
							if(filter == null) {
								filter = new QFilter("number","like",number+"%");

							}else{
								filter.or("number","like",number+"%");
							}
						}
					}
					// When the domain has no non-blank cube number, this falls back to the same id
					// = 0 filter used when no domain is set.
					if(filter==null){
						filter = new QFilter("id","=",0L);
					}
					evt.getQFilters().add(filter);
				}else {
					//未指定业务域时不显示任何模型
					QFilter filter = new QFilter("id","=",0L);
					evt.getQFilters().add(filter);
				}
			});
			billList.addListRowClickListener(this);
			billList.addListRowDoubleClickListener(this);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both remove listeners below point to this plugin, so RemoveClick handles both single
		// removal and remove-all.
		this.addClickListeners(new String[]{BTN_SURE});
		Search search = (Search) this.getControl("searchlist");
		if (search != null) {
			search.addEnterListener(this);
		}
		BillList billList = (BillList) this.getControl(BILLLISTAP);
		if (billList != null) {
			billList.addListRowSelectAllListeners((event)-> ListRowSelectAllEvent(event));
			billList.addClearSelectionListener((event)-> ListRowClearAllEvent(event));
		}
		F7SelectedList selectedList = (F7SelectedList) this.getControl("rightselect");
		if (selectedList != null) {
			selectedList.addF7SelectedListRemoveListener(this);
			selectedList.addF7SelectedListRemoveAllListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		initData();
	}


	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		this.rowClick(evt);
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		// The double click is cancelled and handled as a click first, so the cache already holds
		// the row before the immediate return.
		evt.setCancel(true);
		rowClick(evt);
		DataModelF7Parameter f7Param = getF7Parameter();
		if(!f7Param.isMultiSelect()) {
			Map<String, SelectedBaseData> selected = this.getSelectedIdsFromCache(this.getPageCache());
			// Returns only when something is selected or a selection is not required; otherwise
			// the dialog stays open.
			if (!selected.isEmpty() || !f7Param.isMustSelected()) {
				returnSelectedData(getView(), f7Param, selected,getDataParams());
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		super.propertyChanged(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case BTN_SURE:
				DataModelF7Parameter f7Param = getF7Parameter();
				// Unlike the double-click path, confirm returns the cache without checking
				// isMustSelected, so an empty selection can be returned.
				returnSelectedData(getView(), f7Param, this.getSelectedIdsFromCache(this.getPageCache()),getDataParams());
				break;
		}
	}

	public void refreshBillList() {
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		QFilter searchFilter = getSearchFilter();
		if (searchFilter != null) {
			billList.setFilter(searchFilter);
		}
		if (billList != null) {
			billList.refreshData();
		}
	}

	protected void initData() {
		// Sets single or multi selection on the list and preloads any preset ids into the cache
		// and the right-hand list.
		DataModelF7Parameter _f7Param = getF7Parameter();
		BillList list = (BillList) getControl(BILLLISTAP);
		if (list != null) {
			list.setMulti(_f7Param.isMultiSelect());
		}
		Set<Long> selectIds = _f7Param.getSelectIds();
		if (CollectionUtils.isNotEmpty(selectIds)) {
			LinkedHashMap<String, SelectedBaseData> selectedMap = new LinkedHashMap<>(selectIds.size());
			setSelectedData(selectIds, selectedMap);
			this.cacheSelectBaseData(this.getPageCache(), selectedMap);
			updateSelected();
		}
	}

	/**
	 * Loads id, name and number of each requested epdm_dm record and puts it into selectedMap
	 * under its id string, in the order the set yields the ids. Ids with no record are dropped;
	 * for example, {5, 9} with no record 9 gives only key "5".
	 */
	private void setSelectedData(Set<Long> selectIds, LinkedHashMap<String, SelectedBaseData> selectedMap) {
		List<DynamicObject> selValues = new ArrayList<DynamicObject>(selectIds.size());
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", selectIds) };
		Map<Object, DynamicObject> baseDatas = BusinessDataServiceHelper.loadFromCache(
				"epdm_dm", "id,name,number",
				filters, null);
		for (Long _selectId : selectIds) {
			DynamicObject selValue = baseDatas.get(_selectId);
			if (selValue != null) {
				selValues.add(selValue);
			}
		}
		if (CollectionUtils.isNotEmpty(selValues)) {
			for (DynamicObject _object : selValues) {
				SelectedBaseData selectedBaseData = new SelectedBaseData();
				selectedBaseData.setId(_object.getLong("id"));
				selectedBaseData.setName(_object.getString("name"));
				selectedBaseData.setNumber(_object.getString("number"));
				selectedMap.put(_object.getString("id"), selectedBaseData);
			}
		}
	}

	protected void updateSelected() {
		F7SelectedList selectedF7 = (F7SelectedList) getControl("rightselect");
		Map<String, SelectedBaseData> selectedBaseDatas = this.getSelectedIdsFromCache(this.getPageCache());
		// Each cached entry becomes an item whose value is the id and whose text is name(number),
		// for example "Sales(DM01)".
		List<ValueTextItem> valueTextItems = new ArrayList<ValueTextItem>(selectedBaseDatas.size());
		for (SelectedBaseData baseData : selectedBaseDatas.values()) {
			valueTextItems.add(new ValueTextItem(String.valueOf(baseData.getId()),
					baseData.getName() + "(" + baseData.getNumber() + ")"));
		}
		selectedF7.addItems(valueTextItems);
	}

	public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
		// Select-all replaces the whole cache with the list's currently selected rows, each
		// reloaded through setSelectedData.
		BillList billList = (BillList) event.getSource();
		Map<String, SelectedBaseData> selectedMap = getSelectRows(billList.getSelectedRows());
		this.cacheSelectBaseData(this.getPageCache(), selectedMap);
		updateSelected();
	}

	/**
	 * Primary keys are cast to Long, so every selected row must carry a Long key. A null or empty
	 * collection gives an immutable empty map.
	 */
	protected Map<String, SelectedBaseData> getSelectRows(ListSelectedRowCollection rows){
		if(rows!=null && !rows.isEmpty() ) {
			LinkedHashMap<String, SelectedBaseData> selectedMap = new LinkedHashMap<>(rows.size());
			Set<Long> selectIds = Sets.newHashSetWithExpectedSize(rows.size());
			for(ListSelectedRow row:rows){
				Long pk = (Long) row.getPrimaryKeyValue();
				selectIds.add(pk);
			}
			this.setSelectedData(selectIds, selectedMap);
			return selectedMap;
		}
		return Collections.emptyMap();
	}



	public void ListRowClearAllEvent(EventObject event) {
		// Clearing the list selection clears the cache and redraws the right-hand list from it.
		this.cacheSelectBaseData(this.getPageCache(), null);
		updateSelected();

	}

	protected void rowClick(ListRowClickEvent evt) {
		DataModelF7Parameter _f7Param = getF7Parameter();
		// The read, change and write of the cached map happen under this instance's lock, so they
		// run as one step per plugin instance.
		synchronized (this) {
			Map<String, SelectedBaseData> selectedIds = this.getSelectedIdsFromCache(this.getPageCache());
			if (!_f7Param.isMultiSelect()) {
				// In single-select mode the old choice is dropped before the clicked rows are
				// merged in.
				selectedIds.clear();
			}
			if (evt.getSource() instanceof BillList) {
				BillList billList = (BillList) evt.getSource();
				if (billList != null) {
					Set<String> removeIds = new HashSet<>(selectedIds.size());
					Map<String, SelectedBaseData> _selectedIds = getSelectRows(evt.getListSelectedRowCollection());

					// Removing keys missing from the event and then adding all event rows leaves
					// the cache holding the event's selection. For example, a cache of {1, 2} with
					// rows {2, 3} becomes {2, 3}.
					for (Map.Entry<String, SelectedBaseData> entry : selectedIds.entrySet()) {
						if (!_selectedIds.containsKey(entry.getKey())) {
							removeIds.add(entry.getKey());
						}
					}
					for (String removeId : removeIds) {
						selectedIds.remove(removeId);
					}
					selectedIds.putAll(_selectedIds);
				}
			}
			// If the source is not a BillList, the map is written back unchanged, or cleared in
			// single-select mode.
			this.cacheSelectBaseData(this.getPageCache(), selectedIds);
		}
		updateSelected();
	}

	/**
	 * Extra parameters passed with the returned data; here it is always an empty mutable map.
	 */
	protected Map<String,Object> getDataParams(){
		return Maps.newHashMap();
	}
	@Override
	public void RemoveClick(F7SelectedListRemoveEvent evt) {
		f7Select_remove_click(evt);
	}

	/**
	 * 删除按钮
	 *
	 * @param evt
	 */
	protected void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
		Object _param = evt.getParam();
		// A null parameter means remove-all, so the cache and the list's selection are both
		// cleared.
		if (_param == null) {
			this.cacheSelectBaseData(this.getPageCache(), null);
			this.removeSelectRowState(null, null);
		} else {
			String removeId = _param.toString();
			Map<String, SelectedBaseData> selectedIds;
			synchronized (this) {
				selectedIds = this.getSelectedIdsFromCache(this.getPageCache());
				selectedIds.remove(removeId);
				this.cacheSelectBaseData(this.getPageCache(), selectedIds);
			}
			// Uses the map read inside the lock, after the id has already been removed from it.
			this.removeSelectRowState(removeId, selectedIds.keySet());
		}
	}

	protected void removeSelectRowState(String rowId, Set<String> selectIds) {
		BillList list = (BillList) this.getControl(BILLLISTAP);
		// A null row id clears the whole list selection; otherwise only the removed row's state is
		// passed to restoreSelection.
		if (rowId == null) {
			list.clearSelection();
		} else {
			list.restoreSelection(rowId);
			ListCache listCache = new ListCache(this.getPageCache());
			// Saves the list state to the page cache after the selection change.
			listCache.savePageCache();
		}
	}
	protected QFilter getSearchFilter() {
		// Returns null when there is no search control, the search text is empty, or F7CommonUtils
		// builds no filter.
		Search search = (Search) this.getControl("searchlist");
		if (search != null) {
			String _searchText = search.getSearchKey();
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(_searchText)) {
				QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText);
				if (searchFilter != null) {
					return searchFilter;
				}
			}
		}
		return null;
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// Enter reloads the list; the filter listener registered in initialize adds the search
		// filter again on that reload.
		this.refreshBillList();
	}
}
