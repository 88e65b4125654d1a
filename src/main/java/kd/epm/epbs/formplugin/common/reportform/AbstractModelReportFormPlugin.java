/*
 * Base report-form plugin that keeps a bizmodel F7 field in step with the model chosen on the
 * form. The chosen model's source app decides, through its dataset entity, whether the field is
 * shown, whether it must be filled, its caption and which entity it lists. formatDimsFormPanel
 * applies this to the view and stores the model id in the page cache under KEY_MODEL_ID.
 * getEntityType reads that id back to rebuild a per-page copy of the entity type. Choosing no
 * model, or a new one, clears bizmodel and dimsvalue, and subclasses also get helpers that add
 * dimension columns to the report list.
 */
package kd.epm.epbs.formplugin.common.reportform;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.SearchListener;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 抽象模型报表插件基类
 */
public abstract class AbstractModelReportFormPlugin extends EpbsAbstractReportFormPlugin implements SearchListener {

    protected static final String DIM_FLEXAP_KEY = "dimsflexpanelap";

    public static final String DEFAULT_SET_QUERY = "default_set_query";

    /**
     * 业务模型标识key
     */
    public static final String BIZ_MODEL = "bizmodel";

    /**
     * 初始化状态
     */
    protected boolean isInitPage;

    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 业务模型
        BasedataEdit domainedit = this.getControl(BIZ_MODEL);
        // Without this listener, beforeF7Select below would not run when the bizmodel picker
        // opens, and the picker list would not be narrowed.
        domainedit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Raised before the init routine runs, so code reached from it can read the flag; nothing
        // in this class ever clears it.
        this.isInitPage = true;

