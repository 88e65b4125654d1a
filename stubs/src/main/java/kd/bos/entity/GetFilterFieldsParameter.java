/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity;

/** Which entity a filter grid offers the fields of. */
public class GetFilterFieldsParameter {
    private final MainEntityType entityType;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    private boolean needAliasEmptyFieldProp;
    private boolean needFieldCompareType = true;

    /** Whether fields kept in no column (page-only fields) are offered too. */
    public boolean isNeedAliasEmptyFieldProp() {
        return needAliasEmptyFieldProp;
    }

    public void setNeedAliasEmptyFieldProp(boolean needAliasEmptyFieldProp) {
        this.needAliasEmptyFieldProp = needAliasEmptyFieldProp;
    }

    /** Whether each column carries the operators its field type allows. */
    public boolean isNeedFieldCompareType() {
        return needFieldCompareType;
    }

    public void setNeedFieldCompareType(boolean needFieldCompareType) {
        this.needFieldCompareType = needFieldCompareType;
    }
}
