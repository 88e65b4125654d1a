/*
 * Static helpers used by the scheme list to start a report upload run as a real-time background
 * job, cancel a run or re-sync its status with the master side, and open the dimension-range and
 * execution-record forms. Both public execute entries put an "execute" flag in the view's page
 * cache and pass their own custom parameters into one shared builder routine, which sets
 * McRptSchemeExecuteTask as the job's task class. Cancel and status check both rebuild a scheme
 * bean from an execution batch id, with the batch record set as its detail, and then act on that
 * record's status. The model lookups read epbs_mc_scheme_notice records and fetch display names
 * through a name/number web API, falling back to the names stored on the notice.
 */
package kd.epm.epbs.formplugin.erp.up.child;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.business.erp.report.openapi.McRptSchemeWebApiService;
import kd.epm.epbs.business.erp.report.service.ErpMcRptSchemeExecRecordService;
import kd.epm.epbs.business.erp.report.service.McRptSchemeService;
import kd.epm.epbs.business.erp.report.task.McRptSchemeExecuteTask;
import kd.epm.epbs.business.model.openapi.QueryNameNumberDBWebApiService;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.thirdapp.isc.IscServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.bean.IscStateResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

public class ErpMcRptSchemeHelper {
    /**
     * Action id for the dimension-range form's close callback; the list plugin checks for it in
     * closedCallBack to decide whether to start an execution job.
     */
    protected static final String UP_CLOSE_CALLBACK_KEY = "upCloseCallbackKey";

    /**
     * 执行上报
     *
     * @param schemeId
     */
    public static void execute (Long schemeId, String dimMemberJson, IFormView formView, CloseCallBack closeCallBack) {
        formView.getPageCache().put("execute", "1");
        // The dimension member JSON returned by the range form is passed to the job as a custom
        // parameter; the consumer runs after schemeId and the task class are already set.
        execute(schemeId, formView, closeCallBack, (Consumer<RealTimeJobBuilder>) e -> {
            e.addCustomParams("dimMemberJson", dimMemberJson);
        });
    }

    /**
     * Starts the same job as execute, but marks it with is_try=true and the batch id to retry
     * instead of passing a dimension selection.
     */
    public static void reTryExecute (Long schemeId, Long batchId, IFormView formView, CloseCallBack closeCallBack) {
        formView.getPageCache().put("execute", "1");
        execute(schemeId, formView, closeCallBack, e -> {
            e.addCustomParams("is_try", true);
            e.addCustomParams("batchId", batchId);
        });
    }

    /**
     * Builds the job that both entries share: a closeable progress form with a localized title, a
     * schemeId parameter and McRptSchemeExecuteTask as the task. The optional consumer adds
     * entry-specific parameters before the form is shown; with a null consumer the job starts with
     * only these base parameters.
     */
    protected static void execute (Long schemeId, IFormView formView, CloseCallBack closeCallBack, Consumer<RealTimeJobBuilder> consumer) {
        formView.getPageCache().put("execute", "1");
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();

        realTimeJobBuilder.setShowClose(true)
                .setJobTitle(ResManager.loadKDString("执行上报", "ErpMcRptSchemeHelper_1", "epm-epbs-formplugin", new Object[]{}))
                .addCustomParams("schemeId", schemeId)
                .setTaskClassName(McRptSchemeExecuteTask.class.getName());

        if (consumer != null) {
            consumer.accept(realTimeJobBuilder);
        }

        // The close callback fires when the job form closes; the list plugin passes "syncTask",
        // which makes it refresh.
        realTimeJobBuilder.showForm(formView, closeCallBack);
    }

    /**
     * Finds the execution record for the batch id and returns its scheme with that record set as
     * the detail; returns null when the batch has no record, so callers do nothing for unknown
     * ids.
     */
    private static McRptSchemeBean get (Long executeBatchId) {
        McRptSchemeExecuteRecordBean bean = ErpMcRptSchemeExecRecordService.getInstance().get(executeBatchId);
        if (bean != null) {
            McRptSchemeBean query = McRptSchemeService.getInstance().query(bean.getSchemeId());
            query.setDetail(bean);
            return query;
        }

        return null;
    }

