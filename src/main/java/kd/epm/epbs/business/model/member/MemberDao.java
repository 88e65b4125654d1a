package kd.epm.epbs.business.model.member;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the member rows of one dimension type's member tree entity.
 */
public class MemberDao {
    private final String entity;

    public MemberDao(String entity) {
        this.entity = entity;
    }

    /** The member tree entity read. */
    public String getEntity() {
        return entity;
    }

    /** A page of the rows the filter keeps, in the given order: at most limit rows, from row start (0 first). */
    public DynamicObjectCollection getData(QFilter filter, String selectFields, int start, int limit, String orderBy) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, selectFields, filter == null ? null : filter.toArray(), orderBy,
                start + limit);
        if (start > 0) {
            rows.subList(0, Math.min(start, rows.size())).clear();
        }
        return rows;
    }
}
