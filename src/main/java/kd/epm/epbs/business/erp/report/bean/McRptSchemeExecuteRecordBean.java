package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An execution of a report-up scheme (epbs_mc_rpt_execrecord): its state (a McSchemeRecordStatusEnum
 * number) and the integration service's execution id.
 */
public class McRptSchemeExecuteRecordBean implements Serializable {
    private final long id;
    private final long schemeId;
    private final String status;
    private final long execId;

    public McRptSchemeExecuteRecordBean(DynamicObject row) {
        this.id = row.getLong("id");
        this.schemeId = row.getLong("scheme");
        this.status = row.getString("status");
        this.execId = row.getLong("execid");
    }

    public long getId() {
        return id;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public String getStatus() {
        return status;
    }

    public Long getExecId() {
        return execId;
    }
}
