/*
 * Holds one row of a received distribution notice. The ids are kept as primitive longs, and the
 * tenant info string is split into a tenant code and an account id.
 */
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.IDUtils;

/**
 * A distribution notice a tenant received (epbs_mc_scheme_notice): the sender's scheme, model and business
 * model, the receiving model and business model, the batch, and the sender tenant ("code:account").
 */
public class McSchemeNoticeBean implements Serializable {
    private long id;
    private long schemeId;
    private long batchId;
    private long srcModelId;
    private long srcBizModelId;
    private long tarModelId;
    private long tarBizModelId;
    private String appNum;
    private String status;
    private String tenantCode;
    private String accountId;

    public McSchemeNoticeBean(DynamicObject notice) {
        this.id = notice.getLong("id");
        this.schemeId = notice.getLong("scheme");
        this.batchId = notice.getLong("batchid");
        this.srcModelId = notice.getLong("srcmodel");
        this.srcBizModelId = notice.getLong("srcbizmodel");
        // tarmodel is read as a raw value and converted by IDUtils.toLong2, unlike the other ids,
        // which use getLong.
        this.tarModelId = IDUtils.toLong2(notice.get("tarmodel"));
        this.tarBizModelId = notice.getLong("tarbizmodel");
        this.appNum = notice.getString("appnum");
        this.status = notice.getString("status");
        String info = notice.getString("tenantinfo");
        if (info != null && !info.isEmpty()) {
            // The limit of 2 splits only at the first colon: "t01:acc:9" gives the code "t01" and
            // the account "acc:9", and "t01" alone gives a null account. A null or empty
            // tenantinfo leaves both fields null.
            String[] parts = info.split(":", 2);
            this.tenantCode = parts[0];
            this.accountId = parts.length > 1 ? parts[1] : null;
        }
    }

    public long getId() {
        return id;
    }

    /**
     * The Long getters box primitive fields, so they never return null.
     */
    public Long getSchemeId() {
        return schemeId;
    }

    public long getBatchId() {
        return batchId;
    }

    public Long getSrcModelId() {
        return srcModelId;
    }

    public Long getSrcBizModelId() {
        return srcBizModelId;
    }

    public Long getTarModelId() {
        return tarModelId;
    }

    public long getTarBizModelId() {
        return tarBizModelId;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getStatus() {
        return status;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }
}
