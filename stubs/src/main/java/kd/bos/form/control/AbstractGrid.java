/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

import java.io.Serializable;

/** Base of grids. */
public class AbstractGrid extends Control {
    /** What the user set on a grid: here, the column filters (a Base64 list of QFilter). */
    public static class GridState implements Serializable {
        private String columnQFilter;

        public String getColumnQFilter() {
            return columnQFilter;
        }

        public void setColumnQFilter(String columnQFilter) {
            this.columnQFilter = columnQFilter;
        }
    }

    protected final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }
}
