/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        this.kind = "text";
    }

    public TextProp(String name) {
        super(name, "text");
    }
}
