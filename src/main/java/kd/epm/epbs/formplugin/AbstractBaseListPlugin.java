/*
 * Base list plugin that follows the form plugin's pattern and adds model picker handling,
 * user-memory defaults and list-selection helpers. registerListener hooks the toolbar and the
 * model base-data field, so beforeF7Select can narrow the model picker with the context from
 * getModelF7Param. The same context filters the model column in the filter panel and in column
 * filters. Opening runs the access check, then the superclass, then the license check. Permission
 * denials on clicks cancel the click and show an error notification instead of throwing.
 */
package kd.epm.epbs.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.annotation.AppMark;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.permission.admin.ModelAdminAssignHelper;

public class AbstractBaseListPlugin extends AbstractListPlugin
        implements BeforeF7SelectListener, IOperationLog, IMetaDataEntity,
        EpbsBaseFunction, IPermItemCheckListener, IModelId, IUserMemoryPlugin, ICheckAccessFunction {

    /**
     * Built on first use by getModelCache and cleared in propertyChanged whenever the model field
     * changes.
     */
    private EpbsModelCache modelCache;

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        // The user-memory bean is looked up under the model sign. The F7 context is passed as a
        // method reference rather than as a built context.
        return UserQuerySelectHelper.get(this.getView(), getModelSign(), this::getModelF7Param );
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // This is an exact class match, so a view whose class is a subclass of FormView does not
        // get the toolbar item-click listener.
        if (this.getView().getClass().equals(FormView.class)) {
            addItemClickListeners("toolbarap");
        }

        // Registers this plugin as the before-F7 listener on the model field, so that
        // beforeF7Select can adjust the model picker.
        addBasedataListener(getModelSign());
    }

    @Override
    public void initialize() {
        super.initialize();
        if (this instanceof DynamicPage) {
            ((DynamicPage)this).dynamicInit();
        }
    }



    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        if (this instanceof DynamicPage) {
            ((DynamicPage)this).getDynamicEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (this instanceof DynamicPage) {
            ((DynamicPage)this).getDynamicControl(e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs the user-memory step after the superclass's new-data handling. Its returned bean is
        // ignored here.
        afterCreateNewDataWithUserMemory();

    }

    public void addBasedataListener(String... keys) {
        // Registers this plugin itself as the listener on the given keys.
        addF7SelectListener(this, keys);
    }


    @AppMark
    public void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        EpbsControlUtils.addF7SelectListener(this.getView(),listener, keys);
    }

    @Override
    public long getModelId() {
        return getModelId(this.getView(), getModelSign());
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // Only the model field's picker is adjusted; other fields registered through
        // addF7SelectListener pass through unchanged. The cast requires the model picker to open
        // with a ListShowParameter.
        if (Objects.equals(getModelSign(), name)) {
            ModelListHelper.handleModelShowParam((ListShowParameter)event.getFormShowParameter(), getModelF7Param());
        }
    }

    /**
     * Subclasses can override this to change which models are offered. The same context feeds the
     * user-memory lookup, setDefaultModel, beforeF7Select and both filter handlers.
     */
    protected F7ParamContext getModelF7Param() {
        return ModelListHelper.createModelF7Ctx(this.getView());
    }


    /*************日志start******/

    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
        OperationLogUtil.writeLog(getBizAppId(), this.getBizEntityNumber(), opName, opDescriotion, getModelId());
    }

    @Override
    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues)  {
        // Without primary keys the log has no description. Otherwise the numbers of those records
        // in baseEntity become the description.
        MultiLangEnumBridge opDescriotion = null;
        if (primaryKeyValues != null) {
            List<String> numbers = this.getEntityDataNumber(baseEntity, primaryKeyValues);
            opDescriotion = this.getOpDescriotionByNumber(numbers);
        }
        OperationLogUtil.writeLog(getBizAppId(), entityNumber, opName, opDescriotion, getModelId());
    }

    @Override
    public void writeLog(String entityNumber, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        this.writeLog(entityNumber, entityNumber, opName, primaryKeyValues);
    }


    /*************日志end******/

    public boolean validateModelAdmin(PreOpenFormEventArgs e) {
        return ModelAdminAssignHelper.validateModelAdmin(e);
    }




    /**
     * Picks a default model in priority order: the "model" custom parameter, then "KEY_MODEL_ID",
     * then the model remembered in user memory, and finally a model returned through the F7
     * context. For example, when the list is opened with no parameters and no memory, the helper's
     * pick is used.
     */
    public void setDefaultModel() {
        // 优先看参数
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));

        if (IDUtils.isNull(modelId)) {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        }

        //直接从无感知中拿
        if (IDUtils.isNull(modelId)) {
            UserMemoryBean bean = afterCreateNewDataWithUserMemory();
            // A bean whose model id is 0 counts as having no remembered model.
            if (bean != null && bean.getModelId() != 0L) {
                modelId = bean.getModelId();
            }
        }

        //最后从 list中取一个
        if (IDUtils.isNull(modelId)) {
            modelId = UserQuerySelectHelper.getRandomModelId(getModelF7Param());
        }

        // When every source yields a null id, a tip asks the user to create a model first, and the
        // model field is left unset.
        if (IDUtils.isNull(modelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "AbstractBaseListPlugin_1", "epm-epbs-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("model", modelId);
        }
    }



    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        super.billListHyperLinkClick(args);

        String entityId = this.getView().getEntityId();
    }

    public BillList getBillList() {
        // The cast requires the control "billlistap" to be a BillList.
        BillList billList = (BillList)this.getControl("billlistap");
        return billList;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selectedRows = this.getBillList().getSelectedRows();
        return selectedRows;
    }

    public List<Long> getSelectedIds() {
        // Each primary key is cast to Long. Ids come out in the order of the selected-rows
        // collection.
        return getSelectedRows().stream().map(e -> (Long)e.getPrimaryKeyValue()).collect(Collectors.toList());
    }


    public boolean isSelectedRows(String msg) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With zero selected rows this shows msg and returns false; with one or more rows it
        // returns true.
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(msg);
            return false;
        }

        return true;
    }

    public boolean isSelectedOneRow(String msg) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Only a selection of more than one row fails. Zero rows returns true, so a caller that
        // needs exactly one row also has to call isSelectedRows.
        if (!selectedRows.isEmpty() && selectedRows.size() > 1) {
            this.getView().showTipNotification(msg);
            return false;
        }

        return true;
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control)evt.getSource()).getKey();
        try {
            checkOperationPerm(key);
        } catch (KDBizException e) {
            // A denial cancels the click and shows the exception message, instead of propagating
            // the exception as the form plugin does.
            evt.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        try {
            checkOperationPerm(itemKey);
        } catch (KDBizException e) {
            evt.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    public <T> T getModelValue(String property) {
        // Unchecked cast to whatever type the caller expects, so a mismatched type fails with
        // ClassCastException at the caller's assignment.
        return (T)this.getModel().getValue(property);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        preOpenFormCheckAccess(e);

       if (e.isCancel()) return;

        super.preOpenForm(e);
        // Runs only when the access check did not cancel, after the superclass handling. It can
        // still cancel the open itself.
        this.licenseCheck(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The cache is cleared before the user-memory handler runs, so any getModelCache call made
        // from that handler loads data for the new model.
        if (name.equals(getModelSign())) {
            this.modelCache = null;
        }


        IUserMemoryPlugin.super.propertyChanged(e);
    }

    public EpbsModelCache getModelCache() {
        if (this.modelCache == null) {
            this.modelCache = EpbsModelCacheHelper.get(this.getModelId());
        }
        return this.modelCache;
    }


    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();

        // For the filter panel's model field, the F7 context is passed serialized under
        // "f7params". Its QFilter is also added, so the choices are limited by the same context
        // that beforeF7Select uses.
        if ("model.id".equals(fieldName)) {
            F7ParamContext modelF7Param = getModelF7Param();
            args.addCustomParam("f7params", ObjectSerialUtil.toByteSerialized(modelF7Param));
            // 设置过滤参数
            args.getQfilters().add(modelF7Param.genQFilter());
        }

    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // A column filter on the model gets the same model restriction from a freshly built F7
        // context.
        if ("model.id".equals(fieldName)) {
            List<QFilter> qFilters = args.getQFilters();
            qFilters.add(getModelF7Param().genQFilter());
        }
    }


}
