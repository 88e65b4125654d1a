/*
 * Holds one distribution record row, with every field final and set by the constructor. Each id is
 * a primitive long, so callers compare them by value, never against null.
 */
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A distribution record (epbs_mc_scheme_record): one target of one batch of a scheme, its state and message.
 */
public class McSchemeRecordBean implements Serializable {
    private final long id;
    private final long batchId;
    private final long schemeId;
    private final long tenantId;
    private final long tarModelId;
    private final long tarBizModelId;
    private final String status;
    private final String msg;

    /**
     * Reads id, batchid, scheme, tenant, tarmodel, tarbizmodel, status and msg, so the row passed
     * in must carry each of these properties.
     */
    public McSchemeRecordBean(DynamicObject record) {
        this.id = record.getLong("id");
        this.batchId = record.getLong("batchid");
        this.schemeId = record.getLong("scheme");
        this.tenantId = record.getLong("tenant");
        this.tarModelId = record.getLong("tarmodel");
        this.tarBizModelId = record.getLong("tarbizmodel");
        this.status = record.getString("status");
        this.msg = record.getString("msg");
    }

    public long getId() {
        return id;
    }

    public long getBatchId() {
        return batchId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public long getTarModelId() {
        return tarModelId;
    }

    public long getTarBizModelId() {
        return tarBizModelId;
    }

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
