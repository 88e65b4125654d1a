/*
 * Lists distribution notices. A row click opens the receive form for the target model's app. The
 * filter drops notices with the NULL status and keeps only models the F7 context allows. Business
 * model columns are hidden in CM apps. A custom data provider adds hidden fields the formatting
 * needs, and for each page of data it batch-loads target business model names into
 * tarbizmodelNameMap. packageData reads that map when formatting the tarbizmodelname cell, so it
 * depends on getData having filled it.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class ErpMcNoticeListPlugin extends AbstractBaseListPlugin {

    /**
     * Key under which the notice bean, serialized to JSON, is passed to the receive form as a
     * custom parameter.
     */
    public static final String KEY_NOTICE_PARAM = "MC_SCHEME_NOTICE_BEAN";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the default hyperlink handling so that only the receive form opens.
        args.setCancel(true);
        try {
            Long id = LongUtil.toLong(getFocusRowPkId());
            // Loads at most one notice by the focused row's primary key; if none is found, nothing
            // opens.
            List<McSchemeNoticeBean> bean = McSchemeNoticeService.getInstance().queryList(new QFilter("id", "=", id), 1);
            if (bean != null && bean.size() > 0) {
                McSchemeNoticeBean noticeBean = bean.get(0);
                String srcAppNum = ModelCacheHelper.getModel(noticeBean.getTarModelId()).getSrcAppNum();
                // The form id is an app prefix plus "_disscheme_receive". EB apps use the EB app
                // number, CM apps use "bcm", and any other app uses the EMR app number.
                String formId = "_disscheme_receive";
                if (AppTypeEnum.isEbApp(srcAppNum)) {
                    formId = AppTypeEnum.EB.getAppNum() + formId;
                } else if (AppTypeEnum.isCMApp(srcAppNum)) {
                    formId = "bcm" + formId;
                } else {
                    formId = AppTypeEnum.EMR.getAppNum() + formId;
                }
                Map<String, Object> map = new HashMap<>(16);
                map.put(KEY_NOTICE_PARAM, JSONUtils.toJson(noticeBean));
                FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(getView()
                        , formId, ShowType.MainNewTabPage, null, null, getView().getPageId(), map);
                getView().showForm(formShowParameter);
            }
        } catch (Exception e) {
            // Any failure is rethrown as a business exception carrying only the original message.
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    protected ModelF7ParamContext getModelF7Param() {
        return ModelListHelper.createTempModelF7Ctx2Erp(getView().getFormShowParameter());
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Excludes notices whose status equals the NULL status code.
        e.getQFilters().add(new QFilter("status", "!=", McSchemeNoticeStatusEnum.NULL.getCode()));
        // Keeps only notices whose target model is among the models the F7 context, built from
        // this list's show parameters, allows.
        e.getQFilters().add(new QFilter("tarmodel", "in", this.getModelF7Param().getLimitedModelIds()));

    }

    /**
     * Decided once from the list's app id, not per row: inside a CM app the list treats notices as
     * having no business models.
     */
    private boolean isNotHasBizModel() {
        String appId = getView().getFormShowParameter().getAppId();
        return AppTypeEnum.isCMApp(appId);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        boolean notHasBizModel = isNotHasBizModel();
        for (IListColumn listColumn : args.getListColumns()) {
            if (listColumn.getListFieldKey().equals("tarbizmodelname")
                    || listColumn.getListFieldKey().equals("srcbizmodelname")) {
                // In CM apps both business model name columns get visibility 0; otherwise they get
                // 63.
                listColumn.setVisible(notHasBizModel ? 0 : 63);
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getColKey().equals("tenantcode")) {
            String tenantinfo = e.getRowData().getString("tenantinfo");
            if (StringUtils.isNotEmpty(tenantinfo)) {
                // The cell shows only the text before the first colon of tenant info, e.g.
                // "t01:abc" shows "t01". Empty tenant info leaves the cell unchanged.
                e.setFormatValue(tenantinfo.split(":")[0]);
            }
        } else if (e.getColKey().equals("tarbizmodelname")) {
            // Reads the name cached by getData; a row whose business model id was not found gets
            // null.
            e.setFormatValue(tarbizmodelNameMap.get(e.getRowData().getLong("tarbizmodel")));
        }
    }
    /**
     * Filled by the data provider's getData and never cleared, so names accumulate across pages
     * for the plugin's lifetime.
     */
    Map<Long, String> tarbizmodelNameMap = new HashMap<>(16);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Computed once, so the anonymous provider below uses the same app-level decision for
        // every page.
        boolean isNotHasBizModel = isNotHasBizModel();
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public List<ListField> getListFields() {
                List<ListField> list = super.getListFields();

                Set<String> collect = list.stream().map(e -> e.getFieldName()).collect(Collectors.toSet());
                // Adds each of these fields that the list does not already query, backed by a bare
                // simple property, so their values are present in row data even when no column
                // shows them.
                Arrays.asList("tarbizmodel", "srcbizmodel", "scheme", "tenantinfo", "appnum").stream()
                        .filter(e -> !collect.contains(e))
                        .forEach(e -> {
                            ListField listField = new ListField(e);
                            listField.setListFieldKey(e);
                            listField.setFieldName(e);
                            DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
                            sourceSimpleProperty.setName(e);
                            listField.setFieldProp(sourceSimpleProperty);
                            list.add(listField);
                        });
                return list;
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dys = super.getData(start, limit);
                // Skipped for empty pages and in CM apps, in which case no names are loaded.
                if (CollectionUtils.isNotEmpty(dys) && !isNotHasBizModel) {
                    // 应用编码 - 目标业务模型ID - 行数据
                    Map<String, Map<Long, List<DynamicObject>>> map = new HashMap<>(16);
                    for (DynamicObject dy : dys) {
                        long tarbizmodel = dy.getLong("tarbizmodel");
                        String appnum = dy.getString("appnum");
                        // Rows without an app number are not grouped, so their business model
                        // names stay unresolved.
                        if (StringUtils.isNotEmpty(appnum)) {
                            map.computeIfAbsent(appnum, k -> new HashMap<>(16))
                                    .computeIfAbsent(tarbizmodel, k -> new ArrayList<>())
                                    .add(dy);
                        }

                    }
                    map.forEach((appNum, tarbizmodelMap) -> {
                        String datasetEntity = null;
                        // EB apps read names from the BGMD dataset entity; every other app number
                        // is mapped through the dataset enum.
                        if (AppTypeEnum.isEbApp(appNum)) {
                            datasetEntity = AppDatasetEnum.BGMD.getBigModelEntity();
                        } else {
                            datasetEntity = AppDatasetEnum.getByNumber(appNum).getBigModelEntity();
                        }
                        if (StringUtils.isNotEmpty(datasetEntity)) {
                            // Runs one query per app number, covering all target business model
                            // ids in that group.
                            DynamicObjectCollection query = QueryServiceHelper.query(datasetEntity, "id,name", new QFilter[]{new QFilter("id", "in", tarbizmodelMap.keySet())});
                            query.forEach(dataObj -> tarbizmodelNameMap.put(dataObj.getLong("id"), dataObj.getString("name")));
                        }
                    });
                }
                return dys;
            }
        });
    }

}
