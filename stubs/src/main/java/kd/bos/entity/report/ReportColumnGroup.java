/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** A group of report columns under one caption. */
public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
