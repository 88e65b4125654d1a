/*
 * Drives a dynamic F7 list picker. A BillList shows the configured entity, filtered by a base data
 * query plus the search box text. Each row click updates the selection map kept in the page cache
 * through ISelectedF7Cache, and the map is mirrored into the right-hand selected list. The confirm
 * button returns that cached map, not the grid's live selection, to the parent. The parameter is
 * loaded in initialize and otherwise rebuilt from the page cache by getF7Parameter.
 * afterCreateNewData stores the entity name under "entityId", so later initialize calls point the
 * list at that entity instead of the default catalog entity.
 */
package kd.epm.epbs.formplugin.bd.manage.f7dy;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListCache;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.BaseDataInfoBean;
import kd.epm.epbs.business.bd.manage.BaseDataServiceHelper;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;
import kd.epm.epbs.common.enums.BaseDataTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.bd.manage.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.bd.manage.f7dy.face.IBaseDataF7DyParameter;

public class BaseDataF7DyPlugin extends AbstractBaseListPlugin implements RowClickEventListener, IMetaDataEntity, IBaseDataF7DyParameter, ISelectedF7Cache, F7SelectedListRemoveListener, SearchEnterListener {
    private static final Log log = LogFactory.getLog(BaseDataF7DyPlugin.class);

    public static final String BTN_SURE = "btn_sure";
    public static final String BILLLISTAP = "billlistap";

    /**
     * Stays null until initialize or getF7Parameter fills it; afterCreateNewData checks it
     * directly to skip list setup when loading failed.
     */
    private BaseDataF7DyParameter f7Parameter = null;

    /**
     * Reads only the page cache, never the page parameters, so it throws if nothing was cached
     * yet. check() runs only when the field is first filled.
     */
    public BaseDataF7DyParameter getF7Parameter() {
        if (null == this.f7Parameter) {
            this.f7Parameter = this.getF7FromCache(this.getPageCache());
            if (this.f7Parameter == null) {
                throw new KDBizException(ResManager.loadKDString("初始化参数异常,请退出页面后重试", "MemberListF7_1", "epm-epbs-formplugin", new Object[0]));
            }

            this.f7Parameter.check();
        }

        return this.f7Parameter;
    }


    /**
     * loadF7Parameter can return null after showing a tip, so the caption is set only for a loaded
     * parameter with a non-null type.
     */
    public void initialize() {
        super.initialize();
        f7Parameter = this.loadF7Parameter(this.getView(), this.getPageCache());
        Label caption = (Label) this.getControl("caption");
        if (caption != null && f7Parameter != null) {
            BaseDataF7TypeEnum type = f7Parameter.getType();
            if (type != null) {
                caption.setText(type.getName());
            }
        }
        BillList billList = (BillList) this.getControl("billlistap");
        // On the first request nothing is cached, and the list starts on epbs_basedatacatalog
        // until afterCreateNewData switches it and stores the real entity name.
        if (getPageCache().get("entityId") != null) {
            billList.setEntityId(getPageCache().get("entityId"));
        } else {
            billList.setEntityId("epbs_basedatacatalog");
        }
    }

