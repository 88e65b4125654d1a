package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

/**
 * A target of a distribution scheme: the tenant, the target model and business model (ids, numbers and names).
 */
public class McSchemeTarBean implements Serializable {
    protected long tenantId;
    protected String tenantName;
    protected long tarModelId;
    protected String tarModelNum;
    protected String tarModelName;
    protected long tarBizModelId;
    protected String tarBizModelNum;
    protected String tarBizModelName;

    public long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public long getTarModelId() {
        return tarModelId;
    }

    public String getTarModelNum() {
        return tarModelNum;
    }

    public String getTarModelName() {
        return tarModelName;
    }

    public long getTarBizModelId() {
        return tarBizModelId;
    }

    public String getTarBizModelNum() {
        return tarBizModelNum;
    }

    /** Null when the target has no business model. */
    public String getTarBizModelName() {
        return tarBizModelName;
    }
}
