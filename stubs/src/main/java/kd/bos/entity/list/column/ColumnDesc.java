/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.list.column;

/** A column of a list whose cells are being packaged. */
public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key) {
        super(key);
    }
}