    /**
     * Remove and remove-all on rightselect both go to this listener; f7Select_remove_click treats
     * a null event param as remove-all.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_sure"});
        Search search = (Search) this.getControl("searchlist");
        if (search != null) {
            search.addEnterListener(this);
        }
        F7SelectedList selectedList = (F7SelectedList) this.getControl("rightselect");
        if (selectedList != null) {
            selectedList.addF7SelectedListRemoveListener(this);
            selectedList.addF7SelectedListRemoveAllListener(this);
        }

    }

    /**
     * With field info present, only the number field column is added, captioned with the field's
     * name, and none at all when numberField is null. Without field info, code and name columns
     * come from the base data's source fields. No column is added while the bill form id is empty.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        BaseDataF7DyParameter f7Parameter = this.getF7Parameter();
        BillList billList = (BillList) this.getControl("billlistap");
        String entityName = billList.getBillFormId();//实体名称
        if (StringUtils.isNotEmpty(entityName)) {
            FieldF7DyInfo fieldF7DyInfo = f7Parameter.getFieldF7DyInfo();
            if (fieldF7DyInfo != null) {//按照字段设置列表带出的列
                String numberField = f7Parameter.getNumberField();
                if (numberField != null) { //编码字段
                    args.addListColumn(BillListUtil.createListColumn(numberField, fieldF7DyInfo.getFieldName()));
                }
            } else {
                BaseDataInfoBean baseDataInfo = f7Parameter.getBaseDataInfo();
                args.addListColumn(BillListUtil.createListColumn(baseDataInfo.getSrcNumberField(), ResManager.loadKDString("编码", "BaseDataF7Plugin_2", "epm-epbs-formplugin", new Object[0])));
                args.addListColumn(BillListUtil.createListColumn(baseDataInfo.getSrcNameField(), ResManager.loadKDString("名称", "BaseDataF7Plugin_1", "epm-epbs-formplugin", new Object[0])));
            }
        }
    }

    /**
     * For a custom field the entity and type switch to epbs_basedata and CUSTOM, while the object
     * id still comes from the base data info. The search box filter is added to the same builder,
     * so typing narrows this query.
     */
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BaseDataF7DyParameter f7Parameter = this.getF7Parameter();
        BaseDataInfoBean baseDataFieldInfo = f7Parameter.getBaseDataInfo();
        String entityName = baseDataFieldInfo.getEntityName();
        String baseDataType = baseDataFieldInfo.getBaseDataType();
        if (f7Parameter.getFieldF7DyInfo() != null && f7Parameter.getFieldF7DyInfo().getIsCustom()) {
            entityName = "epbs_basedata";
            baseDataType = BaseDataTypeEnum.CUSTOM.getCode();
        }
        QFBuilder qfBuilder = BaseDataServiceHelper.getBaseDataQFlter(baseDataFieldInfo.getObjectId(), baseDataType, entityName);
        QFilter searchFilter = getSearchFilter();//设置搜索框的过滤条件
        if (searchFilter != null) {
            qfBuilder.add(searchFilter);
        }
        QFilter filter = qfBuilder.toFilter();
        e.addCustomQFilter(filter);
    }


    /**
     * Runs only when initialize loaded a parameter. Form id, entity id and entry entity all become
     * the parameter's entity name, which is then cached under "entityId" for later initialize
     * calls. setFilter and this plugin are attached as the list's filter and row click listeners
     * here.
     */
    public void afterCreateNewData(EventObject e) {
        BillList billList = (BillList) this.getControl("billlistap");
        if (billList != null) {
            if (f7Parameter != null) {
                billList.addSetFilterListener(this::setFilter);
                billList.addListRowClickListener(this);
                String entityName = getF7Parameter().getEntityName();
                billList.setBillFormId(entityName);
                billList.setEntityId(entityName);
                billList.setEntryEntity(entityName);
                billList.changeBillFormId(entityName);
                getPageCache().put("entityId", entityName);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * The selection is read from the page cache kept by rowClick; returnSelectedData may close the
     * view.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("btn_sure")) {
            BaseDataF7DyParameter f7Param = this.getF7Parameter();
            this.returnSelectedData(this.getView(), f7Param, this.getSelectedIdsFromCache(this.getPageCache()), this.getDataParams());
        }

    }

    //用于将选中项刷入已选区域
    protected void updateSelected() {
        // Each cached entry becomes an item whose value is the id string and whose text is the
        // number, in cache order; for example id 1001 with number "A01" becomes ("1001", "A01").
        F7SelectedList selectedF7 = (F7SelectedList) this.getControl("rightselect");
        Map<String, SelectedBaseData> selectedBaseDatas = this.getSelectedIdsFromCache(this.getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList(selectedBaseDatas.size());
        Iterator selectedBaseDataValues = selectedBaseDatas.values().iterator();

        while (selectedBaseDataValues.hasNext()) {
            SelectedBaseData baseData = (SelectedBaseData) selectedBaseDataValues.next();
            valueTextItems.add(new ValueTextItem(String.valueOf(baseData.getId()), baseData.getNumber()));
        }

        selectedF7.addItems(valueTextItems);
    }

    /**
     * Hook for extra parameters handed to returnData; the default is an empty mutable map.
     */
    protected Map<String, Object> getDataParams() {
        return Maps.newHashMap();
    }

    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        this.f7Select_remove_click(evt);
    }

    /**
     * A null param clears both the cache and the grid selection. Otherwise one id is removed from
     * the cached map and the map is written back inside the lock. For example, a cache of {1001,
     * 1002} with "1002" removed leaves {1001}.
     */
    protected void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
        Object param = evt.getParam();
        if (param == null) {
            this.cacheSelectBaseData(this.getPageCache(), null);
            this.removeSelectRowState(null, null);//清空所有选中
        } else {
            String removeId = param.toString();
            Map<String, SelectedBaseData> selectedIds;
            synchronized (this) {
                selectedIds = this.getSelectedIdsFromCache(this.getPageCache());
                selectedIds.remove(removeId);
                this.cacheSelectBaseData(this.getPageCache(), selectedIds);
            }

            this.removeSelectRowState(removeId, selectedIds.keySet());
        }
    }

    /**
     * A null rowId clears every grid selection. Otherwise restoreSelection runs for that row, and
     * the list cache is saved to the page cache afterwards.
     */
    protected void removeSelectRowState(String rowId, Set<String> selectIds) {
        BillList list = (BillList) this.getControl("billlistap");
        if (rowId == null) {
            list.clearSelection();
        } else {
            list.restoreSelection(rowId);
            new ListCache(this.getPageCache()).savePageCache();
        }
    }

    /**
     * Only refreshes the list; the search text takes effect when setFilter calls getSearchFilter.
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        this.refreshBillList();
    }

    /**
     * Double clicks are cancelled, so the selection changes only through single clicks.
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }

    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        this.rowClick(evt);
    }

    /**
     * The cache is brought in line with the grid's current selection. In single-select mode the
     * old entries are cleared first. In multi-select mode, entries no longer selected in the grid
     * are dropped and the selected rows are merged in by id key. For example, a cache of {1, 2}
     * with grid rows {2, 3} becomes {2, 3}.
     */
    protected void rowClick(ListRowClickEvent evt) {
        BaseDataF7DyParameter f7Param = this.getF7Parameter();
        synchronized (this) {
            Map<String, SelectedBaseData> selectedIds = this.getSelectedIdsFromCache(this.getPageCache());
            if (!f7Param.isMultiSelect()) {
                selectedIds.clear();//单选的时候清除以前的
            }

            if (evt.getSource() instanceof BillList) {
                BillList billList = (BillList) evt.getSource();
                if (billList != null) {
                    // If numberField is null, getSelectRows returns an empty map and every cached
                    // entry is removed here.
                    Set<String> removeIds = new HashSet(selectedIds.size());
                    Map<String, SelectedBaseData> selectedRows = this.getSelectRows(evt.getListSelectedRowCollection());

                    for (Map.Entry<String, SelectedBaseData> entry : selectedIds.entrySet()) {
                        if (!selectedRows.containsKey(entry.getKey())) {
                            removeIds.add(entry.getKey());
                        }
                    }

                    for (String removeId : removeIds) {
                        selectedIds.remove(removeId);
                    }
                    //需要根据主键进行排重处理
                    selectedIds.putAll(selectedRows);

                }
            }

            // The map is written back before updateSelected, which reads the cache again to fill
            // the right-hand list.
            this.cacheSelectBaseData(this.getPageCache(), selectedIds);
        }
        // 更新已选F7
        this.updateSelected();
    }

    /**
     * Primary keys must be Long values. They are queried in batches of 5000 with an "in" filter on
     * the entity's primary key, fetching only the key and the number field. Results are keyed by
     * the id's string form, in query result order. Empty input returns an immutable empty map,
     * which callers only read.
     */
    protected Map<String, SelectedBaseData> getSelectRows(ListSelectedRowCollection rows) {
        if (rows != null && !rows.isEmpty()) {
            LinkedHashMap<String, SelectedBaseData> selectedMap = new LinkedHashMap(rows.size());

            List<Long> selectIds = new ArrayList(rows.size());
            Iterator rowIterator = rows.iterator();

            while (rowIterator.hasNext()) {
                ListSelectedRow row = (ListSelectedRow) rowIterator.next();
                Long pk = (Long) row.getPrimaryKeyValue();
                selectIds.add(pk);
            }

            BaseDataF7DyParameter f7Parameter = this.getF7Parameter();
            String numberField = getF7Parameter().getNumberField();
            if (numberField != null) {
                String entityName = f7Parameter.getEntityName();
                String pkKey = MetadataServiceHelper.getDataEntityType(entityName).getPrimaryKey().getName();
                BatchProcessHelper.batchConsume(selectIds, 5000, (e) -> {
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, pkKey + "," + numberField,
                            new QFilter[]{new QFilter(pkKey, "in", e)});
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        SelectedBaseData selectedBaseData = new SelectedBaseData();
                        selectedBaseData.setId(dynamicObject.getLong(pkKey));
                        selectedBaseData.setNumber(dynamicObject.getString(numberField));
                        selectedMap.put(selectedBaseData.getId().toString(), selectedBaseData);
                    }
                });
            }

            return selectedMap;
        } else {
            return Collections.emptyMap();
        }
    }

    public void refreshBillList() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        if (billList != null) {
            billList.refreshData();
        }
    }

    /**
     * Builds a "like %text%" filter on the number field; without field info it is ORed with the
     * same match on the source name field, so "01" matches numbers or names containing 01. Returns
     * null when the control is missing, the text is empty or there is no number field.
     */
    protected QFilter getSearchFilter() {
        Search search = (Search) this.getControl("searchlist");
        if (search != null) {
            String searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(searchText)) {
                BaseDataF7DyParameter f7Parameter = this.getF7Parameter();
                String numberField = f7Parameter.getNumberField();
                if (numberField != null) {
                    QFilter qFilter = new QFilter(numberField, "like", "%" + searchText + "%");
                    if (f7Parameter.getFieldF7DyInfo() == null) {
                        //基础资料下才查询名称字段
                        qFilter.or(f7Parameter.getBaseDataInfo().getSrcNameField(), "like", "%" + searchText + "%");
                    }
                    return qFilter;
                }
            }
        }

        return null;
    }


}
