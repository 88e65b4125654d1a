/*
 * Drives the filter panel of the execution log report. When the form is opened with a scheme id,
 * it presets that scheme and suppresses the default saved filter scheme. If a target is also
 * passed, it fills the target fields and searches at once. The scheme and strategy pickers are
 * filtered by model permission and by the chosen scheme's model. The receiving-target field opens
 * a picker whose close callback writes names to receive_tar and ids to dimsvalue. beforeQuery
 * turns the panel into one QFilter plus the tenantId, appNum and schemeId parameters read by
 * ErpMcLogReportListPlugin.
 */
package kd.epm.epbs.formplugin.erp.log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.bosscheme.BosSchemeHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McSchemeTarSelectBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;
import kd.epm.epbs.business.erp.service.McSchemeService;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.common.reportform.EpbsAbstractReportFormPlugin;
import kd.epm.epbs.formplugin.erp.ErpMcSchemeTarFormHelper;

/**
 * 集成策略执行报表界面
 * 
 */
public class ErpMcExecuteLogReportFormPlugin extends EpbsAbstractReportFormPlugin {

    public final static String TAR_MODEL = "tarmodelid";
    public final static String TAR_BIZMODE = "tarbizmodelid";
    private static final String TENANT = "tenant";
    /**
     * Field showing the chosen target names; its ids are kept in the dimsvalue field.
     */
    public final static String RECEIVE_TAR = "receive_tar";

