/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

/** The rows an entry grid shows: the index of the first and the index after the last. */
public class EntryData {
    private final int startIndex;
    private final int endIndex;

    public EntryData(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
