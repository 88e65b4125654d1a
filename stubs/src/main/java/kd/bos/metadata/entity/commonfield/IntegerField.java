/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.entity.commonfield;

/** A integer field. */
public class IntegerField extends Field<String> {
    @Override
    public String getKind() {
        return "integer";
    }
}
