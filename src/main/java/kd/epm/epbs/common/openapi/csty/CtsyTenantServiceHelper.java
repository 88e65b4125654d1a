package kd.epm.epbs.common.openapi.csty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The tenants of the group (entity epbs_ctsy_tenant): by record id, or by tenant code and account.
 */
public class CtsyTenantServiceHelper {
    private static final String ENTITY = "epbs_ctsy_tenant";
    private static final String FIELDS = "id,number,accountid,name,url";

    /** The tenant of this record; null when there is none. */
    public static CstyTenantInfo get(Long ctsyTenantId) {
        return ctsyTenantId == null ? null : toInfo(QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter("id", "=", ctsyTenantId).toArray()));
    }

    /** The tenant of this code and account; null when there is none. */
    public static CstyTenantInfo get(String tenantCode, String accountId) {
        return toInfo(QueryServiceHelper.queryOne(ENTITY, FIELDS,
                new QFilter("number", "=", tenantCode).and(new QFilter("accountid", "=", accountId)).toArray()));
    }

    private static CstyTenantInfo toInfo(DynamicObject row) {
        return row == null ? null : new CstyTenantInfo(row.getLong("id"), row.getString("number"), row.getString("accountid"),
                row.getString("name"), row.getString("url"));
    }
}
