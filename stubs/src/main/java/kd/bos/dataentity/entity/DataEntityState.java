/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Paging of a record's entries as the page shows them: total rows, page size and first row shown. */
public class DataEntityState implements Serializable {
    private final Map<String, int[]> entries = new HashMap<>();

    private int[] of(String entryKey) {
        return entries.computeIfAbsent(entryKey, k -> new int[3]);
    }

    public void setEntryRowCount(String entryKey, int count) {
        of(entryKey)[0] = count;
    }

    public int getEntryRowCount(String entryKey) {
        return of(entryKey)[0];
    }

    public void setEntryPageSize(String entryKey, int size) {
        of(entryKey)[1] = size;
    }

    public int getEntryPageSize(String entryKey) {
        return of(entryKey)[1];
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
        of(entryKey)[2] = index;
    }

    public int getEntryStartRowIndex(String entryKey) {
        return of(entryKey)[2];
    }
}
