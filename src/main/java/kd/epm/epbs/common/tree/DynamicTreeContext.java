package kd.epm.epbs.common.tree;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.ShowTypeEnum;

/**
 * What a tree built from an entity shows: the entity, its filters and order, the fields read, how a
 * node is labelled, which fields its data carries and which node gets the focus.
 */
public class DynamicTreeContext implements Serializable {
    private String baseEntityId;
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderby;
    private String selectFields = "id,number,name,parent";
    private String focusTreeId;
    private ShowTypeEnum showTypeEnum = ShowTypeEnum.NAME;
    private Collection<String> fillNodeFields = new ArrayList<>();
    private boolean clickFirstChild;
    private boolean multiRoot;
    private Map<String, Object> customParams = new HashMap<>();
    private final Map<TreePropEnum, Boolean> treeBooleanProps = new EnumMap<>(TreePropEnum.class);

    public DynamicTreeContext(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public QFilter[] getqFilters() {
        return qFilters.toArray(new QFilter[0]);
    }

    public void setqFilters(QFilter[] filters) {
        qFilters.clear();
        qFilters.addAll(Arrays.asList(filters));
    }

    public void addFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }

    public ShowTypeEnum getShowTypeEnum() {
        return showTypeEnum;
    }

    public void setShowTypeEnum(ShowTypeEnum showTypeEnum) {
        this.showTypeEnum = showTypeEnum;
    }

    public Collection<String> getFillNodeFields() {
        return fillNodeFields;
    }

    public void setFillNodeFields(Collection<String> fillNodeFields) {
        this.fillNodeFields = fillNodeFields;
    }

    public boolean isClickFirstChild() {
        return clickFirstChild;
    }

    public void setClickFirstChild(boolean clickFirstChild) {
        this.clickFirstChild = clickFirstChild;
    }

    /** Whether the top records show as several roots (the common root is hidden). */
    public boolean isMultiRoot() {
        return multiRoot;
    }

    public void setMultiRoot(boolean multiRoot) {
        this.multiRoot = multiRoot;
    }

    /** What a builder needs besides the records (ids of the model, dimension, ...). */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    /** Sets switches of the tree control and its root. */
    public void addTreeBooleanProp(boolean value, TreePropEnum... props) {
        for (TreePropEnum p : props) {
            treeBooleanProps.put(p, value);
        }
    }

    public Map<TreePropEnum, Boolean> getTreeBooleanProps() {
        return treeBooleanProps;
    }
}
