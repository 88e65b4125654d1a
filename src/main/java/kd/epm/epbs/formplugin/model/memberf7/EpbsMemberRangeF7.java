/*
 * Customises the range picker, where each selected row holds a member, custom property or variable
 * with scope, offset, level, exclusion flag and an optional filter. addMember groups the
 * parameter's preselected members by dimension, loads them through the selected-member helper and
 * passes them to fillMember. fillMember writes one entry row per member and caches them in the
 * page cache as the current selection. Later edits to filter, filtercondition or offset go through
 * propertyChanged back into that cache. The filter button opens a condition form whose close
 * callback writes the condition and its query filter into the row. beforeClick validates the
 * selection when btn_sure is clicked, and returnData sends it, with the view number, to the
 * parent.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.RangeF7PropertyCataEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.MemberRangeF7;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.PeriodSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsSelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * description: 维度成员范围选择控件
 */
public class EpbsMemberRangeF7 extends MemberRangeF7 implements IEpbsSelectedF7Cache, IMetaDataEntity {


    @Override
    public void initialize() {
        super.initialize();
        // 动态修改控件的显示文案
        MemberF7Parameter parameter = (MemberF7Parameter) loadF7Parameter(this.getView(), this.getPageCache());
        Label caption = this.getControl("caption");
        // Unlike the list picker, the caption here is replaced whenever the control and parameter
        // exist, whether or not dimensions are enabled.
        if (caption != null && parameter != null) {
            caption.setText(ResManager.loadKDString("维度成员", "EpbsMemberRangeF7_1", "epm-epbs-formplugin", new Object[]{}));
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive the filter button, so no condition
        // form could be opened.
        this.addClickListeners("filter");
    }

    @Override
    public void returnData(@NotNull IFormView view, Map<String, SelectedMember> selectData, @NotNull AbstractMemberF7Parameter f7Param, Map<String, Object> dataParams) {

        // The view number is copied onto the parameter before getReturnData runs, so it is part of
        // what the parent receives.
        DynamicObject viewObj = (DynamicObject) (this.getView()).getModel().getValue("view");
        if (viewObj != null) {
            f7Param.setViewNumber(viewObj.getString("number"));
        }

        this.getView().returnDataToParent(getReturnData(f7Param, selectData, dataParams));
    }

    /**
     * 按维度分组加载已选成员，并填充到分录
     *
     * @param view
     * @param dataModel
     * @param pageCache
     * @param controlKey
     * @param f7Param
     */
    @Override
    protected void addMember(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,
                             @NotNull String controlKey, @NotNull AbstractMemberF7Parameter f7Param) {
        // The parent's rows are added first; nothing more happens when the parameter has no
        // preselected members.
        super.addMember(view, dataModel, pageCache, controlKey, f7Param);

        List<SelectedData> selectedMembers = f7Param.getSelectedMembers();
        if (CollectionUtils.isEmpty(selectedMembers)) {
            return;
        }

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Param.getModelId());

        // 按维度分组
        Map<Long, Set<SelectedData>> dimSelectDataMap = new LinkedHashMap<>(selectedMembers.size());
        for (SelectedData selectedData : selectedMembers) {
            dimSelectDataMap.computeIfAbsent(selectedData.getDimId(), k -> new LinkedHashSet<>(16)).add(selectedData);
        }
        List<EpbsSelectedMember> selMembers = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<Long, Set<SelectedData>> entry : dimSelectDataMap.entrySet()) {
            DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(entry.getKey());
            // Dimension ids the model cache cannot resolve are skipped, so their members get no
            // rows.
            if (dimTypeBean != null) {
                selMembers.addAll(this.getSelectedMember().loadMember(entry.getValue(), modelCache, dimTypeBean, f7Param));
            }
        }
        fillMember(controlKey, f7Param, selMembers);

    }


    /**
     * Writes one entry row per loaded member and then replaces the cached selection with exactly
     * these members. Rows are created in one batch and filled between beginInit and endInit, and
     * the grid is refreshed once at the end. The cache is written even when the list is empty, and
     * then receives an empty map.
     */
    protected void fillMember(@NotNull String controlKey, AbstractMemberF7Parameter f7Param, List<? extends EpbsSelectedMember> selMembers) {
        IFormView view = getView();
        IDataModel dataModel = getModel();
        IPageCache pageCache = getPageCache();
        boolean isLockRange = f7Param.isLockRangeSelect();
        boolean isShowLevel = f7Param.isShowLevel();
        int index = 0;

        Map<String, SelectedMember> selectedMembers = Maps.newLinkedHashMapWithExpectedSize(selMembers.size());
        if (!selMembers.isEmpty()) {
            // 批量填充数据
            dataModel.beginInit();
            // addIndexes maps the n-th member to its new row, so row positions follow list order.
            int[] addIndexes = dataModel.batchCreateNewEntryRow(controlKey, selMembers.size());
            for (EpbsSelectedMember member : selMembers) {
                int rowIndex = addIndexes[index++];
                dataModel.setValue("memberid", member.getId(), rowIndex);

                // Period members show their year in front of their own number, show number and
                // name. Example: year number "Y1" with member number "M01" stores "Y1M01".
                if (member instanceof PeriodSelectedMember) {
                    PeriodSelectedMember periodSelectedMember = (PeriodSelectedMember) member;
                    // 年份数据
                    (this.getModel()).setValue("yearmemberid", periodSelectedMember.getYearId(), rowIndex);
                    getModel().setValue("yearnumber", periodSelectedMember.getYearNumber(), rowIndex);
                    getModel().setValue("yearshownumber", periodSelectedMember.getYearShowNumber(), rowIndex);
                    getModel().setValue("yearname", periodSelectedMember.getYearName(), rowIndex);

                    (this.getModel()).setValue("number", periodSelectedMember.getYearNumber() + member.getNumber(), rowIndex);
                    getModel().setValue("shownumber", periodSelectedMember.getYearShowNumber() + member.getShowNumber(), rowIndex);
                    getModel().setValue("name", periodSelectedMember.getYearName() + member.getName(), rowIndex);
                } else {
                    dataModel.setValue("name", member.getName(), rowIndex);
                    dataModel.setValue("number", member.getNumber(), rowIndex);
                }

                (this.getModel()).setValue("dimid", member.getDimId(), rowIndex);
                (this.getModel()).setValue("propid", member.getPropId(), rowIndex);
                (this.getModel()).setValue("dimname", member.getDimName(), rowIndex);
                (this.getModel()).setValue("viewid", member.getViewId(), rowIndex);
                // The row index is kept on the member so later writes for this member can target
                // its row.
                member.setRowIndex(rowIndex);
                // For type "1" the show number is rewritten with the member's own value, which
                // replaces the year-prefixed value written above for period members.
                if ("1".equals(member.getType())) {
                    (this.getModel()).setValue("shownumber", member.getShowNumber(), member.getRowIndex());
                }
                if (member.isCanFilter()) {
                    (this.getModel()).setValue("filter", member.getPropQfilter(f7Param.getModelId()), member.getRowIndex());
                    (this.getModel()).setValue("filtercondition", member.getFilterCondition(), member.getRowIndex());
                }

                // Type "2" rows store the property type and property name in the row instead of
                // the member type.
                if ("2".equals(member.getType())) {
                    dataModel.setValue("type", member.getPropType(), rowIndex);
                    dataModel.setValue("propname", member.getPropName(), rowIndex);
                } else {
                    dataModel.setValue("type", member.getType(), rowIndex);
                }
                if ("3".equals(member.getType())) {
                    (this.getModel()).setValue("offset", member.getOffset(), member.getRowIndex());
                }
                if (member.isExclude()) {
                    (this.getModel()).setValue("exclude", member.isExclude(), member.getRowIndex());
                }
                RangeEnum range = RangeEnum.getRangeByVal(member.getScope());
                // The scope is stored as the string form of the range's index, not as the raw
                // scope value.
                dataModel.setValue("scope", String.valueOf(range.getIndex()), rowIndex);
                if (isShowLevel) {
                    if (range == RangeEnum.LEVEL || range == RangeEnum.LEVEL_EXCLUDE) {
                        view.setEnable(true, new String[]{"level"});
                    } else {
                        view.setEnable(false, new String[]{"level"});
                    }
                }
                // A locked range, or a type "2" row, disables scope editing for that row only.
                if (isLockRange || "2".equals(member.getType())) {
                    // 锁定选择范围、非成员时，不能编辑范围
                    view.setEnable(false, rowIndex, new String[]{"scope"});
                }

                // Offset and filter editability are decided per row: offset by isOffset for this
                // parameter and member, filter by whether the member can be filtered.
                this.getView().setEnable(isOffset(f7Param, member), member.getRowIndex(), new String[]{"offset"});
                this.getView().setEnable(member.isCanFilter(), rowIndex, new String[]{"filter"});
                // 层级
                if (f7Param.isShowLevel() && f7Param.getRangeLevel() != null) {
                    // 层级大于0时显示到界面
                    Integer rangeLevel = f7Param.getRangeLevel().get(member.getId());
                    // Only a positive level from the parameter's map is written; a null or zero
                    // level leaves the field empty.
                    if (rangeLevel != null && rangeLevel > 0) {
                        member.setLevel(rangeLevel);
                        dataModel.setValue("level", member.getLevel(), rowIndex);
                    }
                }
                // 标记排除的成员
                if (f7Param.isShowExclude() && f7Param.getExcludeMemberIds() != null && f7Param.getExcludeMemberIds().contains(member.getId())) {
                    member.setExclude(true);
                    dataModel.setValue("exclude", true, rowIndex);
                }

                RangeF7PropertyCataEnum typeEnum = RangeF7PropertyCataEnum.of(member.getType());
                // Any value written to type earlier is replaced by the enum's index when the
                // member type maps to a known category; otherwise the earlier value stays.
                if (typeEnum != null) {
                    dataModel.setValue("type", typeEnum.getIndex(), rowIndex);
                }
                // The member goes into the map that is written to the page cache after the loop.
                putSelectedMemberNew(selectedMembers, member);
            }
            dataModel.endInit();
            view.updateView(controlKey);
        }

        cacheSelectMemberNew(pageCache, selectedMembers);
    }


    /**
     * 初始化界面显示
     *
     * @param evt
     */
    @Override
    protected void initUI(EventObject evt) {
        super.initUI(evt);
        MemberF7Parameter f7Parameter = (MemberF7Parameter) this.getF7Parameter();
        // The filter column needs both text/time properties and custom properties enabled; the
        // other columns each follow a single parameter flag.
        getView().setVisible(f7Parameter.isEnableDimension(), new String[]{"dimname"});
        getView().setVisible(false, new String[]{"shownumber"});
        getView().setVisible(f7Parameter.isShowTextAndTimeProp() && f7Parameter.canShowCustomProperty(), new String[]{"filter"});
        getView().setVisible(f7Parameter.canShowCustomProperty(), new String[]{"propname"});
        getView().setVisible(f7Parameter.canShowVarOffset(), new String[]{"offset"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickKey = source.getKey();
        if ("filter".equals(clickKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // The form opened depends on the row type read without a row index: "6" opens the date
            // filter, "7" the time filter, and any other value the text filter.
            Object type = getModel().getValue("type");
            if ("6".equals(type)) {
                formShowParameter.setFormId(getMetaDataEntity(getView(), "epbs_filter_date"));
            } else if ("7".equals(type)) {
                formShowParameter.setFormId(getMetaDataEntity(getView(), "epbs_filter_time"));
            } else {
                formShowParameter.setFormId(getMetaDataEntity(getView(), "epbs_filter_text"));
            }

            String filterConditionStr = (String) getModel().getValue("filtercondition");
            // The current condition is sent with the form. The callback id "filter" is what
            // closedCallBack matches to apply the result.
            formShowParameter.setCustomParam("filterCondition", filterConditionStr);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "filter"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        // Checks run only for the confirm button. Setting cancel stops the confirm from going
        // ahead, and the first failing rule shows its message and ends the check.
        if ("btn_sure".equals(clickKey)) {
            // 检验需要必填的字段
            Map<String, SelectedMember> selectDatas = getSelectedData();
            // 变量还是成员
            boolean hasVar = false, hasMemberOrProp = false;
            for (SelectedMember selectedMember : selectDatas.values()) {
                EpbsSelectedMember epbsSelectedMember = (EpbsSelectedMember) selectedMember;
                // Any filterable member without a query filter blocks confirmation.
                if (epbsSelectedMember.isCanFilter() && epbsSelectedMember.getPropQfilter(getF7Parameter().getModelId()) == null) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("文本、时间、日期类的属性必须选择过滤条件。", "EpbsMemberRangeF7_2", "epm-epbs-formplugin", new Object[]{}));
                    return;
                }
                if ("3".equals(epbsSelectedMember.getType())) {
                    hasVar = true;
                } else if ("1".equals(epbsSelectedMember.getType()) || "2".equals(epbsSelectedMember.getType())) {
                    hasMemberOrProp = true;
                }
            }
            // Variables (type "3") cannot be mixed with members or properties (types "1" and "2").
            // Example: one "3" row plus one "1" row sets both flags and cancels the click.
            if (hasVar && hasMemberOrProp) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("成员、自定义属性不能和变量同时选择。", "EpbsMemberRangeF7_3", "epm-epbs-formplugin", new Object[]{}));
                return;
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("filter".equals(actionId)) {
            String filterConditionStr = (String) closedCallBackEvent.getReturnData();
            // An empty or null result leaves the row as it was. Otherwise the condition is stored
            // and turned into a query filter using the model id and the row type. That filter is
            // saved as a string, or as null when no filter can be built.
            if (StringUtils.isNotEmpty(filterConditionStr)) {
                getModel().setValue("filtercondition", filterConditionStr);
                QFilter qFilter = SelectedData.getPropQfilter(getF7Parameter().getModelId(), (String) getModel().getValue("type"),
                        filterConditionStr);
                getModel().setValue("filter", qFilter == null ? null : qFilter.toString());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        if ("filter".equals(propertyKey)) {
            ChangeData changeData = e.getChangeSet()[0];

            String newValue = (String) changeData.getNewValue();
            // 如果过滤条件被清空
            if (StringUtils.isEmpty(newValue)) {
                (this.getModel()).setValue("filtercondition", null);
            }

        } else if ("filtercondition".equals(propertyKey)) {
            // The new condition is copied onto the cached member matched by the row's key. The
            // cache is written back even when no member matches.
            Map<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(getPageCache());
            DynamicObject member = e.getChangeSet()[0].getDataEntity();
            EpbsSelectedMember selectedMember = (EpbsSelectedMember) selectedMembers.get(getSelectPk(member));
            if (null != selectedMember) {
                selectedMember.setFilterCondition((String) e.getChangeSet()[0].getNewValue());
            }
            cacheSelectMemberNew(getPageCache(), selectedMembers);
        } else if ("offset".equals(propertyKey)) {
            Map<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(getPageCache());
            DynamicObject member = e.getChangeSet()[0].getDataEntity();
            EpbsSelectedMember selectedMember = (EpbsSelectedMember) selectedMembers.get(getSelectPk(member));
            if (null != selectedMember) {
                // The offset arrives as a BigDecimal and is truncated by intValue. Example: 2.7 is
                // stored as 2.
                selectedMember.setOffset(((BigDecimal) e.getChangeSet()[0].getNewValue()).intValue());
            }
            cacheSelectMemberNew(getPageCache(), selectedMembers);
        }
    }
}
