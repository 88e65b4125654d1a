/*
 * Drives the data source list: it filters rows by isolation app and type, opens the edit form
 * modally, guards deletion by permission, single selection and model references, and logs each
 * view and delete. A deletion goes through a confirm box whose callback id btn_del routes back
 * into confirmCallBack, which deletes the record, clears the connection cache and refreshes the
 * list. Every edit form opened here carries the refreshadd close callback, so closing it refreshes
 * the list. The page's common-cache entry, keyed by page id, is dropped when the page is released.
 */
package kd.epm.epbs.formplugin.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.ds.DatasourceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.IPermItemCheckListener;

public class DataSourceListPlugin extends AbstractListPlugin implements ClickListener, IPermItemCheckListener {
	/**
	 * Action id of the edit form's close callback; closedCallBack compares it against the same
	 * literal.
	 */
	private static final String refreshAdd = "refreshadd";

	/**
	 * App id passed to the permission check for the delete button.
	 */
	private static final String CMAPPID = "11H66HLOX4IC";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		String appNum = DatasourceHelper.getIsolationAppNum(this.getView().getFormShowParameter().getAppId());
		// With isolation enabled and an app number present, the list shows that app's rows plus
		// shared rows whose appnum is null, empty or a single space.
		if(DatasourceHelper.isEnableIsolationAppNum() && StringUtils.isNotEmpty(appNum)){
			e.getQFilters().add(new QFilter("appnum", "=", appNum)
					.or("appnum", "is null", null)
					.or("appnum", "=", "")
					.or("appnum", "=", " "));
		}
		// Unless the app is EMR or the caller passed isShowMDDX as true, only MDD data sources are
		// listed; for example, any other app without the flag sees MDD rows only.
		if (!AppTypeEnum.EMR.getAppNum().equals(appNum) &&
				!Objects.equals(this.getView().getFormShowParameter().getCustomParam("isShowMDDX"),true)){
			e.getQFilters().add(new QFilter("type", "=", DataSourceTypeEnum.MDD.getNumber()));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "btn_add":
				openform(null);
				break;
			case "btn_del": {
				//判断用户是否有按钮权限
				boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), CMAPPID, "epbs_datasource", "4715e1f1000000ac");
				if (!hasPermission) {
					this.getView().showTipNotification(ResManager.loadKDString("您没有删除数据源的操作权限。", "DataSourceListPlugin_1", "epm-epbs-formplugin"));
					return;
				}
				BillList billlist = (BillList) this.getControl("billlistap");
				Object[] obj = billlist.getSelectedRows().getPrimaryKeyValues();
				// Exactly one row must be selected; no selection, or two or more rows, stops here
				// with a tip.
				if (obj == null || obj.length != 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录,且只能选择一条记录。", "DataSourceListPlugin_2", "epm-epbs-formplugin"));
					return;
				}
				// Models whose datasource field points at this record; any hit blocks the delete
				// and lists them instead of asking for confirmation.
				Collection list = getQuote(obj[0]);
				if (!CollectionUtils.isEmpty(list)) {
					// For example, three referencing models give a message with the count 3 and a
					// grid of those three rows.
					String tip = String.format(ResManager.loadKDString("数据源被%s个体系引用，不能删除。", "DataSourceListPlugin_3", "epm-epbs-formplugin"), list.size());
					this.openUnDelReason(tip,list);
				}
				else {
					// The confirm box's callback id btn_del brings the answer back to
					// confirmCallBack, where the delete actually happens.
					this.getView().showConfirm(ResManager.loadKDString("是否确认删除此数据源？", "DataSourceListPlugin_4", "epm-epbs-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_del", this));
				}
				break;
			}
			case "btn_refresh":
				refreshList();
				publicDataSourceCache();
				break;
			default:
				break;
		}
	}

	private void openUnDelReason(String msg,Collection list) {
		// The referencing rows are serialized to a string so they can travel as a custom parameter
		// to the tip form, which receives the message as its title.
		String quoteSerial = ObjectSerialUtil.toByteSerialized(list);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ebps_entrygridtip");
		parameter.setCaption(ResManager.loadKDString("数据源配置列表删除提示", "DataSourceListPlugin_5", "epm-epbs-formplugin"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("title",msg);
		parameter.setCustomParam("collection",quoteSerial);
		this.getView().showForm(parameter);
	}

	private void openform(Object pkId) {
		BaseShowParameter showparameter = new BaseShowParameter();
		// Starts as ADDNEW and switches to EDIT with the primary key only when one is given;
		// btn_add passes null, and the hyperlink passes the clicked row's key.
		showparameter.setStatus(OperationStatus.ADDNEW);
		if (pkId != null) {
			showparameter.setStatus(OperationStatus.EDIT);
			showparameter.setPkId(pkId);
		}
		showparameter.setCaption(ResManager.loadKDString("数据源", "DataSourceListPlugin_6", "epm-epbs-formplugin"));
		showparameter.setFormId("epbs_datasource");
		showparameter.setHasRight(true);
		showparameter.getOpenStyle().setShowType(ShowType.Modal);
		// Closing the form, for example after a successful save, comes back to closedCallBack with
		// refreshadd.
		CloseCallBack closeCallBack = new CloseCallBack(this, refreshAdd);
		showparameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showparameter);
	}

	private void publicDataSourceCache() {
	}

	private void refreshList() {
		BillList billlist = (BillList) this.getControl("billlistap");
		billlist.refresh();
		// Reloads the rows and empties the selection, so btn_del afterwards sees no selected keys
		// until the user picks a row.
		billlist.clearSelection();
	}

	private Collection getQuote(Object obj) {
		QFilter qfs = new QFilter("datasource", "=", obj);
		// Returns one row per referencing model with id, shownumber, name, srcappnum and appnums;
		// these rows are what the tip grid receives.
		return QueryServiceHelper.query("epbs_model", "id,shownumber,name,srcappnum,appnums", qfs.toArray());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("refreshadd".equals(e.getActionId())) {
			this.refreshList();
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		HashMap<String, ArrayList<Object>> map = null;
		try {
			// Cancelling the default hyperlink handling leaves opening the form to openform below,
			// which adds the close callback.
			args.setCancel(true);
			// One LOOKUP log entry is written per row in the current selection, using its number;
			// an empty selection writes none and still opens the clicked row.
			map = getlogMessageMap();
			Iterator entries = map.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, ArrayList<Object>> entry = (Map.Entry<String, ArrayList<Object>>)entries.next();
				ArrayList<Object> value =  entry.getValue();
				String number = (String) value.get(0);
				String name = (String) value.get(1);
				OperationLogUtil.writeLog("epbs_datasource", OperationTypeEnum.LOOKUP, new MultiLangEnumBridge("编码“%1$s”，查看成功。", "DataSourceListPlugin_8", "epm-epbs-formplugin", number));
			}
			BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
			ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
			openform(currentRow.getPrimaryKeyValue());
		}catch (Exception e){
			// Any exception during logging, loading or opening is shown as an error notification
			// instead of propagating.
			this.getView().showErrorNotification(e.getMessage());

		}
	}

	private HashMap<String, ArrayList<Object>> getlogMessageMap() {
		ArrayList selectIdList = new ArrayList<>();
		BillList billlistap = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
		for (ListSelectedRow listSelectedRow:selectedRows) {
			selectIdList.add(listSelectedRow.getPrimaryKeyValue());
		}
		// Loads the selected records in one call by primary key with the list's entity type; map
		// keys are the primary keys as strings, and each value holds number and then name.
		DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
		HashMap<String, ArrayList<Object>> map = new HashMap<>();
		for (DynamicObject dynamicObject : load) {
			ArrayList<Object> list = new ArrayList<>();
			list.add(dynamicObject.getString("number"));
			list.add(dynamicObject.getString("name"));
			map.put(dynamicObject.getPkValue().toString(), list);
		}
		return map;
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if ("btn_del".equals(messageBoxClosedEvent.getCallBackId())) {
			// Only a Yes answer deletes; any other result leaves the record in place.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				BillList billlist = (BillList) this.getControl("billlistap");
				Object[] obj = billlist.getSelectedRows().getPrimaryKeyValues();
				QFilter qFilter = new QFilter("id","in",obj);
				// Numbers are loaded before the delete because the rows no longer exist
				// afterwards, and the log entries need them.
				DynamicObject[] billlistaps = BusinessDataServiceHelper.load("epbs_datasource", "number,name", new QFilter[]{qFilter});
				// 删除
				BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("epbs_datasource"),obj);

				// 清除缓存
				DataConnectCacheUtil.clearDataSourceCache(Arrays.asList(obj));

				// 记录日志
				for (DynamicObject billlistap : billlistaps) {
				    String  number = billlistap.getString("number");
					OperationLogUtil.writeLog("epbs_datasource", OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(number));
				}

				// Refreshing last removes the deleted row from the list and empties the selection.
				this.refreshList();
			}
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Drops the common-cache entry stored under this page id when the page goes away.
		GlobalCacheServiceHelper.getCommonCache().invalidateByKey(getView().getPageId());
	}
}
