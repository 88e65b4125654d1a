package kd.epm.epbs.business.erp.service;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;

/**
 * Distribution schemes (epbs_mc_disscheme) and their targets.
 */
public class McSchemeService {
    public static final String ENTITY = "epbs_mc_disscheme";
    private static final McSchemeService INSTANCE = new McSchemeService();

    public static McSchemeService getInstance() {
        return INSTANCE;
    }

    /** The scheme; null when there is none. */
    public McSchemeBean queryOne(Long id) {
        DynamicObject row = id == null ? null : QueryServiceHelper.queryOne(ENTITY, "id,number,name,model,apptype,bizmodel,batchid",
                new QFilter("id", "=", id).toArray());
        return row == null ? null : new McSchemeBean(row);
    }

    /**
     * The target rows of the schemes the filter (on the scheme) selects: tenant_id, tenantName, tarModel,
     * tarModelNum, tarModelName, tarBizModel, tarBizModelNum, tarBizModelName, remark.
     */
    public DynamicObjectCollection queryTarList(QFilter filter) {
        return QueryServiceHelper.query(ENTITY, "entryentity.tenant as tenant_id,entryentity.tenant.name as tenantName,"
                        + "entryentity.tarmodel as tarModel,entryentity.tarmodelnum as tarModelNum,entryentity.tarmodelname as tarModelName,"
                        + "entryentity.tarbizmodel as tarBizModel,entryentity.tarbizmodelnum as tarBizModelNum,"
                        + "entryentity.tarbizmodelname as tarBizModelName,entryentity.remark as remark",
                new QFilter[]{filter, new QFilter("entryentity.tarmodel", ">", 0L)}, "id,entryentity.seq");
    }

    /** The target models that schemes of this app family already distribute to. */
    public Collection<Long> getAllTarModelIdSet(String appType) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entryentity.tarmodel as tarmodel", new QFilter("apptype", "=", appType).toArray())) {
            ids.add(row.getLong("tarmodel"));
        }
        ids.remove(0L);
        return ids;
    }
}
