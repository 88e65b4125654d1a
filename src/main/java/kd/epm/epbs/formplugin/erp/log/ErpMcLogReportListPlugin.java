/*
 * Supplies the execution log report's data in batches from McExecuteDetailLogWebApiService. The
 * batch count is 1000 rows, and at most 500,000 rows are cached. queryBatchBy returns the count
 * DataSet used for batching, built from tenantId and the single custom filter that the form's
 * beforeQuery put at index 0. query then fetches one page per batch with startIndex = batch index
 * × 1000, e.g. batch 2 starts at row 2000. getColumns hides business-model columns when appNum is
 * a CM app.
 */
package kd.epm.epbs.formplugin.erp.log;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.erp.openapi.McExecuteDetailLogWebApiService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.IDUtils;

public class ErpMcLogReportListPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        final IReportBatchQueryInfo info = queryParam.byBatchInfo();
        info.setCountPerBatch(1000);//每个批次条数
        info.setMaxRowCountCached(50 * 10000); //最大缓存记录数
        IDUtils.toLong2(queryParam.getCustomParam().get("schemeId"));
        Long tenantId = IDUtils.toLong2(queryParam.getCustomParam().get("tenantId"));
        // The count is scoped by the tenant taken from the selected target and the form's combined
        // filter.
        DataSet count = McExecuteDetailLogWebApiService.count(tenantId, (QFilter) queryParam.getCustomFilter().get(0));
        return count;
    }
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
       IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
        // The 1000 must equal setCountPerBatch above, or pages would overlap or skip rows.
        int startIndex = byBatchInfo.getCurrentBatchIndex() * 1000;
        Long schemeId = IDUtils.toLong2(reportQueryParam.getCustomParam().get("schemeId"));
        Long tenantId = IDUtils.toLong2(reportQueryParam.getCustomParam().get("tenantId"));
        DataSet dataSet = McExecuteDetailLogWebApiService.queryDataSet(schemeId, tenantId, (QFilter) reportQueryParam.getCustomFilter().get(0),startIndex);
        return dataSet;
    }

    @Override public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns)
            throws Throwable {
        String appNum = (String)getQueryParam().getCustomParam().get("appNum");
        if (AppTypeEnum.isCMApp(appNum)) {
            // 隐藏业务模型列
            columns.stream().filter(e -> ((ReportColumn)e).getFieldKey().endsWith("bizmodelname")).forEach(e -> ((ReportColumn)e).setHide(true));
        }
        return super.getColumns(columns);
    }
}
