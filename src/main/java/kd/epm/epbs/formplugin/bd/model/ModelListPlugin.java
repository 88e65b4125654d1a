/*
 * Backs a list page of models. A context object, read once from the serialized "f7params" custom
 * parameter or otherwise built from the view, drives three things: the extra query filter, the
 * "permcontrol" column value and the value-map items of the "appnums" column. Toolbar buttons and
 * row hyperlinks open modal add or edit forms whose close callbacks ("typenew", "modifierclose")
 * come back through closedCallBack, which refreshes the list. Delete asks for confirmation first,
 * and only a Yes answer under CALLBACKID_DEL_CONFIRM runs the delete operation. After each data
 * bind the shown rows' id-to-appnums pairs are cached in the page cache.
 */
package kd.epm.epbs.formplugin.bd.model;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.IPCListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class ModelListPlugin extends AbstractBaseListPlugin implements ClickListener, IPCListPlugin, IMetaDataEntity {
	
	/**
	 * Column key for the application numbers; beforeCreateListDataProvider matches the same value
	 * as a literal string.
	 */
	private static final String APPNUM = "appnums";
	private static final String MODEL_APP_INFO = "model_app_info";
	public final static String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
	
	/**
	 * Filled lazily by getCtx and then reused for the lifetime of this plugin instance.
	 */
	private ModelF7ParamContext _ctx;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		BillList billList = this.getView().getControl("billlistap");
		
		billList.addSetFilterListener(this::setFilter);
		
		billList.addPackageDataListener(this::packageData);
	}
	
	/**
	 * Returns the cached context, building it on first call, so every caller in this class sees
	 * the same instance.
	 */
	protected ModelF7ParamContext getCtx() {
		if(_ctx == null) {
			String ctxStr = (String) this.getView().getFormShowParameter().getCustomParam("f7params");
			
			// A non-empty "f7params" string is deserialized into the context; with no such
			// parameter the helper derives one from the current view.
			if(StringUtils.isNotEmpty(ctxStr)) {
				_ctx = (ModelF7ParamContext) ObjectSerialUtil.deSerializedBytes(ctxStr);
			} else {
				_ctx = ModelListHelper.getCtx(this.getView());
			}
		}
		
		return _ctx;
	}

    /**
     * 在分录值类型变现前回调，此方法通常用于对分录数据进行精确个性化的控制
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        
        // Only column descriptors are handled here; rows packaged for any other source keep the
        // formatting the superclass gave them.
        if(ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            
            if("permcontrol".equals(key)) {
            	DynamicObject rowData = e.getRowData();
            	
            	// Example: when the context is manager-only every row shows "1"; otherwise a row
            	// with id 42 shows "1" if 42 is in the limited model ids and "2" if it is not.
            	e.setFormatValue(getCtx().isOnlyManager() ? "1" : getCtx().getLimitedModelIds().contains(rowData.getLong("id")) ? "1" : "2");
            }
        }
    }
    
    public void beforeItemClick(BeforeItemClickEvent evt) {
    	super.beforeItemClick(evt);
    	String key = evt.getItemKey();
    	BillList billList = (BillList) this.getControl("billlistap");
    	ListSelectedRowCollection selectedRows = billList.getSelectedRows();
    	// Only update and delete need a selection; cancelling here stops the click from reaching
    	// itemClick.
    	if (("barupdate".equals(key) || "bardelete".equals(key)) && selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ModelListPlugin_1", "epm-epbs-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Every finished operation clears the selection and reloads the list.
        this.refrush();
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "baradd":
                this.baradd();
                break;
            case "barupdate":
                this.barupdate();
                break;
            case "bardelete":
                this.bardelete();
                break;
            case "bartransfer":
            	FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_modeltransfer"));
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
                // Only the first selected id is passed; with nothing selected the transfer form
                // opens without a "modelId" parameter.
                List<Long> selectedIds = getSelectedIds();
                if(CollectionUtils.isNotEmpty(selectedIds)) {
                	formShowParameter.setCustomParam("modelId", selectedIds.get(0));
                }
                this.getView().showForm(formShowParameter);
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            public void setListFields(List<ListField> listFields) {
                // Finds the "appnums" field; if the list has no such field, null is handed on to
                // the value-map builder.
                ListField listField = (ListField)listFields.stream().filter((e) -> {
                    return Objects.equals("appnums", e.getKey());
                }).findFirst().orElseGet(() -> {
                    return null;
                });
                // The value-map items come from the context's query app types and are set before
                // the fields are passed to the superclass, so the provider receives them already
                // filled.
                AppUtils.buildValueMapItems(listField, ModelListPlugin.this.getCtx().getQueryAppTypes());
                super.setListFields(listFields);
            }
        });
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 隐藏停用
        getView().setVisible(false,"isshowdisabled");
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
    }

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        
        // 查找他人 没有模型过滤
        if (this.getView().getFormShowParameter().getCustomParam("f7params") == null && getCtx() != null) {
            e.getQFilters().add(getCtx().genQFilter());
        }
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after each bind, so the cache always matches the rows just loaded.
        cacheListData();
    }
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        
        switch (actionId) {
        case "typenew":
        	// Empty return data means the add form closed without saving, so no message is shown
        	// and no refresh happens.
        	if (ObjectUtils.isEmpty(e.getReturnData()))
                return;
        	this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelListPlugin_2", "epm-epbs-formplugin", new Object[0]));
            this.refrush();
        break;
        case "modifierclose":
        	// An edit close always refreshes, but reports success only when the form returned
        	// data.
        	if (!ObjectUtils.isEmpty(e.getReturnData())){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelListPlugin_2", "epm-epbs-formplugin", new Object[0]));
        	}
        	this.refrush();
        	break;
        }
	}
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled and the row opens in the same modal edit
        // form that barupdate uses, with the same "modifierclose" callback.
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        CloseCallBack close = new CloseCallBack(this, "modifierclose");
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(getMetaDataEntity(this.getView(), "epbs_model"));
        param.setCaption(ResManager.loadKDString("编辑体系", "ModelListPlugin_3", "epm-epbs-formplugin", new Object[0]));
        param.setPkId(primaryKeyValue);
        param.setStatus(OperationStatus.EDIT);
        param.setCloseCallBack(close);
        
        this.getView().showForm(param);
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes, or any other callback id, does nothing.
        if (MessageBoxResult.Yes == evt.getResult()) {
            switch (evt.getCallBackId()) {
                case CALLBACKID_DEL_CONFIRM:
                    this.actionDeleteResult();
                default:
            }
        }
    }

    private void cacheListData() {
        Map<Long, String> infos = Maps.newHashMap();
        // Reads the current query result of the list model, that is, the rows just bound.
        DynamicObjectCollection list = ((BillList)this.getControl("billlistap")).getListModel().getQueryResult().getCollection();
        if (CollectionUtils.isNotEmpty(list)) {
            for (DynamicObject model : list) {
                // A repeated id would overwrite the earlier entry, so the map keeps one appnums
                // string per id.
                infos.put(model.getLong("id"), model.getString(APPNUM));
            }
        }

        // Stored as a serialized string under MODEL_APP_INFO and replaced on every bind.
        this.getPageCache().put(MODEL_APP_INFO, ObjectSerialUtil.toByteSerialized(infos));
    }

    public void refrush() {
        IListView listView = (IListView) this.getView();
        // The selection is cleared first so rows picked before the reload do not stay selected.
        listView.clearSelection();
        listView.refresh();
    }

    public void baradd() {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(getMetaDataEntity(this.getView(), "epbs_model"));
        param.setStatus(OperationStatus.ADDNEW);
        param.setCaption(ResManager.loadKDString("新增体系", "ModelListPlugin_4", "epm-epbs-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "typenew");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    public void barupdate() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // beforeItemClick already blocks an empty selection, so this check mainly rejects picking
        // two or more rows.
        if(selectedRows.size() != 1) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行修改。", "ModelListPlugin_5", "epm-epbs-formplugin", new Object[0]));
        	return;
        }	
        
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        
        Object pkValue = listSelectedRow.getPrimaryKeyValue();
        CloseCallBack close = new CloseCallBack(this, "modifierclose");
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("编辑体系", "ModelListPlugin_3", "epm-epbs-formplugin", new Object[0]));
        param.setFormId(getMetaDataEntity(this.getView(), "epbs_model"));
        param.setPkId(pkValue);
        param.setStatus(OperationStatus.EDIT);
        param.setCloseCallBack(close);
        this.getView().showForm(param);
    }

    public void bardelete() {
        BillList billList = (BillList) this.getControl("billlistap");
        // Checked again here because bardelete is public and can be called without going through
        // beforeItemClick.
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        if (null == selectedIds || selectedIds.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ModelListPlugin_6", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        // The row count is placed into the message, so three selected rows show "3"; the Yes or No
        // answer comes back through confirmCallBack with CALLBACKID_DEL_CONFIRM.
        this.getView().showConfirm(String.format(ResManager.loadKDString("当前选中%s条记录，删除同时会删除其包含的所有维度和所有维度成员，删除成功后无法恢复，确定删除？", "ModelListPlugin_7", "epm-epbs-formplugin", new Object[0]), selectedIds.length), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
    }

    private void actionDeleteResult() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        // The ids are read again when the user confirms, so the rows deleted are those selected at
        // that moment, not a list saved when the dialog opened.
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        // Runs the "delete" operation on the model entity that getMetaDataEntity resolves for this
        // view.
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", getMetaDataEntity(this.getView(), "epbs_model"), ids, OperateOption.create());
        if (operationResult.isSuccess()) {
        	// The count in the success message is the number of ids sent, e.g. 2 ids gives "2".
        	this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%s条数据。", "ModelListPlugin_8", "epm-epbs-formplugin", new Object[0]), ids.length));
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult);
        }
        // The list is refreshed whether the delete worked or failed, which also clears the
        // selection.
        this.refrush();
    }
}
