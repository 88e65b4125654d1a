/*
 * Holds the state of a paged grid of base-data values between requests, which is why it is
 * Serializable. ManageHelper's getFilterRule and createCustomSelectFields write the entity, select
 * fields and filter into it, and createPreEntryGrid reads them back to query one page. The filter
 * is kept twice, as QFilters and serialized, and both are set together.
 */
package kd.epm.epbs.business.bd.manage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * What a paged grid of base-data values shows: the object, the entity its values come from, the fields
 * it selects (shown in columns a0, a1, ...), how values are converted for display and the filter (kept
 * as the QFilters and, serialized, as filterStr).
 */
public class ModelEntryGrid implements Serializable {
    private long objectId;
    private String name;
    private boolean f7;
    private long catalogId;
    /**
     * Comma-separated sort; when empty, createPreEntryGrid orders by the entity's primary key.
     */
    private String orderBys;
    private String changeCacheName;
    private String number;
    /**
     * When this or selectFields is empty, createPreEntryGrid adds no rows.
     */
    private String entityName;
    /**
     * Comma-separated field keys, trimmed when read; the i-th fills column "a" + i, so "number,
     * name" fills a0 and a1.
     */
    private String selectFields;
    private String strategy;
    private long orgfield;
    /**
     * Keyed by field key, mapping a value's text to the text shown, e.g. "true" to 是 for a boolean
     * field. A value with no entry, or a null map, is shown as is.
     */
    private Map<String, HashMap<String, String>> conversionMap;
    /**
     * The AND of filters, serialized; createPreEntryGrid queries with this string, and an empty
     * one means no filter.
     */
    private String filterStr;
    private QFilter[] filters;

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isF7() {
        return f7;
    }

    public void setF7(boolean f7) {
        this.f7 = f7;
    }

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public String getChangeCacheName() {
        return changeCacheName;
    }

    public void setChangeCacheName(String changeCacheName) {
        this.changeCacheName = changeCacheName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public long getOrgfield() {
        return orgfield;
    }

    public void setOrgfield(long orgfield) {
        this.orgfield = orgfield;
    }

    public Map<String, HashMap<String, String>> getConversionMap() {
        return conversionMap;
    }

    public void setConversionMap(Map<String, HashMap<String, String>> conversionMap) {
        this.conversionMap = conversionMap;
    }

    public String getFilterStr() {
        return filterStr;
    }

    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
