/*
 * Provides the shared form logic for exporting a model and for importing one into an existing or
 * newly built target model. After the execute operation it either starts an export job or, after
 * an optional confirmation when no data source is chosen, an import job. Both jobs run through
 * RealTimeJobBuilder with a task class that subclasses may replace. Each job is opened with a
 * page-cache flag and a close callback id; the close handler checks that flag, reads the job's
 * returned data, reports success or the error as a notification, and then clears the flag. The
 * business domain, business model and dimension pickers are limited to the selected source model,
 * and changing the model field clears them.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.model.ModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7SelectVO;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.export.ModelExportTask;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportTask;
import kd.epm.epbs.business.treelist.F7SelectVO;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 模型转移 父类
 */
public abstract class ModelTransferFormPlugin<ExportContext extends ModelExportContext, ImportContext extends ModelImportContext> extends AbstractBaseListPlugin implements BeforeF7SelectListener {

    public final static Log log = LogFactory.getLog(ModelTransferFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three selectors are registered here so that beforeF7Select can restrict them to the
        // source model; a key not listed here never reaches that handler.
        addF7SelectListener(this, "bizdomain", "bizmodel", "dimension");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean userMemoryBean = super.initUserMemoryBean();
        // A modelId passed by the opening page overrides the bean's model only when it converts to
        // a non-zero id, so opening without that parameter keeps whatever the parent bean holds.
        long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
        if (modelId != 0) {
            userMemoryBean.setModelId(modelId);
        }
        return userMemoryBean;
    }

