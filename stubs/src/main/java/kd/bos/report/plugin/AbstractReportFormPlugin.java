/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The form side of a report: it may refuse a query, change its parameter, change the rows read and
 * hear that a filter scheme set the filter's values.
 */
public class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** False refuses the query (the plug-in shows why). */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** A filter scheme set the filter's values; the record holds them. */
    public void afterSetModelValue(DynamicObject scheme) {
    }

    /** The rows read, before the list shows them. */
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    /** The columns and rows about to be exported. */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }
}
