/*
 * Drives the edit dialog for a dimension view record. It sizes the dialog, fills in defaults and
 * shows or hides fields based on the view's dimension type and its group flag. preOpenForm reads
 * that type from the stored record when a primary key exists, and from custom parameters
 * otherwise. beforeBindData repeats the lookup to seed new records and pick the visible panels.
 * propertyChanged keeps dependent fields in step during editing, beforeF7Select narrows three
 * lookup lists, and beforeClosed hands a non-null id back to the calling form.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.JumpTypeEnum;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DateBean;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class DimensionViewFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, IMetaDataEntity {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One plugin instance listens on all three lookup fields; beforeF7Select tells them apart
        // by property name.
        BasedataEdit parent = getControl("parent");
        parent.addBeforeF7SelectListener(this);
        BasedataEdit refEntityDim = getControl("refentitydim");
        refEntityDim.addBeforeF7SelectListener(this);
        BasedataEdit refEntityViewgp = getControl("refentityviewgp");
        refEntityViewgp.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter formShowParameter = (BillShowParameter) e.getFormShowParameter();
        boolean isGroup;
        String dimTypeValue;
        // A primary key means an existing record, so the group flag and dimension type come from
        // the stored data rather than the custom parameters.
        if (formShowParameter.getPkId() != null) {
            // 编辑界面, 根据主键获取维度类型
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formShowParameter.getPkId(),
                    formShowParameter.getFormId(), "model.id, isgroup, dimension.id");
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(dynamicObject.getLong("model.id"));
            // The dimension type is resolved through the model cache by dimension id, not read
            // from the record itself.
            dimTypeValue = modelCache.getDimTypeByDimensionId(dynamicObject.getLong("dimension.id")).getDimTypeEnum().getValue();
            isGroup = dynamicObject.getBoolean("isgroup");
        } else {
            isGroup = Objects.equals(formShowParameter.getCustomParam("isGroup"), Boolean.TRUE);
            dimTypeValue = (String) formShowParameter.getCustomParam("dimTypeValue");
        }
        StyleCss css = new StyleCss();
        // Non-group period views get 480px and non-group internal-company views get 450px. Every
        // group view and every other type gets 380px, so a group view of period type is also
        // 380px.
        if (!isGroup && DimTypeEnum.Period.getValue().equals(dimTypeValue)) {
            // 期间视图特殊处理
            css.setHeight("480px");
        } else if (!isGroup && DimTypeEnum.InternalCompany.getValue().equals(dimTypeValue)) {
            css.setHeight("450px");
        } else {
            css.setHeight("380px");
        }
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        boolean isGroup = Objects.equals(formShowParameter.getCustomParam("isGroup"), Boolean.TRUE);
        boolean isPeriod = DimTypeEnum.Period.getValue().equals(formShowParameter.getCustomParam("dimTypeValue"));
        // The custom parameter only decides isPeriod for new records; otherwise it is recomputed
        // from the model and dimension ids already bound to the record.
        if (formShowParameter.getStatus() != OperationStatus.ADDNEW) {
            isPeriod = EpbsModelCacheHelper.get((Long) getModel().getValue("model_id"))
                    .getDimTypeByDimensionId((Long) getModel().getValue("dimension_id")).getDimTypeEnum() == DimTypeEnum.Period;
        }
        // 根据维度类型控制界面元素的展示
        getModel().setValue("isperiod", isPeriod);
        // 添加编辑的默认数据
        if (formShowParameter.getStatus() == OperationStatus.ADDNEW) {
            getModel().setValue("dimension", formShowParameter.getCustomParam("dimension"));
            getModel().setValue("model", formShowParameter.getCustomParam("model"));
            // 默认设置视图分组
            if (isGroup) {
                getModel().setValue("isgroup", true);
            } else {
                Object parent = formShowParameter.getCustomParam("parent");
                if (parent != null) {// 视图在树形结构中新建时，需要带出上一级视图类型
                    // The parent arrives as a primary key; its stored type is copied so a child
                    // view starts with its parent's type.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(parent, getMetaDataEntity(getView(), "epbs_struct_view"));
                    getModel().setValue("parent", dynamicObject);
                    getModel().setValue("type", dynamicObject.getString("type"));
                }
                //设置期间视图的开始日期选项及默认编码
                if (isPeriod) {
                    // The start-day options follow whatever start month the new record holds at
                    // this point.
                    String startMonth = (String) getModel().getValue("startmonth");
                    DayItemUtils.createDayItem(getView(), startMonth, true, "startday");
                    String periodtype = (String) getModel().getValue("periodtype");
                    // A new period view gets a generated number immediately, since the number
                    // field is disabled for period views further down.
                    setDefaultNumber(periodtype);
                }
            }
        } else {
            if (formShowParameter.getStatus() == OperationStatus.EDIT && isPeriod) {
                String startMonth = (String) getModel().getValue("startmonth");
                // Half-year and quarter flags are locked once set; an unset flag stays editable.
                getView().setEnable(!(Boolean) getModel().getValue("iscrehalf"), "iscrehalf");
                getView().setEnable(!(Boolean) getModel().getValue("iscrequarter"), "iscrequarter");
                DayItemUtils.createDayItem(getView(), startMonth, false, "startday");
            }
        }

        // Re-read from the model, so an edited record's stored flag overrides the custom parameter
        // read above.
        isGroup = (Boolean) getModel().getValue("isgroup");

        EpbsModelCache modelCache = EpbsModelCacheHelper.get((Long) getModel().getValue("model_id"));
        DimTypeEnum dimTypeEnum = modelCache.getDimTypeByDimensionId((Long) getModel().getValue("dimension_id")).getDimTypeEnum();

        // The consolidation checkbox appears only on entity-type group views, and becomes
        // read-only once it is checked.
        boolean showConsolidation = dimTypeEnum == DimTypeEnum.Entity && isGroup;
        //合并主体只在主体视图下才展示
        getView().setVisible(showConsolidation, "isconsolidation");
        getView().setEnable(showConsolidation && !(Boolean) getModel().getValue("isconsolidation"),
                "isconsolidation");

        // 根据是否为分组视图控制基础 或者 期间字段的显示
        getView().setVisible(isGroup || !isPeriod, "baseviewap");
        // The base and period panels are exact complements: the period panel shows only for
        // non-group period views, and the base panel shows in every other case.
        getView().setVisible(!isGroup && isPeriod, "periodap");
        //期间视图不可修改编码
        getView().setEnable(!isPeriod, "number");
        // Linked entity fields apply only to non-group internal-company views, and each is locked
        // once it holds a value.
        getView().setVisible(!isGroup && dimTypeEnum == DimTypeEnum.InternalCompany, "refentitydim", "refentityviewgp");
        // 已经选择了主体维度的就不允许再选择了
        getView().setEnable(getModel().getValue("refentitydim") == null, "refentitydim");
        getView().setEnable(getModel().getValue("refentityviewgp") == null, "refentityviewgp");
        //设置结束日期选项
        DayItemUtils.createDayItem(getView(), "12", false, "endday");
        // Marks the values set during binding as unchanged, so they do not count as user edits.
        getModel().setDataChanged(false);
    }

    /**
     * May be null; beforeF7Select uses the value to choose the extra filter on the parent lookup.
     */
    private String getJumpType() {
        return (String) getView().getFormShowParameter().getCustomParam("jumpType");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change entry is examined.
        ChangeData changeData = e.getChangeSet()[0];
        if ("parent".equals(name)) {
            DynamicObject parent = (DynamicObject) changeData.getNewValue();
            if (parent != null) {
                // Clearing the parent leaves the previously copied type as it is.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), getMetaDataEntity(getView(),"epbs_struct_view"));
                getModel().setValue("type", dynamicObject.getString("type"));
            }
        } else if ("startmonth".equals(name)) {
            DayItemUtils.createDayItem(getView(), (String) changeData.getNewValue(), true, "startday");
            // A new start month rebuilds the day options before the end date is recalculated from
            // year, month and day.
            setEndDate();
        } else if ("startday".equals(name) || "startyear".equals(name)) {
            setEndDate();
        }else if ("periodtype".equals(name)) {
            String periodType = (String) changeData.getNewValue();
            setDefaultNumber(periodType);
        } else if ("refentitydim".equals(name)) {
            // 根据主体维度带出默认的主体视图
            long refEntityDimId = (long) getModel().getValue("refentitydim_id");
            // Loads at most two group views of the chosen dimension, ordered by creation time. A
            // single match is filled in; zero or two matches clear the field, so the user must
            // choose.
            QFilter qFilter = new QFilter("dimension", QCP.equals, refEntityDimId).and("isgroup", QCP.equals, true);
            DynamicObject[] load = BusinessDataServiceHelper.load(getMetaDataEntity(getView(), "epbs_struct_view"), "id", qFilter.toArray(), "createtime", 2);
            if (load.length == 1) {
                getModel().setValue("refentityviewgp", load[0]);
            } else {
                getModel().setValue("refentityviewgp", null);
            }
        }
    }

    /**
     * 设置期间视图默认编码
     */
    private void setDefaultNumber(String periodType) {
        // Builds the next number for a period view. Custom period types use prefix Z and compare
        // against other custom views; all other types use P and compare against non-custom views.
        // Default views of the same dimension are excluded from the comparison.
        long dimensionId = (long) getModel().getValue("dimension_id");
        QFilter qFilter = new QFilter("dimension", QCP.equals, dimensionId).and("isdefault",QCP.equals,false);
        String number;
        if (PeriodTypeEnum.CUSTOM.getValue().equals(periodType)) {
            number = "Z";
            qFilter.and("periodtype", QCP.equals, PeriodTypeEnum.CUSTOM.getValue());
        } else {
            number = "P";
            qFilter.and("periodtype", QCP.not_equals, PeriodTypeEnum.CUSTOM.getValue());
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getMetaDataEntity(getView(), "epbs_struct_view"), "number", qFilter.toArray());
        int max = 0;
        // 尝试将编码的数字部分转换为整数，找出最大值
        for (DynamicObject dynamicObject : dynamicObjects) {
            try {
                String _number = dynamicObject.getString("number");
                // substring(1) drops the one-letter prefix. For example, P1, P3 and PX give a max
                // of 3 (PX is skipped), so the result is P4; with no matching rows it is P1.
                max = Math.max(max, Integer.parseInt(_number.substring(1)));
            } catch (NumberFormatException e) {
                // 忽略非数字编码
            }
        }
        number = number + (max + 1);
        getModel().setValue("number", number);
    }

    /**
     * 设置结束日期
     */
    private void setEndDate() {
        // All three start fields must hold numeric strings. The date computed from them is written
        // back as strings into the end year, month and day fields.
        int year = Integer.parseInt((String) getModel().getValue("startyear"));
        int startMonth = Integer.parseInt((String) getModel().getValue("startmonth"));
        int startDay = Integer.parseInt((String) getModel().getValue("startday"));
        DateBean dateBean = DateTimeUtils.getPreviousDayOfNextYearSameDay(year, startMonth, startDay);
        getModel().setValue("endyear", String.valueOf(dateBean.getYear()));
        getModel().setValue("endmonth", String.valueOf(dateBean.getMonth()));
        getModel().setValue("endday", String.valueOf(dateBean.getDay()));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("parent".equals(fieldKey)) {
            // Parent candidates are always restricted to views of the same dimension.
            QFilter qFilter = new QFilter("dimension", QCP.equals, getModel().getValue("dimension_id"));
            String jumpType = getJumpType();
            // With a business-domain or business-model jump type, the list is narrowed further
            // only when that id is set. A null jump type limits it to type "1". Any other jump
            // type adds no extra filter.
            if (JumpTypeEnum.BUSS_DOMAIN.getValue().equals(jumpType)) {
                Long businessDomainId = (Long) getModel().getValue("businessdomain_id");
                if (IDUtils.isNotNull(businessDomainId)) {
                    qFilter.and("businessdomain", QCP.equals, businessDomainId);
                }
            } else if (JumpTypeEnum.BIZ_MODEL.getValue().equals(jumpType)) {
                Long bizModelId = (Long) getModel().getValue("bizmodel_id");
                if (IDUtils.isNotNull(bizModelId)) {
                    qFilter.and("bizmodel", QCP.equals, bizModelId);
                }
            } else if (jumpType == null) {
                qFilter.and(new QFilter("type", QCP.equals, "1"));
            }
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        } else if ("refentitydim".equals(fieldKey)) {
            // Offers only entity-type dimensions of the current model.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("model", QCP.equals, getModelId()));
            beforeF7SelectEvent.addCustomQFilter(new QFilter("dtypeid.type", QCP.equals, DimTypeEnum.Entity.getValue()));
        } else if ("refentityviewgp".equals(fieldKey)) {
            long refEntityDimId = (long) getModel().getValue("refentitydim_id");
            // An id of 0 means no linked entity dimension has been chosen yet, so the lookup is
            // cancelled with a tip.
            if (refEntityDimId == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择关联主体维度。",
                        "DimensionViewFormPlugin_2", "epm-epbs-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Only group views of the linked entity dimension can be chosen.
            QFilter qFilter = new QFilter("dimension", QCP.equals, refEntityDimId).and("isgroup", QCP.equals, true);
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The id is returned to the parent only when IDUtils.isNotNull accepts it.
        Long id = (Long) getModel().getValue("id");
        if (IDUtils.isNotNull(id)) {
            // 将对象带回主界面
            getView().returnDataToParent(getModel().getValue("id"));
        }
    }
}
