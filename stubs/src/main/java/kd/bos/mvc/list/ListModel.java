/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.mvc.list;

/** The data of a list page being packaged for the browser. */
public class ListModel {
    private final String entityId;
    private final kd.bos.dataentity.entity.DynamicObjectCollection rows;

    public ListModel(String entityId) {
        this(entityId, new kd.bos.dataentity.entity.DynamicObjectCollection());
    }

    public ListModel(String entityId, kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        this.entityId = entityId;
        this.rows = rows;
    }

    /** The rows the list's last query gave. */
    public QueryResult getQueryResult() {
        return new QueryResult();
    }

    public class QueryResult {
        public kd.bos.dataentity.entity.DynamicObjectCollection getCollection() {
            return rows;
        }
    }

    public String getEntityId() {
        return entityId;
    }
}
