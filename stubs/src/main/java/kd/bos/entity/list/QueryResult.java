/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The rows of a list page and how many rows the list has in all. */
public class QueryResult {
    private DynamicObjectCollection collection;
    private long dataCount;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }
}
