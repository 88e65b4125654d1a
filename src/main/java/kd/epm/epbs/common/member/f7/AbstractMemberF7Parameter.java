package kd.epm.epbs.common.member.f7;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.member.f7.tree.PropertyTreeBuilder;
import kd.epm.epbs.common.member.f7.tree.VarTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * What a member selector is opened with, carried as JSON with its class name: the model, dimension and
 * view of the members, how they are shown and picked, and what was picked before. A subclass names the
 * entities the members and their custom properties are kept in.
 */
public abstract class AbstractMemberF7Parameter {
    private Long version;
    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionName;
    private Long viewId;
    private String viewNumber;
    private String viewSign;
    private boolean view;
    private boolean showView = true;
    private boolean enableView = true;
    private boolean multiSelect = true;
    private boolean mustSelected = true;
    private boolean newReturn = true;
    private int functionType;
    private boolean clearSelectWhenChangeView;
    private boolean showDisable;
    private String showType;
    private boolean showCustomProperty;
    private boolean lockRangeSelect;
    private String defRangeValue;
    private boolean includeChildren = true;
    private boolean showChildren = true;
    private boolean verifyPermission;
    private Set<Long> permissionIds;
    private String returnClassName;
    private boolean showVar;
    private boolean showLevel;
    private Map<Long, Integer> rangeLevel;
    private boolean showExclude;
    private Collection<Long> excludeMemberIds;
    private List<SelectedData> selectedMembers = new ArrayList<>();
    private Map<String, Object> selectIds = new LinkedHashMap<>();

    /** The entity the members are kept in. */
    public abstract String getEntityNumber();

    /** The entity of the dimension's custom properties. */
    public abstract String getCustomPropertyForm();

    /** The entity of the values of those properties. */
    public abstract String getCustomPropertyValueForm();

    /** The list form of the members of a view. */
    public abstract String getViewMemberFormId();

