/*
 * Builds the data set behind the audit log report from the AuditLogQueryParam stored under
 * AUDITLOG_QUERY_PARAM_KEY. It fetches the first page of audit records, sized by
 * OlapLogHelper.getPageSize. Each record becomes a row of six fixed columns followed by one column
 * per query dimension. Every column is declared as a string, and an empty page still yields a data
 * set with the full column layout.
 */
package kd.epm.epbs.formplugin.log.olap.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.audit.AuditLogBill;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.formplugin.log.OlapLogHelper;

/**
 * audit-olap-log-query plugin
 */
public class AuditOlapLogReportListPlugin extends AbstractReportListDataPlugin {


    /**
     * These are the fixed leading columns. query fills cells 0 to 5 by position, so this order
     * must match those assignments.
     */
    private static List<String> commonFields = Arrays.asList(
            "eventid",//事件id
            "opuser",//操作人
            "ipfield",//IP地址
            "transaction",//操作类型
            "optime",//操作时间
            "amount"//金额
    );

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
        AuditLogQueryParam queryParam = (AuditLogQueryParam) reportQueryParam.getCustomParam().get(AbstractOlapLogFormPluginV2.AUDITLOG_QUERY_PARAM_KEY);

        Page<AuditLogBill> pageBill = OlapAuditServiceHelper.search(queryParam, 1, OlapLogHelper.getPageSize());

        //导出内容从日志单据中获取
        List<Dimension> dims = queryParam.getDimensionList();

        List<String> fields = new ArrayList<>(commonFields.size() + dims.size());
        fields.addAll(commonFields);
        // Dimension columns are named by the dimension number lower-cased with the English locale.
        // The same names are used to look up each record's dimension member map.
        dims.stream().forEach(dim -> fields.add(dim.getNumber().toLowerCase(Locale.ENGLISH)));

        Collection<Object[]> list = Collections.emptyList();
        if (!pageBill.getRecords().isEmpty()) {
            IOlapLogListFunction function = queryParam.getFunction();
            list = new ArrayList<>(pageBill.getRecords().size());
            for (AuditLogBill record : pageBill.getRecords()) {
                Object[] newRecord = new Object[fields.size()];
                newRecord[0] = record.getEventId();
                newRecord[1] = record.getUserDy() == null ? null : record.getUserDy().getString("name");
                newRecord[2] = record.getIp();
                if (record.getOperateType() != null) {
                    // Operation type text comes from the list function chosen during validation; a
                    // null operate type leaves the cell null.
                    newRecord[3] = function.getOpTypeDesc(record.getOperateType(), record.getTransactionType());
                }
                newRecord[4] = record.getOperateTime();
                newRecord[5] = record.getNewValue();


                Map<String, String> dimMemberToDojMap = record.getDimMemberToDojMap();
                // Trailing cells start after the six fixed ones. With dimensions Entity and Year,
                // cells 6 and 7 are looked up as entity and year, and members missing from the map
                // stay null.
                for (int i = commonFields.size(); i < fields.size(); i++) {
                    newRecord[i] = dimMemberToDojMap.get(fields.get(i));
                }
                list.add(newRecord);
            }
        }

        // One StringType entry per field keeps the type array aligned with the column names in the
        // row metadata.
        DataType[] dataTypes = IntStream.range(0, fields.size()).mapToObj(index -> DataType.StringType).toArray(DataType[]::new);
        RowMeta rowMeta = new RowMeta(fields.toArray(new String[0]), dataTypes);
        return new CollectionDataSet((Environment) Algo.create("queryauditlog"), list, rowMeta);
    }
}
