/*
 * Drives the distribution-scheme list by turning hyperlink clicks and successful operations into
 * opened forms, callbacks and list refreshes. Rows are limited to the effective models taken from
 * the show parameter. The status column is rebuilt on each page load: the data provider collects
 * the record statuses of every listed batch into statusMap, and packageData later reads that map
 * to format the cell. Forms opened with a close callback report back through closedCallBack. The
 * action id "execute" passes the returned data on, and "scheme_info_edit" refreshes the list.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.erp.service.McSchemeExecuteService;
import kd.epm.epbs.business.erp.service.McSchemeRecordService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.erp.log.ErpMcExcuteDetailLogHelper;

public class EpbsMcDisSchemeListPlugin extends AbstractBaseListPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	protected ModelF7ParamContext getModelF7Param() {
		// The context's effective model ids are what setFilter uses to restrict the list rows.
		return ModelListHelper.createTempModelF7Ctx2Erp(getView().getFormShowParameter());
	}


	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);

		String fieldName = args.getFieldName();
		// Each branch cancels the default hyperlink handling and opens its own form or check for
		// the focused row instead.
		if ("status".equals(fieldName)) {
			args.setCancel(true);
			openProcessForm(LongUtil.toLong(getFocusRowPkId()));
		} else if ("number".equals(fieldName)) {
			args.setCancel(true);
			// 方案配置
			ErpMcSchemeFormHelper.showSchemeConfigForm(this.getView(),
					LongUtil.toLong(getFocusRowPkId()), getPluginName());
		} else if ("batchid".equals(fieldName)){//取数批次号
			args.setCancel(true);
			//检查状态
			long schemeId = LongUtil.toLong(getFocusRowPkId());
			// The list only refreshes when the check reports true; the success notification is
			// shown either way.
			if (McSchemeExecuteService.getInstance().checkStatus2Distributing(schemeId)){
				//list列表中没有status 刷新列表
				BillList billList = this.getBillList();
				billList.refresh();
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("检查状态成功。","EpbsMcDisSchemeListPlugin_2", "epm-epbs-formplugin"));
		}
	}

	protected void openProcessForm(long schemeId) {
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setPkId(schemeId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("epbs_mc_scheme_process");
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		// The page id joins the list page id and the form id, so it does not vary with the scheme
		// id.
		formShowParameter.setPageId(this.getView().getPageId() + formShowParameter.getFormId());
		this.getView().showForm(formShowParameter);
	}

	//传输方案对应数据源状态
	Map<Long, Set<String>> statusMap = new HashMap<>(16);

	/**
	 * Statuses of the scheme records, keyed by batch id, filled in by the data provider and read
	 * by packageData.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection data = super.getData(start, limit);
				// The batch ids of the current page only are queried, so the map gains entries
				// page by page. For example, records (batch 7, "A") and (batch 7, "B") give
				// statusMap[7] = {A, B}.
				List<Long> batchIds = data.stream().map(o -> o.getLong("batchid")).collect(Collectors.toList());
				QFilter qFilter = new QFilter("batchId", QCP.in, batchIds);
				DynamicObjectCollection dynamicObjects =
						QueryServiceHelper.query("epbs_mc_scheme_record",
								"batchId, status",
						qFilter.toArray());
				for (DynamicObject dynamicObject : dynamicObjects) {
					Set<String> statusSet = statusMap.computeIfAbsent(dynamicObject.getLong("batchId"), k -> new HashSet<>(16));
					statusSet.add(dynamicObject.getString("status"));
				}
				return data;
			}
		});
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		if (e.getColKey().equals("status")) {
			// A batch with no records has no map entry, so null is passed to the status service
			// for that row.
			Set<String> statusSet = statusMap.get(e.getRowData().getLong("batchId"));
			e.setFormatValue(McSchemeRecordService.getInstance().getSchemeStatusByRecordStatus(statusSet));
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.getQFilters().add(new QFilter("model", QCP.in, getModelF7Param().getEffectiveModelIds()));
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// Failed or missing results stop here, so none of the forms below open after an
		// unsuccessful operation.
		if (operationResult == null || !operationResult.isSuccess()) {
			return;
		}
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("openrecordreportform".equals(operateKey)) {
			openRecordReportForm();
		} else if ("execute".equals(operateKey)) {
			execute();
		} else if ("modify".equals(operateKey)) {
			modify();
		} else if ("showlog".equals(operateKey)) {
			List<Long> selectedIds = getSelectedIds();
			// Only the first selected id is used; with nothing selected, 0 is passed instead.
			ErpMcExcuteDetailLogHelper.openShow(getPlugin(), CollectionUtils.isNotEmpty(selectedIds) ? selectedIds.get(0) : Long.valueOf(0L), null);
		}
	}

	protected void modify() {
		List<Long> selectedIds = getSelectedIds();
		// The ids are read before the check, but they are only used once at least one row is
		// confirmed selected; only the first row's scheme is opened.
		if (!isSelectedRows(ResManager.loadKDString("请选择要执行的数据。", "EpbsMcDisSchemeListPlugin_1",
				"epm-epbs-formplugin"))) {
			return;
		}
		showSchemeConfigForm(selectedIds.get(0));
	}

	protected void execute() {
		// The "execute" action id on this callback is what closedCallBack matches to handle the
		// result.
		ErpDisSchemeFormExecuteUtil.execute(getSelectedIds(), getView(), new CloseCallBack(this, "execute"));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("execute".equals(actionId)) {
			// The return data is cast unchecked to a string-keyed map before it is passed on.
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			ErpDisSchemeFormExecuteUtil.executeCloseCallback(getView(), returnData);
		} else if ("scheme_info_edit".equals(actionId)) {
			BillList billList = this.getBillList();
			billList.refresh();
		}
	}

	protected void openRecordReportForm() {
		ReportShowParameter formShowParameter = new ReportShowParameter();
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), getBizAppId());
		formShowParameter.setFormId("epbs_mc_scheme_record_rep");
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setPageId(this.getView().getPageId() + formShowParameter.getFormId());
		this.getView().showForm(formShowParameter);
	}


	protected void showSchemeConfigForm(long schemeId) {
		try {
			FormShowParameter formShowParameter = new FormShowParameter();
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epbs_mc_disscheme",
					"apptype", new QFilter("id", QCP.equals, schemeId).toArray());
			String appType = dynamicObject.getString("apptype");
			// The CM app type maps to a fixed form id. Any other app type is used as a prefix, so
			// apptype "x" opens "x_disscheme_info_edit".
			if (Objects.equals(appType, AppTypeEnum.CM.getAppNum())) {
				formShowParameter.setFormId("bcm_disscheme_info_edit");
			} else {
				formShowParameter.setFormId(appType + "_disscheme_info_edit");
			}
			// Including the scheme id gives each scheme its own page id.
			formShowParameter.setPageId(getView().getPageId() + "_" + formShowParameter.getFormId() + schemeId);
			OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), getBizAppId());
			formShowParameter.setCustomParam("schemeId", schemeId);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "scheme_info_edit"));

			getView().showForm(formShowParameter);
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
		}
	}
}
