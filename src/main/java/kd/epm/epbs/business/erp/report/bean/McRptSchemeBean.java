/*
 * Wraps a report-up scheme row as a serializable value holding the source and target model ids,
 * the number and name, and the execution being handled, which callers set after loading. Its
 * static lookup finds the group tenant to call: it reads a stored distribution notice whose target
 * is this model and resolves the tenant from that notice's tenantinfo.
 */
package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;

/**
 * A report-up scheme (epbs_mc_rptscheme): the model and business model reported from, the group's model
 * and business model reported to, and the execution being handled.
 */
public class McRptSchemeBean implements Serializable {
    private final long id;
    private final String number;
    private final String name;
    private final long modelId;
    private final long bizModelId;
    private final long tarModelId;
    private final long tarBizModelId;
    /**
     * Not loaded from the row and null until setDetail; it must be set before sendRecNotice2Master
     * or sendCheckStatus2Master, which both read it.
     */
    private McRptSchemeExecuteRecordBean detail;

    public McRptSchemeBean(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.modelId = row.getLong("model");
        this.bizModelId = row.getLong("bizmodel");
        this.tarModelId = row.getLong("tarmodel");
        this.tarBizModelId = row.getLong("tarbizmodel");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getNameString() {
        return name;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public long getTarModelId() {
        return tarModelId;
    }

    public long getTarBizModelId() {
        return tarBizModelId;
    }

    public McRptSchemeExecuteRecordBean getDetail() {
        return detail;
    }

    public void setDetail(McRptSchemeExecuteRecordBean detail) {
        this.detail = detail;
    }

    /**
     * The group tenant a model (and business model, when not 0) reports to: the sender of the distribution
     * notice it received; null when there is none.
     */
    public static CstyTenantInfo queryTenantBean(Long modelId, Long bizModelId) {
        QFilter filter = new QFilter("tarmodel", "=", modelId);
        // A null or 0 business model is left out of the filter, which then matches a notice for
        // any business model of the model.
        if (bizModelId != null && bizModelId != 0L) {
            filter.and("tarbizmodel", "=", bizModelId);
        }
        // Only the tenantinfo of the one notice returned is used.
        DynamicObject notice = QueryServiceHelper.queryOne("epbs_mc_scheme_notice", "tenantinfo", filter.toArray());
        String info = notice == null ? null : notice.getString("tenantinfo");
        if (info == null || info.isEmpty()) {
            return null;
        }
        // Split at the first colon only: "t1:a:b" gives "t1" and "a:b", and a value with no colon
        // passes null as the second part.
        String[] parts = info.split(":", 2);
        return CtsyTenantServiceHelper.get(parts[0], parts.length > 1 ? parts[1] : null);
    }
}
