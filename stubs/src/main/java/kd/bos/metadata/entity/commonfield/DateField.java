/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.entity.commonfield;

/** A date field. */
public class DateField extends Field<String> {
    @Override
    public String getKind() {
        return "date";
    }
}