    /**
     * 取消执行
     *
     * @param executeBatchId
     */
    public static void cancel (Long executeBatchId) {
        // The record is marked cancelled locally first, and only then is the master notified; an
        // unknown batch id is ignored.
        McRptSchemeBean mcRptSchemeBean = get(executeBatchId);

        if (mcRptSchemeBean != null) {
            ErpMcRptSchemeExecRecordService.getInstance().cancel(mcRptSchemeBean);
            //发起取消
            McRptSchemeWebApiService.sendRecNotice2Master(mcRptSchemeBean);
        }
    }

    /**
     * Re-syncs one batch's status. It first tries a shortcut through the integration service,
     * skips batches that are already fully received, and otherwise maps the master's reported
     * status onto the local record.
     */
    public static void checkRecordStatus (Long executeBatchId, IFormView formView) {
        McRptSchemeBean mcRptSchemeBean = get(executeBatchId);
        if (mcRptSchemeBean != null) {
            // If the snapshot succeeded and an integration execution id exists, the integration
            // run's state is checked first; on success the record is synced and the method returns
            // early without showing a tip.
            if (McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS.getNumber().equals(mcRptSchemeBean.getDetail().getStatus())
                    && IDUtils.isNotNull(mcRptSchemeBean.getDetail().getExecId())) {
                IscStateResult iscStateResult = IscServiceHelper.getExecutionStateById(mcRptSchemeBean.getDetail().getExecId());
                if (iscStateResult.isSuccess()) {
                    ErpMcRptSchemeExecRecordService.getInstance().syncIscIntegerationSuccess(mcRptSchemeBean);
                    return ;
                }
            }
            // Fully received is a final local state, so the master is not queried and no tip is
            // shown.
            if (McSchemeRecordStatusEnum.ALL_RECEIVE.getNumber().equals(mcRptSchemeBean.getDetail().getStatus())){
                return ;
            }
            // The master returns a map with "status" and "info"; info becomes the message stored
            // with the new local status.
            CustomApiResult<Object> result = McRptSchemeWebApiService.sendCheckStatus2Master(mcRptSchemeBean);
            if (result.isStatus() && result.getData() != null) {
                Map<String, Object> data = (Map<String, Object>) result.getData();
                String status = (String) data.get("status");

                String info = (String) data.get("info");
                // Master all-received or partially-received statuses map to the matching local
                // status, and cancel-received cancels the local record. Any other status changes
                // nothing, except the notice-failed case below.
                if (McRecSchemeStatusEnum.ALL_RECEIVE.getCode().equals(status)) {
                    ErpMcRptSchemeExecRecordService.getInstance().updateStatus(mcRptSchemeBean.getDetail(), McSchemeRecordStatusEnum.ALL_RECEIVE, info);
                } else if (McRecSchemeStatusEnum.PORTION_RECEIVE.getCode().equals(status)) {
                    ErpMcRptSchemeExecRecordService.getInstance().updateStatus(mcRptSchemeBean.getDetail(), McSchemeRecordStatusEnum.PORTION_RECEIVE, info);
                } else if (McRecSchemeStatusEnum.CANCEL_RECEIVE.getCode().equals(status)) {
                    //取消接收
                    ErpMcRptSchemeExecRecordService.getInstance().cancel(mcRptSchemeBean);
                }else if (McSchemeRecordStatusEnum.NOTICE_FAIL.getNumber().equals(mcRptSchemeBean.getDetail().getStatus())
                    && (McRecSchemeStatusEnum.WAIT.getCode().equals(status) || McRecSchemeStatusEnum.EXCEPTION.getCode().equals(status))){
                    //通知失败 且 中心为待接收或异常  = 改回待接收
                    ErpMcRptSchemeExecRecordService.getInstance().updateStatus(mcRptSchemeBean.getDetail(), McSchemeRecordStatusEnum.WAIT_RECEIVE, info);
                }
            } else if (!result.isStatus() && "101".equals(result.getErrorCode())
                && McSchemeRecordStatusEnum.NULL.getNumber().equals(mcRptSchemeBean.getDetail().getStatus())) {
                //接口异常 且 null-等待接收  = 校验失败
                ErpMcRptSchemeExecRecordService.getInstance().updateStatus(mcRptSchemeBean.getDetail(), McSchemeRecordStatusEnum.VALIDATE_FAIL, "");
            }
            // This tip is shown on every path that reaches here, even when the master call failed
            // or its status matched no branch.
            formView.showTipNotification(String.format(ResManager.loadKDString("方案“%s”状态同步检查成功。", "ErpMcRptSchemeHelper_2", "epm-epbs-formplugin", new Object[]{}), mcRptSchemeBean.getNameString()));
        }
    }

