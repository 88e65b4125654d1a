/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

import java.util.Arrays;

/** An entry grid shown as a tree (rows with a pid). */
public class TreeEntryGrid extends EntryGrid {
    public void expand(int[] rows) {
        host.Client.record(view, "grid " + key + " expand " + Arrays.toString(rows));
    }

    private final java.util.Set<Integer> expanded = new java.util.TreeSet<>();

    public void expandOne(int[] rows) {
        Arrays.stream(rows).forEach(expanded::add);
        host.Client.record(view, "grid " + key + " expand " + Arrays.toString(rows));
    }

    public void collapseOne(int[] rows) {
        Arrays.stream(rows).forEach(expanded::remove);
    }

    private boolean collapse = true;

    /** Whether the tree rows start collapsed (false: all shown expanded). */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    /** The rows shown expanded, by the ids they hold. */
    public java.util.List<String> getExpandNodes() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        expanded.stream().filter(r -> r < getModel().getEntryRowCount(getEntryKey()))
                .forEach(r -> ids.add(String.valueOf(row(r).get("id"))));
        return ids;
    }
}
