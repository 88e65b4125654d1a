package kd.epm.epbs.formplugin.erp;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

/**
 * Distribution of the group's model 10 to its tenants' models 14 (tenant T01) and 15 (tenant T02, which has no
 * address): every tenant answers from this store.
 */
public abstract class ErpTry extends HostTry {
    protected static final String SCHEMES = "open bos_list billFormId=epbs_mc_disscheme parentFormId=epbs_apphome appId=epbs";

    @BeforeEach
    void erpData() {
        run("data distribution-schemes.json");
    }

    /** The stored rows of an entity the filter selects. */
    protected static List<DynamicObject> rows(String entity, String fields, QFilter filter) {
        return QueryServiceHelper.query(entity, fields, filter.toArray(), "id");
    }

    /** Runs a change on the store, as another tenant's page would. */
    protected static void change(String sql, Object... params) {
        Store.get().execute(sql, List.of(params));
    }
}
