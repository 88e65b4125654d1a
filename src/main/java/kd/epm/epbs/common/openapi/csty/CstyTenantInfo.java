package kd.epm.epbs.common.openapi.csty;

import java.io.Serializable;

/**
 * Another tenant of the group: its record id, code, account and the address its web APIs answer at.
 */
public class CstyTenantInfo implements Serializable {
    private final long id;
    private final String tenantCode;
    private final String accountId;
    private final String name;
    private final String url;

    public CstyTenantInfo(long id, String tenantCode, String accountId, String name, String url) {
        this.id = id;
        this.tenantCode = tenantCode;
        this.accountId = accountId;
        this.name = name;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
