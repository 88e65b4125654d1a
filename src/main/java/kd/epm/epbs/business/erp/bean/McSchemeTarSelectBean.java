package kd.epm.epbs.business.erp.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A target picked from a row: a row of the target picker (epbs_mc_sc_tar) or a target row of a
 * distribution scheme (whose tenant is a reference to the tenant record).
 */
public class McSchemeTarSelectBean extends McSchemeTarBean {
    public McSchemeTarSelectBean(DynamicObject row) {
        this.tenantId = row.getLong("tenant_id");
        Object tenant = row.containsProperty("tenant") ? row.get("tenant") : null;
        this.tenantName = tenant instanceof DynamicObject ? ((DynamicObject) tenant).getString("name") : text(row, "tenantName");
        this.tarModelId = row.getLong("tarmodel");
        this.tarModelNum = text(row, "tarmodelnum");
        this.tarModelName = text(row, "tarmodelname");
        this.tarBizModelId = row.getLong("tarbizmodel");
        this.tarBizModelNum = text(row, "tarbizmodelnum");
        String bizName = text(row, "tarbizmodelname");
        this.tarBizModelName = bizName == null || bizName.isEmpty() ? null : bizName;
    }

    private static String text(DynamicObject row, String field) {
        return row.containsProperty(field) ? row.getString(field) : null;
    }
}
