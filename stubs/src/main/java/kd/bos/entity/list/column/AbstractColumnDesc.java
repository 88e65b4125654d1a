/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.list.column;

/** A column of a list whose cells are being packaged. */
public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The field the column shows. */
    public String getFieldKey() {
        return key;
    }
}
