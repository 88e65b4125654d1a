package kd.epm.epbs.business.permission.admin;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the administrator rows (epbs_model_admin) of models and apps.
 */
public class ModelAdminPermService {
    private static final ModelAdminPermService INSTANCE = new ModelAdminPermService();

    public static ModelAdminPermService getInstance() {
        return INSTANCE;
    }

    /** The values of a long field (model, user, ...) of the admin rows that meet the filter; a set the caller may change. */
    public Set<Long> queryModelAdmin(QFilter filter, String selectField) {
        Set<Long> values = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_model_admin", selectField, filter == null ? null : filter.toArray())) {
            values.add(row.getLong(selectField));
        }
        return values;
    }
}
