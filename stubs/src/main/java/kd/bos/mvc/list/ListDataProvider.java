/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;

/** Gives a list its rows; it is told the fields the list shows first. */
public class ListDataProvider {
    private List<ListField> listFields = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    private kd.bos.entity.list.QueryBuilder queryBuilder;

    /** What the list queries; a provider may add fields before the query runs. */
    public void setQueryBuilder(kd.bos.entity.list.QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public kd.bos.entity.list.QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** The rows the list queried (host plumbing: the list hands them over before it asks for its page). */
    public void setQueriedRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    /** A page of the list's rows: rowCount rows from startRow. */
    public DynamicObjectCollection getData(int startRow, int rowCount) {
        if (startRow == 0 && rowCount >= rows.size()) {
            return rows;
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = startRow; i < rows.size() && i < startRow + rowCount; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    private kd.bos.entity.list.QueryResult queryResult;

    /** The rows of the page given last and the count of all the list's rows. */
    public kd.bos.entity.list.QueryResult getQueryResult() {
        if (queryResult == null) {
            queryResult = new kd.bos.entity.list.QueryResult();
        }
        return queryResult;
    }
}
