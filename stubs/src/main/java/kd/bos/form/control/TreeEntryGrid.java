/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

import java.util.Arrays;

/** An entry grid shown as a tree (rows with a pid). */
public class TreeEntryGrid extends EntryGrid {
    public void expand(int[] rows) {
        host.Client.record(view, "grid " + key + " expand " + Arrays.toString(rows));
    }
}
