package kd.epm.epbs.formplugin.erp.up;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

/**
 * Report-up of model 14 (a member's) to the group's model 10: both tenants answer from this store.
 */
public abstract class UpTry extends HostTry {
    @BeforeEach
    void upData() {
        run("data report-schemes.json");
    }

    /** A stored row's fields. */
    protected static DynamicObject row(String entity, long id, String fields) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter("id", "=", id).toArray());
    }

    protected static String status(String entity, long id) {
        return row(entity, id, "status").getString("status");
    }
}
