/*
 * List plugin for execution records of group-wide reporting schemes. The list shows a computed
 * "showstatus" column derived from the stored "status" field. The data provider adds "status" to
 * every query, packageData maps it to a display name, and setFilter rewrites any showstatus filter
 * as a status filter so filtering works on the stored field. Toolbar items retry or cancel one
 * selected record; the count-column links show failure details or open the log list, and the batch
 * id link rechecks the status. Every confirm callback and every close other than "syncTask"
 * refreshes the list.
 */
package kd.epm.epbs.formplugin.erp.up.child;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.erp.enums.McSchemeRecordShowStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.formplugin.erp.ErpDisSchemeFormExecuteUtil;
import kd.epm.epbs.formplugin.erp.up.AbstractErpMcRptSchemeExecRecordListPlugin;
import kd.epm.epbs.formplugin.erp.up.ErpMcUpHepler;

/**
 * @Description 执行记录列表插件(集团统一数据上报方案)
 */
public class ErpMcRptSchemeExecRecordListPlugin extends AbstractErpMcRptSchemeExecRecordListPlugin {

    /**
     * Loaded once per class, this maps a stored status number to its display name and is used in
     * packageData.
     */
    private static Map<String, String> statusNumberMapShowStatusName = McSchemeRecordShowStatusEnum.getStatusNumberMapShowStatusName();
    /**
     * Maps each display status number to the stored status numbers it covers and is used when
     * rewriting filters.
     */
    private static Map<String, List<String>> showStatusNumberMapStatusNumber = McSchemeRecordShowStatusEnum.getShowStatusNumberMapStatusNumber();

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_retry".equals(evt.getItemKey())) {
            Long selectRowId = getSelectRowId();
            if (selectRowId == 0) {
                return;
            }
            // Retry opens the sync task with callback id "syncTask", and closedCallBack hands that
            // task's result to ErpDisSchemeFormExecuteUtil.
            ErpMcRptSchemeHelper.reTryExecute(getSchemeId(), selectRowId, getView(), new CloseCallBack(this, "syncTask"));
        } else if ("bar_cancel".equals(evt.getItemKey())) {
            if (!validateCancel()) {
                return;
            }
            // The cancel runs only after the user confirms, and the answer arrives in
            // confirmCallBack under id "cancelclb".
            getView().showConfirm(ResManager.loadKDString("是否需要取消上报，请确认。", "ErpMcRptSchemeExecRecordListPlugin_1", "epm-epbs-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancelclb", this));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("syncTask".equals(event.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            ErpDisSchemeFormExecuteUtil.executeCloseCallback(getView(), returnData);
        } else {
            refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "cancelclb":
                if (MessageBoxResult.Yes == e.getResult()) {
                    ErpMcRptSchemeHelper.cancel(getSelectRowId());
                }
                break;
        }
        // The refresh runs for every callback id and every answer, so a cancel shows in the list
        // at once.
        refresh();
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // The default hyperlink handling is cancelled for every column, and only the cases below
        // act.
        args.setCancel(true);

        // The clicked row's primary key is cast to Long, and the cast fails for any other key
        // type.
        Long id = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();

        if ("totalcount".equals(fieldName) || "failcount".equals(fieldName)) {

            // For failed records the failure detail is shown instead, and the log list is not
            // opened.
            if (!linkShowReportExeception(id)) {
                return;
            }

            ErpMcUpHepler.openListForm(id, fieldName, getLogFormId(), this);

        } else if ("batchid".equals(fieldName)) {
            // The batch id link rechecks the record's status and then reloads the list so any
            // change shows.
            ErpMcRptSchemeHelper.checkRecordStatus(id, getView());
            refresh();
        }
    }

    /**
     * Returns true only when exactly one row is selected, its record loads, and its status is one
     * of the listed new, success, waiting or failed states. A record that does not load returns
     * false without a tip.
     */
    private boolean validateCancel() {
        boolean result = false;
        List<String> reportingStatus = Arrays.asList(McSchemeRecordStatusEnum.NULL.getNumber(), // 新增
                McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS.getNumber(),  // 快照成功
                McSchemeRecordStatusEnum.INTEGRATION_SUCCESS.getNumber(), // 取数成功
                McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber(),  // 待接收
                McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber(),  // 校验失败
                McSchemeRecordStatusEnum.SNAPSHOT_FAIL.getNumber(),  // 快照失败
                McSchemeRecordStatusEnum.INTEGRATION_FAIL.getNumber(),  // 取数失败
                McSchemeRecordStatusEnum.NOTICE_FAIL.getNumber()  // 通知失败
        );
        Long selectRowId = getSelectRowId();
        if (selectRowId == 0) {
            return false;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle(getSelectRowId(), "epbs_mc_rpt_execrecord");
        if (data != null) {
            String status = data.getString("status");
            if (reportingStatus.contains(status)) {
                result = true;
            } else {
                getView().showTipNotification(ResManager.loadKDString("仅支持上报中，或者待接收的记录。", "ErpMcRptSchemeExecRecordListPlugin_0", "epm-epbs-formplugin"));
            }
        }
        return result;
    }

    /**
     * Returns false when it has shown the failure detail itself. Validation, snapshot and notice
     * failures show the record's "info" text. An integration failure opens the integration
     * execution log for "execid" as a modal bill, or shows "info" when execid is 0. Any other
     * status, or a record that does not load, returns true so the caller opens the log list.
     */
    private boolean linkShowReportExeception(Long id) {
        boolean result = true;
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, "epbs_mc_rpt_execrecord");
        if (data != null) {
            String status = data.getString("status");
            List<String> rptEx = Arrays.asList(McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber(),
                    McSchemeRecordStatusEnum.SNAPSHOT_FAIL.getNumber(),
                    McSchemeRecordStatusEnum.NOTICE_FAIL.getNumber()
            );
            List<String> integEx = Collections.singletonList(McSchemeRecordStatusEnum.INTEGRATION_FAIL.getNumber());
            if (rptEx.contains(status)) {
                result = false;
                getView().showMessage(data.getString("info"));
            } else if (integEx.contains(status)) {
                result = false;
                if (data.getLong("execid") != 0L) {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setFormId("isc_data_copy_exec_log");
                    billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    billShowParameter.setPkId(data.getLong("execid"));
                    getView().showForm(billShowParameter);
                } else {
                    getView().showMessage(data.getString("info"));
                }
            }
        }
        return result;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        boolean isAddFilter = false;
        List<String> values = new ArrayList();

        // The loop scans the top-level filters. Filters on another property only have their nested
        // showstatus filters rewritten in place. The first top-level showstatus filter is removed,
        // its values are collected, and the scan ends.
        while (iterator.hasNext()) {
            QFilter next = iterator.next();

            if (!next.getProperty().equals("showstatus")) {
                List<QFilter.QFilterNest> nests = next.getNests(true);
                if (CollectionUtils.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter.getProperty().equals("showstatus")) {
                            // A nested filter is renamed to status and its display values are
                            // replaced by the covered status numbers; for example, a display value
                            // mapped to [s1, s2] becomes status values [s1, s2].
                            filter.__setProperty("status");
                            List<String> value = (List) filter.getValue();
                            List<String> status = getStatus(value);
                            filter.__setValue(status);
                        }
                    }
                }
                continue;
            }

            // Removing through the iterator avoids a ConcurrentModificationException, and the
            // replacement status filter is added after the loop.
            iterator.remove();
            List value = (List) next.getValue();
            values.addAll(getStatus(value));
            isAddFilter = true;
            // Filters after the first top-level showstatus filter are not examined.
            break;
        }

        if (isAddFilter) {
            qFilters.add(new QFilter("status", "in", values));
        }
    }

    /**
     * Display status numbers with no mapping add nothing, so an input made only of unknown values
     * yields an empty list.
     */
    private List<String> getStatus(List<String> showstatus) {

        List<String> result = new ArrayList<>(16);
        for (String s : showstatus) {
            List<String> svalue = showStatusNumberMapStatusNumber.get(s);

            if (svalue != null) {
                result.addAll(svalue);
            }
        }

        return result;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            // For showstatus, column filtering is enabled, sorting is disabled, and the
            // blank-field order-and-filter flag is set.
            if (listColumn.getListFieldKey().equals("showstatus")) {
                listColumn.setColumnFilter(true);
                listColumn.setColumnOrder(false);
                listColumn.setBlankFieldCanOrderAndFilter(true);
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();

        if (e.getColKey().equals("showstatus")) {
            // A status with no display mapping formats as null.
            e.setFormatValue(statusNumberMapShowStatusName.get(rowData.getString("status")));
        } else if (e.getColKey().equals("batchid")) {
            // The batch id column shows the record's own id, which is the key the batchid link
            // passes to the status check.
            e.setFormatValue(rowData.getLong("id"));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setQueryBuilder(QueryBuilder queryBuilder) {

                // Status is appended to the selected fields and registered as a string property on
                // the returned type, so packageData can read it from each row. Both steps happen
                // before the builder is passed to the base provider.
                String selectFields = queryBuilder.getSelectFields();
                queryBuilder.setSelectFields(selectFields + ",status");
                DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();

                returnEntityType.registerSimpleProperty(new DynamicSimpleProperty("status", String.class, ""));
                super.setQueryBuilder(queryBuilder);
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Rows are returned from the base provider unchanged.
                DynamicObjectCollection data = super.getData(start, limit);

                return data;
            }
        });
    }
}