    /**
     * 获取有效业务模型
     *
     * @param modelId
     * @param appnum
     * @return
     */
    public static Collection<Long> getEffectiveBizModelId (Long modelId, String appnum) {
        // A non-null modelId filters by tarmodel_id alone and ignores appnum; a null modelId
        // filters by appnum alone.
        QFBuilder qfBuilder = new QFBuilder();
        if (!IDUtils.isNull(modelId)) {
            qfBuilder.and("tarmodel_id", "=", modelId);
        } else {
            qfBuilder.and("appnum", "=", appnum);
        }

        // Duplicates collapse in the set; for example, notice rows with biz models 5, 5 and 7 give
        // {5, 7}. If nothing matches, the set is empty.
        Set<Long> set = QueryServiceHelper.query("epbs_mc_scheme_notice",
                        "tarbizmodel",
                        qfBuilder.toArray())
                .stream()
                .map(e -> e.getLong("tarbizmodel"))
                .collect(Collectors.toSet());
        return set;
    }

    public static void openBizAppDimRangeForm (AbstractFormPlugin formPlugin, Long schemeId) {
        // Nothing happens when no scheme is selected.
        if (IDUtils.isNull(schemeId)) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();

        McRptSchemeBean query = McRptSchemeService.getInstance().query(schemeId);
        BaseModelBean model = ModelCacheHelper.getModel(query.getModelId());

        // The form depends on the source app of the scheme's model: an EB app opens
        // eb_mc_dimrange, a CM app opens bcm_mc_dimrange, and any other app opens the default
        // epbs_mc_dimrange.
        String formId = "epbs_mc_dimrange";
        if (AppTypeEnum.isEbApp(model.getSrcAppNum())) {
            formId = "eb_mc_dimrange";
        } else if (AppTypeEnum.isCMApp(model.getSrcAppNum())) {
            formId = "bcm_mc_dimrange";
        }
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The range form receives the scheme id; its return data comes back through
        // UP_CLOSE_CALLBACK_KEY and is used as the dimMemberJson for execute.
        formShowParameter.setCustomParam("schemeId", schemeId);
        //监听回调
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, UP_CLOSE_CALLBACK_KEY));
        formPlugin.getView().showForm(formShowParameter);
    }

    /**
     * Finds the notice whose target is this model and biz model pair, and returns that notice's
     * source model and biz model under the tar* keys. The map always has all four keys, with null
     * values when no notice exists.
     */
    public static Map<String, Object> getTargetModel (Long modelId, Long bizModelId) {
        QFilter qFilter = new QFilter("tarmodel", "=", modelId).and("tarbizModel", "=", bizModelId);

        DynamicObject dy = BusinessDataServiceHelper.loadSingle("epbs_mc_scheme_notice", "srcmodel,srcbizmodel,srcmodelname,srcbizmodelname", qFilter.toArray());

        Map<String, Object> map = new HashMap<>(16);

        if (dy != null) {
            long srcmodel = dy.getLong("srcmodel");
            long srcbizmodel = dy.getLong("srcbizmodel");
            // The names are looked up with the tenant info of the given model pair and the source
            // app number of modelId's model, which picks the biz model entity.
            Map<Long, Object> res = queryNames(srcmodel, srcbizmodel, ModelCacheHelper.get(modelId).getModel().getSrcAppNum(), McRptSchemeBean.queryTenantBean(modelId, bizModelId));
            map.put("tarmodel", srcmodel);
            //优先取反查的名称，否则取通知记录中的名称
            map.put("tarmodelname", res.getOrDefault(srcmodel, dy.getString("srcmodelname")));
            map.put("tarbizmodel", srcbizmodel);
            map.put("tarbizmodelname", res.getOrDefault(srcbizmodel, dy.getString("srcbizmodelname")));
        } else {
            map.put("tarmodel", null);
            map.put("tarmodelname", null);
            map.put("tarbizmodel", null);
            map.put("tarbizmodelname", null);
        }
        return map;
    }

    /**
     * Makes one name/number API call that asks for the epbs_model name and, when bizModelId is
     * set, the name of the app's biz model entity. It returns id-to-LocaleString entries only for
     * ids the response resolves, so callers read it with getOrDefault.
     */
    public static Map<Long, Object> queryNames (Long modelId, Long bizModelId, String appnum, CstyTenantInfo info) {
        QueryNameNumberDBWebApiService.ParamBuilder paramBuilder = new QueryNameNumberDBWebApiService.ParamBuilder();
        paramBuilder.addParam("epbs_model", modelId);
        if (IDUtils.isNotNull(bizModelId)) {
            String bigModelEntity = AppDatasetEnum.getByNumber(appnum).getBigModelEntity();
            paramBuilder.addParam(bigModelEntity, bizModelId);
        }

        JSONObject res = paramBuilder.build(info);

        Map<Long, Object> map = new HashMap<>(16);
        JSONObject jsonObject = QueryNameNumberDBWebApiService.resovleResult(res, "epbs_model", modelId);
        if (jsonObject != null) {
            map.put(modelId, LocaleString.fromMap((Map<String, String>) jsonObject.get("name")));
        }
        jsonObject = QueryNameNumberDBWebApiService.resovleResult(res, AppDatasetEnum.getByNumber(appnum).getBigModelEntity(), bizModelId);
        if (jsonObject != null) {
            map.put(bizModelId, LocaleString.fromMap((Map<String, String>) jsonObject.get("name")));
        }
        return map;
    }

    public static void openExecuteRecordForm (Long schemeId, String formId, AbstractFormPlugin formPlugin) {
        if (IDUtils.isNull(schemeId)) {
            return;
        }
        // A logFormId already passed to the current view is forwarded unchanged; only when it is
        // absent is one derived from the model's app: EB gives eb_mc_rptsnapshot, CM gives
        // bcm_mc_rptsnapshot, and anything else gives emr_mc_rptsnapshot.
        String logFormId = (String) formPlugin.getView().getFormShowParameter().getCustomParam("logFormId");
        if (StringUtils.isEmpty(logFormId)) {
            McRptSchemeBean query = McRptSchemeService.getInstance().query(schemeId);

            String srcAppNum = ModelCacheHelper.get(query.getModelId()).getModel().getSrcAppNum();
            if (AppTypeEnum.isEbApp(srcAppNum)) {
                logFormId = "eb_mc_rptsnapshot";
            } else if (AppTypeEnum.isCMApp(srcAppNum)) {
                logFormId = "bcm_mc_rptsnapshot";
            } else {
                logFormId = "emr_mc_rptsnapshot";
            }
        }

        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId(formId);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, formPlugin.getView(), formPlugin.getView().getFormShowParameter().getAppId());
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("logFormId", logFormId);
        // The page id joins the current page id and the scheme id, so each scheme gets its own
        // tab; for example, page "abc" and scheme 42 give "abc&42".
        formShowParameter.setPageId(formPlugin.getPageCache().getPageId() + "&" + schemeId);
        //监听子页面回调
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, formId));
        // The list shows only records whose scheme_id is the selected scheme.
        formShowParameter.getListFilterParameter().setFilter(new QFilter("scheme_id", "=", schemeId));
        formPlugin.getView().showForm(formShowParameter);
    }
}