    @Override
    public void initialize() {
		super.initialize();
    }
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		addF7SelectListener(this, "scheme", "strategy");
		// Clicks are handled in click for keys in fields; only RECEIVE_TAR is registered here.
		addClickListeners(RECEIVE_TAR);
	}
	
	@Override
	protected void setDefaultValue() {
		Long schemeId = ErpMcExcuteDetailLogHelper.getSchemeId(getView().getFormShowParameter());
		
		if (IDUtils.isNotNull(schemeId)) {
			// 取消方案列表中的默认方案
			BosSchemeHelper.initSchemeList(getControl("reportfilterap"), sbfilters->{
				sbfilters.forEach(a->{
					if (a.isDefault()) {
						a.setDefault(false);
					}
				});
				
				return sbfilters;
			});
			
			// Setting scheme fires propertyChanged, which clears receive_tar, dimsvalue and
			// strategy, so the target must be written after this line.
			getModel().setValue("scheme", schemeId);
			
			McSchemeTarSelectBean tarBean = ErpMcExcuteDetailLogHelper.getTarBean(getView().getFormShowParameter());
			if (tarBean != null) {
				// 上级指定目标，赋值和触发执行
				ErpMcSchemeTarFormHelper.formatValues(Collections.singletonList(tarBean), (nameStr, idStr)->{
		            // Names and ids are joined with ";", e.g. one target gives "Name" and "id";
		            // beforeQuery later parses dimsvalue through getTarIds2Qfilter.
		            getModel().setValue(RECEIVE_TAR, String.join(";", nameStr));
		            getModel().setValue("dimsvalue", String.join(";", idStr));
				});
				
				ReportFilter reportFilter = getControl("reportfilterap");
				// Runs the query right away, so the report opens already filtered to the given
				// target.
				reportFilter.search();
			}
		}
		
		// The parent's defaults run after the preset values.
		super.setDefaultValue();
	}

    public Long getSchemeId() {
        return IDUtils.toLong2(getModel().getValue("scheme"));
    }

    public McSchemeBean getSchemeBean() {
        // Queried again on every call; nothing is cached.
        return McSchemeService.getInstance().queryOne(getSchemeId());
    }

    @Override
    protected ModelF7ParamContext getModelF7Param() {
        return ModelListHelper.createTempModelF7Ctx2Erp(getView().getFormShowParameter());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        if (e.getProperty().getName().equals("scheme")) {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            // Only schemes whose model is among the effective model ids of the current user
            // context can be picked.
            Collection<Long> limitedModelIds = getModelF7Param().getEffectiveModelIds();
            //权限过滤方案
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("model","in",limitedModelIds));
        } else if (!verifyScheme()) {
            e.setCancel(true);
        } else if (e.getProperty().getName().equals("strategy")) {
            McSchemeBean schemeBean = getSchemeBean();
            // 过略出策略级的
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(ErpMcStrategyHelper.getPageQFilter(schemeBean.getModelId()));
        }
    }

    protected boolean verifyScheme() {
        // A scheme id of 0 counts as no scheme chosen.
        if (getSchemeId() == 0) {
            //请先选择集成方案
            getView().showTipNotification(ResManager.loadKDString("\u5206\u53d1\u65b9\u6848\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ErpMcExecuteLogReportFormPlugin_1", "epm-epbs-formplugin"));
            return false;
        }
        return true;
    }

    @Override public void click(EventObject evt) {
        super.click(evt);
        final String clickKey = ((Control) evt.getSource()).getKey();
        // Clicks on the target, its id field or strategy all require a scheme and then open the
        // target picker.
        if(fields.contains(clickKey)) {
            if (!verifyScheme()) {
                return;
            }

            fTarClick();
        }
    }

    protected void fTarClick() {
		ErpMcSchemeTarFormHelper.openShow((e)->{
			// The picker needs the scheme id to list its targets, and the callback id "fTarClick"
			// is matched in closedCallBack.
			e.setCustomParam("schemeId", getSchemeId());
			e.setCloseCallBack(new CloseCallBack(this, "fTarClick"));
			
			return getView();
		});
    }

    @Override public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        closedCallBackEvent.getReturnData();
		if ("fTarClick".equals(actionId)) {
			// getClickCloseBack turns the picker's returned data into name and id lists, which are
			// stored in the same way as in setDefaultValue.
			ErpMcSchemeTarFormHelper.getClickCloseBack(closedCallBackEvent, (nameStr, idStr)->{
                getModel().setValue(RECEIVE_TAR, String.join(";", nameStr));
                getModel().setValue("dimsvalue", String.join(";", idStr));
			});
		} 
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo info = queryParam.getFilter();
        // Every query is limited to the chosen scheme; the strategy, target, date and status
        // filters are then added with AND.
        Long schemeId = IDUtils.toLong2(info.getDynamicObject("scheme"));
        QFilter filter = new QFilter("schemeid", "=", schemeId);

        DynamicObject strategy = info.getDynamicObject("strategy");
        if (strategy != null) {
            // The strategy is matched by its number, not its id.
            filter.and(new QFilter("strategynum", "=", strategy.getString("number")));
        }

        // Each target parsed from dimsvalue gives a triple: item1 is written as tenantId, so with
        // several targets the last one's tenant is kept, and item2 and item3 must both match
        // tarmodel and tarbizmodel.
        filter.and(ErpMcSchemeTarFormHelper.getTarIds2Qfilter(info.getString("dimsvalue"), p->{
        	queryParam.getCustomParam().put("tenantId", p.item1);
        	return new QFilter("tarmodel", "=", p.item2).and(
        		  new QFilter("tarbizmodel", "=", p.item3));
        }));
        // The scheme's apptype is passed so that the list plugin can hide business-model columns
        // for CM apps.
        queryParam.getCustomParam().put("appNum", info.getDynamicObject("scheme").getString("apptype"));
        queryParam.getCustomParam().put("schemeId",schemeId);

        String executedate = info.getString("executedate");
        // Code "3" means a custom range: sdate is inclusive, edate exclusive, and either bound may
        // be missing.
        if ("3".equals(executedate)) {
            Date sdate = info.getDate("sdate");
            Date edate = info.getDate("edate");
            if (sdate != null) {
                filter.and(new QFilter("opdate", ">=", sdate));
            }
            if (edate != null) {
                filter.and(new QFilter("opdate", "<", edate));
            }

        } else {
            if (StringUtils.isEmpty(executedate)) {
                // An empty choice is treated as code "0"; getDateRange maps the code to a
                // half-open [p1, p2) range, and a null range adds no date filter.
                executedate = "0";
            }
            Pair<Date, Date> dateRange = DateTimeUtils.getDateRange(executedate, null);
            if (dateRange != null) {
                filter.and(new QFilter("opdate", ">=", dateRange.p1).and(
                        new QFilter("opdate", "<", dateRange.p2)));
            }
        }
        String executestatus = info.getString("executestatus");
        if (StringUtils.isNotEmpty(executestatus)) {
            // A comma list such as "1,,2" becomes ["1", "2"]; if nothing remains, status is not
            // filtered.
            List<String> collect = Arrays.stream(executestatus.split(",")).filter(e -> StringUtils.isNotEmpty(e)).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                filter.and(new QFilter("status", "in", collect));
            }
        }
        // The list plugin reads this filter as element 0 of the custom filters, so it must be the
        // only one added here.
        queryParam.getCustomFilter().add(filter);

    }

    @Override
    protected boolean formatDimsFormPanel(String key, DynamicObject scheme) {
        // Makes no panel changes and just reports true, so the call in afterSetModelValue does
        // nothing further.
        return true;
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        // If the scheme's model is outside the limited model ids, the scheme is cleared and a
        // no-permission message is shown instead.
        if(scheme!=null && scheme.getDynamicObject("scheme")!=null) {
            McSchemeBean mcSchemeBean = McSchemeService.getInstance().queryOne(scheme.getDynamicObject("scheme").getLong("id"));
            // This check uses the limited model ids, while the scheme picker uses the effective
            // ones.
            if (getModelF7Param().getLimitedModelIds().contains(mcSchemeBean.getModelId())) {
                changeUserMemoryBean();
                formatDimsFormPanel(null,scheme);
            } else {
                setValueAndAfterChangeUserMemoryKey("scheme", null);
                getView().showTipNotification(ModelPermHelper.getNoModelPermMsg(scheme.getDynamicObject("scheme").getDynamicObject("model").getString("name")));
            }
        }
    }

    //接收协议表清空的目标
    private List<String> fields = Arrays.asList(RECEIVE_TAR, "dimsvalue", "strategy");

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        // The target and strategy belong to the old scheme, so all three fields are cleared when
        // it changes.
        if(name.equals("scheme")) {
            fields.forEach(f-> {
                getModel().setValue(f, null);

            });
        }
    }
}
