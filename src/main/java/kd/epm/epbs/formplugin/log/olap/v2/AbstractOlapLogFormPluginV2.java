/*
 * Drives the filter panel of the OLAP operation log report. It fills defaults from page
 * parameters, restricts the model, business-model and transaction-type pickers, and validates the
 * query. search packs the chosen model, time range, users and transaction types into an
 * AuditLogQueryParam, stored in the report's custom parameters under AUDITLOG_QUERY_PARAM_KEY.
 * When that object is present, verfiyData completes it with dimensions, member values, cube number
 * and a list function chosen by the model's source application, then formats the columns.
 * isAuditLog lets subclasses drop the three-day look-back on the default start time.
 */
package kd.epm.epbs.formplugin.log.olap.v2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.MetaDataUtil;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.commontype.CommonTypeHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.bosscheme.BosSchemeHelper;
import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.audit.EpbsOlapLogContext;
import kd.epm.epbs.business.log.bcm.BcmOlapLogListFunction;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.formplugin.common.reportform.InhModelReportFormPlugin;

/**
 * 操作日志 form Plugin v2
 */
public class AbstractOlapLogFormPluginV2 extends InhModelReportFormPlugin {

    /**
     * 交易事件过滤
     */
    public static final String TRANSACTIONTYPE = "transactiontype";
    /**
     * 操作类型过滤
     */
    public static final String OPTYPE_CATEGORY = "olapoptype";

    /**
     * 操作时间start
     */
    public static final String START_DATETIME = "startdatetime";
    /**
     * 操作时间end
     */
    public static final String END_DATETIME = "enddatetime";

    /**
     * Key of the AuditLogQueryParam in the report query's custom parameters. It is written by
     * search, completed by verfiyData and read by the audit report data plugin.
     */
    public static final String AUDITLOG_QUERY_PARAM_KEY = "queryparam_key";


    /**
     * Registering this plugin as the transaction type field's F7 listener is what routes that
     * picker through beforeF7Select below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //交易事件过滤
        BasedataEdit basedataEdit = this.getControl(TRANSACTIONTYPE);
        basedataEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void init2AfterCreateNewData() {
        super.init2AfterCreateNewData();
    }

    /**
     * 从页面自定义参数中解析体系、业务模型等参数
     */
    public boolean setFromParam() {
        //体系
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // A zero model id presets nothing. The result comes from IDUtils.isNotNull(modelId), and
        // setDefaultValue falls back to the inherited defaults when it is false.
        if (modelId != 0) {
            // Model and business model are written between beginInit and endInit. The dynamic
            // dimension properties are rebuilt for the model before the business model is set.
            getModel().beginInit();
            getModel().setValue("model", modelId);
            //模型相关联的维度为动态
            this.rebuildProp(modelId, this.getView().getModel().getDataEntityType());
            //业务模型
            Long bizModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_DATASET_ID"));
            if (bizModelId != 0) {
                getModel().setValue("bizmodel", bizModelId);
            }
            getModel().endInit();
            // A custom_member map is stored as JSON text in dimsvalue; a value of any other type
            // is ignored.
            Object membersObj = this.getView().getFormShowParameter().getCustomParams().get("custom_member");
            if (membersObj instanceof Map) {
                String dimsValue = JSONUtils.toString(membersObj);
                getModel().setValue("dimsvalue", dimsValue);
            }

            // Every scheme in the filter's scheme list has its default flag cleared before the
            // list is handed back to initSchemeList.
            BosSchemeHelper.initSchemeList(this.getControl("reportfilterap"), schemes -> {

                schemes.forEach(scheme -> {
                    if (scheme.isDefault()) {
                        scheme.setDefault(false);
                    }
                });
                return schemes;
            });
            ReportFilter reportFilter = this.getControl("reportfilterap");
            reportFilter.setCollapse(true);

            // Marks in the page cache, under default_set_query with value 1, that the model was
            // preset from parameters.
            this.getView().getPageCache().put("default_set_query", "1");
        }
        return IDUtils.isNotNull(modelId);
    }

    /**
     * Returns false here, which keeps the three-day look-back. Subclasses that return true keep
     * the default start time at today's midnight.
     */
    protected boolean isAuditLog() {
        return false;
    }

