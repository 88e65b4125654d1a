/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

/** A column showing a field of the list's entity. */
public class ListColumn extends AbstractListColumn {
    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        setKey(listFieldKey);
        setListFieldKey(listFieldKey);
    }
}
