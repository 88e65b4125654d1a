/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.entity.commonfield;

/** A text field. */
public class TextField extends Field<String> {
    @Override
    public String getKind() {
        return "text";
    }

    private int maxLength;

    public void setEditStyle(int editStyle) {
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
