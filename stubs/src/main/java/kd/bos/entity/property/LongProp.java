/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        this.kind = "long";
    }

    public LongProp(String name) {
        super(name, "long");
    }
}