    /** A selector needs its model and dimension. */
    public void check() {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系和维度。", "AbstractMemberF7Parameter_0", "epm-epbs-common"));
        }
    }

    /** Reads the dimension's number and name when they were not given. */
    public void loadData() {
        if (dimensionNumber == null || dimensionName == null) {
            DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "number,name", new QFilter("id", "=", dimensionId).toArray());
            if (dim != null) {
                dimensionNumber = dim.getString("number");
                dimensionName = dim.getString("name");
            }
        }
    }

    /** Switches the parameter to another dimension of the model: its number and name, and no view yet. */
    public void initDimensionInfo(long dimensionId) {
        this.dimensionId = dimensionId;
        this.dimensionNumber = null;
        this.dimensionName = null;
        this.viewId = null;
        this.viewNumber = null;
        loadData();
    }

    /** The entity the list shows; the member entity unless a subclass lists another. */
    public String baseEntityNumber() {
        return getEntityNumber();
    }

    public String pkField() {
        return "id";
    }

    /** The members of the model, dimension and view, without the disabled ones unless they are shown. */
    public QFBuilder listFilter() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        if (IDUtils.isNotNull(viewId)) {
            builder.add("view", "=", viewId);
        }
        if (!showDisable) {
            builder.add("enable", "=", true);
        }
        return builder;
    }

    /** The top member of the dimension (the first without a parent). */
    @JSONField(serialize = false)
    public Long getRootMemberId() {
        DynamicObject root = QueryServiceHelper.queryOne(getEntityNumber(), "id",
                listFilter().add("parent", "=", 0L).toArray());
        return root == null ? 0L : root.getLong("id");
    }

    @JSONField(serialize = false)
    public String getOrderBy() {
        return "dseq,number";
    }

    public BaseTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new BaseTreeBuilder(f7Parameter);
    }

    public BaseTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new PropertyTreeBuilder(f7Parameter);
    }

    /** The tree of the variables (such as the current member) a range may hold instead of members. */
    public VarTreeBuilder getVarTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new VarTreeBuilder(f7Parameter);
    }

    /** Whether the dimension has custom properties to pick values of. */
    public boolean canShowCustomProperty() {
        return QueryServiceHelper.exists(getCustomPropertyForm(),
                new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimensionId)).toArray());
    }

    /** The ranges a member can be picked with; 170 and 180 take a level. */
    @JSONField(serialize = false)
    public List<ComboItem> getRangeItems() {
        List<ComboItem> items = new ArrayList<>();
        String[][] ranges = {{"10", "成员"}, {"20", "子成员"}, {"30", "成员及子成员"}, {"40", "所有下级"}, {"50", "成员及所有下级"},
                {"60", "明细成员"}, {"170", "指定级次"}, {"180", "成员及指定级次"}};
        for (String[] r : ranges) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString(r[1], "AbstractMemberF7Parameter_" + r[0], "epm-epbs-common")), r[0]));
        }
        return items;
    }

    /** The members picked before, as the list preselects them. */
    public ListSelectedRowCollection selectedListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (SelectedData d : selectedMembers) {
            if (d.getPropId() == 0L) {
                rows.add(new ListSelectedRow(d.getId()));
            }
        }
        return rows;
    }

    /** A filter on the permitted members that replaces "in permissionIds"; none by default. */
    @JSONField(serialize = false)
    public QFilter getPermissionIdFilter() {
        return null;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /** The number of the view the members were picked in, as the selector returns it. */
    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getViewSign() {
        return viewSign;
    }

    public void setViewSign(String viewSign) {
        this.viewSign = viewSign;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public boolean isShowView() {
        return showView;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isNewReturn() {
        return newReturn;
    }

    public void setNewReturn(boolean newReturn) {
        this.newReturn = newReturn;
    }

    public int getFunctionType() {
        return functionType;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public boolean isClearSelectWhenChangeView() {
        return clearSelectWhenChangeView;
    }

    public void setClearSelectWhenChangeView(boolean clearSelectWhenChangeView) {
        this.clearSelectWhenChangeView = clearSelectWhenChangeView;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public void setShowDisable(Boolean showDisable) {
        this.showDisable = Boolean.TRUE.equals(showDisable);
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public boolean isLockRangeSelect() {
        return lockRangeSelect;
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public String getDefRangeValue() {
        return defRangeValue;
    }

    public void setDefRangeValue(String defRangeValue) {
        this.defRangeValue = defRangeValue;
    }

    public boolean isIncludeChildren() {
        return includeChildren;
    }

    public void setIncludeChildren(boolean includeChildren) {
        this.includeChildren = includeChildren;
    }

    public boolean isShowChildren() {
        return showChildren;
    }

    public void setShowChildren(boolean showChildren) {
        this.showChildren = showChildren;
    }

    public boolean isVerifyPermission() {
        return verifyPermission;
    }

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    public Set<Long> getPermissionIds() {
        return permissionIds;
    }

    public void setPermissionIds(Set<Long> permissionIds) {
        this.permissionIds = permissionIds;
    }

    /** The class the selector returns the choice as; empty for its own result. */
    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    /** Whether variables (the current member) may be picked besides members. */
    public boolean isShowVar() {
        return showVar;
    }

    public void setShowVar(boolean showVar) {
        this.showVar = showVar;
    }

    /** Whether a range takes a level (for the scopes "to a level"). */
    public boolean isShowLevel() {
        return showLevel;
    }

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    /** The level of each member picked before, by member id. */
    public Map<Long, Integer> getRangeLevel() {
        return rangeLevel;
    }

    public void setRangeLevel(Map<Long, Integer> rangeLevel) {
        this.rangeLevel = rangeLevel;
    }

    /** Whether a picked member may be marked as excluded from the range. */
    public boolean isShowExclude() {
        return showExclude;
    }

    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    /** The members picked before that were excluded. */
    public Collection<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    public void setExcludeMemberIds(Collection<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public List<SelectedData> getSelectedMembers() {
        return selectedMembers;
    }

    public void setSelectedMembers(List<SelectedData> selectedMembers) {
        this.selectedMembers = selectedMembers == null ? new ArrayList<>() : selectedMembers;
    }

    public Map<String, Object> getSelectIds() {
        return selectIds;
    }

    @SuppressWarnings("unchecked")
    public void setSelectIds(Map selectIds) {
        this.selectIds = selectIds == null ? new LinkedHashMap<>() : new LinkedHashMap<>(selectIds);
    }
}
