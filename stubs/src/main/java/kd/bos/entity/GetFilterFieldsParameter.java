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
}