        init2AfterCreateNewData();
    }

    /**
     * 设置业务模型控件的必录及标题
     *
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Runs whenever the bizmodel control is fetched, so its must-input flag and caption follow
        // the current model even before formatDimsFormPanel has run. An app with no dataset entity
        // leaves bizmodel optional, and a BG app never makes it must-input.
        if (e.getKey().equals(BIZ_MODEL)) {
            String srcAppNum = EpbsModelCacheHelper.getModel(getModelId()).getSrcAppNum();
            String datasetEntity = AppDatasetEnum.getByNumber(srcAppNum).getDatasetEntity();
            BasedataEdit control = (BasedataEdit) e.getControl();
            if (StringUtils.isNotEmpty(datasetEntity)) {
                control.setMustInput(!AppTypeEnum.BG.getAppNum().equals(srcAppNum));
                // EB apps caption the field as a dataset, and all other apps caption it as a
                // business model.
                control.setCaption(AppTypeEnum.isEbApp(srcAppNum) ? ResManager.getLocaleString("数据集", "AbstractModelReportFormPlugin_1", "epm-epbs-formplugin") : ResManager.getLocaleString("业务模型", "AbstractModelReportFormPlugin_2", "epm-epbs-formplugin"));
            } else {
                control.setMustInput(false);
            }
        }
    }

    @Override
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        // Both lookups run for every memory node, but only a node bound to the model control acts
        // on them. For that node, the live entity type is rebuilt for the model, and bizmodel is
        // shown only when the app has a dataset entity and is not BG.
        String srcAppNum = EpbsModelCacheHelper.getModel(getModelId()).getSrcAppNum();
        String datasetEntity = AppDatasetEnum.getByNumber(srcAppNum).getDatasetEntity();
        if (curNode.getControlKey().equals("model")) {
            rebuildProp(getModelId(), this.getView().getModel().getDataEntityType());
            getView().setVisible(StringUtils.isNotEmpty(datasetEntity) && !AppTypeEnum.BG.getAppNum().equals(srcAppNum), BIZ_MODEL);
        }
    }

    public void init2AfterCreateNewData() {
        //设置默认值
        this.setDefaultValue();
        // 隐藏业务模型
        this.getView().setVisible(false, BIZ_MODEL);
        // A null key takes the first branch of formatDimsFormPanel. When no model is set yet, it
        // also takes the reset branch, so id 0 is cached and bizmodel stays hidden and empty.
        this.formatDimsFormPanel(null, this.getModel().getDataEntity(true));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        if (BIZ_MODEL.equals(e.getProperty().getName())) {
            // 业务模型
            this.boforeF7Select2BizModel(e);
        }
    }

    /**
     * Limits the picker to rows whose model matches the form's model, and EMR apps are further
     * limited to enabled rows of type 1. The filters are appended to the list parameter's existing
     * filters, so any filter already there stays.
     */
    protected void boforeF7Select2BizModel(BeforeF7SelectEvent e) {
        // 业务模型
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("model", "=", getModelId()));
        // EMR 应用只显示类型为1且已启用的业务模型
        String srcApp = ModelCacheHelper.getModel(getModelId()).getSrcAppNum();
        if (AppTypeEnum.EMR.getAppNum().equals(srcApp)) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("type", "=", "1").
                    and("enable", "=", "1"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals(BIZ_MODEL)) {
            // With key bizmodel, only the reset branch below can run. For example, model id 0
            // hides and clears bizmodel again, while a nonzero id keeps the newly picked value.
            formatDimsFormPanel(name, (DynamicObject) e.getChangeSet()[0].getNewValue());
        }
    }

    @Override
    protected boolean formatDimsFormPanel(String key, DynamicObject modelDy) {
        //模型id
        long modelId = getModelId();
        // The model id is cached only for a model change or a null key, and getEntityType reads
        // this cached id when it builds the entity type.
        if ("model".equals(key) || StringUtils.isEmpty(key)) {
            getPageCache().put("KEY_MODEL_ID", modelId + "");
            if (modelId != 0L) {
                String srcAppNum = EpbsModelCacheHelper.getModel(modelId).getSrcAppNum();
                String datasetEntity = AppDatasetEnum.getByNumber(srcAppNum).getDatasetEntity();
                getView().setVisible(StringUtils.isNotEmpty(datasetEntity) && !AppTypeEnum.BG.getAppNum().equals(srcAppNum), BIZ_MODEL);

                BasedataEdit control = getView().getControl(BIZ_MODEL);
                if (StringUtils.isNotEmpty(datasetEntity)) {
                    control.setMustInput(!AppTypeEnum.BG.getAppNum().equals(srcAppNum));
                    control.setCaption(AppTypeEnum.isEbApp(srcAppNum) ? ResManager.getLocaleString("数据集", "AbstractModelReportFormPlugin_1", "epm-epbs-formplugin") : ResManager.getLocaleString("业务模型", "AbstractModelReportFormPlugin_2", "epm-epbs-formplugin"));
                } else {
                    control.setMustInput(false);
                }
            }
        }
        // 模型改变需要重置多个依赖的参数
        if (modelId == 0L || "model".equals(key)) {
            //未选模型时隐藏业务模型
            if (modelId == 0L) {
                getView().setVisible(false, BIZ_MODEL);
            }
            getView().getModel().beginInit();
            getView().getModel().setValue(BIZ_MODEL, null);
            // 维度区域重置
            getView().getModel().setValue("dimsvalue", null);
            getView().getModel().endInit();
            getView().updateView(BIZ_MODEL);
        }
        // True tells the caller that a model is selected.
        return modelId != 0L;
    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean bean = super.initUserMemoryBean();
        // Registers bizmodel as the single F7 field tracked by the user memory bean.
        bean.getProp().setF7Fields(Collections.singletonList(BIZ_MODEL));
        return bean;
    }


    /**
     * Points the bizmodel property of the given entity type at the app's dataset entity, makes it
     * must-input unless the app is BG, and takes that entity's display name and type. Id 0 leaves
     * the property untouched. An app without a dataset entity only clears must-input and keeps the
     * previous base entity.
     */
    public void rebuildProp(long modelId, MainEntityType copy) {
        BasedataProp datasetProp = (BasedataProp) copy.getProperty(BIZ_MODEL);
        if (modelId != 0L) {
            String srcAppNum = EpbsModelCacheHelper.getModel(modelId).getSrcAppNum();
            String datasetEntity = AppDatasetEnum.getByNumber(srcAppNum).getDatasetEntity();
            if (StringUtils.isNotEmpty(datasetEntity)) {
                datasetProp.setBaseEntityId(datasetEntity);
                datasetProp.setMustInput(!AppTypeEnum.BG.getAppNum().equals(srcAppNum));
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(datasetProp.getBaseEntityId());
                datasetProp.setDisplayName(dataEntityType.getDisplayName());
                datasetProp.setComplexType(dataEntityType);
            } else {
                datasetProp.setMustInput(false);
            }
        }
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        // 按缓存的模型重建业务模型属性
        try {
            String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
            // The original entity type is cloned even before a model is cached (id 0: rebuildProp
            // leaves it as it is), so a later rebuild applies only to this page.
            long modelId = IDUtils.toLong(modelIdStr);
            MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
            rebuildProp(modelId, copy);
            e.setNewEntityType(copy);
        } catch (CloneNotSupportedException ex) {
            // The clone failure is rethrown unchecked because this handler declares no checked
            // exceptions.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Query validation is left entirely to the inherited verfiyData.
        return verfiyData(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }

    protected void formatColumns(List<Dimension> dims) {
        if (dims == null) {
            return;
        }
        ReportList reportList = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        // Only the first column group whose field key is dimcomplex receives the new columns;
        // without such a group the method does nothing.
        Optional<AbstractReportColumn> first = columns.stream().filter(e -> e instanceof ReportColumnGroup && ((ReportColumnGroup) e).getFieldKey().equals("dimcomplex")).findFirst();
        if (first.isPresent()) {
            ReportColumnGroup dimColums = (ReportColumnGroup) first.get();
            // Each dimension becomes a text column captioned with its name and keyed by its
            // lowercased number, so number Entity gives field key entity.
            dims.forEach(dim -> dimColums.getChildren().add(addDefineColumn(dim.getNumber().toLowerCase(), new LocaleString(dim.getName()), "text")));
        }
    }

    protected ReportColumn addDefineColumn(String label, LocaleString localeString, String type) {
        ReportColumn reportColumn = new ReportColumn();
        // A decimal column is rebuilt as a DecimalReportColumn with scale 16, summary type 1 and
        // zero scale hidden; every other type stays a plain ReportColumn.
        if ("decimal".equals(type)) {
            reportColumn = new DecimalReportColumn();
            reportColumn.setScale(16);
            reportColumn.setNoDisplayScaleZero(true);
            ((DecimalReportColumn) reportColumn).setSummary(1);
        }
        reportColumn.setCaption(localeString);
        // Every column gets a fixed 100px width and centered text, whatever its type.
        reportColumn.setWidth(new LocaleString("100px"));
        reportColumn.setFieldKey(label);
        reportColumn.setFieldType(type);
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("center");
        reportColumn.setStyle(columnStyle);
        return reportColumn;
    }

    // 实现 SearchListener的方法
    @Override
    public void search(SearchEvent searchEvent) {
        searchEvent.getRepotParam();
    }

    protected Long getBizModelId() {
        return IDUtils.toLong2(this.getModel().getValue(BIZ_MODEL));
    }
}
