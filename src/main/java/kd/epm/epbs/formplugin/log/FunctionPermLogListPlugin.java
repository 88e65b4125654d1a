/*
 * Shows the function-permission log list for one model, whose id is kept in the page cache under
 * "modelid" and read from there by every filter path. Opening the page, changing the model field
 * and the refresh button all reload through refreshBillList. The filter panel's search goes
 * through doRefreshBillList, and the list's own queries take conditions from setFilter. In most
 * cases each path limits records to the chosen model plus the fixed RoleModelId. All paths except
 * the search also limit records to the form's app number. The toolbar also exports matching or
 * selected records and, for CM or RPT models, opens an older log form.
 */
package kd.epm.epbs.formplugin.log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.bean.AppConfigPropBean;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.ExportUtil;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 功能权限日志
 */
public class FunctionPermLogListPlugin extends AbstractBaseListPlugin implements SetFilterListener {

    private static final String BILLLISTAP = "billlistap";
    private static final String TOOLBARAP = "toolbarap";
    private static final String FILTERCONTAINER = "filtercontainerap";

    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_EXPORT = "btn_export";
    private static final String MODEL = "model";
    private static final String MODELID = "modelid";
    private static final String APPNUMBER = "appnumber";
    // 角色表示
    private static Long RoleModelId = 17299999999L;

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl(FILTERCONTAINER);
        filterContainer.getContext();
        // The filter panel works on the log entity, and its search clicks go to doRefreshBillList.
        filterContainer.setBillFormId("epbs_functionpermlog");
        filterContainer.addSearchClickListener(this::doRefreshBillList);
        // The list calls setFilter on this plugin when it builds a query, and
        // beforeCreateListColumns when it creates its columns.
        BillList billList = getView().getControl(BILLLISTAP);
        billList.addSetFilterListener(this);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        for (IListColumn l : args.getListColumns()) {
            // The isunionperm column is shown (11) only while the current model is CM or RPT and
            // hidden (0) otherwise; this is worked out again each time the columns are created.
            if ("isunionperm".equals(l.getListFieldKey())) {
                //公共字段，如果为BCM或者报表系统需要显示
                l.setVisible(isCMorRpt() ? 11 : 0);
            }
        }
    }

    /**
     * 新建页面数据
     *
     * @param e {@link EventObject}
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // A "KEY_MODEL_ID" passed by the opener wins. Otherwise the user's remembered model is
        // used, and with no memory the id is "", so nothing is loaded.
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (null == modelId) {
            UserMemoryBean userMemoryBean = super.afterCreateNewDataWithUserMemory();
            modelId = userMemoryBean == null ? "" : userMemoryBean.getModelId() + "";
        }

        // The id must be longer than one character. For example, "" or "7" skips the caching and
        // the refresh, and "123" is cached, set on the model field and loaded. A skipped id leaves
        // no "modelid" in the cache, so search, refresh, export and setFilter act as if no model
        // were chosen.
        if (StringUtils.isNotEmpty(modelId) && modelId.length() > 1) {
            getPageCache().put(MODELID, modelId);
            getModel().setValue(MODEL, modelId);
            refreshBillList(Long.parseLong(modelId));
        }
        // Runs whether or not a model was loaded, so the old-data button follows whatever
        // isCMorRpt reports at this point.
        showControl();
    }

    public boolean isCMorRpt() {
        long modelId = this.getModelId();
        // Ids of zero or below return false without looking up the app type.
        if (modelId > 0) {
            AppTypeEnum appType = ModelUtil.getAppType(modelId);
            boolean isCMorRpt = AppTypeEnum.RPT == appType || AppTypeEnum.CM == appType;
            return isCMorRpt;
        } else {
            return false;
        }
    }

    public void showControl() {
        getView().setVisible(isCMorRpt(), "btn_queryold");
    }

    private void doRefreshBillList(SearchClickEvent evt) {
        FilterParameter filterParameter = evt.getFilterParameter();
        List<QFilter> fastQFilters = evt.getFastQFilters();
        List<QFilter> commonFilters = filterParameter.getQFilters();
        // With no cached model, a search leaves the list unchanged.
        String modelId = getPageCache().get("modelid");
        if (modelId != null) {
            BillList billList = getView().getControl(BILLLISTAP);
            List<Long> modelIds = new ArrayList<Long>();
            modelIds.add(RoleModelId);
            modelIds.add(Long.parseLong(modelId));
            // This path always includes RoleModelId and adds no app-number condition of its own.
            // Fast filters and panel filters are then joined to it with and.
            QFilter qFilter = new QFilter(MODELID, QCP.in, modelIds);
            if (fastQFilters != null && fastQFilters.size() > 0) {
                for (QFilter fastFilter : fastQFilters) {
                    qFilter.and(fastFilter);
                }
            }
            if (commonFilters != null && commonFilters.size() > 0) {
                for (QFilter commonFilter : commonFilters) {
                    qFilter.and(commonFilter);
                }
            }
            // Clearing the selection keeps rows picked under the old filter from narrowing a later
            // export.
            billList.clearSelection();
            // The combined filter replaces the filters held in the list's current filter parameter.
            billList.getFilterParameter().getQFilters().clear();
            billList.getFilterParameter().getQFilters().add(qFilter);
            billList.refresh();
        }
    }

    /**
     * 字段值发生变化
     *
     * @param e {@link PropertyChangedArgs}
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeModel = e.getProperty().getName();
        // Only a change of the "model" field reacts. The cache is updated first, so setFilter and
        // the toolbar read the new id.
        if (MODEL.equals(changeModel)) {
            getPageCache().put("modelid", this.getModelId() + "");
            showControl();
            // 查询对应体系的功能权限日志
            refreshBillList(this.getModelId());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_refresh":
                // Refresh reloads the last cached model, not the field's current value; with none
                // cached it does nothing.
                String modelId = getPageCache().get("modelid");
                if (modelId != null) {
                    // 查询对应体系的功能权限日志
                    refreshBillList(Long.parseLong(modelId));
                }
                break;
            case "btn_queryold":
                // 查询BCM功能权限旧数据
                FormShowParameter formparam = new FormShowParameter();
                // The form id is read from the CM app's configuration through the key and fallback
                // given in the AppConfigPropBean.
                String formId = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.CM.getAppNum(),
                        new AppConfigPropBean("functionpermlog.formid", "bcm_functionperm_log"));
                formparam.setFormId(formId);
                formparam.setParentPageId(this.getView().getPageId());
                formparam.setHasRight(true);
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formparam, this.getView(), this.getBizAppId());
                // The current model id travels to the opened form as its "model" custom parameter.
                formparam.getCustomParams().put(MODEL, this.getModelId());
                this.getView().showForm(formparam);
                break;
            case "btn_export":
                String modelId1 = getPageCache().get("modelid");
                // Export requires a cached model, although the filter below uses getModelId rather
                // than the cached string.
                if (modelId1 == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "FunctionPermLogListPlugin_1", "epm-epbs-formplugin"));
                    return;
                }
                // For example, a model id of 42 gives modelid in [42, RoleModelId], while 0 gives
                // [0] alone. The app-number condition is then added.
                List<Long> modelIds = new ArrayList<>();
                modelIds.add(this.getModelId());
                if (this.getModelId() != 0) {
                    modelIds.add(RoleModelId);
                }
                QFilter filter = new QFilter("modelid", QCP.in, modelIds);
                filter.and(APPNUMBER, QCP.equals,this.getView().getFormShowParameter().getAppId());
                BillList list = this.getControl(BILLLISTAP);
                // With rows selected, only their primary keys are exported; otherwise every record
                // matching the model and app is exported.
                if (list.getSelectedRows().size() != 0) {
                    ListSelectedRowCollection rows = list.getSelectedRows();
                    List<Object> ids = new ArrayList<>();
                    for (ListSelectedRow row : rows) {
                        ids.add(row.getPrimaryKeyValue());
                    }
                    filter.and("id", "in", ids);
                }
                // 初始化实体
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_functionpermlog");
                // Every property name of the entity is joined with commas, so the loaded objects
                // carry all fields for export.
                String selectsql = dataEntityType.getProperties().stream().map(e1 -> e1.getName()).collect(Collectors.joining(","));
                DynamicObject[] load = BusinessDataServiceHelper.load("epbs_functionpermlog",
                        selectsql, filter.toArray());
                if (load.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("无可用数据导出。", "FunctionPermLogListPlugin_2", "epm-epbs-formplugin"));
                    return;
                }
                String url=null;
                // Any exception from the export or the download push is rethrown unchecked, so the
                // log entry below is written only when no exception occurred.
                try{
                   url = ExportUtil.export(load, AppTypeEnum.EPBS.getAppId(), "epbs_functionpermlog",
                           ResManager.loadKDString("体系功能权限日志", "FunctionPermLogListPlugin_3", "epm-epbs-formplugin"));
                    if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)){
                        IClientViewProxy iClientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
                        iClientViewProxy.addAction("download", url);
                    }}
                catch (Exception e){
                    throw new RuntimeException(e);
                }
                // 记录日志
                writeLog(OperationTypeEnum.EXPORT, new MultiLangEnumBridge("体系功能权限日志导出成功。",
                        "FunctionPermLogListPlugin_4", "epm-epbs-formplugin"));
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Conditions are added only while a model is cached. In that case the list also sorts
        // newest modification first.
        String modelId = getPageCache().get("modelid");
        if (modelId != null) {
            List<Long> modelIds = new ArrayList<>();
            modelIds.add(RoleModelId);
            modelIds.add(Long.parseLong(modelId));
            QFilter modelFilter = new QFilter(MODELID, QCP.in, modelIds);
            QFilter appFilter = new QFilter(APPNUMBER,QCP.equals,this.getView().getFormShowParameter().getAppId());
            e.getQFilters().add(modelFilter);
            e.getQFilters().add(appFilter);
            e.setOrderBy("modifytime desc");
        }
    }

    /**
     * 刷新列表
     *
     * @param modelId
     */
    private void refreshBillList(Long modelId) {
        // A brand-new FilterParameter replaces the list's current one, so any conditions from an
        // earlier search are dropped.
        BillList billList = getView().getControl(BILLLISTAP);
        FilterParameter filterParameter = new FilterParameter();
        List<Long> modelIds = new ArrayList<>();
        // For example, 42 gives modelid in [RoleModelId, 42], while -1 gives [-1] alone.
        if(modelId!=-1) {
            modelIds.add(RoleModelId);
        }
        modelIds.add(modelId);
        QFilter modelFilter = new QFilter(MODELID, QCP.in, modelIds);
        filterParameter.getQFilters().add(modelFilter);
        QFilter appFilter = new QFilter(APPNUMBER,QCP.equals,this.getView().getFormShowParameter().getAppId());
        filterParameter.getQFilters().add(modelFilter);
        filterParameter.getQFilters().add(appFilter);
        filterParameter.setOrderBy("modifytime desc");
        billList.setFilterParameter(filterParameter);
        billList.refresh();
        billList.clearSelection();
        billList.refreshData();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        validateModelAdmin(e);
    }
}
