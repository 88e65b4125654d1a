/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.report;

/** A number column; it may show a summary row. */
public class DecimalReportColumn extends ReportColumn {
    private int summary;

    public DecimalReportColumn() {
        setFieldType("decimal");
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
