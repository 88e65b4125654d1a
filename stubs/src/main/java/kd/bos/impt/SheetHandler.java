/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.impt;

import java.util.Map;

/**
 * Hears the rows of a sheet as an ExcelReader reads them, one after another. A row is given with its
 * index in the sheet and its cell texts by column index (cells without a value are left out).
 */
public abstract class SheetHandler {
    private boolean readOriginalNum;

    public abstract void handleRow(ParsedRow parsedRow);

    /** Whether numbers are read as they are stored (3.5, 1000) rather than as the cell's format shows them. */
    public boolean isReadOriginalNum() {
        return readOriginalNum;
    }

    public void setReadOriginalNum(Boolean readOriginalNum) {
        this.readOriginalNum = Boolean.TRUE.equals(readOriginalNum);
    }

    /** One row of a sheet. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        /** The row's index in the sheet (the first row is 0). */
        public int getRowNum() {
            return rowNum;
        }

        /** The cell texts by column index. */
        public Map<Integer, String> getData() {
            return data;
        }
    }
}