    @Override
    protected F7ParamContext getModelF7Param() {
        F7ParamContext f7ParamContext = super.getModelF7Param();
        // Starts from the parent's model F7 parameters and only turns on the onlyManager flag,
        // leaving every other setting as the parent built it.
        f7ParamContext.setOnlyManager(true);
        return f7ParamContext;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing result is treated as success; only an explicit failure stops the export or
        // import from starting.
        if (operationResult != null) {
            if (!operationResult.isSuccess()) {
                return;
            }
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("excute".equals(operateKey)) {
            DynamicObject modelTransTpls = this.getModel().getDataEntity(true);

            // opType "2" exports, "3" imports from an uploaded file, and "1" imports from the
            // selected business domains; any other value does nothing here.
            String opType = modelTransTpls.getString("optype");
            if ("2".equals(opType)) {
                // 导出 直接导出
                export();
            } else if ("3".equals(opType) || "1".equals(opType)) {
                // Only when both datasource and mddxds are empty does the user get a confirm box;
                // a Yes answer resumes in confirmCallBack under the beginImport callback id.
                if (this.getModel().getValue("datasource") == null && getModel().getValue("mddxds") == null) {
                    getView().showConfirm(ResManager.loadKDString("未选择数据源，请确定是否继续执行导入。", "ModelTransferFormPlugin_14", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("beginImport", this));
                } else {
                    beginImport();
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Cancel or close leaves the import unstarted.
        if ("beginImport".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            beginImport();
        }
    }

    /**
     * Builds the target model, packs the job parameters and opens the import job form. It is
     * reached either directly from afterDoOperation or from confirmCallBack. It throws
     * KDBizException for a missing target, a missing file or an empty selection before any job
     * starts.
     */
    protected void beginImport() {
        DynamicObject modelTransTpls = this.getModel().getDataEntity(true);
        String opType = modelTransTpls.getString("optype");
        DynamicObject targetModel = modelTransTpls.getDynamicObject("tarmodel");
        String importType = modelTransTpls.getString("importtype");
        // importType "2" builds a new epbs_model in memory from the tarmodel number, name and data
        // source fields instead of using the picked tarmodel; a show number rejected by
        // ModelServiceHelper.checkShowNumber stops here, with its message shown as a tip.
        if ("2".equals(importType)) {
            String srcmodelnum = getBizAppId();
            String shownumber = (String) getModel().getValue("tarmodelnumber");
            String checkShowNumber = ModelServiceHelper.checkShowNumber(shownumber);
            if (checkShowNumber != null) {
                getView().showTipNotification(checkShowNumber);
                return;
            }
            targetModel = DynamicObjectUtils.newDynamicObject("epbs_model");
            targetModel.set("shownumber", shownumber);
            targetModel.set("name", getModel().getValue("tarmodelname"));
            targetModel.set("datasource", getModel().getValue("datasource"));
            targetModel.set("mddxds", getModel().getValue("mddxds"));
            targetModel.set("srcappnum", srcmodelnum);
            // appnums wraps the app id in commas, so an app id of abc is stored as ,abc,.
            targetModel.set("appnums", "," + srcmodelnum + ",");
        }


        // Reached when importType is not "2" and no target model was picked.
        if (targetModel == null) {
            throw new KDBizException(ResManager.loadKDString("目标体系不存在，请重新选择。", "ModelTransferFormPlugin_13", "epm-epbs-formplugin", new Object[0]));
        }
        RealTimeJobBuilder jobBuilder = new RealTimeJobBuilder();
        jobBuilder.setShowClose(false).setJobTitle(ResManager.loadKDString("导入数据中，请勿关闭页面。", "DimMemImportBasePlugin_12", "epm-epbs-formplugin", new Object[0]))
                .setTaskClassName(getTaskClass().getName())
                .addCustomParams("dynamicObject", ObjectSerialUtil.toByteSerialized(targetModel))
                .addCustomParams("srcmodelid", modelTransTpls.getLong("model_id"))
                .addCustomParams("opType", opType);
        // File import sends the first attachment's name and URL; the other import sends the export
        // flags and the selected business domain ids.
        if ("3".equals(opType)) {
            // 文件导入
            Pair<String, String> fileUrl = getFileUrl();
            jobBuilder.addCustomParams("filename", fileUrl.p1).addCustomParams("fileurl", fileUrl.p2);
        } else {
            DynamicObjectCollection bizDomainEntrys = modelTransTpls.getDynamicObjectCollection("bizdomain");
            DynamicObjectCollection dimensionEntrys = modelTransTpls.getDynamicObjectCollection("dimension");
            if (bizDomainEntrys.isEmpty() && dimensionEntrys.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "ModelTransferFormPlugin_10", "epm-epbs-formplugin", new Object[0]));
            }

            // bizDomainIds is the set of fbasedataid_id values from the bizdomain entries, so
            // duplicates collapse; the dimension entries only count toward the emptiness check
            // above and are not sent.
            jobBuilder.addCustomParams("isexportreport", getModel().getValue("isexportreport"))
                    .addCustomParams("isexportrule", getModel().getValue("isexportrule"))
                    .addCustomParams("isexportadjust", getModel().getValue("isexportadjust"))
                    .addCustomParams("isexportdbdata", getModel().getValue("isexportdbdata"))
                    .addCustomParams("bizDomainIds", ObjectSerialUtil.toByteSerialized(bizDomainEntrys.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet())));
        }

        // The flag must be set before the job form opens, because closedCallBack ignores a
        // syncTransModel close unless it finds this value.
        getView().getPageCache().put("syncTransModel", "1");
        jobBuilder.showForm(this, new CloseCallBack(this, "syncTransModel"));
    }


    /**
     * Subclasses may return another task class; only its name reaches the job builder, which runs
     * it as the import task.
     */
    protected Class<? extends ModelImportTask> getTaskClass() {
        return ModelImportTask.class;
    }

    protected Class<? extends ModelExportTask> getExportTaskClass() {
        return ModelExportTask.class;
    }


    /**
     * Starts the export job for the source model, with the same selection rule as the non-file
     * import branch of beginImport; the job's result is handled in modelExportCloseCallback.
     */
    private void export() {
        DynamicObject modelTransTpls = this.getModel().getDataEntity(true);

        DynamicObjectCollection bizDomainEntrys = modelTransTpls.getDynamicObjectCollection("bizdomain");
        DynamicObjectCollection dimensionEntrys = modelTransTpls.getDynamicObjectCollection("dimension");
        if (bizDomainEntrys.isEmpty() && dimensionEntrys.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "ModelTransferFormPlugin_10", "epm-epbs-formplugin", new Object[0]));
        }
        long srcModelId = modelTransTpls.getLong("model_id");
        RealTimeJobBuilder jobBuilder = new RealTimeJobBuilder();
        jobBuilder.setShowClose(false).setJobTitle(ResManager.loadKDString("数据导出", "ModelTransferFormPlugin_11", "epm-epbs-formplugin", new Object[0]))
                .setTaskClassName(getExportTaskClass().getName())
                .addCustomParams("modelId", srcModelId)
                .addCustomParams("isexportreport", getModel().getValue("isexportreport"))
                .addCustomParams("isexportrule", getModel().getValue("isexportrule"))
                .addCustomParams("isexportadjust", getModel().getValue("isexportadjust"))
                .addCustomParams("isexportdbdata", getModel().getValue("isexportdbdata"))
                .addCustomParams("bizDomainIds", ObjectSerialUtil.toByteSerialized(bizDomainEntrys.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet())));

