/*
 * Supplies the report's rows by querying epbs_mc_scheme_record with the custom filters set by the
 * form plugin's beforeQuery, newest createtime first. Entry fields are flattened and the scheme's
 * model and business model are aliased as srcmodel and srcbizmodel, the names the form plugin
 * reads when it resolves display names.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EpbsMcSchemeRecordReportListPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        List<QFilter> customFilter = reportQueryParam.getCustomFilter();
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "epbs_mc_scheme_record", "id,tenant,tarmodel,tarbizmodel," +
                        "entryentity.strategy as strategy,entryentity.opstatus as opstatus,entryentity.optype as optype,entryentity.bizid as bizid," +
                        "entryentity.entitynumber as entitynumber,scheme,scheme.model as srcmodel,scheme.bizmodel as srcbizmodel,createtime",
                customFilter.toArray(new QFilter[0]),"createtime desc");
    }
}
