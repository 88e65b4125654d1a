/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** What a list queries: the fields it selects and the type of the rows it gets back. */
public class QueryBuilder {
    private String selectFields;
    private final DynamicObjectType returnEntityType;

    public QueryBuilder(String selectFields, DynamicObjectType returnEntityType) {
        this.selectFields = selectFields;
        this.returnEntityType = returnEntityType;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    private kd.bos.orm.query.QFilter[] filters = new kd.bos.orm.query.QFilter[0];

    /** The conditions the list's rows meet (the list's filter and its plug-ins'). */
    public kd.bos.orm.query.QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(kd.bos.orm.query.QFilter[] filters) {
        this.filters = filters;
    }
}
