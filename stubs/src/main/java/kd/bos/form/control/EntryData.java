/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

/** The rows an entry grid shows: the index after the last one. */
public class EntryData {
    private final int endIndex;

    public EntryData(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