        // Uses the same flag pattern as the import: modelExportCloseCallback acts only while this
        // value is present.
        getView().getPageCache().put("modelExport", "1");
        jobBuilder.showForm(this, new CloseCallBack(this, "modelExport"));
    }

    /**
     * Subclasses bind the generic context types to concrete export and import handlers through
     * these four factory methods, each keyed by a model id.
     */
    protected abstract ExportContext getModelExportContext(long modelId);

    protected abstract ModelExportHandler<ExportContext> getModelExportHandler(ExportContext context);

    protected abstract ImportContext getModelImportContext(long modelId);

    protected abstract ModelImportHandler<ImportContext> getModelImportHandler(ImportContext context);

    /**
     * Passed to the download authorization in modelExportCloseCallback; subclasses may override it
     * to use another permission item.
     */
    protected String getExportPermItemId(){
        return "4MKC=N6M/I0H";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);


    }


    /**
     * Only the first uploaded attachment is used, and an empty panel throws before any job is
     * built; the pair holds the file name first and the URL second.
     */
    public Pair<String, String> getFileUrl() {
        AttachmentPanel attachmentPanel = getView().getControl("attachmentpanelap");
        List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
        if (list.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请上传导入文件。", "ModelTransferFormPlugin_2", "epm-epbs-formplugin", new Object[0]));
        }

        Map<String, Object> fileMap = list.get(0);
        return new Pair((String) fileMap.get("name"), (String) fileMap.get("url"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        Control c = (Control) event.getSource();
        String key = c.getKey();
        // Each of the three selectors needs a source model first. With model_id 0 the picker is
        // cancelled and a tip is shown; otherwise its list is filtered to rows whose model equals
        // that id.
        if ("bizdomain".equals(key) || "bizmodel".equals(key) || "dimension".equals(key)) {
            long srcModelId = getModel().getDataEntity().getLong("model_id");
            if (srcModelId == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择源体系。", "ModelTransferFormPlugin_1", "epm-epbs-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            event.addCustomQFilter(new QFilter("model", "=", srcModelId));

            // Business domains are also listed in createtime order.
            if ("bizdomain".equals(key)) {
                ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                formShowParameter.getListFilterParameter().setOrderBy("createtime");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // bizmodel_select returns BizModelF7SelectVO items whose data ids become the bizmodel
        // value; a null return leaves the field as it is.
        if ("bizmodel_select".equals(actionId)) {
            List<BizModelF7SelectVO> vos = (List) closedCallBackEvent.getReturnData();
            if (vos != null) {
                getModel().setValue("bizmodel", vos.stream().map(F7SelectVO::getDataId).toArray());
            }
        } else if ("syncTransModel".equals(actionId)) {
            //模型导入
            if ("1".equals(getView().getPageCache().get("syncTransModel"))) {
                try {
                    Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
                    if (!Objects.equals(returnData.get("taskend"), "true")) {
                        throw new KDBizException(ResManager.loadKDString("数据导入中，请稍后查看。", "BaseImportBasePlugin_2", "epm-epbs-formplugin", new Object[0]));
                    }

                    // A non-null result string from the job is its error text, and it is shown in
                    // place of the success message.
                    String resultData = (String) RealTimeJobBuilder.getResultData(returnData);
                    if (resultData != null) {
                        throw new KDBizException(resultData);
                    }

                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ModelTransferFormPlugin_8", "epm-epbs-formplugin", new Object[0]));
                    // A success is also written to the operation log with the target model number.
                    IOperationTypeInfo type = new OperationTypeInfo("model_import",new MultiLangEnumBridge("体系导入","ModelTransferFormPlugin_4","epm-epbs-formplugin"));
                    writeLog(type,new MultiLangEnumBridge("导入体系%s成功。","ModelTransferFormPlugin_6","epm-epbs-formplugin", new Object[]{getModel().getValue("tarmodelnumber")}));

                } catch (Exception e) {
                    this.getView().showTipNotification(e.getMessage());
                } finally {
                    this.getView().getPageCache().remove("syncTransModel");
                }
            }
        } else if ("modelExport".equals(actionId)) {
            modelExportCloseCallback((Map<String, Object>) closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Handles the export job's close, and a null return does nothing. Otherwise, while the
     * modelExport flag is set, it requires taskend "true" and result code "200". It then treats
     * the job data as the file URL, authorizes that URL for the model's source app and metadata,
     * and opens it.
     */
    protected void modelExportCloseCallback(Map<String, Object> returnData) {
        if (returnData == null) {
            return;
        }

        if ("1".equals(getView().getPageCache().get("modelExport"))) {
            try {
                if (!Objects.equals(returnData.get("taskend"), "true")) {
                    throw new KDBizException(ResManager.loadKDString("数据导出中，请勿关闭导出页面。", "ModelTransferFormPlugin_12", "epm-epbs-formplugin", new Object[0]));
                }

                JobResult jobResult = RealTimeJobBuilder.getJobResult(returnData);
                if (!"200".equals(jobResult.getCode())) {
                    throw new KDBizException(jobResult.getMessage());
                }

                String url = (String) jobResult.getData();

                Long modelId = (Long) getModel().getValue("model_id");
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                DownFileUtil.authorizedDownLoadFileUrl(url, modelId, ((ModelBean) modelCache.getModel()).getSrcAppNum(), modelCache.getMetaDataEntity("epbs_model"), getExportPermItemId());

                if (url != null) {
                    getView().openUrl(url);
                }
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
            } finally {
                this.getView().getPageCache().remove("modelExport");
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Changing the model field clears the bizmodel, dimension and bizdomain selections, so
        // entries chosen under the previous model don't carry over.
        if ("model".equals(name)) {
            getModel().setValue("bizmodel", null);
            getModel().setValue("dimension", null);
            getModel().setValue("bizdomain", null);
        }

    }
}