    @Override
    protected void setDefaultValue() {

        //默认开始时间为今天0点，非审计日志再往前推3天

        LocalDate now = LocalDate.now();
        // 将LocalDate转换为LocalDateTime，并指定时间为00:00:00
        ZonedDateTime zonedDateTime = now.atStartOfDay().atZone(ZoneId.systemDefault());
        // 转换为java.util.Date
        Date startTime = Date.from(zonedDateTime.toInstant());
        // Subtracting 3 from DAY_OF_YEAR relies on the lenient Calendar to cross year boundaries.
        // On 2 January the day becomes -1, which resolves to 30 December of the previous year.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);
        if (!isAuditLog()) {
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 3);
        }
        startTime = calendar.getTime();
        //从单据参数传入的
        String cusStartTime = (String) this.getView().getFormShowParameter().getCustomParam("start_time");
        // A start_time custom parameter in yyyy-MM-dd HH:mm:ss format replaces the computed start.
        // If it fails to parse, the error is logged and the computed value stays.
        if (StringUtils.isNotEmpty(cusStartTime)) {
            try {
                startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cusStartTime);
            } catch (ParseException e) {
                log.error("parse startTime error:{}", cusStartTime);
            }
        }
        //结束时间不能早于开始时间
        getModel().setValue(START_DATETIME, startTime);
        // The end picker's minimum date follows the start time, so an end before the start cannot
        // be picked.
        DateTimeEdit dateEdit = getControl(END_DATETIME);
        dateEdit.setMinDate(startTime);

        //设置模型
        if (!this.setFromParam()) {
            // Inherited defaults are applied only when setFromParam found no model; the start time
            // above is set in either case.
            super.setDefaultValue();
        }

    }


    @Override
    protected boolean formatDimsFormPanel(String modelId, DynamicObject initedDy) {
        return super.formatDimsFormPanel(modelId, initedDy);
    }


    @Override
    protected boolean verfiyData(ReportQueryParam param) {
        // The extra checks run only after the inherited validation passes. A missing end time
        // counts as now, so the start must be no later than the current time or the end.
        if (super.verfiyData(param)) {
            Date startTime = (Date) getModel().getValue(START_DATETIME);
            Date endTime = (Date) getModel().getValue(END_DATETIME);
            if (endTime == null) {
                endTime = new Date();
            }
            if (startTime.getTime() > new Date().getTime()) {
                this.getView().showTipNotification(ResManager.loadKDString("开始时间不能大于当前系统时间。", "AbstractOlapLogPlugin_25", "epm-epbs-formplugin", new Object[0]));
                return false;
            }
            if (startTime.getTime() > endTime.getTime()) {
                this.getView().showTipNotification(ResManager.loadKDString("开始时间不能大于结束时间。", "AbstractOlapLogPlugin_26", "epm-epbs-formplugin", new Object[0]));
                return false;
            }
            // The query object is the one search stored. When it is absent, queryValidate is still
            // sent with its third argument false, and only the result's success and message are
            // used.
            AuditLogQueryParam queryParam = (AuditLogQueryParam) param.getCustomParam().get(AUDITLOG_QUERY_PARAM_KEY);
            //前端校验
            EpbsOperationResult result = sendMessage(new EpbsOlapLogContext("queryValidate", null, queryParam != null));
            // The validation result supplies dims, dimsvalue and an optional cubeNumber.
            // cubeNumber replaces the param's cube only when it is non-empty.
            if (queryParam != null && result.isSuccess()) {
                Map<String, Object> data = (Map<String, Object>) result.getData();
                queryParam.setDimensionList((List<Dimension>) data.get("dims"));
                queryParam.setDimMemberMap((Map<String, String>) data.get("dimsvalue"));
                //cubeNumber
                String cubeNumber = (String) data.get("cubeNumber");
                if (StringUtils.isNotEmpty(cubeNumber)) {
                    queryParam.setCubeNumber(cubeNumber);
                }
                //IOlapLogListFunction根据体系动态创建
                if (AppTypeEnum.isCMApp(ModelCacheHelper.getModel(getModelId()).getSrcAppNum())) {
                    // Models whose source app is a CM app get a BcmOlapLogListFunction and all
                    // others the common one. The report data plugin uses this function to describe
                    // operation types.
                    queryParam.setFunction(new BcmOlapLogListFunction().setModelId(getModelId()));
                } else {
                    queryParam.setFunction(new CommonOlapLogListFunction().setModelId(getModelId()));
                }
                queryParam.setStartTime(startTime);
                queryParam.setEndTime(endTime);
                // Report columns are laid out from the same dimension list that the data plugin
                // turns into trailing columns.
                this.formatColumns(queryParam.getDimensionList());
            }

            // A failed validation with an empty message shows no tip, but the query is still
            // rejected.
            if (!result.isSuccess() && StringUtils.isNotEmpty(result.getMsg())) {
                this.getView().showTipNotification(result.getMsg());
            }
            return result.isSuccess();
        }
        return false;
    }

    @Override
    public ModelF7ParamContext getModelF7Param() {
        // The model picker's app types depend on which forms exist. Without bcm_dimcontrol_form,
        // CM and RPT are removed. With the EB dimcontrol form only EB is removed; without it,
        // BGMD, EB and BG are all removed.
        ModelF7ParamContext ctx = ModelListHelper.createTempModelF7Ctx(getView().getFormShowParameter());
        ctx.setEntityNumber(getView().getEntityId());
        //体系判断是否安装了bcm、epb、bg
        if (new MetaDataUtil().checkNumber("bcm_dimcontrol_form")) {
            //bcm、rpt
        } else {
            ctx.getQueryAppTypes().remove(AppTypeEnum.CM);
            ctx.getQueryAppTypes().remove(AppTypeEnum.RPT);
        }
        if (new MetaDataUtil().checkNumber(AppTypeEnum.EB.getAppNum() + "_dimcontrol_form")) {
            ctx.getQueryAppTypes().remove(AppTypeEnum.EB);
        } else {
            //bgbm、eb、bg
            ctx.getQueryAppTypes().removeAll(Arrays.asList(AppTypeEnum.BGMD, AppTypeEnum.EB, AppTypeEnum.BG));
        }
        return ctx;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String name = e.getProperty().getName();
        // Only the transaction type picker is adjusted. With no model chosen it is cancelled with
        // a tip. Otherwise it is limited by the olapoptype common-type filter for the model's
        // source app and given its own caption.
        switch (name) {
            case TRANSACTIONTYPE:
                //交易类型
                if (IDUtils.isEmptyLong(getModelId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "OlapLogPlugin_1", "epm-epbs-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                String srcAppNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum();
                e.getCustomQFilters().add(CommonTypeHelper.getCommonQfilter(OPTYPE_CATEGORY, srcAppNum));
                e.getFormShowParameter().setCaption(ResManager.loadKDString("业务操作列表", "OlapLogPlugin_2", "epm-epbs-formplugin", new Object[0]));
                break;
            default:
                break;
        }

    }

    @Override
    protected void boforeF7Select2BizModel(BeforeF7SelectEvent e) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("model", "=", getModelId()));
        if (AppTypeEnum.EMR.getAppNum().equals(ModelCacheHelper.getModel(getModelId()).getSrcAppNum())) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("type", "=", "1").and("enable", "=", "1").and("isextmulti", "=", "0"));
        }
    }

    @Override
    public void search(SearchEvent searchEvent) {
        super.search(searchEvent);
        ReportQueryParam repotParam = searchEvent.getRepotParam();
        // The query object is built only when a model is chosen. With model 0 nothing is stored,
        // leaving verfiyData no param to complete.
        long modelId = getModelId();
        if (modelId != 0) {
            String modelCube = ModelCacheHelper.getModel(modelId).getNumber();
            AuditLogQueryParam queryParam = new AuditLogQueryParam(modelId, modelCube,
                    (Date) getModel().getValue(START_DATETIME),
                    (Date) getModel().getValue(END_DATETIME));
            //users
            DynamicObjectCollection users = repotParam.getFilter().getDynamicObjectCollection("users");
            // Selected users become an array of their ids; with none selected, no user restriction
            // is set.
            if (CollectionUtils.isNotEmpty(users)) {
                queryParam.setUserIds(users.stream().map(e -> e.getLong("id")).toArray(Long[]::new));
            }
            // transactiontype 交易事件类型
            String transactiontype = ((MulBasedataDynamicObjectCollection) getModel().getValue(TRANSACTIONTYPE)).stream().map(e -> e.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.joining(","));
            // Transaction types are joined by number with commas, so picks numbered A and B give
            // "A,B". An empty selection yields an empty string and no tag is set.
            if (StringUtils.isNotEmpty(transactiontype)) {
                queryParam.setTransactionTag(transactiontype);
            }
            repotParam.getCustomParam().put(AUDITLOG_QUERY_PARAM_KEY, queryParam);
        }


    }
}
