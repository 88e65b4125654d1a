/*
 * Loads a report-up scheme by id through a singleton and wraps it as a McRptSchemeBean, leaving
 * its detail unset for callers to fill.
 */
package kd.epm.epbs.business.erp.report.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;

/**
 * Report-up schemes (epbs_mc_rptscheme).
 */
public class McRptSchemeService {
    private static final McRptSchemeService INSTANCE = new McRptSchemeService();

    public static McRptSchemeService getInstance() {
        return INSTANCE;
    }

    /** The scheme; null when there is none. */
    public McRptSchemeBean query(Long schemeId) {
        // A null id gives null without querying.
        DynamicObject row = schemeId == null ? null : QueryServiceHelper.queryOne("epbs_mc_rptscheme",
                "id,number,name,model,bizmodel,tarmodel,tarbizmodel", new QFilter("id", "=", schemeId).toArray());
        return row == null ? null : new McRptSchemeBean(row);
    }
}
