/*
 * Validates the query conditions of a report that traces OLAP data changes, and opens trace
 * details from it. verfiyData lets a search through only when every dimension of the query has a
 * member set with members in it and the member combinations number at most 10000. A count above
 * the configured limit brings up a confirmation instead of running. Confirming stores the
 * NO_CHECK_QUERY flag and searches again, so the next check skips the prompt and then clears the
 * flag. Clicking a traceid or transactionid cell opens a modal detail form with that value and the
 * model context.
 */
package kd.epm.epbs.formplugin.log.olap.v2;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.portal.util.MetaDataUtil;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * @Description 分析跟踪日志
 */
public class TraceOlapLogPluginV2 extends AbstractOlapLogFormPluginV2 implements HyperLinkClickListener {

    /**
     * Callback id that lets confirmCallBack recognise the answer to the large-range confirmation.
     */
    private static final String ValidateQueryParam = "ValidateQueryParam";
    /**
     * Page-cache key set after the user confirms a large query; verfiyData removes it once a
     * search passes, so one confirmation covers one search.
     */
    private static final String NO_CHECK_QUERY = "nocheckquery";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportList = (ReportList)this.getView().getControl("reportlistap");
        // Routes clicks on report list hyperlinks to hyperLinkClick below.
        reportList.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    protected boolean verfiyData(ReportQueryParam param) {
        if (super.verfiyData(param)) {
            AuditLogQueryParam queryParam = (AuditLogQueryParam)param.getCustomParam().get("queryparam_key");
            if (queryParam != null) {
                //添加检验维度选择是否完整
                Map<String, Set<String>> dimMemberMap = queryParam.getDimMemberMap();
                // Counts dimensions whose selected member set is empty; a single one blocks the
                // query.
                long emptyCount = dimMemberMap.entrySet().stream().filter((e) -> {
                    return CollectionUtils.isEmpty(e.getValue());
                }).count();
                List<Dimension> dimensionList = queryParam.getDimensionList();
                // The map may hold fewer entries than the model has dimensions, for example 3
                // selected out of 4, which is also treated as incomplete.
                if (dimMemberMap.size() < dimensionList.size() || emptyCount > 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择完整维度。", "AbstractOlapLogPlugin_28", "epm-epbs-formplugin", new Object[0]));
                    return false;
                }

                //获取最大查询限制
                int maxQueryCount = ParamSettingServiceHelper.getInt(0L, "POlapLogMaxQueryCount");
                //计算维度成员组合个数
                long groupSize = 1L;
                // Multiplies the set sizes one dimension at a time and stops as soon as the
                // product passes 10000; for example 50 × 50 × 5 fails at the third dimension with
                // 12500. This hard cap applies even after the user has confirmed.
                for(Map.Entry<String, Set<String>> entry : dimMemberMap.entrySet()) {
                    groupSize *= entry.getValue().size();
                    if(groupSize > 10000) {
                        String msg = ResManager.loadKDString("选择上级成员会查询所有下级明细成员的数据，不支持查询维度成员组合个数超过10000，请缩小查询数据范围。", "TraceOlapLogPluginV2_1", "epm-epbs-formplugin", new Object[0]);
                        this.getView().showTipNotification(msg);
                        return false;
                    }
                }

                //判断当前维度选择的成员组合个数是否超过参数设置的查询数量限制(maxQueryCount)
                if(this.getPageCache().get(NO_CHECK_QUERY) == null && groupSize > maxQueryCount) {
                    String msg = ResManager.loadKDString("选择成员范围较大，预计耗时较长，是否确定执行该操作？", "AbstractOlapLogPlugin_30", "epm-epbs-formplugin", new Object[0]);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ValidateQueryParam, this));
                    return false;
                } else {
                    // Clears the confirmation so a later search with a large range prompts again.
                    this.getPageCache().remove(NO_CHECK_QUERY);
                }
            }
            // A query without the custom queryparam_key entry skips every dimension check.
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        //选择维度成员数量较多
        String callBackId = evt.getCallBackId();
        // Acts only on a Yes answer to this plugin's own confirmation; other callbacks are left to
        // the superclass.
        if (ValidateQueryParam.equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // Stores the flag, then reruns the filter search so verfiyData runs again without the
            // size prompt.
            this.getView().getPageCache().put(NO_CHECK_QUERY, "1");
            ReportFilter reportFilter = (ReportFilter)this.getControl("reportfilterap");
            reportFilter.search();
        }
    }

    @Override
    protected void formatColumns(List<Dimension> dims) {
        super.formatColumns(dims);
        // Links are added only when dimensions exist and MetaDataUtil accepts the detail form id
        // built by getTraceMsgFormId.
        if (CollectionUtils.isNotEmpty(dims) && new MetaDataUtil().checkNumber(getTraceMsgFormId())) {
            ReportList reportList = (ReportList)this.getControl("reportlistap");
            reportList.getColumns().stream().filter((e) -> {
                return e instanceof ReportColumn;
            }).filter((e) -> {
                return ((ReportColumn)e).getFieldKey().equals("traceid") || ((ReportColumn)e).getFieldKey().equals("transactionid");
            }).forEach((e) -> {
                ((ReportColumn)e).setHyperlink(true);
            });
        }

    }

    /**
     * Picks the detail form number from the model's source app: two app types have fixed forms,
     * and any other app number such as "abc" gives "abc_olap_log_msg".
     */
    private String getTraceMsgFormId() {
        String formId = "";
        BaseModelBean model = ModelCacheHelper.getModel(this.getModelId());
        if (AppTypeEnum.isCMApp(model.getSrcAppNum())) {
            formId = "bcm_olap_log_msg";
        } else if (AppTypeEnum.isEbApp(model.getSrcAppNum())) {
            formId = "eb_olap_log_msg";
        } else {
            formId = model.getSrcAppNum() + "_olap_log_msg";
        }

        return formId;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList reportList = (ReportList)this.getView().getControl("reportlistap");
        // Reads the clicked row from the report model; the clicked column key selects the value
        // passed on.
        DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
        String col = event.getFieldName();
        String value = rowData.getString(col);
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId(this.getTraceMsgFormId());
        formparam.setParentPageId(this.getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("cubeNumber", ModelCacheHelper.getModel(this.getModelId()).getNumber());
        // The business model is optional and is passed only when one is selected on this form.
        DynamicObject bizModel = (DynamicObject)this.getModel().getValue("bizmodel");
        if (bizModel != null) {
            formparam.setCustomParam("bizmodel", bizModel.getLong("id"));
        }

        formparam.setCustomParam("KEY_MODEL_ID", this.getModelId());
        // The column key becomes the parameter name, so a traceid click sends "traceid" with that
        // row's value.
        formparam.setCustomParam(col, value);
        Optional<AbstractReportColumn> first = reportList.getColumns().stream().filter((e) -> {
            return e instanceof ReportColumn;
        }).filter((e) -> {
            return ((ReportColumn)e).getFieldKey().equals(col);
        }).findFirst();
        // Uses the clicked column's caption as the form title; without a matching column the form
        // keeps its default caption.
        if (first.isPresent()) {
            formparam.setCaption(first.get().getCaption().getLocaleValue());
        }

        this.getView().showForm(formparam);
    }
}
