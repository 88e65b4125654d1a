/*
 * Holds the settings for a tree-plus-list lookup: the base entity (kept by the parent context),
 * the list's bill form, preselected rows, single or multi selection, and flags that shape the list
 * filter. TreeListSelectedF7Helper serializes it into the list's custom parameters and reads it
 * back, so every field must stay serializable.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.tree.DynamicTreeContext;

public class TreeListF7Context extends DynamicTreeContext {
    /**
     * When true, the tree range holds the focus node plus the permitted nodes under it; when
     * false, only the focus node id.
     */
    private boolean isQueryAllChilds;
    /**
     * When this differs from the base entity id, the list filter targets the list's field that
     * refers to the base entity instead of "id".
     */
    private String billFormId;
    /**
     * Passed as the list's preselected rows, but only when not null or empty.
     */
    private Collection<Object> selectRecords;

    private String treeBuilderClazz;

    public TreeListF7Context(String baseEntityId) {
        super(baseEntityId);
    }

    public TreeListF7Context(String baseEntityId, String billFormId) {
        this(baseEntityId);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }


    public Collection<Object> getSelectRecords() {
        return selectRecords;
    }

    public void setSelectRecords(Collection<Object> selectRecords) {
        this.selectRecords = selectRecords;
    }

    public String getTreeBuilderClazz() {
        return treeBuilderClazz;
    }

    public void setTreeBuilderClazz(String treeBuilderClazz) {
        this.treeBuilderClazz = treeBuilderClazz;
    }

    public void setQueryAllChilds(boolean b) {
        isQueryAllChilds = b;
    }

    public boolean isQueryAllChilds() {
        return isQueryAllChilds;
    }

    //是否多选
    private boolean multiSelect = false;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }


    /**
     * Switches the list filter from an id list built from the tree to matching on the focus
     * record's id and its long-number prefix.
     */
    private boolean queryByLongNumber = false;

    public boolean isQueryByLongNumber() {
        return queryByLongNumber;
    }

    public void setQueryByLongNumber(boolean queryByLongNumber) {
        this.queryByLongNumber = queryByLongNumber;
    }


    /**
     * Adds isleaf = true to the list filter in both filter modes.
     */
    private boolean onlyLeaf = false;

    public boolean isOnlyLeaf() {
        return onlyLeaf;
    }

    public void setOnlyLeaf(boolean onlyLeaf) {
        this.onlyLeaf = onlyLeaf;
    }


    /**
     * A condition the list's rows must also meet (the tree is not limited by it); null for none.
     */
    private QFilter qBillFilters;

    public QFilter getQBillFilters() {
        return qBillFilters;
    }

    public void setQBillFilters(QFilter qBillFilters) {
        this.qBillFilters = qBillFilters;
    }
}
