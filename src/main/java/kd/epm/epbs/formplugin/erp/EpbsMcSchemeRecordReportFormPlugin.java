/*
 * Runs a report of scheme records, turning a filter panel (model, business model, strategy,
 * targets, time range) into query filters and rewriting id columns of the returned rows into
 * readable names. When the model changes, its id goes into the page cache under "KEY_MODEL_ID", so
 * getEntityType can clone the entity type and repoint the business-model field at that model's
 * big-model entity without touching shared metadata. verifyQuery checks the time range before
 * beforeQuery builds the filters. afterQuery and preProcessExportData hide the business-model
 * columns when the model's source app has no big-model entity. Row processing collects ids per
 * entity, queries each entity once and writes names back into the rows.
 */
package kd.epm.epbs.formplugin.erp;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SearchEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.common.reportform.EpbsAbstractReportFormPlugin;

public class EpbsMcSchemeRecordReportFormPlugin extends EpbsAbstractReportFormPlugin {


    public static final String START_DATETIME = "starttime";
    public static final String END_DATETIME = "endtime";
    /**
     * Field key of the business-model F7; its id is read in beforeQuery as "bigmodel_id".
     */
    public static final String BIZ_MODEL="bigmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Business model and strategy get F7 listeners so beforeF7Select can narrow their lists to
        // the current model; f_tar is handled as a click that opens a separate selection form.
        addF7SelectListener(this, BIZ_MODEL,"f_strategy");
        this.addClickListeners(new String[]{"f_tar"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initStartDate();
        init2AfterCreateNewData();
    }
    /**
     * Sets starttime to 00:00 on day 1 of the current month in the system default zone, so day 17
     * of a month yields day 1 at midnight local time; endtime stays empty, which beforeQuery
     * treats as no upper bound.
     */
    protected void initStartDate() {
        LocalDate firstDayOfMonth = LocalDate.now().withDayOfMonth(1);
        LocalDateTime startOfMonth = firstDayOfMonth.atStartOfDay();
        getModel().setValue("starttime", Date.from(startOfMonth.atZone(ZoneId.systemDefault()).toInstant()));

    }

    @Override
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        // When a remembered model is restored, its id is cached for getEntityType. The property is
        // rebuilt only when the view's entity type is a different instance from the one
        // EntityMetadataCache returns, so the cached metadata itself is never changed here.
        if (curNode.getControlKey().equals("model")) {
            getPageCache().put("KEY_MODEL_ID", getModelId() + "");
            MainEntityType type = getView().getModel().getDataEntityType();
            if (type != EntityMetadataCache.getDataEntityType(type.getName())) {
                rebuildProp(getModelId(), type);
            }
        }
    }
    public void init2AfterCreateNewData(){
        setDefaultValue();
    }

    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if ("f_tar".equals(clickKey)) {
            fTarClick();
        }
    }

    protected void fTarClick() {
        // Passes the current model id as srcModelId; the action id "fTarClick" routes the chosen
        // targets back through closedCallBack.
        ErpMcSchemeTarFormHelper.openShow(e -> {
            e.setCustomParam("srcModelId", getModel().getValue("model_id"));
            e.setCloseCallBack(new CloseCallBack(this, "fTarClick"));
            return getView();
        });
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("fTarClick".equals(actionId)) {
            // Names are joined with ";" for display in f_tar, and ids are joined the same way into
            // f_tar_ids, which addTarFilter later turns back into a filter.
            ErpMcSchemeTarFormHelper.getClickCloseBack(closedCallBackEvent, (nameStr, idStr) -> {
                getModel().setValue("f_tar", String.join(";", nameStr));
                getModel().setValue("f_tar_ids", String.join(";", idStr));

            });
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String name = e.getProperty().getName();
        if (BIZ_MODEL.equals(name)) {
            ListShowParameter f7FormShowParameter = (ListShowParameter) e.getFormShowParameter();
            // Limits the business-model list to records whose model equals the selected model.
            f7FormShowParameter.getListFilterParameter().getQFilters().add(new QFilter("model", "=", getModelId()));
        } else if ("f_strategy".equals(name)) {
            ListShowParameter f7FormShowParameter = (ListShowParameter) e.getFormShowParameter();
            // The strategy list filter comes from ErpMcStrategyHelper for the same model id.
            f7FormShowParameter.getListFilterParameter().getQFilters().add(ErpMcStrategyHelper.getPageQFilter(getModelId()));
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The new model id is cached first, so later getEntityType calls rebuild against it.
        // Business model, targets and strategy are cleared because they were picked for the
        // previous model.
        if (name.equals("model")) {
            getPageCache().put("KEY_MODEL_ID", getModelId() + "");
            getModel().setValue(BIZ_MODEL, null);
            getModel().setValue("f_tar", null);
            getModel().setValue("f_tar_ids", null);
            getModel().setValue("f_strategy", null);
        }
    }

    @Override
    protected ModelF7ParamContext getModelF7Param() {
        // Builds the model F7 context from this form's show parameter, using the ERP variant of
        // the temporary model helper.
        return ModelListHelper.createTempModelF7Ctx2Erp(getView().getFormShowParameter());
    }

    protected boolean formatDimsFormPanel(String key, DynamicObject modelDy) {
        return super.formatDimsFormPanel(key, modelDy);
    }


    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean bean = super.initUserMemoryBean();
        // Registers the business-model field as an F7 field in the remembered user settings.
        bean.getProp().setF7Fields(Collections.singletonList(BIZ_MODEL));
        return bean;
    }


    /**
     * Repoints the business-model basedata property at the big-model entity of the model's source
     * app and refreshes its complex type from that entity's metadata. With modelId 0, or when the
     * app has no big-model entity, the property is left as it was. Because it mutates the type it
     * receives, getEntityType passes it a clone.
     */
    public void rebuildProp(long modelId, MainEntityType copy) {
        BasedataProp datasetProp = (BasedataProp) copy.getProperty(BIZ_MODEL);
        if (modelId != 0) {
            String bigModelEntity = AppDatasetEnum.getByNumber(EpbsModelCacheHelper.getModel(modelId).getSrcAppNum()).getBigModelEntity();
            if (bigModelEntity != null) {
                datasetProp.setBaseEntityId(bigModelEntity);
                datasetProp.setComplexType(EntityMetadataCache.getDataEntityType(datasetProp.getBaseEntityId()));
            }
        }
    }


    /**
     * When a model id is cached, this clones the original entity type, rebuilds the business-model
     * property on the clone and hands the clone back, so each page gets its own copy. With no
     * cached id, the original type is used unchanged. A clone failure is rethrown as an unchecked
     * exception.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            String modelIdStr = getPageCache().get("KEY_MODEL_ID");
            if (StringUtils.isNotEmpty(modelIdStr)) {
                long modelId = IDUtils.toLong(modelIdStr);
                MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
                rebuildProp(modelId, copy);
                e.setNewEntityType(copy);
            }
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        if (super.verifyQuery(queryParam)) {
            Date startTime = (Date) getModel().getValue(START_DATETIME);
            Date endTime = (Date) getModel().getValue(END_DATETIME);
            // An empty end time passes. A start later than the end, even by one millisecond of
            // getTime(), blocks the query and shows a tip.
            if (endTime != null && startTime.getTime() > endTime.getTime()) {
                this.getView().showTipNotification(ResManager.loadKDString("开始时间不能大于结束时间。", "EpbsMcSchemeRecordReportFormPlugin_1", "epm-epbs-formplugin", new Object[0]));

                return false;
            }
            return true;
        } else {
            return false;
        }

    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Filters combine createtime >= start, an optional createtime <= end, and the scheme's
        // model, followed by the optional business-model, strategy and target filters, and finally
        // a filter excluding entry opstatus "0".
        QFBuilder qfBuilder = new QFBuilder();
        Date startTime = (Date) getModel().getValue(START_DATETIME);
        Date endTime = (Date) getModel().getValue(END_DATETIME);
        qfBuilder.add(new QFilter("createtime", ">=", startTime));
        if (endTime != null) {
            qfBuilder.add(new QFilter("createtime", "<=", endTime));
        }


        Long modelId = (Long) getModel().getValue("model_id");
        qfBuilder.add(new QFilter("scheme.model", "=", modelId));
        Long bizModelId = (Long) getModel().getValue("bigmodel_id");
        // An id of 0 means the basedata field is empty, so no business-model filter is added; the
        // same rule applies to the strategy below.
        if (bizModelId != 0) {
            qfBuilder.add(new QFilter("scheme.bizmodel", "=", bizModelId));
        }
        Long strategyId = (Long) getModel().getValue("f_strategy_id");
        if (strategyId != 0) {
            qfBuilder.add(new QFilter("entryentity.strategy", "=", strategyId));
        }
        addTarFilter(qfBuilder);

        //排除 opstatus 为 0 的记录
        qfBuilder.add(new QFilter("entryentity.opstatus", "!=", "0"));
        // These filters reach EpbsMcSchemeRecordReportListPlugin.query through the query
        // parameter's custom filter.
        queryParam.setCustomFilter(qfBuilder.getFilters());

    }

    protected void addTarFilter(QFBuilder qfBuilder) {
        String tarIds = (String) getModel().getValue("f_tar_ids");
        // The helper parses the ";"-joined ids into triples. Each triple becomes a filter on
        // tenant and target model, and adds target business model only when the third item is
        // greater than 0.
        qfBuilder.add(ErpMcSchemeTarFormHelper.getTarIds2Qfilter(tarIds, pair -> {
            QFilter qFilter = new QFilter("tenant", "=", pair.item1)
                    .and("tarmodel", "=", pair.item2);
            if ((Long) pair.item3 > 0) {
                qFilter.and("tarbizmodel", "=", pair.item3);
            }
            return qFilter;
        }));
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        // Uses the same check as afterQuery, so the export drops the srcbizmodel and tarbizmodel
        // columns exactly when the grid hides them.
        String bigModelEntity = AppDatasetEnum.getByNumber(EpbsModelCacheHelper.getModel(getModelId()).getSrcAppNum()).getBigModelEntity();
        if (bigModelEntity == null) {
            exportColumns.removeIf(o -> o instanceof ReportColumn && (((ReportColumn) o).getFieldKey().equals("srcbizmodel") || ((ReportColumn) o).getFieldKey().equals("tarbizmodel")));
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String bigModelEntity = AppDatasetEnum.getByNumber(EpbsModelCacheHelper.getModel(getModelId()).getSrcAppNum()).getBigModelEntity();
        if (bigModelEntity == null) {
            // Hides both business-model columns on the report grid after each query for models
            // whose source app has no big-model entity.
            ReportList reportList = (ReportList) getControl("reportlistap");
            reportList.setColumnProperty("srcbizmodel", "visible", false);
            reportList.setColumnProperty("tarbizmodel", "visible", false);
        }
    }

    @Override
    public void search(SearchEvent searchEvent) {
        ReportQueryParam repotParam = searchEvent.getRepotParam();
    }

    protected Long getBizModelId() {
        return IDUtils.toLong2(getModel().getValue(BIZ_MODEL));
    }

    /**
     * Groups the ids to look up by entity number: bizid under the row's entitynumber, srcbizmodel
     * under the big-model entity of the row's source app when it has one, and scheme under
     * "epbs_mc_disscheme". Sets merge repeats, so two rows of the same entity both holding bizid 5
     * give that entity {5}.
     */
    protected Map<String, Set<Long>> getBizDataMap(DynamicObjectCollection rowData) {
        Map<String, Set<Long>> bizDataMap = new HashMap<>(16);

        for (DynamicObject rowDatum : rowData) {
            String entityNumber = rowDatum.getString("entitynumber");
            Set<Long> bizIdSet = bizDataMap.computeIfAbsent(entityNumber, k -> new HashSet<>(16));
            bizIdSet.add(rowDatum.getLong("bizid"));
            String srcAppNum = rowDatum.getString("srcmodel.srcappnum");

            String bigModelEntity = AppDatasetEnum.getByNumber(srcAppNum).getBigModelEntity();
            if (bigModelEntity != null) {
                bizIdSet = bizDataMap.computeIfAbsent(bigModelEntity, k -> new HashSet<>(16));
                bizIdSet.add(rowDatum.getLong("srcbizmodel"));
            }
            bizIdSet = bizDataMap.computeIfAbsent("epbs_mc_disscheme", k -> new HashSet<>(16));
            bizIdSet.add(rowDatum.getLong("scheme"));


        }
        return bizDataMap;
    }

    /**
     * Runs one "id in" query per entity. Scheme records map their entry target model and target
     * business-model ids to names with an empty number, and every other entity maps id to number
     * and name. A failing query is skipped, so its ids simply stay unresolved.
     */
    protected Map<Long, Pair<String, String>> getBizDataDyMap(DynamicObjectCollection rowData) {
        Map<String, Set<Long>> bizDataMap = getBizDataMap(rowData);
        Map<Long, Pair<String, String>> bizDataDyMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : bizDataMap.entrySet()) {
            try {
                QFilter[] qFilters = new QFilter("id", "in", entry.getValue()).toArray();
                if ("epbs_mc_disscheme".equals(entry.getKey())) {
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entry.getKey(), "id,entryentity.tarmodel,entryentity.tarmodelname as tarmodelname,entryentity.tarbizmodel,entryentity.tarbizmodelname as tarbizmodelname", qFilters);
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        bizDataDyMap.put(dynamicObject.getLong("entryentity.tarmodel"), new Pair<>("", dynamicObject.getString("tarmodelname")));
                        bizDataDyMap.put(dynamicObject.getLong("entryentity.tarbizmodel"), new Pair<>("", dynamicObject.getString("tarbizmodelname")));
                    }
                    continue;

                }

                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entry.getKey(), "id,number,name", qFilters);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    bizDataDyMap.put(dynamicObject.getLong("id"), new Pair<>(dynamicObject.getString("number"), dynamicObject.getString("name")));
                }
            } catch (Exception ignored) {
            }
        }
        // Drops key 0 so empty references never pick up a name.
        bizDataDyMap.remove(0L);
        return bizDataDyMap;
    }

    /**
     * For bizid, writes the number and name into biznumber and bizname. Every other listed field
     * has its id replaced by the name. A field that cannot be read as a long, or whose id has no
     * entry in the map, is left unchanged.
     */
    protected void processRowData(DynamicObjectCollection rowData) {
        Map<Long, Pair<String, String>> bizDataDyMap = getBizDataDyMap(rowData);
        List<String> fields = Arrays.asList("bizid", "bizname", "srcbizmodel", "tarmodel", "tarbizmodel");
        for (DynamicObject rowDatum : rowData) {
            for (String field : fields) {
                try {
                    Pair<String, String> pair = bizDataDyMap.get(rowDatum.getLong(field));
                    if (pair != null) {
                        if (field.equals("bizid")) {
                            rowDatum.set("biznumber", pair.p1);
                            rowDatum.set("bizname", pair.p2);
                        } else {
                            rowDatum.set(field, pair.p2);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        try {
            // Runs after the base processing. Any error in name resolution is ignored, so the grid
            // still shows the raw rows.
            processRowData(rowData);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
    }

}
