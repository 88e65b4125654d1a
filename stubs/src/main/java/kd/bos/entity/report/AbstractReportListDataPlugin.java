/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** The data side of a report: it reads the rows for a query, whole or in batches, and may change the columns. */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** The rows of the query (of the current batch when the report reads in batches). */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** Null for a report read whole; else the report reads batch after batch through query. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    /** The columns of the report list, as the data side wants them. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
