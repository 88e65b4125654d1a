/*
 * Holds one receive row's id with a mutable status and message, so a caller can change them and
 * save them through McRecSchemeService.updateStatus.
 */
package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;

/**
 * A receive of reported data at the group (epbs_mc_recscheme): its state and message.
 */
public class McRecSchemeBean implements Serializable {
    private final long id;
    private McRecSchemeStatusEnum status;
    private String info;

    public McRecSchemeBean(DynamicObject row) {
        this.id = row.getLong("id");
        // An unknown or missing code becomes NULL instead of failing.
        this.status = McRecSchemeStatusEnum.getByCode(row.getString("status"));
        this.info = row.getString("info");
    }

    public long getId() {
        return id;
    }

    public McRecSchemeStatusEnum getStatus() {
        return status;
    }

    public void setStatus(McRecSchemeStatusEnum status) {
        this.status = status;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
