/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

import java.io.Serializable;

/** Base of grids. */
public class AbstractGrid extends Control {
    /** What the user set on a grid: here, the column filters (a Base64 list of QFilter). */
    public static class GridState implements Serializable {
        private String columnQFilter;
        private int focusRow = -1;
        private int[] selectedRows = new int[0];
        private int currentPageIndex = 1;
        private int pageRows;

        /** The order the user sorted the grid by; null when the user did not sort it. */
        public String getSortInfo() {
            return null;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows.clone();
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        public String getColumnQFilter() {
            return columnQFilter;
        }

        public void setColumnQFilter(String columnQFilter) {
            this.columnQFilter = columnQFilter;
        }
    }

    protected GridState entryState = new GridState();

    /** A grid made anew for a request has what the browser keeps of the grid made before: its state. */
    public void takeState(AbstractGrid before) {
        entryState = before.entryState;
    }

    public GridState getEntryState() {
        return entryState;
    }
}
