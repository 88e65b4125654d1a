/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

/** The edit of a field of several base-data records: its F7 opens a list of the referenced entity. */
public class MulBasedataEdit extends BasedataEdit {
    /** A click on the field (from the page) opens its F7. */
    @Override
    public void click() {
        f7(0);
    }
}
