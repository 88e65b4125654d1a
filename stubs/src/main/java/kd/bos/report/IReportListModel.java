/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows a report list shows. */
public interface IReportListModel {
    DynamicObject getRowData(int rowIndex);

    int getRowCount();
}
