/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.entity.commonfield;

/** A datetime field. */
public class DateTimeField extends Field<String> {
    @Override
    public String getKind() {
        return "datetime";
    }

    public void setDefValue(Object defValue) {
    }
}
